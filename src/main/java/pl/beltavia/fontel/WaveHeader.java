package pl.beltavia.fontel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The RIFF/WAVE header of the recordings: 44 bytes (RIFF, fmt and data chunk headers), written
 * with zero sizes when a recording starts and patched by fixWaveHeader when it ends. Audio format
 * 1 is 16-bit PCM and 6 is 8-bit A-law ("companded"). In trial mode the first 44 bytes are
 * XOR-protected with AudioFileWriter.wrappingKey, so the file plays only inside the app.
 */
class WaveHeader {
    static final int HEADER_SIZE = 44;

    private static final byte[] riffMagic = {'R', 'I', 'F', 'F'};

    /** Bytes before the audio data; the file pointer is left there by readHeader. */
    public int headerSize;
    /** 1 PCM, 6 A-law. */
    public int audioFormat;
    public int channels;
    public int sampleRate;
    public int bitsPerSample;
    /** Bytes of audio data. */
    public int dataSize;
    /** Samples per channel in the data. */
    public int sampleCount;

    /**
     * Reads the header from the current position of raf (a protected header is read through the
     * wrapping key), skipping chunks other than fmt and data. A data size of 0 or one beyond the
     * end of the file (a recording that was never finished) becomes the bytes that are there.
     * Leaves the file pointer at the start of the audio data.
     */
    public boolean readHeader(RandomAccessFile raf) {
        try {
            long start = raf.getFilePointer();
            byte[] head = new byte[HEADER_SIZE];
            int read = raf.read(head);
            // At least 12 bytes are needed for the RIFF id, the RIFF size and the WAVE id. A file
            // shorter than 44 bytes is still parsed, with read below 44.
            if (read < 12) {
                RecorderService.logError(1, "WaveHeader", "header too short");
                return false;
            }
            // Only a header in the protected form is unwrapped; a plain one is used as it is. Only
            // the bytes actually read are XORed.
            if (!isRiffHeader(head) && isProtectedHeader(head))
                unwrap(head, read);
            ByteBuffer bb = ByteBuffer.wrap(head, 0, read).order(ByteOrder.LITTLE_ENDIAN);
            // Checked after unwrapping, so either form must come out as RIFF/WAVE here. getInt(8)
            // is in range because read is at least 12.
            if (!isRiffHeader(head) || bb.getInt(8) != 0x45564157) { // "WAVE"
                RecorderService.logError(1, "WaveHeader", "not a RIFF/WAVE file");
                return false;
            }

            boolean hasFormat = false;
            // Chunk positions are absolute file offsets. The first chunk follows the 12-byte RIFF
            // header counted from start, not from 0.
            long pos = start + 12;
            long fileLength = raf.length();
            byte[] chunk = new byte[8];
            // Stops when fewer than 8 bytes are left for a chunk header, and then ends as "no data
            // chunk".
            while (pos + 8 <= fileLength) {
                // chunk headers inside the first 44 bytes come from the (possibly unwrapped) copy
                if (pos + 8 - start <= read) {
                    System.arraycopy(head, (int) (pos - start), chunk, 0, 8);
                } else {
                    raf.seek(pos);
                    raf.readFully(chunk);
                }
                ByteBuffer ch = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                int id = ch.getInt(0);
                // Read as unsigned, so a size above 2^31-1 does not turn negative and move pos
                // backwards.
                long size = ch.getInt(4) & 0xffffffffL;
                if (id == 0x20746d66) { // "fmt "
                    byte[] fmt = new byte[16];
                    // The 16-byte fmt body comes from the copy only when all of it was read. In
                    // the 44-byte layout fmt starts at 12 and its body spans bytes 20..35.
                    // Otherwise the body is read from the file, and one cut short by the end of
                    // file throws and returns false.
                    if (pos + 24 - start <= read) {
                        System.arraycopy(head, (int) (pos + 8 - start), fmt, 0, 16);
                    } else {
                        raf.seek(pos + 8);
                        raf.readFully(fmt);
                    }
                    ByteBuffer f = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    audioFormat = f.getShort(0) & 0xffff;
                    channels = f.getShort(2) & 0xffff;
                    sampleRate = f.getInt(4);
                    bitsPerSample = f.getShort(14) & 0xffff;
                    hasFormat = true;
                } else if (id == 0x61746164) { // "data"
                    // The data chunk must follow a fmt chunk with at least one channel and 8 bits
                    // per sample, or no frame size can be computed.
                    if (!hasFormat || channels == 0 || bitsPerSample < 8) {
                        RecorderService.logError(1, "WaveHeader", "no usable fmt chunk");
                        return false;
                    }
                    // In the 44-byte layout the data chunk is at start + 36, so headerSize is 36 +
                    // 8 = 44.
                    headerSize = (int) (pos + 8 - start);
                    long available = fileLength - pos - 8;
                    // A size of 0 (header never patched), or one larger than what follows the
                    // chunk header, becomes the bytes present: a 10044-byte file gives 10000.
                    dataSize = (int) ((size == 0 || size > available) ? available : size);
                    sampleCount = calculateSampleCount(dataSize, bitsPerSample, channels);
                    raf.seek(pos + 8);
                    return true;
                }
                // Chunk bodies are padded to an even length: a 17-byte chunk moves pos by 8 + 17 +
                // 1 = 26.
                pos += 8 + size + (size & 1);
            }
            RecorderService.logError(1, "WaveHeader", "no data chunk");
            return false;
        } catch (IOException e) {
            RecorderService.logError(1, "WaveHeader", "header read IOException: " + e.getMessage());
            return false;
        }
    }

    /** The 44-byte header with zero sizes, in an array-backed buffer. */
    public static ByteBuffer createHeader(int numChannels, int bitsPerSample, int sampleRate, boolean companded) {
        ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes per frame: 1 for 8-bit mono A-law, 4 for 16-bit stereo. The byte rate below is
        // sampleRate times this, e.g. 8000 × 2 = 16000 for 16-bit mono.
        int blockAlign = numChannels * bitsPerSample / 8;
        bb.put(riffMagic);
        // RIFF size of a file with no data: 44 - 8 = 36.
        bb.putInt(36);
        bb.put(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        // 16 is the plain fmt body with no extension, the size readHeader reads.
        bb.putInt(16);
        bb.putShort((short) (companded ? 6 : 1));
        bb.putShort((short) numChannels);
        bb.putInt(sampleRate);
        bb.putInt(sampleRate * blockAlign);
        bb.putShort((short) blockAlign);
        bb.putShort((short) bitsPerSample);
        bb.put(new byte[] {'d', 'a', 't', 'a'});
        bb.putInt(0);
        // Position back to 0 so a writer gets all 44 bytes from the start.
        bb.rewind();
        return bb;
    }

    /**
     * Patches the RIFF and data sizes of the header that starts at headerOffset, and its format
     * tag (6 when companded, else 1). A sampleRate or byteRate above 0 replaces the stored one;
     * 0 keeps it.
     */
    public static boolean fixWaveHeader(RandomAccessFile raf, int headerOffset, int dataBytes, boolean companded, int sampleRate, int byteRate) {
        try {
            // Offsets follow the createHeader layout: 4 RIFF size, 20 format tag, 24 sample rate,
            // 28 byte rate, 40 data size. 8000 data bytes give a RIFF size of 8036.
            writeIntLE(raf, headerOffset + 4, 36 + dataBytes);
            raf.seek(headerOffset + 20);
            // The format tag is 16-bit little-endian: low byte, then 0.
            raf.write(companded ? 6 : 1);
            raf.write(0);
            if (sampleRate > 0)
                writeIntLE(raf, headerOffset + 24, sampleRate);
            if (byteRate > 0)
                writeIntLE(raf, headerOffset + 28, byteRate);
            writeIntLE(raf, headerOffset + 40, dataBytes);
            return true;
        } catch (IOException e) {
            RecorderService.logError(1, "WaveHeader", "fix header IOException: " + e.getMessage());
            return false;
        }
    }

    /** XORs the first 44 bytes of the file with AudioFileWriter.wrappingKey. */
    public static boolean protectHeader(RandomAccessFile raf) {
        try {
            // XOR is its own inverse, so the same unwrap that removes the protection applies it.
            // Running this on a protected file gives the plain header back.
            raf.seek(0);
            byte[] head = new byte[HEADER_SIZE];
            int read = raf.read(head);
            // An empty file is left untouched.
            if (read <= 0)
                return false;
            unwrap(head, read);
            raf.seek(0);
            raf.write(head, 0, read);
            return true;
        } catch (IOException e) {
            RecorderService.logError(1, "WaveHeader", "protect: header read/write IOException: " + e.getMessage());
            return false;
        }
    }

    /**
     * Removes the protection in place. A file whose header is not in the protected form is left
     * as it is; true means the file now starts with a plain header.
     */
    public static boolean unprotectFile(String path) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(path, "rw");
            byte[] head = new byte[HEADER_SIZE];
            int read = raf.read(head);
            // Fewer than 4 bytes cannot hold either magic.
            if (read < 4)
                return false;
            // Already plain counts as success, with nothing written.
            if (isRiffHeader(head))
                return true;
            if (!isProtectedHeader(head))
                return false;
            unwrap(head, read);
            raf.seek(0);
            raf.write(head, 0, read);
            return true;
        } catch (IOException e) {
            RecorderService.logError(1, "WaveHeader", "unprotect: header read/write IOException: " + e.getMessage());
            return false;
        } finally {
            // Closed on every return path, the early ones included.
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    RecorderService.logError(1, "WaveHeader", "unprotect: close IOException: " + e.getMessage());
                }
            }
        }
    }

    /** Whether a plain audio header of this length (in the encrypted layout) is a WAVE header. */
    public static boolean isSupportedFormat(int headerLength) {
        return headerLength == HEADER_SIZE;
    }

    public static boolean isRiffHeader(byte[] bytes) {
        // Only the first 4 bytes are compared; shorter arrays never match.
        if (bytes.length < 4)
            return false;
        for (int i = 0; i < 4; ++i)
            if (bytes[i] != riffMagic[i])
                return false;
        return true;
    }

    /** "RIFF" as protectHeader leaves it. */
    public static boolean isProtectedHeader(byte[] bytes) {
        // Only the first 4 bytes are compared; shorter arrays never match.
        if (bytes.length < 4)
            return false;
        for (int i = 0; i < 4; ++i)
            if (bytes[i] != (byte) (riffMagic[i] ^ AudioFileWriter.wrappingKey[i]))
                return false;
        return true;
    }

    /** Bytes of data to samples per channel (0 before a format is known). */
    public static int calculateSampleCount(int bytes, int bitsPerSample, int channels) {
        int frameBytes = bitsPerSample / 8 * channels;
        // 16-bit stereo has 4-byte frames, so 8000 bytes give 2000 samples. Below 8 bits the frame
        // is 0 bytes and the count is 0.
        return frameBytes > 0 ? bytes / frameBytes : 0;
    }

    /** Samples per channel to bytes of data. */
    public static int calculateDataBytes(int samples, int bitsPerSample, int channels) {
        // Inverse of calculateSampleCount: 2000 samples of 16-bit stereo give 8000 bytes.
        return samples * (bitsPerSample / 8 * channels);
    }

    /**
     * Bytes of 16-bit decoded audio to bytes as stored: A-law (format 6) stores one byte per
     * decoded 16-bit sample, so the count halves; other formats are stored as played.
     */
    public static int storedBytes(int decodedBytes, boolean companded) {
        // 3200 decoded bytes are 1600 stored A-law bytes; an odd count rounds down.
        return companded ? decodedBytes / 2 : decodedBytes;
    }

    private static void unwrap(byte[] head, int length) {
        // Bounded by both the bytes read and HEADER_SIZE, so only the first 44 bytes are ever
        // XORed.
        for (int i = 0; i < length && i < HEADER_SIZE; ++i)
            head[i] ^= AudioFileWriter.wrappingKey[i];
    }

    /**
     * Written byte by byte, low byte first, because RandomAccessFile.writeInt writes big-endian.
     */
    private static void writeIntLE(RandomAccessFile raf, long offset, int value) throws IOException {
        raf.seek(offset);
        raf.write(value & 0xff);
        raf.write((value >> 8) & 0xff);
        raf.write((value >> 16) & 0xff);
        raf.write((value >> 24) & 0xff);
    }
}
