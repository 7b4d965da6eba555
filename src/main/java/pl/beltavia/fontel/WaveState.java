package pl.beltavia.fontel;

import java.util.Arrays;

/**
 * What WaveGraphView shows: the min/max envelope of the whole recording, the visible window, the
 * cursor and the selection. AudioPlayerView keeps a copy of it across a configuration change.
 * Sample values in the envelope are on the 0..255 scale of WaveGraphView.
 */
public class WaveState {
    /** At most this many envelope slots, whatever the length of the recording. */
    private static final int MAX_SLOTS = 1 << 16;

    /** Samples per envelope slot, at least 1 once configured; 0 while nothing is configured. */
    public double ratio;
    /** Bytes per sample of the data fed to the graph (1 or 2). */
    public int bytesPerSample;
    /** Envelope slots filled so far. */
    public int filledSlots;
    /** Envelope slot count. */
    public int slotCount;
    /** Minimum of each slot. */
    public short[] slotMin;
    /** Maximum of each slot. */
    public short[] slotMax;
    /** Length of the recording in samples. */
    public int totalSamples;
    /** First sample of the visible window. */
    public int windowStart;
    /** End of the visible window (exclusive), in samples. */
    public int windowEnd;
    /** The user has panned or zoomed the window. */
    public boolean windowMoved;
    /** The cursor, in samples; negative when there is none. */
    public int cursor;
    /** Selection start, in samples. */
    public int selectionStart;
    /** Selection end, in samples. */
    public int selectionEnd;
    /** Sample rate in Hz; 0 while nothing is configured. */
    public int sampleRate;

    public WaveState() {
        reset();
    }

    public WaveState(WaveState other) {
        ratio = other.ratio;
        bytesPerSample = other.bytesPerSample;
        filledSlots = other.filledSlots;
        slotCount = other.slotCount;
        // The arrays are cloned so the kept copy does not change while the live envelope is being
        // filled.
        slotMin = other.slotMin != null ? other.slotMin.clone() : null;
        slotMax = other.slotMax != null ? other.slotMax.clone() : null;
        totalSamples = other.totalSamples;
        windowStart = other.windowStart;
        windowEnd = other.windowEnd;
        windowMoved = other.windowMoved;
        cursor = other.cursor;
        selectionStart = other.selectionStart;
        selectionEnd = other.selectionEnd;
        sampleRate = other.sampleRate;
    }

    /**
     * Forgets the recording: no envelope, an empty window, no cursor or selection.
     */
    public void reset() {
        ratio = 0.0;
        bytesPerSample = 0;
        filledSlots = 0;
        slotCount = 0;
        slotMin = null;
        slotMax = null;
        totalSamples = 0;
        windowStart = 0;
        windowEnd = 0;
        windowMoved = false;
        // -1 marks "no cursor".
        cursor = -1;
        selectionStart = 0;
        selectionEnd = 0;
        sampleRate = 0;
    }

    /**
     * Prepares an empty envelope for a recording of totalSamples samples and shows all of it.
     * A slot holds a power of two of samples, so that the blocks the player feeds (also powers
     * of two) fill whole slots.
     */
    public void configure(int totalSamples, int bytesPerSample, int sampleRate) {
        int samplesPerSlot = 1;
        // Finds the smallest power of two that keeps the slot count within MAX_SLOTS; long avoids
        // overflow. For 200000 samples, 65536 and 131072 fall short, so a slot holds 4 samples.
        while ((long) samplesPerSlot * MAX_SLOTS < totalSamples)
            samplesPerSlot <<= 1;

        ratio = samplesPerSlot;
        this.bytesPerSample = bytesPerSample;
        filledSlots = 0;
        // Rounded up so a last partial slot counts: 200000 / 4 gives 50000 slots and 200001 gives
        // 50001. 0 samples give 0 slots and empty arrays.
        slotCount = (int) (((long) totalSamples + samplesPerSlot - 1) / samplesPerSlot);
        slotMin = new short[slotCount];
        slotMax = new short[slotCount];
        // Slots not yet filled read as silence, the middle of the 0..255 scale.
        Arrays.fill(slotMin, (short) 128);
        Arrays.fill(slotMax, (short) 128);
        this.totalSamples = totalSamples;
        windowStart = 0;
        windowEnd = totalSamples;
        windowMoved = false;
        this.sampleRate = sampleRate;
    }
}
