package pl.beltavia.fontel;

/**
 * Callbacks from AudioPlayerView. Each one passes the player that raised the event.
 */
interface AudioPlayerListener {
  void onPlay(AudioPlayerView player);

  void onPause(AudioPlayerView player);

  void onStop(AudioPlayerView player);

  void onPrepared(AudioPlayerView player);

  void onError(AudioPlayerView player);

  void onComplete(AudioPlayerView player);

  void onSeek(AudioPlayerView player);
}
