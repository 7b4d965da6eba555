/*
 * Converts a WAV recording whose samples are 16-bit PCM or 8-bit values decoded by MuLawCodec into
 * a 16-bit little-endian WAV, changing loudness by automatic gain control, peak normalization or a
 * fixed amplification. AsyncTask drives it: onPreExecute shows a progress dialog, doInBackground
 * runs processFile off the UI thread, and onPostExecute runs finishProcessing. processFile sets
 * the shared processed flag only after the output file is complete. finishProcessing reads that
 * flag on the UI thread, closes the dialog and hands the result to the activity.
 */
package pl.beltavia.fontel;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class AudioProcessTask extends AsyncTask<Void, Void, Void> {

    /**
     * AGC runs samples through AutomaticGainControl, NORMALIZE scales by a factor derived from the
     * peak sample, and AMPLIFY scales by the fixed factor 32.
     */
    enum ProcessMode {
        AGC, NORMALIZE, AMPLIFY
    }

    MainActivity activity;
    DialogHelper callback;
    String sourcePath;
    /**
     * When equal to sourcePath, output goes to a ".tmp" sibling that later replaces the source.
     */
    String outputPath;
    String fileName;
    ProcessMode mode;
    // Set once the output is complete; only then is it played or opened.
    boolean processed;

    AudioProcessTask(DialogHelper callback, MainActivity activity, ProcessMode mode, String sourcePath, String outputPath, String fileName) {
        this.activity = activity;
        this.callback = callback;
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
        this.fileName = fileName;
        this.mode = mode;
    }

    /**
     * Always returns null; success is reported only through processed. Each early exit closes
     * whatever files it has opened and leaves processed false.
     */
    protected Void processFile(Void... unused) {
        RandomAccessFile input;
        RandomAccessFile output = null;

        try {
            input = new RandomAccessFile(sourcePath, "r");
        } catch (FileNotFoundException e) {
            RecorderService.logError(1, "ProcessAudioFileTask", "error opening src file: " + e.getMessage());
            return null;
        }

        WaveHeader waveHeader = new WaveHeader();
        if (!waveHeader.readHeader(input)) {
            StorageUtils.close(input);
            return null;
        }

        // only 8-bit companded (6) and 16-bit PCM (1) sources are handled
        if ((waveHeader.audioFormat != 6)  &&
                (waveHeader.audioFormat != 1)) {
            StorageUtils.close(input);
            return null;
        }

        AutomaticGainControl agc = null;
        int normL = 16;
        short sample;
        short maxVal;
        byte buffer[] = new byte[1024*16];
        int len = 0;
        int totalSize;
        ByteBuffer bb;
        String tmpOutName = null;

        try {
            // The header is written before any samples so the data follows it; its size fields are
            // patched by fixWaveHeader once the data byte count is known.
            ByteBuffer header = WaveHeader.createHeader(1, 16, waveHeader.sampleRate, false);
            if (outputPath.equals(sourcePath)) {
                tmpOutName = outputPath + ".tmp";
                output = new RandomAccessFile(tmpOutName, "rw");
            } else {
                output = new RandomAccessFile(outputPath, "rw");
            }
            // Truncating drops leftover bytes when an existing, longer file is reused as output.
            output.setLength(0);
            output.write(header.array());
        } catch (FileNotFoundException e) {
            RecorderService.logError(1, "ProcessAudioFileTask", "dst file not found: " + e.getMessage());
            StorageUtils.close(input);
            return null;
        } catch (IOException e) {
            RecorderService.logError(1, "ProcessAudioFileTask", "dst file: IOException: " + e.getMessage());
            StorageUtils.close(input);
            StorageUtils.close(output);
            return null;
        }

        // For PCM, bb wraps the read buffer, so each sample is read and overwritten in place. Each
        // companded byte grows into two output bytes, so that case needs a separate buffer of
        // twice the size: 16 KiB in, 32 KiB out.
        bb = (waveHeader.audioFormat == 1) ? ByteBuffer.wrap(buffer) : ByteBuffer.allocate(buffer.length * 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        switch(mode) {
            case AGC:
                agc = new AutomaticGainControl();
                agc.configure(waveHeader.sampleRate, 20);
                break;
            case NORMALIZE:
                // Normalization needs a full first pass over the file to find the largest absolute
                // sample before any output is scaled.
                maxVal = 0;
                do {
                    try {
                        len = input.read(buffer);
                        for (int i = 0; i < len; i++) {
                            if (waveHeader.audioFormat == 6) {
                                sample = MuLawCodec.decode(buffer[i]);
                            } else {
                                sample = bb.getShort(i);
                                // Skips the second byte of the 16-bit sample just read.
                                i++;
                            }
                            if ((sample > 0) && (sample > maxVal)) {
                                maxVal = sample;
                            } else if ((sample < 0) && ((-sample) > maxVal)) {
                                // Negating Short.MIN_VALUE overflows back to itself, so that case
                                // is clamped to Short.MAX_VALUE.
                                maxVal = (sample == Short.MIN_VALUE) ? Short.MAX_VALUE : (short) (-sample);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } while (len > 0);
                try {
                    // Rewinds to the first sample so the main pass reads the audio again from the
                    // start.
                    input.seek(waveHeader.headerSize);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Example: peak 8192 gives (32767 * 16) / 8192 = 63 after integer division. With
                // silent input maxVal stays 0, the default 16 is kept and no division by zero
                // occurs.
                if (maxVal > 0)
                    normL = (Short.MAX_VALUE * 16) / maxVal;
                break;
        }

        totalSize = 0;
        do {
            try {
                // At end of file read returns -1, so both sample loops are skipped and nothing is
                // written for that pass.
                len = input.read(buffer);
            } catch (IOException e) {
                RecorderService.logError(1, "ProcessAudioFileTask", "sample read IOException: " + e.getMessage());
                StorageUtils.close(input);
                StorageUtils.close(output);
                return null;
            }

            // Resets the write position to 0 so each block of output starts at the beginning of
            // bb's array.
            bb.rewind();

            if (waveHeader.audioFormat == 6) {
                for (int i = 0; i < len; i++) {
                    sample = MuLawCodec.decode(buffer[i]);
                    switch(mode) {
                        case AGC:
                            sample = agc.applyGain(sample);
                            break;
                        case NORMALIZE:
                            sample = MuLawCodec.scaleSample(sample, normL);
                            break;
                        case AMPLIFY:
                            sample = MuLawCodec.scaleSample(sample, 32);
                            break;
                    }
                    bb.putShort(sample);
                }
            } else {
                for (int i = 0; i < len; i+=2) {
                    // Reading at absolute index i happens before putShort writes to the same two
                    // bytes, so the in-place overwrite never reads an already processed value.
                    sample = bb.getShort(i);
                    switch(mode) {
                        case AGC:
                            sample = agc.applyGain(sample);
                            break;
                        case NORMALIZE:
                            sample = MuLawCodec.scaleSample(sample, normL);
                            break;
                        case AMPLIFY:
                            sample = MuLawCodec.scaleSample(sample, 32);
                            break;
                    }
                    bb.putShort(sample);
                }
            }

            try {
                // bb.position() is the number of output bytes produced from this block.
                if (bb.position() > 0)
                    output.write(bb.array(), 0, bb.position());
            } catch (IOException e) {
                RecorderService.logError(1, "ProcessAudioFileTask", "sample write IOException: " + e.getMessage());
                StorageUtils.close(input);
                StorageUtils.close(output);
                return null;
            }
            // Counts only sample bytes, not the header, as the data size that fixWaveHeader needs.
            totalSize += bb.position();
        } while (len > 0);

        WaveHeader.fixWaveHeader(output, 0, totalSize, false, 0, 0);
        try {
            input.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The source is deleted first so the temporary file can be renamed onto its path.
        if (tmpOutName != null) {
            File src = new File(outputPath);
            src.delete();
            File dst = new File(tmpOutName);
            dst.renameTo(src);
        }
        processed = true;
        return null;
    }

    /**
     * Returns without opening anything when the dialog could not be dismissed or processing
     * failed. Otherwise it marks the display name with the processed prefix once.
     */
    protected void finishProcessing(Void unused) {
        super.onPostExecute(unused);
        if ((callback != null) && (!callback.dismissIfAlive()))
            return;
        if (!processed)
            return;
        String processedPrefix = activity.getString(R.string.processed_file_prefix);
        // The check keeps repeated processing from stacking prefixes; the prefix and name are
        // joined by two spaces.
        if (!fileName.startsWith(processedPrefix))
            fileName = processedPrefix + "  " + fileName;
        activity.playOrOpenFile(outputPath, fileName, true);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return processFile(voids);
    }

    @Override
    protected void onPostExecute(Void unused) {
        finishProcessing(unused);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            // Not cancelable, so the user waits for the background work; the callback keeps the
            // dialog so finishProcessing can dismiss it.
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.please_wait);
            progressDialog.setMessage(activity.getString(R.string.processing_audio_file));
            progressDialog.show();
            callback.setDialog(progressDialog);
        }
    }

}
