package pl.beltavia.fontel;

/**
 * What WaveGraphView asks of the view that feeds it: sample data for a zoomed-in window, and
 * where to tell the user's taps and selection changes. Positions and lengths are in samples,
 * except for readChunk, whose arguments are bytes of data at the graph's bytes per sample.
 */
public abstract class SourceCallback {
    /** The selection is now start..stop (samples). */
    protected abstract void onSelectionChanged(int start, int stop);

    /** The user tapped the graph at this sample. */
    protected abstract void onTap(int position);

    /** The user let go of the graph at this sample. */
    protected abstract void onRelease(int position);

    /**
     * Returns the samples from byte position on, length bytes, in the form the graph was
     * configured for (8-bit unsigned or 16-bit little-endian); an empty array when there are none.
     */
    protected abstract byte[] readChunk(int position, int length);

    /** The graph was configured for a recording of totalSamples samples. */
    protected void onConfigured(int totalSamples) {
    }
}
