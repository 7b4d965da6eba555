/*
 * Loads a WAV, μ-law or AMR recording on a background task, draws its samples into the wave graph,
 * and plays it by streaming file bytes into an AudioTrack from a worker thread. load starts
 * LoadTask, whose doInBackground runs loadFile; onPostExecute then positions the cursor, builds
 * the track through rebuildAudioTrack and may call play, which runs runPlayback on a new thread.
 * The UI thread, the play thread and the track's position callback share the state object, chiefly
 * playOffset, markerOffset and trackStartSample, and the volatile playing flag that stop clears
 * before joining the thread. feedSink converts raw file bytes for the graph, the load and the play
 * loop, and the static decompressFile reuses the same format detection and decoder to turn an AMR
 * file into a WAV file.
 */
package pl.beltavia.fontel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Player view that loads a WAV or AMR recording, draws it in the wave graph and streams it through
 * an AudioTrack on a worker thread. For AMR input the whole file is first decoded into a raw PCM
 * file, and playback then reads that file as format 1. The playback offset is kept in
 * state.playOffset and the marker in state.markerOffset, both as byte offsets into the data after
 * the header.
 */
public class AudioPlayerView extends FrameLayout {
    /**
     * The file that playback reads from; after an AMR load it is reopened on the decoded raw file,
     * and setState reopens it from state.filePath.
     */
    private RandomAccessFile sourceFile;
    /**
     * Open only while loadFile decodes AMR input; each chunk of decoded samples is appended to it,
     * then it is closed and set back to null.
     */
    private RandomAccessFile decodedFile;

    private Context context;

    /**
     * The running load, if any; loadFile checks it for cancellation and publishes progress through
     * it, and cancelLoad clears it.
     */
    private LoadTask loadTask;
    /**
     * Rebuilt whenever the format or stream type changes and null until a file with a positive
     * sample rate is loaded, so callers such as play, stop and the buttons check for null first.
     */
    private AudioTrack audioTrack;
    /**
     * The worker running runPlayback; joinPlayThread waits for it to end and then sets it to null.
     */
    private Thread playThread;

    /**
     * Byte size given to the AudioTrack by rebuildAudioTrack; runPlayback reads half of this from
     * the file on each pass.
     */
    private int bufferSize;
    /**
     * Written by the UI thread in play and joinPlayThread and read in the play loop, hence
     * volatile; clearing it is how playback is asked to end.
     */
    private volatile boolean playing;
    /**
     * Supplied by setProgressDialogManager; LoadTask hands its progress dialog to it and dismisses
     * through it, so it has to be set before load is called.
     */
    private DialogHelper progressManager;
    /**
     * Shared with getState and setState; holds format, sizes, offsets, stream type, title and
     * listener.
     */
    EncoderState state = new EncoderState();
    /**
     * Created in initViews and configured by readAmrHeader for AMR input; readChunk and
     * runPlayback flush it before feeding new data.
     */
    private CodecWrapper decoder = null;

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    /**
     * Turns a byte offset in the data section into a sample index, going through AmrHeader when
     * the format is 999, the value readAmrHeader sets, and through WaveHeader otherwise;
     * pixelToOffset converts in the other direction.
     */
    private static int samplesFromOffset(final EncoderState engine, int offset) {
        return engine.format == 999
                ? AmrHeader.calculateSampleCount(offset, engine.bitsPerSample, engine.channels)
                : WaveHeader.calculateSampleCount(offset, engine.bitsPerSample, engine.channels);
    }

    /**
     * Inflates the player layout into this view and wires the wave graph's data callback and the
     * play, rewind, speaker, close and menu buttons, all of which work on the shared state object.
     */
    private void initViews(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;

        decoder = new CodecWrapper();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View root = inflater.inflate(R.layout.audio_player, this, true);

        final ImageButton playButton = (ImageButton) root.findViewById(R.id.playButton);
        final WaveGraphView waveGraph = (WaveGraphView) root.findViewById(R.id.waveGraph);

        waveGraph.setDataSource(new SourceCallback() {
            @Override
            protected void onSelectionChanged(int start, int stop) {
            }

            @Override
            protected void onTap(int position) {
                // Read before the rebuild, because the rebuilt track is no longer playing.
                boolean wasPlaying = isPlaying();

                // The track is rebuilt before the offset moves, because rebuilding stops the play
                // thread and that thread advances playOffset.
                rebuildAudioTrack();

                // The tapped graph position becomes both the marker and the play offset, so both
                // play and rewind then start from here.
                state.markerOffset = pixelToOffset(position);
                state.playOffset = state.markerOffset;
                RecorderService.logDebug(1, "AudioPlayerView", "Clicked: playOffset: " + state.markerOffset);
                updatePosition(position, true, position);

                if (wasPlaying)
                    play();
            }

            @Override
            protected void onRelease(int position) {
            }

            @Override
            protected byte[] readChunk(int position, int length) {
                RandomAccessFile file = null;

                try {
                    // Reads from state.filePath, which after an AMR load is the decoded raw file, not
                    // the original recording. Each call opens its own handle, so it does not
                    // disturb the seek position of the playback file.
                    file = new RandomAccessFile(state.filePath, "r");
                } catch (FileNotFoundException e) {
                    RecorderService.logError(1, "AudioPlayerView", "File not found: " + e.getMessage());
                    return new byte[0];
                }

                // Graph positions and lengths are converted into file byte counts; for format 6
                // storedSize goes through WaveHeader.storedBytes with the μ-law flag set.
                int offset = storedSize(position);
                int readLength = storedSize(length);
                // Clears decoder leftovers so data from an earlier read is not mixed into this
                // one.
                if (decoder != null)
                    decoder.flush();

                try {
                    // dataOffset skips the header; for the decoded raw file it is 0.
                    file.seek(state.dataOffset + offset);
                } catch (IOException e) {
                    RecorderService.logError(1, "AudioPlayerView", "seek IOException: " + e.getMessage());
                    StorageUtils.close(file);
                    return new byte[0];
                }

                byte[] buffer = new byte[readLength];
                try {
                    // readFully throws when the file is shorter than the requested range, so any
                    // read failure yields an empty array, and the finally block closes the handle
                    // on every path.
                    file.readFully(buffer);
                } catch (IOException e) {
                    RecorderService.logError(1, "AudioPlayerView", "data read IOException: " + e.getMessage());
                    return new byte[0];
                } finally {
                    StorageUtils.close(file);
                }

                // The chunk has to hold the converted output: μ-law doubles the byte count and AMR
                // input gets ten times its size, e.g. 500 μ-law bytes need 1000.
                int bufferSize = readLength;
                if (state.format == 999)
                    bufferSize *= 10;
                else if (state.format == 6)
                    bufferSize *= 2;

                // onChunkFull does nothing, so converted samples stay in the chunk and toArray
                // hands them to the graph.
                ChunkBuffer chunk = new ChunkBuffer(bufferSize, null) {
                    @Override
                    void onChunkFull(byte[] buffer, int offset, int length) {

                    }
                };

                // The read is passed as the last packet, so the decoder treats it as complete
                // input.
                feedSink(buffer, readLength, true, chunk);

                return chunk.toArray();
            }
        });

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a loaded track the button does nothing.
                if (audioTrack == null)
                    return;
                final boolean wasPlaying = isPlaying();
                int playState = audioTrack.getPlayState();
                // Stopped means no thread is feeding the track, so play starts a new one from
                // playOffset; paused and playing only toggle the track while the existing play
                // thread keeps running.
                switch (playState) {
                    case AudioTrack.PLAYSTATE_STOPPED:
                        play();
                        break;
                    case AudioTrack.PLAYSTATE_PAUSED:
                        playButton.setImageResource(R.drawable.ic_action_av_pause);
                        // The play thread has been sleeping while paused; it now resumes feeding
                        // and first re-seeks to playOffset.
                        audioTrack.play();
                        break;
                    case AudioTrack.PLAYSTATE_PLAYING:
                        playButton.setImageResource(R.drawable.ic_action_av_play);
                        // Pausing leaves playing true, so the play thread stays alive in its sleep
                        // branch.
                        audioTrack.pause();
                        break;
                }

                final boolean nowPlaying = isPlaying();
                // The listener is told when playback starts or stops. Starting calls
                // onPlaybackStarted and stopping calls onPlaybackPaused.
                if (state.listener != null) {
                    if (!wasPlaying && nowPlaying)
                        state.listener.onPlaybackStarted(AudioPlayerView.this);
                    if (wasPlaying && !nowPlaying)
                        state.listener.onPlaybackPaused(AudioPlayerView.this);
                }
            }
        });

        final ImageButton rewindButton = (ImageButton) root.findViewById(R.id.rewindButton);
        rewindButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RecorderService.logDebug(1, "AudioPlayerView", "REWIND CLICKED!");
                // The state is read before rebuildAudioTrack, which replaces the track with a new,
                // stopped one.
                int playState = audioTrack == null ? AudioTrack.PLAYSTATE_STOPPED : audioTrack.getPlayState();
                rebuildAudioTrack();
                if (playState == AudioTrack.PLAYSTATE_STOPPED && state.playOffset == state.markerOffset) {
                    // stopped at the marker: jump to the very beginning
                    state.markerOffset = 0;
                    state.playOffset = 0;
                } else {
                    // otherwise go back to the marker
                    state.playOffset = state.markerOffset;
                }
                // Both branches leave playOffset equal to markerOffset, so cursor and marker are
                // drawn at the same sample.
                int position = samplesFromOffset(state, state.markerOffset);
                updatePosition(position, true, position);
                // Only a track that was playing resumes; a paused one stays stopped at its new
                // position.
                if (playState == AudioTrack.PLAYSTATE_PLAYING)
                    play();
            }
        });

        final ImageButton speakerButton = (ImageButton) root.findViewById(R.id.speakerButton);
        speakerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RecorderService.logDebug(1, "AudioPlayerView", "SPEAKER CLICKED!");
                // Toggles between the media stream and the voice-call stream; any type other than
                // STREAM_MUSIC switches to music.
                int newType = state.streamType == AudioManager.STREAM_MUSIC
                        ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
                setStreamType(newType);
            }
        });

        // The icon follows the stream type of a new EncoderState; setState and setStreamType
        // update it later.
        final boolean ringVolume =  (state.streamType == AudioManager.STREAM_MUSIC);
        speakerButton.setImageResource(ringVolume
                ? R.drawable.ic_action_device_access_ring_volume
                : R.drawable.ic_action_device_access_volume_on);

        final ImageButton closeButton = (ImageButton) root.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RecorderService.logDebug(1, "AudioPlayerView", "CLOSE CLICKED!");
                stop();
                setVisibility(GONE);
                if (state.listener != null)
                    state.listener.onClose(AudioPlayerView.this);
                // After closing, the stream type returns to the player_device preference,
                // defaulting to STREAM_MUSIC, so the next file starts on that stream.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                setStreamType(Integer.parseInt(preferences.getString("player_device",
                        Integer.toString(AudioManager.STREAM_MUSIC))));
            }
        });

        final ImageButton menuButton = (ImageButton) root.findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RecorderService.logDebug(1, "AudioPlayerView", "MENU CLICKED!");
                // Playback stops before the listener opens its menu.
                stop();
                if (state.listener != null)
                    state.listener.onMenu(AudioPlayerView.this);
            }
        });
    }

    /**
     * Converts a count of decoded or played bytes into the number of bytes they take in the source
     * file; runPlayback uses it to advance playOffset by what the track accepted.
     */
    private int storedSize(int bytes) {
        return state.format == 999
                ? AmrHeader.storedBytes(bytes)
                : WaveHeader.storedBytes(bytes, state.format == 6);
    }

    /**
     * Parses the AMR header from the start of the file and fills the state with fixed 8000 Hz mono
     * 16-bit output; success also needs the decoder to accept audio/3gpp, so a null decoder makes
     * it return false.
     */
    private static boolean readAmrHeader(RandomAccessFile file, EncoderState engine, CodecWrapper decoder) {
        try {
            file.seek(0);
        } catch (IOException e) {
            RecorderService.logError(1, "AudioPlayerView", "header read IOException: " + e.getMessage());
            return false;
        }

        AmrHeader header = new AmrHeader();
        if (!header.readHeader(file))
            return false;
        // Data reads skip the length of AmrHeader.fileHeader.
        engine.dataOffset = AmrHeader.fileHeader.length;
        engine.format = 999;
        engine.channels = 1;
        engine.sampleRate = 8000;
        engine.bitsPerSample = 16;
        engine.dataSize = header.payloadSize;
        engine.sampleCount = header.sampleCount;
        return decoder != null
                ? decoder.configure("audio/3gpp",
                engine.sampleRate, engine.channels, CodecWrapper.CodecMode.Decoder)
                : false;
    }

    /**
     * Reads four bytes from the current position, which is the start of a freshly opened file, and
     * picks the AMR or WAV parser by them; each parser seeks back to 0 before reading its full
     * header.
     */
    private static boolean detectFormat(RandomAccessFile file, EncoderState engine, CodecWrapper decoder) {
        byte[] data = new byte[4];
        try {
            file.readFully(data);
        } catch (IOException e) {
            RecorderService.logError(1, "AudioPlayerView", "header read IOException: " + e.getMessage());
            return false;
        }

        if (AmrHeader.matchesNarrowHeader(data) || AmrHeader.matchesWideHeader(data))
            return readAmrHeader(file, engine, decoder);
        else if (WaveHeader.isRiffHeader(data) || WaveHeader.isProtectedHeader(data))
            return readWavHeader(file, engine);
        else {
            RecorderService.logError(1, "AudioPlayerView", "unknown header");
            return false;
        }
    }

    /**
     * Copies format, channel count, rate, bit depth, data size and sample count from the parsed
     * WAV header into the state.
     */
    private static boolean readWavHeader(RandomAccessFile file, EncoderState engine) {
        try {
            file.seek(0);
        } catch (IOException e) {
            RecorderService.logError(1, "AudioPlayerView", "header read IOException: " + e.getMessage());
            return false;
        }

        WaveHeader header = new WaveHeader();
        if (!header.readHeader(file))
            return false;
        // Only format 6 is treated as μ-law, and it is expanded to 16-bit on playback. Any other
        // WAV format is played as PCM with bitsPerSample as the bit depth.
        engine.dataOffset = header.headerSize;
        engine.format = header.audioFormat;
        engine.channels = header.channels;
        engine.sampleRate = header.sampleRate;
        engine.bitsPerSample = header.bitsPerSample;
        engine.dataSize = header.dataSize;
        engine.sampleCount = header.sampleCount;
        return true;
    }

    /**
     * Converts a graph sample position into a byte offset in the data section.
     */
    private int pixelToOffset(int pixel) {
        return state.format == 999
                ? AmrHeader.calculateDataBytes(pixel, state.bitsPerSample, state.channels)
                : WaveHeader.calculateDataBytes(pixel, state.bitsPerSample, state.channels);
    }

    /**
     * Cancelling the task also dismisses its dialog and unlocks orientation; the task is then
     * forgotten.
     */
    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancelLoad();
            loadTask = null;
        }
    }

    /**
     * Clearing playing makes the play loop exit and join waits until it has; calling this from the
     * play thread itself would block forever.
     */
    private void joinPlayThread() {
        if (playThread == null)
            return;
        playing = false;
        try {
            playThread.join();
        } catch (InterruptedException e) {
            RecorderService.logDebug(1, "AudioPlayerView", "play thread join interrupted: " + e.getMessage());
        }
        playThread = null;
    }

    /**
     * Stops playback, releases the old track and builds a new one from the current state, since
     * rate, format and stream type are fixed when an AudioTrack is created; it leaves audioTrack
     * null when the sample rate is not positive.
     */
    private void rebuildAudioTrack() {
        stop();

        if (audioTrack != null) {
            audioTrack.setPlaybackPositionUpdateListener(null);
            audioTrack.release();
            audioTrack = null;
        }

        int channels = (state.channels == 1
                ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);

        // Format 6 is expanded to 16-bit samples before writing, so it always gets 16-bit PCM;
        // otherwise 16-bit data gets 16-bit PCM and other depths 8-bit.
        int encoding = (state.format != 6 && state.bitsPerSample != 16
                ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT);

        if (state.sampleRate <= 0)
            return;

        int bitsPerSample = state.format == 6 ? 16 : state.bitsPerSample;

        bufferSize = AudioTrack.getMinBufferSize(state.sampleRate, channels, encoding);

        // One second of output bytes, e.g. 8000 Hz mono 16-bit gives 8000 × 1 × 16 / 8 = 16000.
        int minBufferSize = (state.sampleRate * state.channels * bitsPerSample / 8);

        // buffer at least one second of audio
        if (bufferSize < minBufferSize)
            bufferSize = minBufferSize;

        // A negative error code from getMinBufferSize has already been raised to the one-second
        // size, so this only stops a non-positive one-second size.
        if (bufferSize <= 0)
            return;

        audioTrack = new AudioTrack(state.streamType, state.sampleRate,
                channels, encoding, bufferSize, AudioTrack.MODE_STREAM);
        // Periodic notifications from this listener move the cursor while playing.
        audioTrack.setPlaybackPositionUpdateListener(new PositionListener());
    }

    /**
     * Playback is stopped and an earlier load cancelled before the new task is started.
     */
    private void startLoad(Context context, String path, boolean play) {
        stop();
        cancelLoad();
        loadTask = new LoadTask(progressManager, context, path, play);
        loadTask.execute();
    }

    /**
     * Runs on the load task's background thread: opens the file, detects its format, feeds it in
     * blocks through feedSink into the wave graph and, for AMR, into a decoded raw file, then
     * resets both offsets to 0.
     */
    private boolean loadFile(String path) {
        RecorderService.logDebug(1, "AudioPlayerView", "loading: " + path);

        final WaveGraphView waveGraph = (WaveGraphView) findViewById(R.id.waveGraph);

        // filePath starts as the source path and is replaced by the raw file's path for AMR, which
        // is what readChunk and setState later open.
        state.filePath = path;

        // Closes the previous file before opening the new one.
        StorageUtils.close(sourceFile);
        try {
            sourceFile = new RandomAccessFile(path, "r");
        } catch (FileNotFoundException e) {
            RecorderService.logError(1, "AudioPlayerView", "File not found: " + e.getMessage());
            sourceFile = null;
            return false;
        }

        if (!detectFormat(sourceFile, state, decoder)) {
            StorageUtils.close(sourceFile);
            sourceFile = null;
            return false;
        }

        // AMR cannot be seeked sample by sample, so it is decoded once into a raw file that has no
        // header, which is why dataOffset is 0.
        if (state.format == 999) {
            // decode into a raw file

            String wavePath = RecorderService.buildFilePath("_decoded.raw", false);
            // Any earlier decoded file is deleted so the new decode starts from an empty file.
            new File(wavePath).delete();
            try {
                decodedFile = new RandomAccessFile(wavePath, "rw");
                state.filePath = wavePath;
                state.dataOffset = 0;
            } catch (FileNotFoundException e) {
                RecorderService.logError(1, "AudioPlayerView", "LoadInt: file not found: " + e.getMessage());
                decodedFile = null;
                StorageUtils.close(sourceFile);
                sourceFile = null;
                return false;
            }
        }

        // μ-law is drawn as 16-bit because feedSink expands it, so the graph gets 2 bytes per
        // sample.
        int bitsPerSample = state.format == 6 ? 16 : state.bitsPerSample;
        waveGraph.setDrawing(false);
        waveGraph.configure(state.sampleCount, bitsPerSample / 8, state.sampleRate, false);

        // Bytes read per pass: 256 KiB for WAV but only 4 KiB for AMR; the chunk below holds ten
        // times one pass.
        int wantSamples = 1024 * 256;
        final int wantAmr = 1024 * 4;

        if (state.format == 999)
            wantSamples = wantAmr;

        byte[] fileData = new byte[wantSamples];
        // An array so the anonymous chunk can report a write failure back to this method.
        final boolean[] writeFailed = {false};

        // Each full chunk goes to the graph and, while AMR is being decoded, to the raw file.
        final ChunkBuffer chunk = new ChunkBuffer(fileData.length * 10, null) {
            @Override
            public void onChunkFull(byte[] buffer, int offset, int length) {
                waveGraph.appendSamples(buffer, offset, length, false);
                if (decodedFile != null) {
                    try {
                        decodedFile.write(buffer, offset, length);
                    } catch (IOException e) {
                        RecorderService.logError(1, "AudioPlayerView", "sample write IOException: " + e.getMessage());
                        writeFailed[0] = true;
                    }
                }
            }
        };

        int bytesWritten = 0;
        int bytesRead = 0;
        int sizeRead;
        do {
            boolean eof = false;
            try {
                sizeRead = sourceFile.read(fileData);
                // read returns -1 at end of file; sizeRead then stays negative and ends the loop
                // after this pass.
                if (sizeRead < 0)
                    eof = true;
                else
                    bytesRead += sizeRead;
            } catch (IOException e) {
                RecorderService.logError(1, "AudioPlayerView", "sample read IOException: " + e.getMessage());
                StorageUtils.close(sourceFile);
                sourceFile = null;
                waveGraph.setDrawing(true);
                return false;
            }

            // A short read marks the last packet, so the decoder is told the input has ended.
            boolean lastPacket = sizeRead < fileData.length;

            if (!eof) {
                chunk.rewind();
                bytesWritten += feedSink(fileData, sizeRead, lastPacket, chunk);
            }

            // Progress is published as bytes read against the header's data size; a cancelled task
            // breaks out early, which leaves bytesRead below dataSize unless the whole file was
            // already read.
            if (loadTask != null) {
                if (loadTask.isCancelled())
                    break;
                loadTask.publish(bytesRead, state.dataSize);
            }
        } while (sizeRead > 0);

        RecorderService.logDebug(1, "AudioPlayerView", "read total " + String.valueOf(bytesRead) + " bytes, should be " + state.dataSize);
        RecorderService.logDebug(1, "AudioPlayerView", "decoded total " + String.valueOf(bytesWritten));

        // A freshly loaded file starts with marker and playback at its beginning.
        state.markerOffset = 0;
        state.playOffset = 0;

        // The load succeeds only when the number of bytes read equals the data size given in the
        // header and the decoded file was written whole.
        boolean result = bytesRead == state.dataSize && !writeFailed[0];

        // After an AMR decode the raw file replaces the source: format becomes 1, so feedSink
        // copies its bytes unchanged, and dataSize is the raw file's length.
        if (decodedFile != null) {
            try {
                decodedFile.close();
            } catch (IOException e) {
                RecorderService.logError(1, "AudioPlayerView", "decoded file close IOException: " + e.getMessage());
            }
            decodedFile = null;

            StorageUtils.close(sourceFile);
            try {
                sourceFile = new RandomAccessFile(state.filePath, "r");
                state.format = 1;
                state.dataSize = (int) sourceFile.length() - state.dataOffset;
            } catch (IOException e) {
                RecorderService.logError(1, "AudioPlayerView", "IOException: " + e.getMessage());
                sourceFile = null;
            }
        }

        waveGraph.setDrawing(true);
        return result;
    }

    /**
     * Body of the play thread: reads blocks from playOffset, feeds them into the track and
     * advances playOffset by what the track accepts, until playing is cleared, playOffset reaches
     * dataSize, the file ends or the track stops taking data; returns whether playing was still
     * set at the end.
     */
    private boolean runPlayback() {
        int offset = 0;

        RecorderService.logDebug(1, "AudioPlayerView", "play thread");

        try {
            sourceFile.seek(state.dataOffset + state.playOffset);
        } catch (IOException e) {
            RecorderService.logError(1, "AudioPlayerView", "playing: seek IOException: " + e.getMessage());
            return false;
        }

        // Half the track buffer per read, e.g. a 16000-byte buffer gives 8000-byte reads.
        final int wantSamples = bufferSize >> 1;
        final byte[] fileData = new byte[wantSamples];
        boolean seek = false;

        if (decoder != null)
            decoder.flush();

        // The chunk's owner counts the bytes written to the track during one feed. playOffset
        // advances only by what the track actually accepted.
        final ChunkBuffer chunk = new ChunkBuffer(fileData.length * 10, 0) {
            @Override
            public void onChunkFull(byte[] buffer, int offset, int length) {
                int bytesWritten = audioTrack.write(buffer, offset, length);
                if (bytesWritten > 0) {
                    int read = storedSize(bytesWritten);
                    state.playOffset += read;
                    // owner collects the stored bytes written during one feed; the loop reads it
                    // back as offset.
                    owner = (Integer) owner + read;
                }
            }
        };

        // stickCount counts consecutive passes in which the previous feed produced data but the
        // track took none of it; 30 such passes end playback.
        int stickCount = 0;
        int sizeRead = 0;
        int prevSizeWritten = 0;
        while (playing && state.playOffset < state.dataSize && sizeRead >= 0 && stickCount < 30) {
            // While paused the thread does not exit; it sleeps in 10 ms steps until the track
            // resumes or playing is cleared, which stop does after pausing.
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                if (playing) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        RecorderService.logError(1, "AudioPlayerView", "playing: sleep interrupt: " + e.getMessage());
                    }
                    // After a pause the file is seeked again from playOffset, because stop or
                    // flush may have dropped queued data.
                    seek = true;
                }
                continue;
            }

            if (!playing)
                break;

            if (prevSizeWritten > 0 && offset == 0)
                stickCount++;
            else
                stickCount = 0;

            // re-seek after a pause, or when not all of the read data was played
            if (seek || (sizeRead > 0 && prevSizeWritten > 0 && offset != sizeRead)) {
                // offset and sizeRead are both file bytes, so a mismatch means the track took only
                // part of the block; e.g. 8000 read and 6000 accepted re-reads from playOffset,
                // 2000 bytes before the file position.
                try {
                    sourceFile.seek(state.dataOffset + state.playOffset);
                    seek = false;
                } catch (IOException e) {
                    RecorderService.logError(1, "AudioPlayerView", "playing: seek IOException: " + e.getMessage());
                    return false;
                }
            }

            try {
                sizeRead = sourceFile.read(fileData);
            } catch (IOException e) {
                RecorderService.logError(1, "AudioPlayerView", "playing: read IOException: " + e.getMessage());
                // A read error clears playing, so the thread ends without reporting completion.
                playing = false;
                sizeRead = 0;
                continue;
            }

            if (sizeRead > 0 && playing) {
                chunk.rewind();
                // A read shorter than a full block is flagged as the last packet.
                int sizeWritten = feedSink(fileData, sizeRead, sizeRead != wantSamples, chunk);
                offset = (Integer) chunk.owner;
                prevSizeWritten = sizeWritten;
            }
        }

        // In streaming mode stop lets the track finish what was already queued.
        audioTrack.stop();

        // True only if nothing cleared playing, that is the data ran out, the file ended or the
        // track stuck.
        boolean result = playing;
        playing = false;

        RecorderService.logDebug(1, "AudioPlayerView", "play thread finished, currentPlayOffset "
                + String.valueOf(state.playOffset) + ", isPlaying "
                + String.valueOf(playing));

        return result;
    }

    /**
     * Moves the graph cursor, optionally sets a zero-width selection as the marker, and refreshes
     * the time label in whole seconds, e.g. position 24000 at 8000 Hz shows 3 s.
     */
    private void updatePosition(int position, boolean marker, int markerPos) {
        WaveGraphView waveGraphView = (WaveGraphView) findViewById(R.id.waveGraph);
        if (marker)
            waveGraphView.setSelection(markerPos, markerPos);
        waveGraphView.setCursor(position);

        if (state.sampleRate > 0)
            updateTimeView(position / state.sampleRate, state.sampleCount / state.sampleRate);
    }

    /**
     * Formats current and total seconds as hh:mm:ss, e.g. 3725 becomes 01:02:05.
     */
    private void updateTimeView(int currentTime, int length) {
        TextView timeView = (TextView) findViewById(R.id.timeView);
        int hours = length / 3600, minutes = length / 60 % 60, seconds = length % 60;
        int hours2 = currentTime / 3600, minutes2 = currentTime / 60 % 60, seconds2 = currentTime % 60;
        timeView.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", hours2, minutes2, seconds2, hours, minutes, seconds));
    }

    /**
     * Converts raw file bytes into the sink's PCM form and returns the output byte count: μ-law
     * becomes 16-bit little-endian (100 bytes in, 200 out), AMR goes through the decoder, anything
     * else is copied; with no decoder AMR yields nothing and 0.
     */
    private int feedSink(byte[] buffer, int sizeRead, boolean eof, final ChunkBuffer sink) {
        int sizeWritten = 0;

        if (state.format == 6) {
            ByteBuffer writeBuffer = ByteBuffer.allocate(sizeRead * 2);
            writeBuffer.order(ByteOrder.LITTLE_ENDIAN);

            for (int i = 0; i < sizeRead; ++i)
                writeBuffer.putShort(MuLawCodec.decode(buffer[i]));

            writeBuffer.rewind();
            sink.write(writeBuffer, true);
            sizeWritten = writeBuffer.capacity();
        } else if (state.format == 999) {
            if (decoder != null)
                sizeWritten = decoder.process(ByteBuffer.wrap(buffer, 0, sizeRead), eof, sink);
            // do not do anything if decoder is not available
        } else {
            sink.write(ByteBuffer.wrap(buffer, 0, sizeRead), true);
            sizeWritten = sizeRead;
        }

        return sizeWritten;
    }

    /**
     * Decodes a whole AMR file into an 8000 Hz mono WAV at destPath, 16-bit or μ-law 8-bit when
     * b8bit is set, using its own state and decoder; returns false for non-AMR input or an open or
     * read failure, otherwise the result of fixing the header.
     */
    public static boolean decompressFile(String fromPath, String destPath, final boolean b8bit) {
        RandomAccessFile sourceFile = null;

        try {
            sourceFile = new RandomAccessFile(fromPath, "r");
        } catch (FileNotFoundException e) {
            RecorderService.logError(1, "AudioPlayerView", "decompress: " + e.getMessage());
            return false;
        }

        final EncoderState engine = new EncoderState();
        final CodecWrapper decoder = new CodecWrapper();

        if (!detectFormat(sourceFile, engine, decoder) || engine.format != 999) {
            StorageUtils.close(sourceFile);
            return false;
        }

        final int sampleBytes = b8bit ? 1 : 2;

        final int wantSamples = 1024 * 16;
        final byte[] fileData = new byte[wantSamples];

        RandomAccessFile wavFile = null;
        int sizeWritten = 0;
        try {
            // The header is written before any data and corrected afterwards with the real size.
            ByteBuffer wave = WaveHeader.createHeader(1, sampleBytes * 8, 8000, b8bit);
            wavFile = new RandomAccessFile(destPath, "rw");
            wavFile.write(wave.array());
        } catch (FileNotFoundException e) {
            RecorderService.logError(1, "AudioPlayerView", "decompress: file not found: " + e.getMessage());
            StorageUtils.close(sourceFile);
            return false;
        } catch (IOException e) {
            RecorderService.logError(1, "AudioPlayerView", "decompress: IOException: " + e.getMessage());
            StorageUtils.close(sourceFile);
            StorageUtils.close(wavFile);
            return false;
        }

        final RandomAccessFile output = wavFile;

        // In 8-bit mode each little-endian 16-bit sample is μ-law encoded in place and the length
        // halved; reads run ahead of writes, so nothing unread is overwritten (sample 1 reads
        // bytes 2 and 3, writes byte 1). Write errors are only logged.
        ChunkBuffer chunk = new ChunkBuffer(fileData.length * 10, null) {
            @Override
            public void onChunkFull(byte[] buffer, int offset, int length) {
                try {
                    if (b8bit) {
                        int offset1 = offset;
                        length /= 2;
                        for (int i = 0; i < length; ++i)
                            buffer[offset + i] = (byte) MuLawCodec.encode((short)(0xff & buffer[offset1++] | (buffer[offset1++] << 8)));
                    }
                    output.write(buffer, offset, length);
                } catch (IOException e) {
                    RecorderService.logError(1, "AudioPlayerView", "sample write IOException: " + e.getMessage());
                }
            }
        };

        while (true) {
            int sizeRead;
            try {
                sizeRead = sourceFile.read(fileData);
            } catch (IOException e) {
                RecorderService.logError(1, "AudioPlayerView", "sample read IOException: " + e.getMessage());
                StorageUtils.close(sourceFile);
                StorageUtils.close(output);
                return false;
            }

            chunk.rewind();
            // The final call, after read returns -1, passes an empty buffer with eof set so the
            // decoder emits its remaining output before the loop ends.
            sizeWritten += decoder.process(ByteBuffer.wrap(fileData, 0, sizeRead > 0 ? sizeRead : 0), sizeRead <= 0, chunk);
            if (!(sizeRead > 0))
                break;
        }

        // sizeWritten counts decoded 16-bit bytes, so it is halved for the 8-bit file.
        boolean fixed = WaveHeader.fixWaveHeader(output, 0, b8bit ? (sizeWritten >> 1) : sizeWritten,
                b8bit, 0, 0);
        StorageUtils.close(sourceFile);
        StorageUtils.close(output);
        return fixed;
    }

    /**
     * Paused counts as not playing; only the PLAYING state returns true.
     */
    public boolean isPlaying() {
        return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /**
     * Runs loadFile off the UI thread behind a non-cancelable progress dialog with orientation
     * locked, then applies the result on the UI thread.
     */
    class LoadTask extends AsyncTask<Void, Integer, Void> {
        DialogHelper progressManager;
        Context context;
        ProgressDialog progressDialog;
        String path;
        boolean loaded, play;

        LoadTask(DialogHelper progressManager, Context context, String path, boolean play) {
            this.progressManager = progressManager;
            this.context = context;
            this.path = path;
            this.play = play;
        }

        /**
         * Dismisses the dialog and releases the orientation lock taken in onPreExecute.
         */
        public void cancelLoad() {
            // cancel(true) also interrupts the worker; loadFile notices through isCancelled after
            // its current read.
            cancel(true);
            progressManager.dismissDialog();
            MainActivity.unlockOrientation(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            loaded = loadFile(path);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // When the dialog is no longer alive, the load result is not applied.
            if (!progressManager.dismissIfAlive())
                return;

            MainActivity.unlockOrientation(context);

            if (loaded) {
                int markerPosition = samplesFromOffset(state, state.markerOffset);
                int viewPosition = samplesFromOffset(state, state.playOffset);

                updatePosition(viewPosition, true, markerPosition);

                // The track is built only after loadFile has set the final format, rate and
                // channel count.
                rebuildAudioTrack();

                if (play) {
                    play();

                    if (state.listener != null)
                        state.listener.onPlayAfterLoad(AudioPlayerView.this);
                }
            } else {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.error_wave_load_fail)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Orientation stays locked for the duration of the load.
            MainActivity.lockOrientation(context);

            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.please_wait);
            progressDialog.setMessage(context.getString(R.string.loading_wave_file));
            progressDialog.show();

            progressManager.setDialog(progressDialog);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Expects bytes read first and the total data size second.
            if (values.length < 2)
                return;

            if (progressDialog != null) {
                progressDialog.setMax(values[1]);
                progressDialog.setProgress(values[0]);
            }
        }

        /**
         * publishProgress is protected, so loadFile calls this wrapper.
         */
        public void publish(int read, int frame) {
            publishProgress(read, frame);
        }
    }

    public void load(Context context, String path, boolean play) {
        startLoad(context, path, play);
    }

    /**
     * Starts streaming from playOffset on a new thread; it needs both a track and an open file,
     * and joins any earlier play thread first so one thread writes to the track at a time.
     */
    public synchronized void play() {
        if (audioTrack == null || sourceFile == null)
            return;

        RecorderService.logDebug(1, "AudioPlayerView", "start playing");

        // A notification every tenth of a second, e.g. every 800 frames at 8000 Hz, drives the
        // cursor.
        int result = audioTrack.setPositionNotificationPeriod(state.sampleRate / 10);

        if (result != AudioTrack.SUCCESS)
            RecorderService.logError(1, "AudioPlayerView", "setPositionNotificationPeriod failed: " + result);

        final Handler handler = new Handler();
        final ImageButton playButton = (ImageButton) findViewById(R.id.playButton);

        joinPlayThread();

        audioTrack.play();
        // trackStartSample holds the offset between the track head position and the absolute sample.
        // The head counts from the track's own start, so this maps it back to the file.
        state.trackStartSample = samplesFromOffset(state, state.playOffset);
        // E.g. playOffset at sample 16000 and a head at 0 give 16000; a later head position of 800
        // then maps to sample 16800.
        state.trackStartSample -= audioTrack.getPlaybackHeadPosition();

        RecorderService.logDebug(1, "AudioPlayerView", "starting at frame " + state.trackStartSample);

        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean natural = runPlayback();

                // The result is handled on the thread that called play, through the Handler
                // created there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A new play may have set playing again before this runs; the cursor and
                        // icon are then left to that playback.
                        if (!playing) {
                            int curPosition = samplesFromOffset(state, state.playOffset);

                            updatePosition(curPosition, false, 0);

                            playButton.setImageResource(R.drawable.ic_action_av_play);

                            // onComplete fires only when no stop ended the playback.
                            if (state.listener != null && natural)
                                state.listener.onComplete(AudioPlayerView.this);
                        }
                    }
                });
            }
        });

        playButton.setImageResource(R.drawable.ic_action_av_pause);

        // Set before the thread starts, since joinPlayThread cleared it and the loop checks it on
        // entry.
        playing = true;
        playThread.start();
    }

    /**
     * This snapshot stops playback and loading. state.wasPlaying records whether playback should
     * resume on restore.
     */
    public EncoderState getState() {
        WaveGraphView graph = (WaveGraphView) findViewById(R.id.waveGraph);
        state.graphState = new WaveState(graph.getState());
        // Taken before stop, because stop pauses the track and isPlaying would then be false.
        state.wasPlaying = isPlaying();
        stop();
        cancelLoad();
        return state;
    }

    public int getStreamType() {
        return state.streamType;
    }

    public void setListener(final AudioPlayerListener listener) {
        state.listener = listener;
    }

    /**
     * Pauses first so the play thread enters its paused branch, then clears playing and joins it;
     * stop and flush drop queued audio, and playOffset keeps the last accepted position.
     */
    public synchronized void stop() {
        RecorderService.logDebug(1, "AudioPlayerView", "stop playing");

        if (audioTrack == null)
            return;

        audioTrack.pause();
        joinPlayThread();
        audioTrack.stop();
        audioTrack.flush();
    }

    public void setProgressDialogManager (DialogHelper progressManager) {
        this.progressManager = progressManager;
    }

    /**
     * Works on a copy of the given state; the track and file are reopened only when bit depth and
     * channels are known, so a state from before any load restores just the graph, icon and title.
     */
    public void setState(EncoderState state) {
        this.state = new EncoderState(state);

        WaveGraphView waveGraph = (WaveGraphView) findViewById(R.id.waveGraph);
        waveGraph.setState(this.state.graphState);

        if (this.state.bitsPerSample > 0 && this.state.channels > 0) {
            int markerPosition = samplesFromOffset(this.state, this.state.markerOffset);
            int viewPosition = samplesFromOffset(this.state, this.state.playOffset);
            updatePosition(viewPosition, true, markerPosition);

            rebuildAudioTrack();

            try {
                // For an AMR recording filePath already names the decoded raw file, which is
                // played as format 1.
                sourceFile = new RandomAccessFile(this.state.filePath, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (this.state.wasPlaying)
                play();
        }

        final ImageButton speakerButton = (ImageButton) findViewById(R.id.speakerButton);
        speakerButton.setImageResource(this.state.streamType == AudioManager.STREAM_MUSIC
                ? R.drawable.ic_action_device_access_ring_volume
                : R.drawable.ic_action_device_access_volume_on);

        setTitle(state.title);
    }

    /**
     * The AudioTrack is rebuilt because its stream type is fixed at construction; playback resumes
     * from playOffset if it was running.
     */
    public void setStreamType(int typeCall) {
        state.streamType = typeCall;

        final ImageButton speakerButton = (ImageButton) findViewById(R.id.speakerButton);
        speakerButton.setImageResource(typeCall == AudioManager.STREAM_MUSIC
                ? R.drawable.ic_action_device_access_ring_volume
                : R.drawable.ic_action_device_access_volume_on);

        boolean wasPlaying = isPlaying();

        rebuildAudioTrack();

        if (wasPlaying)
            play();

        if (state.listener != null)
            state.listener.onStreamTypeChanged(this);
    }

    /**
     * Kept in state so getState and setState carry the title along.
     */
    public void setTitle(String title) {
        state.title = title;
        ((TextView)findViewById(R.id.titleTextView)).setText(title);
    }

    class PositionListener implements AudioTrack.OnPlaybackPositionUpdateListener {
        @Override
        public void onMarkerReached(AudioTrack track) {
        }

        @Override
        public void onPeriodicNotification(AudioTrack track) {
            if (playing && audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // The head position counts frames since the track started; adding trackStartSample
                // turns it into a sample index in the file.
                int curPosition = audioTrack.getPlaybackHeadPosition() + state.trackStartSample;

                updatePosition(curPosition, false, 0);
            }
        }
    }
}
