package pl.beltavia.fontel;

import android.media.AudioManager;

/**
 * Everything AudioPlayerView knows about the loaded file and its playback, kept in one object so
 * that MainActivity can retain it across a configuration change (AudioPlayerView.getState and
 * setState). Offsets are bytes into the audio data after the header, positions are samples.
 */
public class EncoderState {
    /** WAV format tag of the data: 1 PCM, 6 companded 8-bit (expanded to 16-bit), 999 AMR. */
    public int format;
    /** Bits per sample as stored (16 for AMR, whose decoder gives 16-bit samples). */
    public int bitsPerSample;
    /** Channel count. */
    public int channels;
    /** Sample rate in Hz. */
    public int sampleRate;
    /** Byte offset of the audio data in the file, i.e. the header size. */
    public int dataOffset;
    /** Size of the audio data in bytes. */
    public int dataSize;
    /** Length of the recording in samples. */
    public int sampleCount;
    /** The marker, as a byte offset. */
    public int markerOffset;
    /** The play offset, as a byte offset. */
    public int playOffset;
    /** The sample position that AudioTrack's head position 0 stands for. */
    public int trackStartSample;
    /** Path of the file the player reads (the recording, or its decoded raw copy for AMR). */
    public String filePath;
    /** Title shown above the graph. */
    public String title;
    /** Playback was running when the snapshot was taken. */
    public boolean wasPlaying;
    /** AudioManager stream type the track plays on. */
    public int streamType = AudioManager.STREAM_MUSIC;
    /**
     * Carried into copies by reference, so a copy reports to the same listener.
     */
    public AudioPlayerListener listener;
    /** The wave graph's zoom, cursor and envelope. */
    public WaveState graphState;

    public EncoderState() {
    }

    /**
     * Copies every field. graphState gets its own WaveState, so zoom and cursor changes on the
     * copy leave the original alone. listener and the strings are shared with it.
     */
    public EncoderState(EncoderState other) {
        format = other.format;
        bitsPerSample = other.bitsPerSample;
        channels = other.channels;
        sampleRate = other.sampleRate;
        dataOffset = other.dataOffset;
        dataSize = other.dataSize;
        sampleCount = other.sampleCount;
        markerOffset = other.markerOffset;
        playOffset = other.playOffset;
        trackStartSample = other.trackStartSample;
        filePath = other.filePath;
        title = other.title;
        wasPlaying = other.wasPlaying;
        streamType = other.streamType;
        listener = other.listener;
        // A missing graph state stays null in the copy.
        graphState = other.graphState != null ? new WaveState(other.graphState) : null;
    }
}
