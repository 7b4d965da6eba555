/*
 * Robolectric tests of the app's logging. Log calls from RecorderService and SyncLog are read back
 * from the log.db file, and the daily command removes old entries. User warnings drive the
 * main-screen banner and the warning dialog, and the Information settings screen exports an
 * encrypted, zipped log through a share chooser. Each test starts from a log store opened again in
 * setUp and stops the app in tearDown. AsyncTask work runs inline, and the main looper is drained
 * by hand so that dialogs and view updates exist before the asserts.
 */
package pl.beltavia.fontel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Before
    public void setUp() {
        // The AsyncTask executor runs each task directly on the calling thread, so database writes
        // and the export finish before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new process starts without a log store; in this JVM the last test's one is still held.
        RecorderService.logDatabase.close();
        RecorderService.logDatabase = null;
        RecorderService.initLog(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        StartApp.stop();
    }

    /**
     * Runs every task queued on the paused main looper, so posted view updates and dialog creation
     * happen before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notes stored in the log.db file on disk, oldest first. */
    private static List<String> notesInLogDb() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> notes = new ArrayList<>();
        // Reads the file through its own read-only handle, apart from the
        // RecorderService.logDatabase object, so the test sees what reached log.db;
        // try-with-resources closes the cursor and then the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("log.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT tag, note FROM log ORDER BY log_id", null)) {
            // Each row becomes "[tag] note", the same shape the asserts build; for example, tag
            // LogTest and note debug line give "[LogTest] debug line".
            while (c.moveToNext())
                notes.add("[" + c.getString(0) + "] " + c.getString(1));
        }
        return notes;
    }

    @Test
    public void logCallsLandInLogDbAndOldOnesArePrunedDaily() {
        StartApp.start();
        RecorderService.logDebug(1, "LogTest", "debug line");
        RecorderService.logInfo(1, "LogTest", "info line");
        RecorderService.logError(1, "LogTest", "error line");
        RecorderService.logWarning(1, "LogTest", "warning line");
        SyncLog.warn("LogTest", "sync line");
        LogEntry old = new LogEntry(1, Log.DEBUG, "LogTest", "old line");
        // Dated 15 days back (15 × 86400000 ms) and written straight to the store, so the daily
        // run can be seen removing it while today's lines stay.
        old.date = new Date(System.currentTimeMillis() - 15 * 86400000L);
        RecorderService.logDatabase.insertLog(old);

        List<String> notes = notesInLogDb();
        // The entries from initLog and the service start show that the store was open and the
        // service running before the test's own lines.
        assertTrue(notes.contains("[RecorderService] *** initLog ***"));
        assertTrue(notes.contains("[RecorderService] onStartCommand: 0"));
        for (String note : new String[]{"debug line", "info line", "error line", "warning line", "sync line", "old line"})
            assertTrue(note, notes.contains("[LogTest] " + note));

        // The test expects commandType 10 to run the daily tasks: the 15-day-old line must be
        // gone, a fresh line must remain, and the finish note must be logged.
        Intent daily = new Intent(RuntimeEnvironment.getApplication(), RecorderService.class).putExtra("commandType", 10);
        StartApp.service.onStartCommand(daily, 0, 2);
        notes = notesInLogDb();
        assertFalse(notes.contains("[LogTest] old line"));
        assertTrue(notes.contains("[LogTest] debug line"));
        assertTrue(notes.contains("[RecorderService] Daily tasks finished"));
    }

    /**
     * Drains the looper first so that a dialog shown by posted work exists, then takes the newest
     * dialog Robolectric has recorded.
     */
    private static AlertDialog warningDialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The warning text is a view inside the dialog's custom layout, not the dialog message.
     */
    private static String warningText(AlertDialog dialog) {
        return ((TextView) shadowOf(dialog).getView().findViewById(R.id.warningText)).getText().toString();
    }

    @Test
    public void warningsAreListedSummarisedAndDeleted() {
        MainActivity activity = StartApp.start().get();
        // Three warnings in three categories; the dialog opens on the third one (a string
        // resource), and after one dismissal it shows "second warning".
        RecorderService.warnUser("LogTest", LogDatabase.WarningEntry.WarningCategory.General, "first warning");
        RecorderService.warnUser("LogTest", LogDatabase.WarningEntry.WarningCategory.Security, "second warning");
        RecorderService.warnUserWithResId("LogTest", LogDatabase.WarningEntry.WarningCategory.Synchronization, R.string.error_open_database);

        View banner = activity.findViewById(R.id.notificationLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner text is the plural form for 3, upper-cased, and the date line starts with the
        // "today" string.
        assertEquals(activity.getResources().getQuantityString(R.plurals.number_of_warnings, 3, 3).toUpperCase(),
                ((TextView) activity.findViewById(R.id.warningText)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.lastDate)).getText().toString().startsWith(activity.getString(R.string.today)));
        ValueHolder<Date> last = new ValueHolder<>(null);
        // fillWarningSummary returns the count (3 here) and sets the holder to the latest warning
        // date, which must be under 60000 ms old.
        assertEquals(3, RecorderService.logDatabase.fillWarningSummary(last));
        assertTrue(System.currentTimeMillis() - last.value.getTime() < 60000);

        banner.performClick();
        AlertDialog dialog = warningDialog();
        assertEquals(activity.getString(R.string.error_open_database), warningText(dialog));
        assertEquals(activity.getString(R.string.synchronization_warning),
                ((TextView) shadowOf(dialog).getView().findViewById(R.id.typeText)).getText().toString());

        // A short click on the neutral button deletes the shown warning and opens the next one, so
        // 2 remain and the banner count drops to 2.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        dialog = warningDialog();
        assertEquals("second warning", warningText(dialog));
        assertEquals(2, RecorderService.logDatabase.getWarnings(0, false).size());
        assertEquals(activity.getResources().getQuantityString(R.plurals.number_of_warnings, 2, 2).toUpperCase(),
                ((TextView) activity.findViewById(R.id.warningText)).getText().toString());

        // A long click on the same button deletes every warning; afterwards the summary count is 0
        // and the banner is GONE.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performLongClick();
        idle();
        assertEquals(0, RecorderService.logDatabase.fillWarningSummary(null));
        assertEquals(View.GONE, banner.getVisibility());
    }

    /**
     * Opens the settings activity on its Information section; setup() takes it through create,
     * start and resume.
     */
    private static SettingsActivity information() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        intent.putExtra("settings", MainSettingsActivity.SettingsSection.Information);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Calls the export preference's click listener directly, then drains the looper so the export
     * task and its toast or chooser complete.
     */
    private static void exportLog(SettingsActivity activity) {
        Preference preference = activity.findPreference("export_log");
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    /**
     * Copies a stream into a byte array in 8 KB chunks and closes it; a read result of 0 or -1
     * ends the loop.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void exportLogWritesEncryptsAndSharesTheLog() throws Exception {
        StartApp.start();
        RecorderService.logInfo(1, "LogTest", "a line to export");
        SettingsActivity activity = information();
        exportLog(activity);

        // The export is shared through a chooser that wraps an ACTION_SEND, with a content URI
        // from the app's provider authority and read permission granted.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("pl.beltavia.fontel.provider", uri.getAuthority());
        File exported = new File(RecorderService.buildFilePath("_log.bin", true));
        assertTrue(uri.getPath().endsWith("/_log.bin"));

        // [salt length][iv length][salt][iv][AES-CTR of the zip], the key ExportLogTask gives
        DataInputStream in = new DataInputStream(new FileInputStream(exported));
        byte[] salt = new byte[in.readInt()];
        byte[] iv = new byte[in.readInt()];
        in.readFully(salt);
        in.readFully(iv);
        byte[] encrypted = read(in);
        // Decrypting the whole payload in one processRange call must give a valid zip whose first
        // entry is _log.txt.
        BufferCipher cipher = new BufferCipher(256, 4097);
        cipher.initCipher(Cipher.DECRYPT_MODE, "Exporting to file %sunknown error 0", salt, iv);
        ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(cipher.processRange(encrypted, 0, encrypted.length)));
        ZipEntry entry = zip.getNextEntry();
        assertEquals("_log.txt", entry.getName());
        String text = new String(read(zip), StandardCharsets.UTF_8);

        // The text before the logcat separator is the database log: one CRLF line per entry, in
        // the order getLogs(0, false) returns, each equal to that entry's toString().
        String[] lines = text.substring(0, text.indexOf("\r\n==============\r\nlogcat\r\n")).split("\r\n");
        List<?> logs = RecorderService.logDatabase.getLogs(0, false);
        for (int i = 0; i < lines.length; i++)
            assertEquals(logs.get(i).toString(), lines[i]);
        assertTrue(text.contains("[LogTest] a line to export\r\n"));
        assertTrue(text.contains("[SettingsActivity] Licence purchased: no\r\n"));
        assertTrue(text.contains("\r\n==============\r\nlogcat\r\n"));
        // No _log.zip may be left at the path built with false.
        assertFalse(new File(RecorderService.buildFilePath("_log.zip", false)).exists());

        // a file that can't be written shows the failure
        exported.delete();
        // A directory with the output file's name makes the next write fail, which the activity
        // reports with the exporting_log_failed toast.
        exported.mkdir();
        exportLog(activity);
        assertEquals(activity.getString(R.string.exporting_log_failed), ShadowToast.getTextOfLatestToast());
    }
}
