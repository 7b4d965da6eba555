package pl.beltavia.fontel;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Test data: calls put into the running archive the way RecorderService leaves them, a row in
 * CallDatabase and an A-law WAV file under the archive's date folder. Start the app first
 * (StartApp.start()), so that RecorderService.callDatabase is open.
 */
final class TestArchive {
    private TestArchive() {
    }

    /** A tone of the given length, A-law encoded as RecorderService's default format writes it. */
    static byte[] alawTone(int samples) {
        byte[] audio = new byte[samples];
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine of amplitude 8000 at 8000 samples per second, one byte per sample, so
            // 8000 samples make one second.
            audio[i] = MuLawCodec.encode((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        }
        return audio;
    }

    /**
     * Adds one call. A missed call (type 4) gets no file; the others get a WAV file holding the
     * given A-law audio.
     */
    static TreeNode addCall(int callType, String number, Date date, int durationSeconds, byte[] alawAudio) throws Exception {
        TreeNode call = new TreeNode();
        call.callType = callType;
        call.number = number;
        call.date = date;
        call.duration = durationSeconds;
        // Call type 4 is the missed call: it keeps no fileName and gets no file.
        if (callType != 4) {
            call.fileName = RecorderService.buildFileName(date, number, ".wav");
            File file = new File(RecorderService.buildCallFilePath(call));
            // Creates the archive's date folder when this is its first file.
            file.getParentFile().mkdirs();
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                ByteBuffer header = WaveHeader.createHeader(1, 8, 8000, true);
                raf.write(header.array(), 0, header.limit());
                raf.write(alawAudio);
                WaveHeader.fixWaveHeader(raf, 0, alawAudio.length, true, 8000, 8000);
            }
        }
        // Needs RecorderService.callDatabase open. When it is null this throws
        // NullPointerException, after the file is already written.
        RecorderService.callDatabase.insertCall(call);
        return call;
    }
}
