package pl.beltavia.fontel;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Process;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * The recording engine: a thread reads 16-bit mono samples from AudioRecord, applies the manual
 * gain or the automatic gain control, and writes them through AudioFileWriter as 8-bit A-law WAVE
 * (WAVE_ALAW, the default), 16-bit PCM WAVE (WAVE_PCM) or AMR-NB frames from the platform's
 * audio/3gpp encoder (AMR, always 8000 Hz). Started in pre-buffer mode (dcmode) it keeps only the
 * last seconds of audio in memory; a second start on the same file writes them and goes on
 * recording.
 *
 * Also the G.711 A-law codec of the WAVE files (format 6, WAVE_ALAW).
 */
class MuLawCodec {

    /** The values of the output_format preference, by ordinal. */
    enum MuLawFormat {
        /**
         * Ordinals are the stored preference values, and start() falls back to WAVE_ALAW for any
         * other, so new formats must go at the end.
         */
        WAVE_ALAW,
        AMR,
        WAVE_PCM
    }

    /**
     * One entry per byte value, filled once so decode() is a lookup.
     */
    private static final short[] alawTable = new short[256];

    static {
        for (int i = 0; i < 256; ++i)
            alawTable[i] = alawToLinear((byte) i);
    }

    /**
     * Both are read only by start(), so a change waits for the next recording.
     */
    private String encryptionKey = null;
    private boolean trialMode = false;

    // the recording in progress
    private Thread thread;
    /**
     * The capture thread reads running and preBuffering and sets failed, while start() and stop()
     * run on the caller's thread.
     */
    private volatile boolean running;
    private volatile boolean preBuffering;
    private volatile boolean failed;
    private String path;
    private MuLawFormat format;
    private int sampleRate;
    private AudioRecord record;
    private RandomAccessFile raf;
    private AudioFileWriter writer;
    private MediaCodec amrEncoder;
    private long amrSamples;
    private int gainQ4;
    private AutomaticGainControl agc;
    /**
     * Pre-buffer as a circular array: ringStart is the oldest sample and ringCount how many are
     * held, at most ring.length.
     */
    private short[] ring;
    private int ringStart;
    private int ringCount;
    private byte[] outBuffer;

    /** Used from the next start: null writes plain files. */
    public void setEncryptionKey(String key) {
        encryptionKey = key;
    }

    /**
     * Used from the next start: in trial mode the file's header is protected when it is finished,
     * so it plays only inside the app. An encrypted file plays nowhere else already, and its
     * header is not at the start of the file, so it is left as it is.
     */
    public void setTrialMode(boolean trial) {
        trialMode = trial;
    }

    /**
     * Starts recording into filePath. dcmode (ringing) keeps only the last preBufferSeconds of
     * audio in memory; a later start with the same path and dcmode false writes them and records
     * on. Another path stops the running recording first. manualGainQ4 is a factor in sixteenths
     * (16 = x1), used when useAgc is off; with useAgc the gain control works up to agcMaxGainDb.
     * Returns false when the file, the encoder or the microphone cannot be opened.
     */
    public synchronized boolean start(String filePath, int audioSource, int sampleRateHz, boolean dcmode, int preBufferSeconds,
                                      int formatOrdinal, int manualGainQ4, boolean useAgc, int agcMaxGainDb) {
        // A second start on the recording's own path only ends the pre-buffer. The other arguments
        // are ignored, and dcmode true does not go back to pre-buffering.
        if (thread != null) {
            if (filePath.equals(path)) {
                if (!dcmode && preBuffering) {
                    RecorderService.logDebug(4, "MuLawCodec", "pre-buffer kept, recording goes on");
                    preBuffering = false;
                }
                return !failed;
            }
            stop();
        }

        // An ordinal outside the enum, such as a stale preference, records WAVE_ALAW.
        format = (formatOrdinal >= 0 && formatOrdinal < MuLawFormat.values().length)
                ? MuLawFormat.values()[formatOrdinal] : MuLawFormat.WAVE_ALAW;
        // AMR-NB runs only at 8000 Hz, so sampleRateHz is ignored for it.
        int rate = format == MuLawFormat.AMR ? 8000 : sampleRateHz;

        try {
            raf = new RandomAccessFile(filePath, "rw");
            // Truncated so that a longer earlier file under this name leaves no bytes after the
            // new data.
            raf.setLength(0);
        } catch (IOException e) {
            RecorderService.logError(4, "MuLawCodec", "cannot open " + filePath + ": " + e.getMessage());
            raf = null;
            return false;
        }

        // Opened in the order file, encoder, microphone. Each failure releases what came before
        // and leaves thread null, so a later stop() returns false.
        if (format == MuLawFormat.AMR) {
            amrEncoder = createAmrEncoder();
            if (amrEncoder == null) {
                closeFile();
                return false;
            }
            amrSamples = 0;
        }

        record = openRecord(audioSource, rate);
        if (record == null) {
            releaseEncoder();
            closeFile();
            return false;
        }
        sampleRate = rate;

        writer = new AudioFileWriter();
        writer.updateSecretKey(encryptionKey);
        writer.prepare();
        writer.setFinalizeHeader(trialMode && encryptionKey == null);
        switch (format) {
            case AMR:
                writer.writeAmrHeader(raf);
                break;
            case WAVE_PCM:
                writer.writeWaveHeader(raf, (short) 1, (short) 16, sampleRate, false);
                break;
            default:
                writer.writeWaveHeader(raf, (short) 1, (short) 8, sampleRate, true);
                break;
        }

        gainQ4 = manualGainQ4;
        agc = null;
        if (useAgc) {
            agc = new AutomaticGainControl();
            agc.configure(sampleRate, agcMaxGainDb);
        }
        // Counted in samples: 10 s at 8000 Hz is 80000 shorts, 160 KB. It is zero when not
        // pre-buffering, and keep() then drops everything, so dcmode with no seconds writes
        // nothing until the second start.
        int ringSize = dcmode && preBufferSeconds > 0 ? preBufferSeconds * sampleRate : 0;
        ring = new short[ringSize];
        ringStart = 0;
        ringCount = 0;
        // 8000 Hz gives 160 samples, 44100 Hz gives 882. outBuffer holds one chunk as 16-bit
        // bytes, or two chunks as A-law bytes.
        int chunk = Math.max(sampleRate / 50, 160); // 20 ms
        outBuffer = new byte[chunk * 2];

        // All state is set before thread.start(), which makes it visible to the new thread.
        // running must be true by then or the loop never runs.
        path = filePath;
        failed = false;
        preBuffering = dcmode;
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture(chunk);
            }
        }, "MuLawCodec");
        thread.start();
        RecorderService.logDebug(4, "MuLawCodec", "recording " + format + " " + sampleRate + " Hz, source " + audioSource
                + (dcmode ? ", pre-buffer " + preBufferSeconds + " s" : "") + (encryptionKey != null ? ", encrypted" : ""));
        return true;
    }

    /**
     * Ends the recording: the capture thread stops, the encoder is drained, AudioFileWriter
     * finishes the file (cipher flushed, sizes patched, header protected in trial mode) and the
     * file is closed. Audio still held as pre-buffer is dropped. Returns false when nothing was
     * recording or the microphone failed on the way.
     */
    public synchronized boolean stop() {
        if (thread == null)
            return false;
        // Cleared before record.stop(), so a read that returns because of the stop ends the loop
        // instead of being written.
        running = false;
        try {
            record.stop();
        } catch (IllegalStateException e) {
            RecorderService.logError(4, "MuLawCodec", "AudioRecord.stop: " + e.getMessage());
        }
        try {
            // Joined before the release and before the file is finished, so the thread no longer
            // touches record, writer or raf after this point.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        record.release();
        record = null;

        // Read after the join, so a read error the thread met is counted.
        boolean ok = !failed;
        // The encoder is drained before finish(), so the last frames are in the file when the
        // sizes are patched.
        if (amrEncoder != null) {
            finishAmr();
            releaseEncoder();
        }
        // Byte rate for the header: 8000 Hz A-law gives 8000 bytes/s, 16-bit PCM gives 16000.
        int bytesPerSample = format == MuLawFormat.WAVE_PCM ? 2 : 1;
        ok &= writer.finish(raf, sampleRate, sampleRate * bytesPerSample);
        ok &= closeFile();
        writer = null;
        ring = null;
        path = null;
        RecorderService.logDebug(4, "MuLawCodec", "recording stopped" + (ok ? "" : " with errors"));
        return ok;
    }

    /** G.711 A-law byte to a 16-bit sample. */
    public static short decode(byte alaw) {
        return alawTable[alaw & 0xff];
    }

    /** A 16-bit sample to a G.711 A-law byte. */
    public static byte encode(short pcm) {
        // Drops the 3 low bits: A-law codes a 13-bit magnitude.
        int value = pcm >> 3;
        int mask;
        // Positive samples get the sign bit 0x80. Both masks also invert every other bit (0x55).
        if (value >= 0) {
            mask = 0xd5;
        } else {
            mask = 0x55;
            // One's complement, so -1 becomes magnitude 0 and -32768 becomes 4095.
            value = -value - 1;
        }
        int segment = 0;
        // Segment s holds magnitudes up to (32 << s) - 1: 31, 63, 127 and so on up to 4095.
        while (segment < 8 && value > (0x20 << segment) - 1)
            segment++;
        if (segment >= 8)
            return (byte) (0x7f ^ mask);
        int alaw = segment << 4;
        // Segments 0 and 1 share a step of 2, so both shift by 1. Example: 1000 gives value 125,
        // segment 2 and mantissa 15, so byte 0xfa, which decodes to 1008.
        alaw |= (segment < 2 ? value >> 1 : value >> segment) & 0x0f;
        return (byte) (alaw ^ mask);
    }

    /** sample x factorQ4 / 16, held inside the 16-bit range. */
    public static short scaleSample(short sample, int factorQ4) {
        // Integer division truncates toward zero. Example: 30000 at factor 24 (x1.5) is 45000,
        // held at 32767.
        int value = sample * factorQ4 / 16;
        if (value > Short.MAX_VALUE)
            value = Short.MAX_VALUE;
        else if (value < Short.MIN_VALUE)
            value = Short.MIN_VALUE;
        return (short) value;
    }

    private static short alawToLinear(byte alaw) {
        // Undoes the even-bit inversion. Bit 0x80 is then the sign, set for positive.
        int a = (alaw ^ 0x55) & 0xff;
        int t = (a & 0x0f) << 4;
        int segment = (a & 0x70) >> 4;
        switch (segment) {
            case 0:
                // Half a step is added so the value sits in the middle of its interval.
                t += 8;
                break;
            case 1:
                // 0x100 is the implied leading bit of segments 1 and up. Segment 7 reaches (0xf0 +
                // 0x108) << 6 = 32256 at most.
                t += 0x108;
                break;
            default:
                t += 0x108;
                t <<= segment - 1;
                break;
        }
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    /** The body of the capture thread. */
    private void capture(int chunk) {
        // Audio priority keeps this thread draining the AudioRecord buffer in time.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        short[] buffer = new short[chunk];
        while (running) {
            int read = record.read(buffer, 0, buffer.length);
            // stop() ends a blocked read, and whatever that read returned is not written.
            if (!running)
                break;
            // Negative values are AudioRecord error codes: the thread ends and stop() reports
            // false. A read of 0 just loops.
            if (read < 0) {
                RecorderService.logError(4, "MuLawCodec", "AudioRecord.read: " + read);
                failed = true;
                break;
            }
            for (int i = 0; i < read; ++i) {
                // AGC takes precedence over the manual gain. A factor of 16 is x1 and is skipped.
                if (agc != null)
                    buffer[i] = agc.applyGain(buffer[i]);
                else if (gainQ4 != 16)
                    buffer[i] = scaleSample(buffer[i], gainQ4);
            }
            // preBuffering is read once per chunk. The chunk in which start() cleared it first
            // writes the kept audio and then itself, so the order holds.
            if (preBuffering) {
                keep(buffer, read);
            } else {
                if (ringCount > 0)
                    writeKept();
                writeSamples(buffer, 0, read);
            }
        }
    }

    /** Adds samples to the pre-buffer, dropping the oldest when it is full. */
    private void keep(short[] samples, int count) {
        int size = ring.length;
        if (size == 0)
            return;
        for (int i = 0; i < count; ++i) {
            // When the ring is full this index equals ringStart, so the oldest sample is
            // overwritten and the start moves on.
            ring[(ringStart + ringCount) % size] = samples[i];
            if (ringCount < size)
                ringCount++;
            else
                ringStart = (ringStart + 1) % size;
        }
    }

    private void writeKept() {
        int size = ring.length;
        // The kept audio may wrap: size 10, start 7, count 10 writes 7..9, then 0..6. When it has
        // not wrapped, the second call writes nothing.
        int first = Math.min(ringCount, size - ringStart);
        writeSamples(ring, ringStart, first);
        writeSamples(ring, 0, ringCount - first);
        ringStart = 0;
        ringCount = 0;
    }

    /**
     * Written in pieces the size of outBuffer. PCM and AMR take 16-bit little-endian, two bytes a
     * sample; A-law takes one byte a sample.
     */
    private void writeSamples(short[] samples, int offset, int count) {
        while (count > 0) {
            int n;
            switch (format) {
                case WAVE_PCM:
                    n = Math.min(count, outBuffer.length / 2);
                    for (int i = 0; i < n; ++i) {
                        short s = samples[offset + i];
                        outBuffer[2 * i] = (byte) s;
                        outBuffer[2 * i + 1] = (byte) (s >> 8);
                    }
                    writer.write(raf, outBuffer, 0, n * 2);
                    break;
                case AMR:
                    n = Math.min(count, outBuffer.length / 2);
                    for (int i = 0; i < n; ++i) {
                        short s = samples[offset + i];
                        outBuffer[2 * i] = (byte) s;
                        outBuffer[2 * i + 1] = (byte) (s >> 8);
                    }
                    encodeAmr(outBuffer, n * 2);
                    break;
                default:
                    n = Math.min(count, outBuffer.length);
                    for (int i = 0; i < n; ++i)
                        outBuffer[i] = encode(samples[offset + i]);
                    writer.write(raf, outBuffer, 0, n);
                    break;
            }
            offset += n;
            count -= n;
        }
    }

    private static MediaCodec createAmrEncoder() {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
            MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1);
            // 12200 bit/s is the highest AMR-NB mode.
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            return codec;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            RecorderService.logError(4, "MuLawCodec", "no AMR encoder: " + e.getMessage());
            if (codec != null)
                codec.release();
            return null;
        }
    }

    /** Feeds 16-bit little-endian PCM to the encoder and writes the frames it has ready. */
    private void encodeAmr(byte[] pcm, int length) {
        int offset = 0;
        while (offset < length) {
            // Waits up to 10 ms for a free input. When none comes, the drain below frees room and
            // the loop tries again.
            int index = amrEncoder.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer input = amrEncoder.getInputBuffer(index);
                input.clear();
                int n = Math.min(input.remaining(), length - offset);
                input.put(pcm, offset, n);
                // Timestamp in microseconds from the samples already queued: 8000 samples is
                // 1000000 µs.
                amrEncoder.queueInputBuffer(index, 0, n, amrSamples * 1000000L / 8000, 0);
                amrSamples += n / 2;
                offset += n;
            }
            drainAmr(false);
        }
    }

    /** Sends the end of stream and writes the frames left in the encoder. */
    private void finishAmr() {
        try {
            // Up to 50 waits of 10 ms for an input buffer to carry the end-of-stream flag. If none
            // frees up, the file ends with the frames drained so far.
            for (int tries = 0; tries < 50; ++tries) {
                int index = amrEncoder.dequeueInputBuffer(10000);
                if (index >= 0) {
                    amrEncoder.queueInputBuffer(index, 0, 0, amrSamples * 1000000L / 8000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drainAmr(true);
                    return;
                }
                drainAmr(false);
            }
        } catch (IllegalStateException e) {
            RecorderService.logError(4, "MuLawCodec", "AMR end of stream: " + e.getMessage());
        }
    }

    private void drainAmr(boolean untilEnd) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int waits = 0;
        while (true) {
            // With untilEnd each wait is 10 ms, and up to 50 are allowed in total. Otherwise it
            // takes only what is ready.
            int index = amrEncoder.dequeueOutputBuffer(info, untilEnd ? 10000 : 0);
            if (index >= 0) {
                // Codec config data and empty buffers are not written. The file holds frames only,
                // after the header from writeAmrHeader.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer output = amrEncoder.getOutputBuffer(index);
                    byte[] frames = new byte[info.size];
                    output.position(info.offset);
                    output.get(frames);
                    writer.write(raf, frames, 0, frames.length);
                }
                amrEncoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    return;
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Other negative results, such as a format change, loop again without counting.
                if (!untilEnd || ++waits >= 50)
                    return;
            }
        }
    }

    private void releaseEncoder() {
        if (amrEncoder == null)
            return;
        try {
            // stop() throws when the codec is in an error state, and the codec is released anyway.
            amrEncoder.stop();
        } catch (IllegalStateException e) {
            RecorderService.logError(4, "MuLawCodec", "AMR encoder stop: " + e.getMessage());
        }
        amrEncoder.release();
        amrEncoder = null;
    }

    private static AudioRecord openRecord(int audioSource, int rate) {
        int minBuffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code for a rate or format the device lacks.
        if (minBuffer <= 0) {
            RecorderService.logError(4, "MuLawCodec", "sample rate not supported: " + rate);
            return null;
        }
        AudioRecord audioRecord;
        // The size is in bytes: 8000 Hz gives 8000 bytes, which is 4000 samples.
        try {
            // half a second of audio, or the least the device takes
            audioRecord = new AudioRecord(audioSource, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuffer, rate));
        } catch (IllegalArgumentException e) {
            RecorderService.logError(4, "MuLawCodec", "AudioRecord: " + e.getMessage());
            return null;
        }
        // The constructor can leave the object uninitialized instead of throwing.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            RecorderService.logError(4, "MuLawCodec", "AudioRecord not initialized, source " + audioSource);
            audioRecord.release();
            return null;
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            RecorderService.logError(4, "MuLawCodec", "AudioRecord.startRecording: " + e.getMessage());
            audioRecord.release();
            return null;
        }
        // startRecording can return without recording while another app holds the microphone.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            RecorderService.logError(4, "MuLawCodec", "microphone busy, source " + audioSource);
            audioRecord.release();
            return null;
        }
        return audioRecord;
    }

    private boolean closeFile() {
        try {
            raf.close();
            return true;
        } catch (IOException e) {
            RecorderService.logError(4, "MuLawCodec", "close: " + e.getMessage());
            return false;
        } finally {
            // Cleared even when close fails, so the file is never closed twice.
            raf = null;
        }
    }
}
