/*
 * Callbacks an owner of AudioPlayerView receives for playback, pause, completion, menu, close and
 * stream-type events, each passing the player that raised it.
 */
package pl.beltavia.fontel;

interface AudioPlayerListener {
  void onStreamTypeChanged(AudioPlayerView player);

  void onPlayAfterLoad(AudioPlayerView player);

  void onMenu(AudioPlayerView player);

  void onPlaybackStarted(AudioPlayerView player);

  void onClose(AudioPlayerView player);

  void onComplete(AudioPlayerView player);

  void onPlaybackPaused(AudioPlayerView player);
}
