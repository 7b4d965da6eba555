/*
 * Exercises the call recorder end to end by standing in for the phone: the code sets telephony
 * call states, sends call broadcasts and feeds each AudioRecord a steady tone at real-time pace,
 * then checks the archive's database rows and files. setUp installs the microphone source; start
 * stores preferences before the app starts, and restartWith changes them on a running recorder the
 * way the settings screen does. After each state change, StartApp.runStartedServices runs the
 * commands sent to the service, so the assertions that follow see their result. Because tone(i)
 * has no short period, firstSample can find where a file's samples began in the microphone's
 * stream, which lets delay, pre-buffer and gain be checked exactly.
 */
package pl.beltavia.fontel;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;

/** Calls driven the way the phone does: telephony call states, microphone samples, service commands. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Incoming calls store this number without its spaces ("+48600100200"), while a number from
     * the outgoing-call broadcast is stored as given.
     */
    static final String NUMBER = "+48 600 100 200";

    /** Samples the microphone has handed out, over all recordings. */
    final AtomicInteger served = new AtomicInteger();
    ActivityController<MainActivity> app;
    TelephonyManager telephony;

    static short tone(int i) {
        // Amplitude 8000 at 437.3 Hz for an 8000-per-second stream; the frequency is not a whole
        // fraction of the rate, which keeps the samples from repeating at a short interval.
        return (short) (8000 * Math.sin(i * 2 * Math.PI * 437.3 / 8000)); // no short period
    }

    @Before
    public void setUp() {
        // Each AudioRecord gets a tone from its first sample on, at the speed of a real microphone.
        // Robolectric asks the provider at every read, so the position is kept per AudioRecord.
        Map<AudioRecord, AtomicInteger> positions = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Parks for as long as the samples would take to arrive, e.g. 160 samples at 8000
                // Hz take 20 ms, so talk(n) lasts about n / 8000 seconds.
                LockSupport.parkNanos(size * 1000000000L / record.getSampleRate());
                // The first read of a new AudioRecord starts at tone(0), so each new recording
                // begins at the start of the stream.
                AtomicInteger next = positions.computeIfAbsent(record, r -> new AtomicInteger());
                for (int i = 0; i < size; i++)
                    buffer[offset + i] = tone(next.getAndIncrement());
                // Samples handed out count toward served only once the buffer is filled.
                served.addAndGet(size);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        StartApp.stop();
        // The source provider is static on the shadow, so it is cleared once the app has stopped.
        ShadowAudioRecord.clearSource();
    }

    void start(Object... prefs) {
        put(prefs);
        app = StartApp.start();
        telephony = (TelephonyManager) app.get().getSystemService(Context.TELEPHONY_SERVICE);
    }

    static void put(Object... prefs) {
        // Takes key and value in pairs; a Boolean or Integer value is stored as that type and
        // anything else is cast to String, so an odd count or any other type throws.
        android.content.SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1] instanceof Boolean)
                ed.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            else if (prefs[i + 1] instanceof Integer)
                ed.putInt((String) prefs[i], (Integer) prefs[i + 1]);
            else
                ed.putString((String) prefs[i], (String) prefs[i + 1]);
        }
        // commit() writes at once, so the app started or restarted next already reads these
        // values.
        ed.commit();
    }

    /** The phone reports a call state; the service runs the command PhoneStateHandler sends. */
    void phone(int state, String number) {
        // The call state reaches the app's phone-state listener, and runStartedServices then runs
        // the command it sent to the service.
        shadowOf(telephony).setCallState(state, number);
        StartApp.runStartedServices();
    }

    /** The system's broadcast of a call event, which reaches the manifest's receiver. */
    void broadcast(Intent intent) {
        app.get().sendBroadcast(intent);
        StartApp.runStartedServices();
    }

    void talk(int samples) throws InterruptedException {
        // The target is relative to the current count, and the wait gives up after 10 seconds;
        // failing here means no recording is reading the microphone.
        int target = served.get() + samples;
        long end = System.currentTimeMillis() + 10000;
        while (served.get() < target && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue("the recorder reads the microphone", served.get() >= target);
    }

    /** An incoming call answered after ringing, or an outgoing call (number null), with talk. */
    void call(String number, int talkSamples) throws InterruptedException {
        // Without a number there is no ringing, so going off-hook from idle reads as an outgoing
        // call.
        if (number != null)
            phone(CALL_STATE_RINGING, number);
        phone(CALL_STATE_OFFHOOK, null);
        talk(talkSamples);
        phone(CALL_STATE_IDLE, null);
    }

    /** The settings screen's way: store the preferences, then restart the recorder. */
    void restartWith(Object... prefs) {
        put(prefs);
        // Restarting makes the running recorder take up the preferences just written.
        RecorderService.restartService(app.get());
        StartApp.runStartedServices();
    }

    static List<File> recordings() {
        List<File> files = new ArrayList<>();
        // The archive holds one directory per day, with the recordings inside.
        File[] days = new File(RecorderService.getArchivePath()).listFiles(File::isDirectory);
        for (File day : days)
            files.addAll(Arrays.asList(day.listFiles()));
        return files;
    }

    static byte[] read(TreeNode call) throws IOException {
        return Files.readAllBytes(new File(RecorderService.buildCallFilePath(call)).toPath());
    }

    static int rows() {
        return RecorderService.callDatabase.countAllCalls();
    }

    /** The archive's one call row, its ring time read with it. */
    TreeNode onlyCall() {
        // The ring time is read from the row because findCall's result is not relied on to carry
        // it.
        Cursor row = RecorderService.callDatabase.query("SELECT call_id, ring FROM calls", null);
        // Asserting exactly one row also proves no extra call was stored; tests delete a call
        // before making the next one for this reason.
        assertEquals(1, row.getCount());
        row.moveToFirst();
        TreeNode call = RecorderService.callDatabase.findCall(row.getLong(0));
        call.ringDuration = row.getInt(1);
        row.close();
        return call;
    }

    /** Reopens the main screen and waits for its list to load. */
    ListView shownList() throws InterruptedException {
        // Pause and resume make the main screen load its list again.
        app.pause().resume();
        ListView list = app.get().findViewById(R.id.CallListView);
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(10);
            // Idles the main looper every 10 ms until the adapter has rows, giving up after 10
            // seconds.
            shadowOf(Looper.getMainLooper()).idle();
        } while ((list.getAdapter() == null || list.getAdapter().getCount() == 0) && System.currentTimeMillis() < end);
        return list;
    }

    static ByteBuffer le(byte[] bytes) {
        // The WAV header's numeric fields are little-endian.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void answeredIncomingCallIsRecordedToAWaveFileAndARow() throws Exception {
        start();
        phone(CALL_STATE_RINGING, NUMBER);
        // The row already exists while ringing, with type 4, and answering changes it to type 2.
        assertEquals(4, onlyCall().callType);
        // Waiting 1.1 seconds makes the ring last at least one whole second.
        Thread.sleep(1100);
        phone(CALL_STATE_OFFHOOK, null);
        talk(8000);
        phone(CALL_STATE_IDLE, null);

        TreeNode call = onlyCall();
        assertEquals(2, call.callType);
        assertEquals("+48600100200", call.number);
        assertTrue(call.ringDuration >= 1);
        assertTrue(call.duration >= 1);
        assertTrue(call.fileName.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_\\+48600100200\\.wav"));
        // The day directory is named after the first 10 characters of the file name.
        byte[] wav = Files.readAllBytes(new File(RecorderService.getArchivePath(), call.fileName.substring(0, 10) + "/" + call.fileName).toPath());
        ByteBuffer header = le(wav);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size is the file length less its first 8 bytes.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVE", new String(wav, 8, 4));
        // Offset 20 holds the audio format, 24 the sample rate, 36 the data chunk's ID and 40 its
        // size.
        assertEquals(6, header.getShort(20));
        assertEquals(8000, header.getInt(24));
        assertEquals("data", new String(wav, 36, 4));
        int dataSize = header.getInt(40);
        assertEquals(wav.length - 44, dataSize);
        // At one byte per sample, 8000 samples of talk must give at least 7000 bytes, and never
        // more than the microphone handed out.
        assertTrue(dataSize >= 7000 && dataSize <= served.get());
        // Offset 0 means the file starts with the microphone's very first sample, so no audio is
        // lost at the start.
        assertEquals(0, firstSample(wav));

        StringBuilder texts = new StringBuilder();
        StartApp.collectTexts(shownList(), texts);
        assertTrue(texts.toString(), texts.toString().contains("+48600100200"));
        assertNotNull(shadowOf(StartApp.service).getLastForegroundNotification());
    }

    @Test
    public void outgoingCallIsType1AndAMissedCallKeepsNoFile() throws Exception {
        start();
        // The broadcast supplies the number before the call goes off-hook.
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+48 600 777 888"));
        call(null, 4000);
        TreeNode outgoing = onlyCall();
        assertEquals(1, outgoing.callType);
        assertEquals(0, outgoing.ringDuration);
        assertEquals("+48 600 777 888", outgoing.number);
        assertTrue(outgoing.fileName.endsWith("_+48 600 777 888.wav"));
        assertTrue(read(outgoing).length > 44 + 3000);
        // Removing the row lets onlyCall find the next call alone.
        RecorderService.callDatabase.deleteCall(outgoing.id);

        phone(CALL_STATE_RINGING, NUMBER);
        Thread.sleep(1100);
        phone(CALL_STATE_IDLE, null);
        TreeNode missed = onlyCall();
        assertEquals(4, missed.callType);
        assertEquals("+48600100200", missed.number);
        assertEquals(0, missed.duration);
        assertTrue(missed.ringDuration >= 1);
        // A missed call keeps its row but has no file name and no file.
        assertEquals("", missed.fileName);
        assertEquals(0, recordings().size());
    }

    @Test
    public void aCallReportedByBothTheBroadcastAndTheListenerIsRecordedOnce() throws Exception {
        start();
        String[] states = {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE};
        int[] listenerStates = {CALL_STATE_RINGING, CALL_STATE_OFFHOOK, CALL_STATE_IDLE};
        for (int i = 0; i < 3; i++) {
            // The broadcast and the listener each report the same state, in turn, for all three
            // states.
            broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, states[i])
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
            assertEquals(i == 0 ? 4 : 2, onlyCall().callType); // the broadcast alone moves the call on
            phone(listenerStates[i], i == 0 ? NUMBER : null);
            if (i == 1)
                talk(4000);
        }
        assertEquals(2, onlyCall().callType);
        // Both sources together leave one row and one file.
        assertEquals(1, recordings().size());
    }

    @Test
    public void formatsAndGainShapeTheRecording() throws Exception {
        // the platform's audio/3gpp encoder: a 12.2 kbit/s frame (0x3c, 31 bytes) per 20 ms of PCM
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB, new ShadowMediaCodec.CodecConfig(320, 32, (in, out) -> {
            // An empty input buffer yields no frame.
            if (!in.hasRemaining())
                return;
            out.put((byte) 0x3c);
            for (int i = 0; i < 31; i++)
                out.put(in.get());
        }));
        // With format "2" the file is 16-bit PCM, and a gain of 6 is expected to appear as
        // scaleSample with a factor of 31.
        start("output_format", "2", "gain", 6);
        call(null, 4000);
        TreeNode call = onlyCall();
        byte[] wav = read(call);
        ByteBuffer pcm = le(wav);
        assertEquals(1, pcm.getShort(20));
        assertEquals(16, pcm.getShort(34));
        assertEquals(wav.length - 44, pcm.getInt(40));
        assertTrue(wav.length > 44 + 6000);
        // Every sample i must be tone(i) scaled, so the file starts with the microphone's first
        // sample.
        for (int i = 0; 44 + 2 * i < wav.length; i++)
            assertEquals(MuLawCodec.scaleSample(tone(i), 31), pcm.getShort(44 + 2 * i));
        RecorderService.callDatabase.deleteCall(call.id);

        // With format "0" and AGC on, a fresh AutomaticGainControl configured the same way and fed
        // the same tone from sample 0 must give every byte of the file.
        restartWith("output_format", "0", "gain", 0, "agc", true, "agc_max_gain", 12);
        call(null, 4000);
        call = onlyCall();
        wav = read(call);
        AutomaticGainControl agc = new AutomaticGainControl();
        agc.configure(8000, 12);
        for (int i = 0; 44 + i < wav.length; i++)
            assertEquals(MuLawCodec.encode(agc.applyGain(tone(i))), wav[44 + i]);
        RecorderService.callDatabase.deleteCall(call.id);

        // With format "1" and an incoming call, the file is AMR; AGC is switched off so the frames
        // carry the raw tone.
        restartWith("output_format", "1", "agc", false);
        call(NUMBER, 4000);
        call = onlyCall();
        assertTrue(call.fileName.endsWith("_+48600100200.amr"));
        byte[] amr = read(call);
        assertEquals("#!AMR\n", new String(amr, 0, 6));
        // After the 6-byte "#!AMR\n" header the file is whole 32-byte frames.
        assertEquals(0, (amr.length - 6) % 32);
        assertTrue(amr.length > 6 + 32 * 10);
        ByteBuffer frames = le(amr);
        for (int f = 0; 6 + 32 * f < amr.length; f++) {
            assertEquals(0x3c, amr[6 + 32 * f]);
            // Bytes 1 and 2 of frame f are the first input sample of its 160, read little-endian,
            // so they must equal tone(160 * f).
            assertEquals(tone(160 * f), frames.getShort(6 + 32 * f + 1));
        }
    }

    @Test
    public void encryptedRecordingDecodesWithItsKeyOnly() throws Exception {
        start("encrypt_recordings", true, "encryption_key", "call key 1");
        call(NUMBER, 4000);
        TreeNode call = onlyCall();
        assertTrue(call.fileName.endsWith(".wa_"));
        byte[] file = read(call);
        // The prefix is three big-endian ints: the offset just past the WAV header, then the salt
        // length and the IV length, followed by the salt, the IV and a 44-byte WAV header in
        // clear.
        ByteBuffer layout = ByteBuffer.wrap(file);
        int saltLength = layout.getInt(4);
        int ivLength = layout.getInt(8);
        int plainHeader = 12 + saltLength + ivLength;
        assertEquals(plainHeader + 44, layout.getInt(0));
        assertEquals("RIFF", new String(file, plainHeader, 4));
        assertEquals(6, le(file).getShort(plainHeader + 20));

        String decoded = RecorderService.getTempDir(false) + "/decoded.wav";
        // Decoding returns 0 with the key used to record, and 2 with any other key.
        assertEquals(0, AudioFileWriter.decodeAudioFile(RecorderService.buildCallFilePath(call), decoded, "call key 1", null));
        byte[] wav = Files.readAllBytes(new File(decoded).toPath());
        assertEquals(wav.length - 44, le(wav).getInt(40));
        assertTrue(wav.length > 44 + 3000);
        assertEquals(0, firstSample(wav));
        assertEquals(2, AudioFileWriter.decodeAudioFile(RecorderService.buildCallFilePath(call), decoded, "call key 2", null));
    }

    /** The phone's contacts: one person, found by PhoneLookup. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, and the row fills its first three columns
            // in order.
            MatrixCursor cursor = new MatrixCursor(projection);
            // PhoneNumberUtils.compare matches the number whatever its formatting.
            if (PhoneNumberUtils.compare(uri.getLastPathSegment(), "+48700800900"))
                cursor.addRow(new Object[] {"Anna", null, "anna"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void filteredCallsLeaveNeitherFileNorRow() throws Exception {
        // Registering under the contacts authority makes the app's phone lookups reach this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        start("record_calls", "1");
        call(null, 0); // incoming only
        restartWith("record_calls", "2");
        call(NUMBER, 0); // outgoing only
        restartWith("record_calls", "3");
        call(NUMBER, 0); // manual, never pressed
        restartWith("record_calls", "0", "ignored_numbers", "[\"600100200\"]");
        call(NUMBER, 0);
        restartWith("ignored_numbers", "", "accepted_numbers", "[\"+48111222333\"]");
        call(NUMBER, 0);
        restartWith("accepted_numbers", "", "exclude_known_numbers", true);
        call("+48700800900", 0);
        // None of the six filtered calls left a row or a file.
        assertEquals(0, rows());
        assertEquals(0, recordings().size());

        // 1600 samples take a fifth of a second of talk.
        call(NUMBER, 1600); // not a contact: kept
        assertEquals(2, onlyCall().callType);
        restartWith("exclude_known_numbers", false, "accepted_numbers", "[\"+48111222333\",\"+48600100200\"]");
        Thread.sleep(1100); // a second apart, as a phone's calls are: their file names differ
        call(NUMBER, 1600);
        // With the number accepted, the second call is kept beside the first.
        assertEquals(2, rows());
        assertEquals(2, recordings().size());
    }

    /** Where the recording's samples start in the microphone's stream; -1 when they are no run. */
    static int firstSample(byte[] wav) {
        // Tries offsets 0 to 39999 and moves to the next offset at the first byte that differs; a
        // file with no data matches at offset 0, and one starting beyond 40000 gives -1.
        search:
        for (int k = 0; k < 40000; k++) {
            for (int i = 0; 44 + i < wav.length; i++)
                if (MuLawCodec.encode(tone(k + i)) != wav[44 + i])
                    continue search;
            return k;
        }
        return -1;
    }

    @Test
    public void delayStartsLateAndPreBufferStartsAtRinging() throws Exception {
        // An outgoing call waits for its delay before recording starts; the incoming delay is
        // passed with the looper below.
        start("outgoing_delay", "2", "incoming_delay", "1");
        phone(CALL_STATE_OFFHOOK, null);
        phone(CALL_STATE_IDLE, null); // inside the delay
        assertEquals(0, rows());

        phone(CALL_STATE_RINGING, NUMBER);
        phone(CALL_STATE_OFFHOOK, null);
        assertEquals(0, recordings().size());
        // Advancing the main looper one second fires the delayed start of the incoming recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StartApp.runStartedServices();
        talk(4000);
        phone(CALL_STATE_IDLE, null);
        TreeNode delayed = onlyCall();
        assertEquals(2, delayed.callType);
        // The recording began after the delay with a fresh AudioRecord, so it still starts at the
        // stream's first sample.
        assertEquals(0, firstSample(read(delayed)));
        RecorderService.callDatabase.deleteCall(delayed.id);

        // With a one-second pre-buffer, the call rings for 12000 samples before it is answered.
        restartWith("incoming_delay", "0", "incoming_prebuffer", "1");
        phone(CALL_STATE_RINGING, NUMBER);
        talk(12000);
        phone(CALL_STATE_OFFHOOK, null);
        talk(4000);
        phone(CALL_STATE_IDLE, null);
        TreeNode buffered = onlyCall();
        byte[] wav = read(buffered);
        // the last second of ringing (8000 samples), then the talk
        assertTrue(wav.length - 44 >= 8000 + 4000 - 320);
        int first = firstSample(wav);
        // The kept ringing starts near sample 12000 - 8000 = 4000, with 320 samples of slack, so
        // the first sample must be at least 3680 and no later than 8000 before the end of what was
        // served.
        assertTrue("ringing kept from sample " + first, first >= 12000 - 8000 - 320 && first <= served.get() - 8000);
        RecorderService.callDatabase.deleteCall(buffered.id);

        // a pre-buffer and a delay, hung up inside the delay: nothing is kept, the microphone stops
        restartWith("incoming_delay", "5");
        phone(CALL_STATE_RINGING, NUMBER);
        talk(1600);
        phone(CALL_STATE_OFFHOOK, null);
        phone(CALL_STATE_IDLE, null);
        // The served count must not move for 300 ms, proving the microphone stopped.
        int stopped = served.get();
        Thread.sleep(300);
        assertEquals(stopped, served.get());
        assertEquals(0, rows());
        assertEquals(0, recordings().size());
    }

    @Test
    public void inCallButtonsRecordCancelHideAndMove() throws Exception {
        // Overlay permission is needed for the in-call buttons to show; record_calls "3" records
        // only when the button is pressed.
        ShadowSettings.setCanDrawOverlays(true);
        start("record_calls", "3");
        phone(CALL_STATE_RINGING, NUMBER);
        View buttons = StartApp.service.inCallView;
        Button record = buttons.findViewById(R.id.record_call_button);
        Button move = buttons.findViewById(R.id.move_button);
        assertEquals(text(R.string.record_this_call), record.getText().toString());
        // The move button toggles the buttons to the bottom, changes its label and stores the
        // choice.
        move.performClick();
        assertEquals(text(R.string.move_up), move.getText().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app.get()).getBoolean("recording_buttons_bottom", false));
        record.performClick();
        StartApp.runStartedServices();
        // Pressing Record removes the buttons.
        assertNull(StartApp.service.inCallView);
        phone(CALL_STATE_OFFHOOK, null);
        talk(1600);
        phone(CALL_STATE_IDLE, null);
        assertEquals(2, onlyCall().callType);
        assertEquals(1, recordings().size());

        restartWith("record_calls", "0", "show_recording_buttons", true);
        phone(CALL_STATE_RINGING, "+48111222333");
        phone(CALL_STATE_OFFHOOK, null);
        talk(1600);
        buttons = StartApp.service.inCallView;
        // The new call's buttons already show the stored bottom position.
        assertEquals(text(R.string.move_up), ((Button) buttons.findViewById(R.id.move_button)).getText().toString());
        Button cancel = buttons.findViewById(R.id.record_call_button);
        assertEquals(text(R.string.cancel_this_recording), cancel.getText().toString());
        cancel.performClick();
        StartApp.runStartedServices();
        // The cancelled call left no row of its own; the only row is the first call's.
        assertEquals(1, rows());
        phone(CALL_STATE_IDLE, null);
        assertEquals(1, rows());
        assertEquals(1, recordings().size());

        phone(CALL_STATE_RINGING, "+48111222333");
        // Hiding the buttons does not stop the recording, so this call is kept as the second.
        StartApp.service.inCallView.findViewById(R.id.hide_button).performClick();
        StartApp.runStartedServices();
        assertNull(StartApp.service.inCallView);
        phone(CALL_STATE_OFFHOOK, null);
        talk(1600);
        phone(CALL_STATE_IDLE, null);
        assertEquals(2, rows());
        assertEquals(2, recordings().size());
    }

    Intent afterCallScreen() {
        Intent intent;
        // Drains the activities started so far until it meets the after-call screen, failing if
        // there is none.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (AfterCallActivity.class.getName().equals(intent.getComponent().getClassName()))
                return intent;
        throw new AssertionError("no after-call screen");
    }

    @Test
    public void afterCallScreenSavesTheNoteDeletesAndCountsDown() throws Exception {
        start("ask_after_call", true);
        call(NUMBER, 1600);
        ActivityController<AfterCallActivity> afterCall = Robolectric.buildActivity(AfterCallActivity.class, afterCallScreen()).setup();
        AfterCallActivity screen = afterCall.get();
        assertEquals("+48600100200", ((TextView) screen.findViewById(R.id.afterCall_phoneNumber)).getText().toString());
        ((TextView) screen.findViewById(R.id.afterCall_callNote)).setText("call back on Monday");
        // Another app in between keeps the edited note.
        afterCall.pause().stop().restart().start().resume();
        screen.findViewById(R.id.afterCall_save).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("call back on Monday", onlyCall().note);

        Thread.sleep(1100); // a second apart, as a phone's calls are: their file names differ
        call(NUMBER, 1600);
        screen = Robolectric.buildActivity(AfterCallActivity.class, afterCallScreen()).setup().get();
        // Delete removes the second call's row and file.
        screen.findViewById(R.id.afterCall_delete).performClick();
        assertEquals(1, rows());
        assertEquals(1, recordings().size());

        // With a 2-second timeout and action "1", the screen's countdown ends by removing the
        // third call, so one row and one file remain.
        put("ask_after_call_timeout", "2", "ask_after_call_timeout_action", "1");
        Thread.sleep(1100);
        call(NUMBER, 1600);
        screen = Robolectric.buildActivity(AfterCallActivity.class, afterCallScreen()).setup().get();
        // Three seconds of looper time passes the 2-second timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
        assertEquals("call back on Monday", onlyCall().note);
        assertEquals(1, recordings().size());
    }

    @Test
    public void notificationShowsTheStateAndWarningsReachTheBanner() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        start();
        assertEquals(R.drawable.ic_stat_telephone51_round, icon());
        phone(CALL_STATE_RINGING, NUMBER);
        phone(CALL_STATE_OFFHOOK, null);
        assertEquals(R.drawable.ic_stat_telephone51_round_red, icon());
        assertEquals(text(R.string.incoming_call) + ": +48600100200", content());
        phone(CALL_STATE_IDLE, null);
        assertEquals(R.drawable.ic_stat_telephone51_round, icon());

        View banner = app.get().findViewById(R.id.notificationLayout);
        assertFalse(banner.getVisibility() == View.VISIBLE);
        // The warning is raised off the main thread, and its effect on the banner shows only after
        // runStartedServices.
        Thread recorderThread = new Thread(() -> RecorderService.warnUser("RecordingTest", LogDatabase.WarningEntry.WarningCategory.Recording, "write failed"));
        recorderThread.start();
        recorderThread.join();
        StartApp.runStartedServices();
        assertEquals(View.VISIBLE, banner.getVisibility());
        String one = context.getResources().getQuantityString(R.plurals.number_of_warnings, 1, 1);
        // The banner shows the warning count in upper case.
        assertEquals(one.toUpperCase(), ((TextView) app.get().findViewById(R.id.warningText)).getText().toString());
        // An unread warning turns the notification icon yellow and puts the count in its text.
        assertEquals(R.drawable.ic_stat_telephone51_round_yellow, icon());
        assertEquals(one, content());

        restartWith("enable_recording", false);
        // Disabling recording marks the notification as disabled.
        assertEquals(R.drawable.ic_stat_telephone51_round_disabled, icon());
        assertTrue(content().endsWith("(" + text(R.string.disabled) + ")"));
        restartWith("enable_recording", true, "set_neutral", true);
        // Neutral mode swaps both the icon and the title.
        assertEquals(R.drawable.ic_stat_action_android, icon());
        assertEquals(text(R.string.app_name_neutral), shadowOf(notification()).getContentTitle().toString());
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String content() {
        return shadowOf(notification()).getContentText().toString();
    }

    static int icon() {
        return notification().getSmallIcon().getResId();
    }

    static Notification notification() {
        // Each helper reads the service's last foreground notification.
        return shadowOf(StartApp.service).getLastForegroundNotification();
    }

    @Test
    public void dailyMaintenanceAndRestartWhenStorageReturns() throws Exception {
        start();
        Context context = RuntimeEnvironment.getApplication();
        long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
        // With remove_oldest "7", the 10-day-old call must go and the 1-day-old call must stay.
        TreeNode old = TestArchive.addCall(2, "+48111222333", new Date(now - 10 * day), 5, TestArchive.alawTone(800));
        TreeNode recent = TestArchive.addCall(2, "+48111222444", new Date(now - day), 5, TestArchive.alawTone(800));
        // Of the two temp files, the stale one is dated two days back and must be removed, while
        // _recording.wav must be kept.
        File stale = new File(RecorderService.getTempDir(false), "_2026-01-01_10-00-00_x.wav");
        File inUse = new File(RecorderService.getTempDir(false), "_recording.wav");
        assertTrue(stale.createNewFile() && inUse.createNewFile() && stale.setLastModified(now - 2 * day));
        put("remove_oldest", "7");

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm daily = null;
        // The daily maintenance alarm is the one whose saved intent has command type 10.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("commandType", 0) == 10)
                daily = alarm;
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        // Sending the alarm's PendingIntent runs maintenance without waiting a day.
        daily.operation.send();
        StartApp.runStartedServices();
        assertNull(RecorderService.callDatabase.findCall(old.id));
        assertFalse(new File(RecorderService.buildCallFilePath(old)).exists());
        assertNotNull(RecorderService.callDatabase.findCall(recent.id));
        assertFalse(stale.exists());
        assertTrue(inUse.exists());

        // the archive's storage goes away; when it is mounted again the recorder comes back
        String drive = PreferenceManager.getDefaultSharedPreferences(context).getString("archive_drive", "");
        File unmounted = new File(RecorderService.getTempDir(false), "unmounted");
        assertTrue(unmounted.createNewFile());
        // Pointing the archive at a plain file makes the restart find no archive, so the database
        // is closed.
        restartWith("archive_drive", unmounted.getPath());
        assertNull(RecorderService.callDatabase);
        put("archive_drive", drive);
        // The system hands MEDIA_MOUNTED to the receivers the manifest declares; Robolectric
        // lists them but delivers implicit broadcasts to registered ones only.
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(drive)));
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(mounted);
        // Exactly one receiver is declared for the mount broadcast, and it is called directly
        // here.
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(context, mounted);
        StartApp.runStartedServices();
        assertNotNull(RecorderService.callDatabase.findCall(recent.id));
        phone(CALL_STATE_RINGING, NUMBER);
        phone(CALL_STATE_IDLE, null);
        // The recent call plus the new missed call make two rows.
        assertEquals(2, rows());
    }
}
