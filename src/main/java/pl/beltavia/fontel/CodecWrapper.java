package pl.beltavia.fontel;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The platform decoder (MediaCodec, used synchronously) for the AMR recordings the player reads.
 * Input is the frame data of an AMR file after its magic: frames of one table-of-contents byte
 * plus the speech bits of the frame type it names. The input may be cut anywhere; only whole
 * frames go to the codec and the rest waits for the next call. Output is 16-bit PCM, written to a
 * ChunkBuffer.
 */
class CodecWrapper {
    /** The player only ever decodes. */
    enum CodecMode {
        Decoder
    }

    /** Speech bytes after the ToC byte for AMR-NB frame types 0-15 (8 = SID, 15 = no data). */
    private static final int[] FRAME_PAYLOAD = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    private static final long FRAME_US = 20000;
    private static final long TIMEOUT_US = 10000;
    /** How many empty waits for the end of stream before giving up (about a second). */
    private static final int MAX_IDLE = 100;

    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /** Input bytes not yet given to the codec (at most a part of one frame between calls). */
    private byte[] pending = new byte[4096];
    private int pendingLength;
    private long presentationUs;

    /**
     * Creates and starts a decoder for mime (e.g. "audio/3gpp" for AMR-NB) and drops any previous
     * one. Returns false when the platform has no such decoder.
     */
    boolean configure(String mime, int sampleRate, int channels, CodecMode mode) {
        release();
        MediaCodec created = null;
        try {
            created = MediaCodec.createDecoderByType(mime);
            created.configure(MediaFormat.createAudioFormat(mime, sampleRate, channels), null, null, 0);
            created.start();
        } catch (IOException | RuntimeException e) {
            RecorderService.logError(1, "CodecWrapper", "configure " + mime + ": " + e.getMessage());
            if (created != null)
                created.release();
            return false;
        }
        codec = created;
        return true;
    }

    /**
     * Drops input waiting for the rest of its frame and everything inside the codec, so that the
     * next process call starts afresh (also after an end of stream).
     */
    void flush() {
        pendingLength = 0;
        presentationUs = 0;
        if (codec == null)
            return;
        try {
            codec.flush();
        } catch (IllegalStateException e) {
            RecorderService.logError(1, "CodecWrapper", "flush: " + e.getMessage());
        }
    }

    /**
     * Decodes the remaining bytes of input and writes the PCM that comes out to sink. With
     * endOfStream the codec is drained of everything and flushed afterwards; a trailing part of
     * a frame is then dropped. Returns the number of PCM bytes written.
     */
    int process(ByteBuffer input, boolean endOfStream, ChunkBuffer sink) {
        if (codec == null)
            return 0;
        append(input);

        int produced = 0;
        int offset = 0;
        boolean inputDone = false;
        boolean endQueued = false;
        int idle = 0;
        try {
            while (true) {
                if (!inputDone) {
                    boolean hasFrame = offset < pendingLength && offset + frameLength(offset) <= pendingLength;
                    if (!hasFrame && !endOfStream) {
                        inputDone = true;
                    } else {
                        int index = codec.dequeueInputBuffer(TIMEOUT_US);
                        if (index >= 0) {
                            ByteBuffer buffer = codec.getInputBuffer(index);
                            buffer.clear();
                            int size = 0;
                            int frames = 0;
                            while (offset + size < pendingLength) {
                                int length = frameLength(offset + size);
                                if (offset + size + length > pendingLength || size + length > buffer.remaining())
                                    break;
                                size += length;
                                frames++;
                            }
                            buffer.put(pending, offset, size);
                            offset += size;
                            boolean last = endOfStream
                                    && !(offset < pendingLength && offset + frameLength(offset) <= pendingLength);
                            codec.queueInputBuffer(index, 0, size, presentationUs,
                                    last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            presentationUs += frames * FRAME_US;
                            if (last) {
                                inputDone = true;
                                endQueued = true;
                            }
                        }
                    }
                }

                int index = codec.dequeueOutputBuffer(info, inputDone ? TIMEOUT_US : 0);
                if (index >= 0) {
                    if (info.size > 0) {
                        ByteBuffer output = codec.getOutputBuffer(index);
                        output.limit(info.offset + info.size);
                        output.position(info.offset);
                        sink.write(output, true);
                        produced += info.size;
                    }
                    codec.releaseOutputBuffer(index, false);
                    idle = 0;
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        break;
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && inputDone) {
                    if (!endQueued || ++idle >= MAX_IDLE)
                        break;
                }
            }
        } catch (IllegalStateException e) {
            RecorderService.logError(1, "CodecWrapper", "process: " + e.getMessage());
        }

        if (endOfStream) {
            flush();
        } else {
            System.arraycopy(pending, offset, pending, 0, pendingLength - offset);
            pendingLength -= offset;
        }
        return produced;
    }

    private void append(ByteBuffer input) {
        int count = input.remaining();
        if (pendingLength + count > pending.length) {
            byte[] larger = new byte[Math.max(pending.length * 2, pendingLength + count)];
            System.arraycopy(pending, 0, larger, 0, pendingLength);
            pending = larger;
        }
        input.get(pending, pendingLength, count);
        pendingLength += count;
    }

    /** Length of the frame whose ToC byte is at pending[offset], ToC byte included. */
    private int frameLength(int offset) {
        return 1 + FRAME_PAYLOAD[(pending[offset] >> 3) & 0x0F];
    }

    private void release() {
        if (codec != null)
            codec.release();
        codec = null;
        pendingLength = 0;
        presentationUs = 0;
    }
}
