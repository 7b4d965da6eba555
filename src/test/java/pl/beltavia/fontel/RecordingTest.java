package pl.beltavia.fontel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioRecord;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/** Calls driven the way the phone does: telephony call states, microphone samples, service commands. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    static final String NUMBER = "+48 600 100 200";

    /** Samples the microphone has handed out, over all recordings. */
    final AtomicInteger served = new AtomicInteger();
    ActivityController<MainActivity> app;
    TelephonyManager telephony;

    static short tone(int i) {
        return (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
    }

    @Before
    public void setUp() {
        // Each AudioRecord gets a tone from its first sample on, at the speed of a real microphone.
        // Robolectric asks the provider at every read, so the position is kept per AudioRecord.
        Map<AudioRecord, AtomicInteger> positions = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    return 0;
                }
                AtomicInteger next = positions.computeIfAbsent(record, r -> new AtomicInteger());
                for (int i = 0; i < size; i++)
                    buffer[offset + i] = tone(next.getAndIncrement());
                served.addAndGet(size);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        StartApp.stop();
        ShadowAudioRecord.clearSource();
    }

    void start(Object... prefs) {
        android.content.SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1] instanceof Boolean)
                ed.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            else if (prefs[i + 1] instanceof Integer)
                ed.putInt((String) prefs[i], (Integer) prefs[i + 1]);
            else
                ed.putString((String) prefs[i], (String) prefs[i + 1]);
        }
        ed.commit();
        app = StartApp.start();
        telephony = (TelephonyManager) app.get().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The phone reports a call state; the service runs the command PhoneStateHandler sends. */
    void phone(int state, String number) {
        shadowOf(telephony).setCallState(state, number);
        StartApp.runStartedServices();
    }

    /** Lets the microphone hand out this many more samples. */
    void talk(int samples) throws InterruptedException {
        int target = served.get() + samples;
        long end = System.currentTimeMillis() + 10000;
        while (served.get() < target && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue("the recorder reads the microphone", served.get() >= target);
    }

    /** The archive's one call row, its ring time read with it. */
    TreeNode onlyCall() {
        Cursor row = RecorderService.callDatabase.query("SELECT call_id, ring FROM calls", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        TreeNode call = RecorderService.callDatabase.findCall(row.getLong(0));
        call.ringDuration = row.getInt(1);
        row.close();
        return call;
    }

    /** Reopens the main screen and waits for its list to load. */
    ListView shownList() throws InterruptedException {
        app.pause().resume();
        ListView list = app.get().findViewById(R.id.CallListView);
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while ((list.getAdapter() == null || list.getAdapter().getCount() == 0) && System.currentTimeMillis() < end);
        return list;
    }

    static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void answeredIncomingCallIsRecordedToAWaveFileAndARow() throws Exception {
        start();
        phone(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        assertEquals(4, onlyCall().callType);
        Thread.sleep(1100);
        phone(TelephonyManager.CALL_STATE_OFFHOOK, null);
        talk(8000);
        phone(TelephonyManager.CALL_STATE_IDLE, null);

        TreeNode call = onlyCall();
        assertEquals(2, call.callType);
        assertEquals("+48600100200", call.number);
        assertTrue(call.ringDuration >= 1);
        assertTrue(call.duration >= 1);
        assertEquals(RecorderService.buildFileName(call.date, "+48600100200", ".wav"), call.fileName);
        assertTrue(call.fileName.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_\\+48600100200\\.wav"));
        File file = new File(RecorderService.getArchivePath(), call.fileName.substring(0, 10) + "/" + call.fileName);
        byte[] wav = Files.readAllBytes(file.toPath());
        ByteBuffer header = le(wav);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVE", new String(wav, 8, 4));
        assertEquals(6, header.getShort(20));
        assertEquals(8000, header.getInt(24));
        assertEquals("data", new String(wav, 36, 4));
        int dataSize = header.getInt(40);
        assertEquals(wav.length - 44, dataSize);
        assertTrue(dataSize >= 7000 && dataSize <= served.get());
        for (int i = 0; i < dataSize; i++)
            assertEquals(MuLawCodec.encode(tone(i)), wav[44 + i]);

        ListView list = shownList();
        StringBuilder texts = new StringBuilder();
        StartApp.collectTexts(list, texts);
        assertTrue(texts.toString(), texts.toString().contains("+48600100200"));
        assertNotNull(shadowOf(StartApp.service).getLastForegroundNotification());
    }
}
