package pl.beltavia.fontel;

import java.util.Arrays;

/**
 * What WaveGraphView shows: the min/max envelope of the whole recording, the visible window, the
 * cursor and the selection. AudioPlayerView keeps a copy of it across a configuration change.
 * Several names do not say what the graph keeps in them; each field says its use. Sample values
 * in the envelope are on the 0..255 scale of WaveGraphView.
 */
public class WaveState {
    /** At most this many envelope slots, whatever the length of the recording. */
    private static final int MAX_SLOTS = 1 << 16;

    /** Samples per envelope slot, at least 1 once configured; 0 while nothing is configured. */
    public double ratio;
    /** Bytes per sample of the data fed to the graph (1 or 2). */
    public int endOffset;
    /** Envelope slots filled so far. */
    public int frame;
    /** Envelope slot count. */
    public int bufferLength;
    /** Minimum of each slot. */
    public short[] samplesA;
    /** Maximum of each slot. */
    public short[] samplesB;
    /** Length of the recording in samples. */
    public int startOffset;
    /** First sample of the visible window. */
    public int counter;
    /** End of the visible window (exclusive), in samples. */
    public int position;
    /** The user has panned or zoomed the window. */
    public boolean paused;
    /** The cursor, in samples; negative when there is none. */
    public int markerA;
    /** Selection start, in samples. */
    public int markerB;
    /** Selection end, in samples. */
    public int markerC;
    /** Sample rate in Hz; 0 while nothing is configured. */
    public int mode;

    public WaveState() {
        reset();
    }

    public WaveState(WaveState other) {
        ratio = other.ratio;
        endOffset = other.endOffset;
        frame = other.frame;
        bufferLength = other.bufferLength;
        samplesA = other.samplesA != null ? other.samplesA.clone() : null;
        samplesB = other.samplesB != null ? other.samplesB.clone() : null;
        startOffset = other.startOffset;
        counter = other.counter;
        position = other.position;
        paused = other.paused;
        markerA = other.markerA;
        markerB = other.markerB;
        markerC = other.markerC;
        mode = other.mode;
    }

    /**
     * Forgets the recording: no envelope, an empty window, no cursor or selection.
     */
    public void reset() {
        ratio = 0.0;
        endOffset = 0;
        frame = 0;
        bufferLength = 0;
        samplesA = null;
        samplesB = null;
        startOffset = 0;
        counter = 0;
        position = 0;
        paused = false;
        markerA = -1;
        markerB = 0;
        markerC = 0;
        mode = 0;
    }

    /**
     * Prepares an empty envelope for a recording of totalSamples samples and shows all of it.
     * A slot holds a power of two of samples, so that the blocks the player feeds (also powers
     * of two) fill whole slots.
     */
    public void configure(int totalSamples, int bytesPerSample, int frequency) {
        int samplesPerSlot = 1;
        while ((long) samplesPerSlot * MAX_SLOTS < totalSamples)
            samplesPerSlot <<= 1;

        ratio = samplesPerSlot;
        endOffset = bytesPerSample;
        frame = 0;
        bufferLength = (int) (((long) totalSamples + samplesPerSlot - 1) / samplesPerSlot);
        samplesA = new short[bufferLength];
        samplesB = new short[bufferLength];
        // Slots not yet filled read as silence, the middle of the 0..255 scale.
        Arrays.fill(samplesA, (short) 128);
        Arrays.fill(samplesB, (short) 128);
        startOffset = totalSamples;
        counter = 0;
        position = totalSamples;
        paused = false;
        mode = frequency;
    }
}
