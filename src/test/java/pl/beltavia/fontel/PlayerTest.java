/*
 * Drives the recording player through MainActivity under Robolectric: each test puts a call into
 * the archive with TestArchive, opens the list's row menu and picks Play, then checks what the
 * player view shows and what reaches its AudioTrack. A shared audio-data listener stores every
 * track write in written and holds each write while the track plays, so nextWrite can compare one
 * write with pcm's decoding of the source bytes at the expected offset. setUp makes AsyncTasks run
 * inline and marks the proximity wake lock as supported. tearDown releases any write still held
 * before it stops the app. The tests cover inline playback and gestures, password prompts for
 * encrypted files, outside players fed through a content provider, every post-processing mode and
 * load errors.
 */
package pl.beltavia.fontel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

/** The inline player, outside players and post-processing, reached from the call list's row menu. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /** What the player's AudioTrack was given, one entry per write. */
    final List<byte[]> written = new ArrayList<>();
    /** Like a full track buffer, each write waits while the track plays, so a test sees playback in progress. */
    volatile boolean drain;
    /**
     * Runs for each write the shadow AudioTrack receives, on the writer's own thread, so holding
     * it here holds the player's output just as a full buffer would.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener trackListener = (track, data, format) -> {
        synchronized (written) {
            // The array is cloned so the stored entry keeps the bytes of this write even if the
            // caller's buffer is filled again later.
            written.add(data.clone());
        }
        // The 20-second cap stops a track that is never paused or stopped from keeping its writer
        // waiting forever.
        long end = System.currentTimeMillis() + 20000;
        // A pause or stop (play state no longer PLAYING) or tearDown's drain ends the wait, so the
        // size of written grows only while playback goes on.
        while (!drain && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once, without restoring the flag.
                return;
            }
        }
    };
    /**
     * Set by whichever start a test uses; playRow always works on the activity it currently holds,
     * which changes after recreate().
     */
    ActivityController<MainActivity> controller;
    /**
     * Set only by playFromRowMenu; other tests keep their call in a local.
     */
    TreeNode call;

    @Before
    public void setUp() {
        // With AsyncTasks run on the calling thread, the loads and processing a click starts
        // finish inside that click, so the next idle() already sees their result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The listener is registered statically on the shadow, which is why tearDown removes it
        // again.
        ShadowAudioTrack.addAudioDataListener(trackListener);
        PowerManager pm = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        // The earpiece path in playsARecordingInline takes the proximity wake lock it asserts on,
        // and that needs this level to be reported as supported.
        shadowOf(pm).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
    }

    @After
    public void tearDown() {
        // Set before the app stops, so any write still held in the listener returns rather than
        // sitting out its 20-second cap.
        drain = true;
        ShadowAudioTrack.removeAudioDataListener(trackListener);
        StartApp.stop();
    }

    static void idle() {
        // Advances the main looper's clock by 100 ms, which runs the tasks that were posted or
        // fall due within that time; called after each UI step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the app with one recording of the given A-law audio and taps Play in its row menu. */
    MainActivity playFromRowMenu(byte[] alaw) throws Exception {
        controller = StartApp.start();
        // The duration passed is in whole seconds at 8000 one-byte samples per second, so 120000
        // bytes gives 15 and 16000 gives 2.
        call = TestArchive.addCall(2, "123456", new Date(), alaw.length / 8000, alaw);
        return playRow();
    }

    /** How many of this process's open files are the given one (read from Linux's /proc). */
    static int openHandles(File file) throws Exception {
        int count = 0;
        // /proc/self/fd holds one symbolic link per open descriptor, and each link points at the
        // file that descriptor has open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // toRealPath resolves the file's own links so both sides use the same path form; a
                // descriptor closed between the listing and this read throws and is skipped.
                if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toRealPath()))
                    count++;
            } catch (java.io.IOException closedMeanwhile) {
            }
        }
        return count;
    }

    MainActivity playRow() {
        // Row 1 is the first call under the header of the first day.
        return playRow(1);
    }

    /** Taps Play in the menu of the list's row at this position (0 is the first day's header). */
    MainActivity playRow(int row) {
        MainActivity activity = controller.get();
        // Reloading makes a call added after the app started show up, and idle() lets the list
        // adapter fill before its row is clicked.
        activity.loadCalls(false);
        idle();
        // The row click opens the menu dialog, and its item 0 is Play.
        activity.callListAdapter.onRowClick(row);
        idle();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        idle();
        return activity;
    }

    /** Rewrites a call's recording encrypted with key, the way the recorder writes it. */
    static void encrypt(TreeNode call, byte[] alaw, String key) throws Exception {
        // The key is set before prepare(), and header, data and finish are written in the same
        // order the recorder uses.
        AudioFileWriter writer = new AudioFileWriter();
        writer.updateSecretKey(key);
        writer.prepare();
        File file = new File(RecorderService.buildCallFilePath(call));
        // The old file is deleted first because "rw" mode does not truncate, and a longer old file
        // would otherwise leave its tail after the new data.
        file.delete();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            writer.writeWaveHeader(raf, (short) 1, (short) 8, 8000, true);
            writer.write(raf, alaw, 0, alaw.length);
            writer.finish(raf, 8000, 8000);
        }
    }

    static byte[] pcm(byte[] alaw, int from, int count) {
        // Builds what the player should hand to the track: two little-endian bytes per sample, for
        // count samples starting at from, so a write of n bytes is compared with pcm(alaw, offset,
        // n / 2).
        ByteBuffer out = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = from; i < from + count; i++) {
            out.putShort(MuLawCodec.decode(alaw[i]));
        }
        return out.array();
    }

    byte[] nextWrite(int after) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 seconds), for the entry at index after,
        // which is the first write that came after that many earlier ones; it locks the same list
        // monitor the listener adds under.
        for (int i = 0; i < 500; i++) {
            synchronized (written) {
                if (written.size() > after) {
                    return written.get(after);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing written to the track");
    }

    static void touch(View view, long down, int action, float... xs) {
        // Builds a single event with one pointer per x, ids 0 to n-1, all at y = 20; passing the
        // same down time for each event keeps every step of one gesture tied together.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 20;
        }
        // The arguments after coords are metaState 0, buttonState 0, x and y precision 1, deviceId
        // 0, edgeFlags 0, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void playsARecordingInline() throws Exception {
        // 120000 one-byte samples make 15 seconds of audio at 8000 per second.
        byte[] alaw = TestArchive.alawTone(120000);
        MainActivity activity = playFromRowMenu(alaw);
        AudioPlayerView player = activity.findViewById(R.id.audioPlayer);
        WaveGraphView graph = activity.findViewById(R.id.waveGraph);

        // loaded, shown and playing from the start, with orientation free again after the load
        assertEquals(View.VISIBLE, player.getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.titleTextView)).getText().toString().contains("123456"));
        // The graph counts one sample per byte of the recording, so its total equals the byte
        // count.
        assertEquals(120000, graph.getTotalSamples());
        assertTrue(graph.state.filledSlots > 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertTrue(player.isPlaying());
        byte[] first = nextWrite(0);
        // The first write must be the start of the recording, decoded to 16-bit samples.
        assertArrayEquals(pcm(alaw, 0, first.length / 2), first);

        // pause and resume
        View playButton = activity.findViewById(R.id.playButton);
        playButton.performClick();
        assertFalse(player.isPlaying());
        playButton.performClick();
        assertTrue(player.isPlaying());
        // The third click leaves playback paused, so the zoom, pan and seek happen while stopped
        // and a later click resumes from the seek point.
        playButton.performClick();

        // pinch to zoom in, drag to pan, tap to seek
        long t = SystemClock.uptimeMillis();
        touch(graph, t, MotionEvent.ACTION_DOWN, 100);
        // A second finger goes down at pointer index 1; the fingers then spread from 300 px apart
        // (100 and 400) to 490 px apart (5 and 495), which zooms in and must leave the window
        // shorter than the 120000 samples.
        touch(graph, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 400);
        touch(graph, t, MotionEvent.ACTION_MOVE, 80, 420);
        touch(graph, t, MotionEvent.ACTION_MOVE, 5, 495);
        touch(graph, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5, 495);
        touch(graph, t, MotionEvent.ACTION_UP, 5);
        int[] window = graph.getWindowRange();
        assertTrue(window[1] - window[0] < 120000);
        t = SystemClock.uptimeMillis();
        // The single finger then drags 100 px to the left, which must move the visible window on
        // to later samples.
        touch(graph, t, MotionEvent.ACTION_DOWN, 200);
        touch(graph, t, MotionEvent.ACTION_MOVE, 150);
        touch(graph, t, MotionEvent.ACTION_MOVE, 100);
        touch(graph, t, MotionEvent.ACTION_UP, 100);
        int[] panned = graph.getWindowRange();
        assertTrue(panned[0] > window[0]);
        idle();
        t = SystemClock.uptimeMillis();
        // A tap halfway across the view has to land inside the panned window and set both the
        // graph's cursor and the player's play offset to that same sample.
        touch(graph, t, MotionEvent.ACTION_DOWN, graph.getWidth() / 2f);
        touch(graph, t, MotionEvent.ACTION_UP, graph.getWidth() / 2f);
        int seek = graph.state.cursor;
        assertTrue(seek > panned[0] && seek < panned[1]);
        assertEquals(seek, player.state.playOffset);
        // The count is taken before resuming, so nextWrite returns the first write made after the
        // seek.
        int before = written.size();
        playButton.performClick();
        byte[] resumed = nextWrite(before);
        assertArrayEquals(pcm(alaw, seek, resumed.length / 2), resumed);

        // a rotation keeps the player, its graph and its playback
        int[] zoomed = graph.getWindowRange();
        // recreate() destroys the activity and builds a new one, as a rotation does; the views are
        // then looked up again on the new activity.
        controller.recreate();
        idle();
        activity = controller.get();
        player = activity.findViewById(R.id.audioPlayer);
        graph = activity.findViewById(R.id.waveGraph);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.titleTextView)).getText().toString().contains("123456"));
        assertArrayEquals(zoomed, graph.getWindowRange());
        assertTrue(player.isPlaying());

        // the earpiece holds the proximity wake lock and locks the activity now showing; the speaker frees them
        View speaker = activity.findViewById(R.id.speakerButton);
        // The first press switches to the earpiece, which is why the stream type is expected to be
        // the voice-call stream.
        speaker.performClick();
        assertEquals(AudioManager.STREAM_VOICE_CALL, player.getStreamType());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // played again on the earpiece: the speaker frees the one lock held
        PowerManager.WakeLock earpiece = ShadowPowerManager.getLatestWakeLock();
        // Playing the row again while on the earpiece must not take a second lock, or the earlier
        // one would stay held after the speaker press.
        playRow();
        speaker.performClick();
        assertFalse(earpiece.isHeld());
        assertEquals(AudioManager.STREAM_MUSIC, player.getStreamType());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        // close
        activity.findViewById(R.id.closeButton).performClick();
        // Closing both hides the player and stops playback.
        assertEquals(View.GONE, player.getVisibility());
        assertFalse(player.isPlaying());
    }

    @Test
    public void playsAnEncryptedRecordingAfterAskingForItsPassword() throws Exception {
        controller = StartApp.start();
        // 16000 samples match the 2-second duration given to addCall.
        byte[] alaw = TestArchive.alawTone(16000);
        TreeNode call = TestArchive.addCall(2, "123456", new Date(), 2, alaw);
        // The file is encrypted with a key other than the one in settings, so opening it fails and
        // the password dialog comes up.
        encrypt(call, alaw, "another key");

        // the key from settings does not open it: the password is asked for
        MainActivity activity = playRow();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.wrong_password), shadowOf(ask).getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.audioPlayer).getVisibility());
        ((EditText) shadowOf(ask).getView()).setText("another key");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        AudioPlayerView player = activity.findViewById(R.id.audioPlayer);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertTrue(player.isPlaying());
        byte[] first = nextWrite(0);
        assertArrayEquals(pcm(alaw, 0, first.length / 2), first);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        // Playback is stopped before the file is rewritten beneath it.
        player.stop();

        // with the key from settings it decodes straight away
        encrypt(call, alaw, SettingsActivity.encryptionKey());
        playRow();
        player = activity.findViewById(R.id.audioPlayer);
        assertTrue(player.isPlaying());
        // dataSize counts only the decoded audio, 16000 one-byte samples, not the header.
        assertEquals(16000, player.state.dataSize);
    }

    @Test
    public void opensARecordingInAnOutsidePlayer() throws Exception {
        controller = StartApp.start();
        // With the inline player off, Play hands the recording to another app through an
        // ACTION_VIEW intent instead of showing the player.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("internal_player", false).commit();
        byte[] alaw = TestArchive.alawTone(8000);
        TreeNode call = TestArchive.addCall(2, "123456", new Date(), 1, alaw);
        MainActivity activity = playRow();

        assertEquals(View.GONE, activity.findViewById(R.id.audioPlayer).getVisibility());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI points at the app's own content provider, and the read-permission flag is what
        // lets the receiving app open it.
        assertEquals("pl.beltavia.fontel.provider", view.getData().getAuthority());
        assertEquals("audio/vnd.wave", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // An unencrypted recording is served unchanged, byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(RecorderService.buildCallFilePath(call)).toPath()), read(view));

        // an encrypted one goes out as its decoded temp copy
        encrypt(call, alaw, SettingsActivity.encryptionKey());
        playRow();
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] decoded = read(view);
        // The decoded copy starts with a header, so only its last alaw.length bytes are compared
        // with the source audio.
        assertArrayEquals(alaw, Arrays.copyOfRange(decoded, decoded.length - alaw.length, decoded.length));
    }

    byte[] read(Intent view) throws Exception {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Opens the intent's URI through the content resolver, the way an outside player would
        // read it.
        try (InputStream in = controller.get().getContentResolver().openInputStream(view.getData())) {
            in.transferTo(read);
        }
        return read.toByteArray();
    }

    @Test
    public void processesTheRecordingFromThePlayerMenu() throws Exception {
        byte[] alaw = TestArchive.alawTone(16000);
        MainActivity activity = playFromRowMenu(alaw);
        String title = ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString();
        // The decoded source and its absolute peak are the reference each mode's output is checked
        // against.
        short[] source = new short[alaw.length];
        short peak = 0;
        for (int i = 0; i < alaw.length; i++) {
            source[i] = MuLawCodec.decode(alaw[i]);
            peak = (short) Math.max(peak, Math.abs(source[i]));
        }
        for (AudioProcessTask.ProcessMode mode : AudioProcessTask.ProcessMode.values()) {
            // Every mode but AGC reopens the original recording first, since each pass leaves the
            // player stopped on its processed file.
            if (mode != AudioProcessTask.ProcessMode.AGC) {
                playRow();
            }
            activity.findViewById(R.id.menuButton).performClick();
            idle();
            AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            int before = written.size();
            // The options dialog lists the modes in the same order as the enum, so a mode's
            // ordinal is its item index.
            shadowOf(options).clickOnItem(mode.ordinal());
            idle();

            // a 16-bit PCM WAV, played inline under the "processed" title
            String out = RecorderService.buildFilePath("_processed.wav", true);
            WaveHeader header = new WaveHeader();
            short[] samples = new short[alaw.length];
            byte[] data;
            try (RandomAccessFile raf = new RandomAccessFile(out, "r")) {
                assertTrue(header.readHeader(raf));
                data = new byte[header.dataSize];
                raf.readFully(data);
                ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            }
            assertEquals(1, header.audioFormat);
            assertEquals(16, header.bitsPerSample);
            // The output holds two bytes per input sample, so 16000 samples give 32000 bytes of
            // data.
            assertEquals(alaw.length * 2, header.dataSize);
            AudioPlayerView player = activity.findViewById(R.id.audioPlayer);
            assertEquals(out, player.state.filePath);
            assertEquals(activity.getString(R.string.processed_file_prefix) + "  " + title,
                    ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
            assertTrue(player.isPlaying());
            byte[] played = nextWrite(before);
            // The first write after processing must match the start of the processed file's data.
            assertArrayEquals(Arrays.copyOf(data, played.length), played);
            short peakOut = 0;
            for (short v : samples) {
                peakOut = (short) Math.max(peakOut, Math.abs(v));
            }
            switch (mode) {
                case AMPLIFY:
                    for (int i = 0; i < samples.length; i++) {
                        // Amplify must equal scaleSample of each source sample with a factor of
                        // 32, sample by sample.
                        assertEquals(MuLawCodec.scaleSample(source[i], 32), samples[i]);
                    }
                    break;
                case NORMALIZE:
                    // The Normalize factor is integer math on the peak; a peak of 4000, for
                    // example, gives 32767 * 16 / 4000 = 131, and only the first sample is checked
                    // exactly.
                    assertEquals(MuLawCodec.scaleSample(source[0], Short.MAX_VALUE * 16 / peak), samples[0]);
                    assertTrue(peakOut > 32000);
                    break;
                case AGC:
                    // AGC is checked only for raising the peak above the source's peak.
                    assertTrue(peakOut > peak);
                    break;
            }
            player.stop();
        }
        // Reading, processing and playing left the recording closed.
        assertEquals(0, openHandles(new File(RecorderService.buildCallFilePath(call))));
    }

    @Test
    public void aShorterRecordingProcessedAfterALongerOneIsPlayed() throws Exception {
        controller = StartApp.start();
        // Both calls are dated now and a second apart, so the 1-second call is listed in row 1 and
        // the 3-second call in row 2.
        TestArchive.addCall(2, "123456", new Date(), 1, TestArchive.alawTone(8000));
        TestArchive.addCall(2, "654321", new Date(System.currentTimeMillis() - 1000), 3, TestArchive.alawTone(24000));
        AudioPlayerView player = controller.get().findViewById(R.id.audioPlayer);
        for (int row = 2; row >= 1; row--) { // Amplify on the 3 s call, then Normalize on the 1 s call
            MainActivity activity = playRow(row);
            activity.findViewById(R.id.menuButton).performClick();
            idle();
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem((row == 2 ? AudioProcessTask.ProcessMode.AMPLIFY : AudioProcessTask.ProcessMode.NORMALIZE).ordinal());
            idle();
            assertTrue(player.isPlaying());
            player.stop();
        }
        // Amplify on the 3-second call wrote 44 + 48000 bytes; the file must shrink to the
        // 1-second result, not keep the longer tail after the new data.
        assertEquals(44 + 8000 * 2, new File(RecorderService.buildFilePath("_processed.wav", true)).length());
    }

    @Test
    public void aRecordingThatCannotBeProcessedPlaysNoEarlierOutput() throws Exception {
        controller = StartApp.start();
        TreeNode aLaw = TestArchive.addCall(2, "123456", new Date(), 1, TestArchive.alawTone(8000));
        TestArchive.addCall(2, "654321", new Date(System.currentTimeMillis() - 1000), 1, TestArchive.alawTone(8000));
        try (RandomAccessFile raf = new RandomAccessFile(RecorderService.buildCallFilePath(aLaw), "rw")) {
            // Offset 20 is the low byte of the WAVE header's audio-format field.
            raf.seek(20);
            raf.write(7); // WAVE format 7, which the player plays and processing does not take
        }
        AudioPlayerView player = controller.get().findViewById(R.id.audioPlayer);
        for (int row = 2; row >= 1; row--) { // Amplify on the second call, then on the format-7 one
            MainActivity activity = playRow(row);
            activity.findViewById(R.id.menuButton).performClick();
            idle();
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(AudioProcessTask.ProcessMode.AMPLIFY.ordinal());
            idle();
            // Row 2's processed output plays; row 1's processing fails, and the player must stay
            // stopped rather than play the file the first pass left.
            assertEquals(row == 2, player.isPlaying());
            player.stop();
        }
    }

    @Test
    public void tellsWhenARecordingCannotBePlayed() throws Exception {
        controller = StartApp.start();
        TreeNode call = TestArchive.addCall(2, "123456", new Date(), 1, TestArchive.alawTone(8000));
        File file = new File(RecorderService.buildCallFilePath(call));

        // a WAV header without audio data: the inline load fails
        Files.write(file.toPath(), Arrays.copyOf("RIFF".getBytes(), 44));
        // The file now holds only "RIFF" padded with zeros to 44 bytes.
        MainActivity activity = playRow();
        assertEquals(activity.getString(R.string.error_wave_load_fail), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertFalse(((AudioPlayerView) activity.findViewById(R.id.audioPlayer)).isPlaying());
        // The orientation lock taken for the load is released even when the load fails.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        // neither a WAV nor an encrypted recording: decoding fails
        Files.write(file.toPath(), new byte[100]);
        // One hundred zero bytes start neither with "RIFF" nor with a usable encrypted layout.
        playRow();
        assertEquals(activity.getString(R.string.error_decode_fail), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // another format whose bytes 4-8 read as a negative length: decoding fails the same way
        byte[] other = new byte[100];
        // Bytes 4 to 7 are all 0xff, which reads as -1 in either byte order.
        Arrays.fill(other, 4, 8, (byte) 0xff);
        Files.write(file.toPath(), other);
        playRow();
        assertEquals(activity.getString(R.string.error_decode_fail), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // The failed decodes also give the orientation back.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }
}
