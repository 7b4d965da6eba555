package pl.beltavia.fontel;

import android.media.AudioManager;

/**
 * Everything AudioPlayerView knows about the loaded file and its playback, kept in one object so
 * that MainActivity can retain it across a configuration change (AudioPlayerView.getState and
 * setState). Several names do not say what the player keeps in them; each field says its use.
 * Offsets are bytes into the audio data after the header, positions are samples.
 */
public class EncoderState {
    /** WAV format tag of the data: 1 PCM, 6 companded 8-bit (expanded to 16-bit), 999 AMR. */
    public int format;
    /** Bits per sample as stored (16 for AMR, whose decoder gives 16-bit samples). */
    public int padding;
    /** Channel count. */
    public int flags;
    /** Sample rate in Hz. */
    public int bufferSize;
    /** Byte offset of the audio data in the file, i.e. the header size. */
    public int position;
    /** Size of the audio data in bytes. */
    public int frameCount;
    /** Length of the recording in samples. */
    public int length;
    /** The marker, as a byte offset. */
    public int sampleRate;
    /** The play offset, as a byte offset. */
    public int channelCount;
    /** The sample position that AudioTrack's head position 0 stands for. */
    public int bitsPerSample;
    /** Path of the file the player reads (the recording, or its decoded raw copy for AMR). */
    public String title;
    /** Title shown above the graph. */
    public String filePath;
    /** Playback was running when the snapshot was taken. */
    public boolean enabled;
    /** AudioManager stream type the track plays on. */
    public int mode = AudioManager.STREAM_MUSIC;
    public AudioPlayerListener listener;
    /** The wave graph's zoom, cursor and envelope. */
    public WaveState settings;

    public EncoderState() {
    }

    public EncoderState(EncoderState other) {
        format = other.format;
        padding = other.padding;
        flags = other.flags;
        bufferSize = other.bufferSize;
        position = other.position;
        frameCount = other.frameCount;
        length = other.length;
        sampleRate = other.sampleRate;
        channelCount = other.channelCount;
        bitsPerSample = other.bitsPerSample;
        title = other.title;
        filePath = other.filePath;
        enabled = other.enabled;
        mode = other.mode;
        listener = other.listener;
        settings = other.settings != null ? new WaveState(other.settings) : null;
    }
}
