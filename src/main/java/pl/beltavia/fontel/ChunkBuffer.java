package pl.beltavia.fontel;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A fixed-size byte buffer that the player's converters (expansion of companded samples, the AMR
 * decoder, plain copy) write their output into. Each write is copied in and handed on to
 * onChunkFull; the bytes written since the last rewind stay readable through toArray as long as
 * they fit. When the buffer fills up, its pending bytes are handed on and writing starts again at
 * the beginning.
 */
abstract class ChunkBuffer {
    /** Free for the subclass; an Integer here is reset to 0 by rewind (a per-feed counter). */
    public Object owner;

    private final byte[] buffer;
    /** First byte not yet handed to onChunkFull. */
    private int start;
    /** Write position. */
    private int end;

    ChunkBuffer(int capacity, Object owner) {
        this.buffer = new byte[Math.max(capacity, 1)];
        this.owner = owner;
    }

    /**
     * Receives bytes as they are written: length bytes of buffer from offset.
     */
    abstract void onChunkFull(byte[] buffer, int offset, int length);

    /**
     * Copies the remaining bytes of data in. With flushNow they are handed to onChunkFull at once;
     * otherwise they wait for the next flushing write or for the buffer to fill.
     */
    void write(ByteBuffer data, boolean flushNow) {
        while (data.hasRemaining()) {
            if (end == buffer.length) {
                flush();
                start = 0;
                end = 0;
            }
            int count = Math.min(data.remaining(), buffer.length - end);
            data.get(buffer, end, count);
            end += count;
        }
        if (flushNow)
            flush();
    }

    /**
     * Starts a new feed: drops what was written and resets an Integer owner to 0.
     */
    void rewind() {
        start = 0;
        end = 0;
        if (owner instanceof Integer)
            owner = 0;
    }

    /**
     * Returns a copy of the bytes written since the last rewind.
     */
    byte[] toArray() {
        return Arrays.copyOf(buffer, end);
    }

    private void flush() {
        if (end > start)
            onChunkFull(buffer, start, end - start);
        start = end;
    }
}
