/*
 * Robolectric tests that drive the settings screens the way a user would, then check what the
 * choices change. Each screen is a SettingsActivity opened with a
 * MainSettingsActivity.SettingsSection under the "settings" extra. The tests tap preference rows,
 * pick list items or press buttons in the newest dialog, and idle the main looper after each step.
 * They then read the default SharedPreferences, the preference summaries and the activities that
 * were started. Many tests end by calling RecorderService.restartService and
 * StartApp.runStartedServices to show that StartApp.service picks up the stored values. Each test
 * runs between StartApp.start and StartApp.stop, and prefs is the state that the tests and the
 * screens share.
 */
package pl.beltavia.fontel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowStatFs;

/** The settings screens, driven the way a user taps them, and where their values take effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Default preferences of the application. The tests seed them before a screen opens and read
     * them after a tap to see what the screen stored.
     */
    private SharedPreferences prefs;

    @Before
    public void startApp() {
        // The app has to be started first, so the preferences and the service fields the tests
        // read exist before any screen opens.
        StartApp.start();
        // Fetched again for each test, after start, so it belongs to the freshly started
        // application.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopApp() {
        // Runs after every test, even a failed one, so one test's service or state does not leak
        // into the next.
        StartApp.stop();
    }

    private static void idle() {
        // Runs every task queued on the main looper. Click handlers, dialog callbacks and posted
        // work then finish before the next assertion reads preferences or the newest dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens one settings screen the way the hub or a parent screen starts it. */
    private static SettingsActivity open(MainSettingsActivity.SettingsSection section) {
        // The section travels as a serializable extra under "settings", the same key the hub sets
        // (checked in the hub test). setup() runs create, start and resume, so the preference
        // screen exists when this returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        intent.putExtra("settings", section);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** A tap on a preference row. */
    private static void tap(SettingsActivity screen, String key) {
        // performClick with the screen as parent goes through the preference's own click handling,
        // including any listener that opens a dialog or starts an activity. The key must exist, or
        // findPreference returns null and this call fails.
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        idle();
    }

    /** Picks a value of a list preference in its dialog. */
    private static void choose(SettingsActivity screen, String key, String value) {
        ListPreference list = (ListPreference) screen.findPreference(key);
        tap(screen, key);
        // The item is clicked by its index among the dialog's entries, so the value must be one of
        // the list's entry values. findIndexOfValue returns -1 for an unknown value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(list.findIndexOfValue(value));
        idle();
    }

    private static void press(int button) {
        // Always acts on the most recently shown dialog. The button is one of the
        // AlertDialog.BUTTON_* constants, and a dialog must already be showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void hubOpensEachSectionAndLeavingRestartsTheRecorder() {
        // The hub lists its sections in the same order as the first six values of SettingsSection,
        // which is why index i is used for the title, the extra and the result below.
        ActivityController<MainSettingsActivity> hub = Robolectric.buildActivity(MainSettingsActivity.class).setup();
        ListView list = hub.get().findViewById(R.id.settingsListView);
        int[] titles = {R.string.pref_header_general, R.string.pref_header_recording, R.string.pref_header_archive,
                R.string.pref_header_security, R.string.pref_header_synchronization, R.string.pref_header_information};
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            assertEquals(hub.get().getString(titles[i]), row.getText().toString());
            // Index 0 of the compound drawables is the left one, so each row must carry an icon
            // beside its title.
            assertNotNull(row.getCompoundDrawables()[0]);
            shadowOf(list).performItemClick(i);
            // The hub starts sections for a result, so it can react to the result code a section
            // returns.
            Intent started = shadowOf(hub.get()).getNextStartedActivityForResult().intent;
            assertEquals(MainSettingsActivity.SettingsSection.values()[i], started.getSerializableExtra("settings"));
            // The started intent is replayed into a real SettingsActivity to check that the
            // section gives both the title and a non-empty preference list.
            SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
            assertEquals(hub.get().getString(titles[i]), screen.getTitle().toString());
            assertTrue(screen.getPreferenceScreen().getPreferenceCount() > 0);
            // A section asking for a service restart (result 2) closes the hub too.
            shadowOf(hub.get()).receiveResult(started, i == 5 ? 2 : 0, null);
            assertEquals(i == 5, hub.get().isFinishing());
        }

        // The stored mode changes while the service runs; the next assertion shows the running
        // service does not see it yet.
        prefs.edit().putString("record_calls", "1").commit();
        assertEquals(0, StartApp.service.recordMode);
        // Leaving the hub goes through pause, stop and destroy. runStartedServices then runs the
        // service start this queued, and that start reloads recordMode as 1.
        hub.pause().stop().destroy();
        StartApp.runStartedServices();
        assertEquals(1, StartApp.service.recordMode);
    }

    @Test
    public void recordingSectionCouplesSourceFormatAndGain() {
        // The prebuffer and sample rate are seeded with non-default values, so the forced changes
        // below are visible.
        prefs.edit().putString("incoming_prebuffer", "10").putString("audio_freq", "16000").commit();
        SettingsActivity screen = open(MainSettingsActivity.SettingsSection.Recording);

        // Choosing audio source "4" forces the incoming prebuffer to "0", disables its row, and
        // asks to restart the service.
        choose(screen, "audio_source", "4");
        ListPreference prebuffer = (ListPreference) screen.findPreference("incoming_prebuffer");
        assertEquals("0", prefs.getString("incoming_prebuffer", null));
        assertFalse(prebuffer.isEnabled());
        assertEquals(screen.getString(R.string.restart_service), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        // Accepting the restart finishes the section with result 2, the code the hub treats as a
        // restart request.
        assertTrue(screen.isFinishing());
        assertEquals(2, shadowOf(screen).getResultCode());

        // Opened again because the previous instance finished.
        screen = open(MainSettingsActivity.SettingsSection.Recording);
        // The format and the rate are coupled both ways. Output format "1" forces the rate to
        // "8000", and then choosing 22050 Hz switches the format back to "0".
        choose(screen, "output_format", "1");
        assertEquals("8000", prefs.getString("audio_freq", null));
        choose(screen, "audio_freq", "22050");
        assertEquals("0", prefs.getString("output_format", null));
        assertEquals("22050 Hz", screen.findPreference("audio_freq").getSummary().toString());

        // The gain row opens a slider dialog with a range of 0 to 30 dB that starts at 0 dB.
        tap(screen, "gain");
        AlertDialog slider = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("0 dB", ((TextView) slider.findViewById(R.id.value)).getText().toString());
        SeekBar seekBar = slider.findViewById(R.id.slider_preference_seekbar);
        assertEquals(30, seekBar.getMax());
        // The change listener is called directly with fromUser true, as a drag would call it.
        // Positive then stores the progress 12 as an int and shows "12 dB".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12, true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(12, prefs.getInt("gain", 0));
        assertEquals("12 dB", screen.findPreference("gain").getSummary().toString());

        // Manual mode needs the overlay permission: it is asked for, and without it the mode
        // falls back to all calls when the screen comes back.
        choose(screen, "record_calls", "3");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());
        // Pause then resume stands in for coming back from the permission screen. With the
        // permission not granted, resume resets the mode to "0".
        screen.onPause();
        screen.onResume();
        assertEquals("0", prefs.getString("record_calls", null));

        // The restarted service reads back the source, rate and prebuffer that the screens stored.
        RecorderService.restartService(screen);
        StartApp.runStartedServices();
        assertEquals(4, StartApp.service.audioSourceCall);
        assertEquals(22050, StartApp.service.audioSampleRate);
        assertEquals(0, StartApp.service.incomingPreBuffer);
    }

    @Test
    public void numberFiltersEditTheListsTheRecorderFilters() {
        SettingsActivity screen = open(MainSettingsActivity.SettingsSection.Recording);
        // With an empty list the summary reads no_numbers; after a change it becomes a plural
        // count.
        assertEquals(screen.getString(R.string.no_numbers), screen.findPreference("excluded_numbers_filter").getSummary().toString());
        tap(screen, "excluded_numbers_filter");
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(NumberFilterActivity.class.getName(), started.getComponent().getClassName());
        // The row key differs from the storage key. The filter screen gets "ignored_numbers" as
        // KEY and reads and writes that preference.
        assertEquals("ignored_numbers", started.getStringExtra("KEY"));
        ActivityController<NumberFilterActivity> filter = Robolectric.buildActivity(NumberFilterActivity.class, started).setup();
        assertEquals(screen.getString(R.string.pref_title_excluded_numbers_filter), filter.get().getTitle().toString());
        EditText number = filter.get().findViewById(R.id.numberEditText);
        for (String n : new String[] {"+48111222333", "600700800"}) {
            number.setText(n);
            // Each number is typed and then added with the button, so the list holds two entries
            // in order.
            filter.get().findViewById(R.id.addNumberButton).performClick();
        }
        ListView list = filter.get().findViewById(R.id.numberList);
        // Clicking the second entry asks to remove it, and positive confirms. Only the first
        // number is left, stored as a JSON-style array string.
        shadowOf(list).performItemClick(1);
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[\"+48111222333\"]", prefs.getString("ignored_numbers", null));
        filter.pause().stop().destroy();

        // The summary is rebuilt on resume, so pause and resume make it show the count of 1.
        screen.onPause();
        screen.onResume();
        assertEquals(screen.getResources().getQuantityString(R.plurals.number_of_filtered_numbers, 1, 1),
                screen.findPreference("excluded_numbers_filter").getSummary().toString());

        RecorderService.restartService(screen);
        StartApp.runStartedServices();
        // The service loads the stored list as its excluded numbers.
        assertArrayEquals(new String[] {"+48111222333"}, StartApp.service.excludedNumbers);
    }

    @Test
    public void generalSectionAsksToRestartAndWarnsAboutTheNotification() {
        SettingsActivity screen = open(MainSettingsActivity.SettingsSection.General);
        // A language change is stored at once and then asks to restart the app.
        choose(screen, "language", "pl");
        assertEquals("pl", prefs.getString("language", null));
        assertEquals(screen.getString(R.string.restart_app_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        // The restart launches MainActivity from the application context, so it is looked up there
        // and not on the screen.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // Tapping the status switch first asks for confirmation. Negative leaves the value true,
        // and a second tap with positive turns it off.
        tap(screen, "show_status");
        assertEquals(screen.getString(R.string.disable_notifications_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("show_status", false));
        tap(screen, "show_status");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("show_status", true));

        // Icon mode "2" is summarized as "never", and after a restart the service gets showStatus
        // false and showIconMode 2.
        choose(screen, "show_icon", "2");
        assertEquals(screen.getString(R.string.pref_show_icon_never), screen.findPreference("show_icon").getSummary().toString());
        RecorderService.restartService(screen);
        StartApp.runStartedServices();
        assertFalse(StartApp.service.showStatus);
        assertEquals(2, StartApp.service.showIconMode);
    }

    @Test
    public void archiveDriveChangeMovesTheArchiveAtTheNextStart() throws Exception {
        // A recorded call in the current archive gives the later move something to carry over.
        TreeNode call = TestArchive.addCall(1, "123456", new java.util.Date(), 3, TestArchive.alawTone(800));
        String oldArchive = RecorderService.getArchivePath();
        // A memory card appears next to the internal storage.
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], Environment.MEDIA_MOUNTED);
        SettingsActivity screen = open(MainSettingsActivity.SettingsSection.Archive);
        ListPreference drive = (ListPreference) screen.findPreference("archive_drive");
        List<StorageUtils.StorageVolume> volumes = StorageUtils.getStorageVolumes(screen);
        assertTrue(volumes.size() > 1);
        // The list offers one entry per volume, and its summary includes the free-space label.
        assertEquals(volumes.size(), drive.getEntries().length);
        assertTrue(drive.getSummary().toString().contains(screen.getString(R.string.free_space)));
        String target = volumes.get(1).path;

        // No room on the target: the move is refused.
        ShadowStatFs.registerStats(target, 100, 0, 0);
        choose(screen, "archive_drive", target);
        assertEquals(screen.getString(R.string.move_archive_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.not_enough_free_space), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A refused move schedules nothing: the pending-move path stays empty.
        assertEquals("", prefs.getString("old_archive_path_to_move", ""));

        // The card already holds an archive with a call: keeping it moves nothing, replacing it
        // (with room) moves the phone's archive over it.
        File otherArchive = new File(target, "FonTelArchive");
        // A second archive database is built on the card with one call dated at epoch zero, so
        // choosing the card finds an existing archive.
        otherArchive.mkdirs();
        CallDatabase other = new CallDatabase(screen, otherArchive.getPath());
        TreeNode otherCall = new TreeNode();
        otherCall.date = new java.util.Date(0);
        otherCall.number = "999";
        other.insertCall(otherCall);
        other.close();
        // 50000 of 100000 blocks available gives enough room, so the move gets past the space
        // check to the replace question.
        ShadowStatFs.registerStats(target, 100000, 50000, 50000);
        // Negative keeps the card's archive and schedules no move. Positive stores the old archive
        // path, and the next service start moves that archive.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            choose(screen, "archive_drive", target);
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(screen.getString(R.string.remove_old_and_move_archive_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            press(button);
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE ? "" : oldArchive, prefs.getString("old_archive_path_to_move", ""));
        }
        // After both passes, the target is the stored drive.
        assertEquals(target, prefs.getString("archive_drive", null));

        tap(screen, "min_free_space");
        ((EditTextPreference) screen.findPreference("min_free_space")).getEditText().setText("250");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("250", screen.findPreference("min_free_space").getSummary().toString());
        // The scheduled move runs at service start. The archive then sits under the card's
        // FonTelArchive directory and holds only the phone's one call, the call file exists, and
        // the old database is gone.
        RecorderService.restartService(screen);
        StartApp.runStartedServices();
        assertEquals(new File(target, "FonTelArchive").getAbsolutePath(), RecorderService.getArchivePath());
        assertEquals(1, RecorderService.callDatabase.countAllCalls());
        assertTrue(new File(RecorderService.buildCallFilePath(call)).isFile());
        assertFalse(new File(oldArchive, "fontel.db").exists());
        assertEquals(250, StartApp.service.minFreeSpace);
    }

    @Test
    public void securitySectionStoresPasswordsEncryptedAndLocksTheApp() throws Exception {
        SettingsActivity screen = open(MainSettingsActivity.SettingsSection.Security);
        // Without a fingerprint sensor the option is disabled.
        assertFalse(screen.findPreference("use_fingerprint").isEnabled());
        Context app = RuntimeEnvironment.getApplication();
        // A feature flag, detected hardware, one enrolled fingerprint and a secure keyguard
        // together enable it. This is checked on a newly opened screen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        assertTrue(open(MainSettingsActivity.SettingsSection.Security).findPreference("use_fingerprint").isEnabled());
        // Turning protection on first asks for a password. Two entries that do not match produce
        // an error, and nothing is stored.
        tap(screen, "protect_app");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.change_password), shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText("1234");
        ((EditText) dialog.findViewById(R.id.password2EditText)).setText("1243");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.password_not_match), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("", prefs.getString("app_password", ""));

        tap(screen, "app_password");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText("1234");
        ((EditText) dialog.findViewById(R.id.password2EditText)).setText("1234");
        press(AlertDialog.BUTTON_POSITIVE);
        // The stored value does not contain the digits as typed. revealPassword turns it back into
        // "1234", and the security hash checks as valid.
        String stored = prefs.getString("app_password", "");
        assertFalse(stored.contains("1234"));
        assertEquals("1234", SettingsActivity.revealPassword(stored));
        assertTrue(SettingsActivity.isSecurityHashValid());
        // The summary masks the password, and setting it switched protection on.
        assertEquals("****", screen.findPreference("app_password").getSummary().toString());
        assertTrue(prefs.getBoolean("protect_app", false));

        // Timeout "0" makes the app lock right after it is left.
        choose(screen, "app_password_timeout", "0");
        RecorderService.restartService(screen);
        StartApp.runStartedServices();
        FonTelApp.getInstance().updateLockOnScreen(screen);
        // The short sleep lets time pass after updateLockOnScreen, so a zero timeout has surely
        // run out when the hub opens.
        Thread.sleep(5);
        MainSettingsActivity hub = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        // A locked app sends a newly opened hub to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void informationSectionShowsVersionAndOpensItsItems() {
        SettingsActivity screen = open(MainSettingsActivity.SettingsSection.Information);
        assertEquals(FonTelApp.getVersionInfo(), screen.findPreference("version").getSummary().toString());
        assertEquals(Integer.toString(FonTelApp.getSystemId()), screen.findPreference("system_id").getSummary().toString());
        assertNotNull(screen.findPreference("try_full_version"));
        assertNotNull(screen.findPreference("buy_full_version"));

        // The rate row is removed when nothing can handle the store link.
        assertNull(screen.findPreference("rate_app"));
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + screen.getPackageName()));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "Store";
        // Once a handler is registered for the store link, a newly opened screen keeps the row,
        // and tapping it starts an intent with that same link.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        screen = open(MainSettingsActivity.SettingsSection.Information);
        tap(screen, "rate_app");
        assertEquals(store.getData(), shadowOf(screen).getNextStartedActivity().getData());
        tap(screen, "common_problems");
        assertEquals(ProblemsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Six quick taps on the system id open the activation-code dialog; a wrong code is refused.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 5; i++)
            tap(screen, "system_id");
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
        tap(screen, "system_id");
        AlertDialog activation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.activation), shadowOf(activation).getTitle());
        // Positive with the code field left as is gives invalid_activation_code, and the licence
        // check still fails.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.invalid_activation_code), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(FonTelApp.checkLicence(null, false));
    }

    /**
     * Depth-first search that checks the view itself before its children. It returns the first
     * match in that order, or null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void synchronizationSchedulesTheDailySyncAndSyncsNow() {
        SettingsActivity sync = open(MainSettingsActivity.SettingsSection.Synchronization);
        // A disabled FonTel sync shows sync_disabled as its summary.
        assertEquals(sync.getString(R.string.sync_disabled), sync.findPreference("synchronization_fontel").getSummary().toString());
        // The cloud screens stay closed without a licence.
        tap(sync, "synchronization_dropbox");
        assertNull(shadowOf(sync).getNextStartedActivity());
        assertEquals(sync.getString(R.string.licence_required_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        tap(sync, "synchronization_fontel");
        // The FonTel screen is started for a result, and the same intent is used below to deliver
        // its result back.
        Intent started = shadowOf(sync).getNextStartedActivityForResult().intent;
        SettingsActivity fontel = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        Preference time = fontel.findPreference("fontel_synchronization_time");
        // The time row stays disabled until sync mode "2" is chosen.
        assertFalse(time.isEnabled());
        choose(fontel, "fontel_synchronize", "2");
        assertTrue(time.isEnabled());
        tap(fontel, "fontel_synchronization_time");
        TimePicker picker = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), TimePicker.class);
        // The picker is set to hour 7, minute 5. Positive stores it zero-padded as "07:05" and
        // shows the same text as the summary.
        picker.setHour(7);
        picker.setMinute(5);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("07:05", prefs.getString("fontel_synchronization_time", null));
        assertEquals("07:05", time.getSummary().toString());

        // Sync now does not sync here. It returns result 2 and stores the FonTel service kind's
        // ordinal in "sync_on_restart", and a parent receiving 2 finishes too.
        tap(fontel, "fontel_sync_now");
        assertEquals(2, shadowOf(fontel).getResultCode());
        assertEquals(FileNameFormatter.ServiceKind.FonTel.ordinal(), prefs.getInt("sync_on_restart", -1));
        shadowOf(sync).receiveResult(started, 2, null);
        assertTrue(sync.isFinishing());

        for (MainSettingsActivity.SettingsSection cloud : new MainSettingsActivity.SettingsSection[] {
                MainSettingsActivity.SettingsSection.Synchronization_Dropbox,
                MainSettingsActivity.SettingsSection.Synchronization_OneDrive,
                MainSettingsActivity.SettingsSection.Synchronization_GoogleDrive}) {
            SettingsActivity screen = open(cloud);
            // Every cloud screen shows a sample name built from fixed sample data; with the
            // default pattern it ends in date, time and number plus ".wav".
            assertTrue(screen.findPreference("recording_file_name").getSummary().toString().endsWith("2015-06-17_12-34-56_123456789.wav"));
        }
    }

    @Test
    public void fileNameEditorSavesThePatternUploadsAreNamedWith() {
        SettingsActivity dropbox = open(MainSettingsActivity.SettingsSection.Synchronization_Dropbox);
        tap(dropbox, "recording_file_name");
        Intent started = shadowOf(dropbox).getNextStartedActivity();
        // The editor gets the service's prefix, so its pattern is stored apart from other
        // services.
        assertEquals("dropbox", started.getStringExtra("PREFIX"));
        ActivityController<RecordingFileNameActivity> editor = Robolectric.buildActivity(RecordingFileNameActivity.class, started).setup();
        ListView list = editor.get().findViewById(R.id.fileNameElementList);
        ListAdapter rows = list.getAdapter();
        // The editor lists seven name elements.
        assertEquals(7, rows.getCount());

        // Row 3, the call type, is enabled and moved up one place. Row 1 is then disabled, which
        // drops the time from the sample.
        View callType = rows.getView(3, null, list);
        callType.findViewById(R.id.enabled).performClick();
        callType.findViewById(R.id.up).performClick();
        rows.getView(1, null, list).findViewById(R.id.enabled).performClick();
        // The last row, user data, is enabled and its name opens a text dialog, where "office" is
        // entered.
        View userData = rows.getView(6, null, list);
        userData.findViewById(R.id.enabled).performClick();
        userData.findViewById(R.id.name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("office");
        press(AlertDialog.BUTTON_POSITIVE);
        // The user-data row's view reused for the date: its name opens no editor.
        rows.getView(0, userData, list).findViewById(R.id.name).performClick();
        assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());

        String incoming = editor.get().getString(R.string.incoming_call);
        TextView sample = editor.get().findViewById(R.id.sampleText);
        // The sample now reads date, call type, number and "office", passed through
        // sanitizeFileName.
        assertEquals(FileNameFormatter.sanitizeFileName("2015-06-17_" + incoming + "_123456789_office.wav"), sample.getText().toString());
        editor.pause().stop().destroy();
        // Pause and resume rebuild the summary as the example prefix plus the editor's sample.
        dropbox.onPause();
        dropbox.onResume();
        assertEquals(dropbox.getString(R.string.example_colon) + " " + sample.getText(), dropbox.findPreference("recording_file_name").getSummary().toString());

        FileNameBuilder builder = new FileNameBuilder("dropbox");
        builder.loadSettings(dropbox);
        TreeNode call = new TreeNode();
        // GregorianCalendar months count from 0, so 2 is the third month; the time is 00:15:00.
        call.date = new GregorianCalendar(2026, 2, 5, 0, 15, 0).getTime();
        call.number = "*100";
        call.callType = 1;
        // buildFileName leaves off the extension. The "*" of the number comes out as "a", as the
        // expected "a100" shows.
        assertEquals("2026-03-05_" + RecorderService.getCallTypeLabel(1) + "_a100_office", builder.buildFileName(dropbox, call));
        // Moving item 1 to the front gives [time, date, ...]. Enabling index 0 and disabling index
        // 1 makes the name start with "00-15-00" instead of the date.
        builder.items.add(0, builder.items.remove(1));
        ((FileNameBuilder.NameSegment) builder.items.get(0)).enabled = true;
        ((FileNameBuilder.NameSegment) builder.items.get(1)).enabled = false;
        assertEquals("00-15-00_" + RecorderService.getCallTypeLabel(1) + "_a100_office", builder.buildFileName(dropbox, call));
    }
}
