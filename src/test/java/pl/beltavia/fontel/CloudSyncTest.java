/*
 * Robolectric tests run call-recording upload end to end for Dropbox, Google Drive and OneDrive.
 * Each service writes into its own temporary folder, named through system properties in setUp.
 * Helpers build the state the tests need: buyLicence and startWithCloudSync give a licensed,
 * started app with the three services enabled, and TestArchive.addCall adds recordings. waitFor
 * polls until the static RecorderService databases report the expected last synced call id per
 * service. The static state and system properties outlive a single test, so tearDown stops the
 * app, drops test purchases, signs OneDrive out and clears the Dropbox decline property.
 */
package pl.beltavia.fontel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Dropbox, Google Drive and OneDrive sync on their stand-ins, each pointed at a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * A fresh root per test, so files uploaded by one test never show up in another test's
     * folders.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Roots that the tests read uploaded files from; each comes from tmp in setUp.
     */
    File dropbox, googleDrive, oneDrive;
    Application app;
    SharedPreferences prefs;

    /**
     * Runs before every test, so the system properties always name folders that exist in the
     * current TemporaryFolder.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        dropbox = tmp.newFolder("dropbox");
        googleDrive = tmp.newFolder("googledrive");
        oneDrive = tmp.newFolder("onedrive");
        // Set before any service client is built, since the tests expect uploads to land under
        // these folders.
        System.setProperty("fontel.stub.dropbox.dir", dropbox.getPath());
        System.setProperty("fontel.stub.googledrive.dir", googleDrive.getPath());
        System.setProperty("fontel.stub.onedrive.dir", oneDrive.getPath());
    }

    /**
     * Undoes state that lives outside the test instance: the running app, the billing test
     * purchases, the OneDrive sign-in, which new OneDriveSync instances also see, and the decline
     * property, which would otherwise refuse every later Dropbox link in the JVM.
     */
    @After
    public void tearDown() {
        StartApp.stop();
        BillingClient.clearTestPurchases();
        new OneDriveSync(app).signOut();
        System.clearProperty("fontel.stub.dropbox.decline");
    }

    /** The full licence bought in the store, as the app learns it on its start. */
    void buyLicence() {
        // Queues a purchased, acknowledged in-app item that checkPurchases then reads from
        // BillingClient.
        BillingClient.addTestPurchase("inapp", new Purchase("full_licence", Purchase.PurchaseState.PURCHASED, "GPA.1234", "token", true));
        ((FonTelApp) app).checkPurchases();
        // Runs work the purchase check queued on the main looper, so isLicensed is read after the
        // check has finished.
        ShadowLooper.idleMainLooper();
        assertTrue(FonTelApp.isLicensed());
    }

    /**
     * Polls up to 800 times with 25 ms sleeps, about 20 seconds at most, and idles the main looper
     * each round so main-thread results of background sync can land. The final assert fails the
     * test if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Opens the settings screen on one section through the "settings" extra; setup() takes the
     * activity through create, start and resume, so its preferences exist on return.
     */
    ActivityController<SettingsActivity> settings(MainSettingsActivity.SettingsSection section) {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("settings", section);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** Ticks or unticks the box as a tap does: the listener first, then the new state. */
    static void tap(CheckBoxPreference box) {
        // Flips the current state; if the listener returns false the box keeps its old state, the
        // same veto a real tap has.
        boolean checked = !box.isChecked();
        if (box.getOnPreferenceChangeListener().onPreferenceChange(box, checked))
            box.setChecked(checked);
    }

    /**
     * Switches are tapped through tap() and the screen is paused and resumed to act as returning
     * from an outside sign-in flow.
     */
    @Test
    public void linkAndSignInAndOutFromTheSettingsSwitches() throws Exception {
        // Dropbox: ticking starts the link, coming back finishes it.
        ActivityController<SettingsActivity> screen = settings(MainSettingsActivity.SettingsSection.Synchronization_Dropbox);
        CheckBoxPreference box = (CheckBoxPreference) screen.get().findPreference("enable_dropbox");
        // Ticking leaves the link pending; the resume below is what must complete it for the box
        // to stay ticked.
        tap(box);
        screen.pause().resume();
        assertTrue(box.isChecked());
        assertTrue(new DropboxClient(app).isLinked());
        // Linking again unlinks first; a declined link unticks the box.
        tap(box);
        // Set between the untick and the next tick, so only the second link attempt is refused.
        System.setProperty("fontel.stub.dropbox.decline", "true");
        tap(box);
        screen.pause().resume();
        assertFalse(box.isChecked());
        assertFalse(new DropboxClient(app).isLinked());

        // OneDrive: ticking signs in, unticking signs out.
        screen = settings(MainSettingsActivity.SettingsSection.Synchronization_OneDrive);
        box = (CheckBoxPreference) screen.get().findPreference("enable_onedrive");
        tap(box);
        screen.pause().resume();
        assertTrue(box.isChecked());
        assertTrue(new OneDriveSync(app).isSignedIn());
        tap(box);
        assertFalse(new OneDriveSync(app).isSignedIn());

        // Google Drive: ticking opens the sign-in, its result is checked, unticking signs out.
        screen = settings(MainSettingsActivity.SettingsSection.Synchronization_GoogleDrive);
        box = (CheckBoxPreference) screen.get().findPreference("enable_googledrive");
        tap(box);
        // The Google sign-in is launched for a result; the request code must be 2 for the activity
        // to route the result back to this switch.
        ShadowActivity.IntentForResult signIn = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(2, signIn.requestCode);
        shadowOf(screen.get()).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        // Gives the background access check time to finish, then idles the looper so its
        // main-thread result is handled before the asserts.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(screen.get()).getNextStartedActivityForResult()); // access granted, no retry
        assertTrue(box.isChecked());
        // A .account file in the Google Drive folder marks a signed-in account; its removal below
        // is how sign-out shows.
        assertTrue(new File(googleDrive, ".account").isFile());
        // Unticked on a later visit, the account signed in on the first one is signed out.
        screen = settings(MainSettingsActivity.SettingsSection.Synchronization_GoogleDrive);
        box = (CheckBoxPreference) screen.get().findPreference("enable_googledrive");
        tap(box);
        assertFalse(new File(googleDrive, ".account").exists());
        // A declined sign-in unticks the box.
        tap(box);
        signIn = shadowOf(screen.get()).getNextStartedActivityForResult();
        // A cancelled result with no data must be enough to untick the box without any later
        // resume.
        shadowOf(screen.get()).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertFalse(box.isChecked());
    }

    /** Links Dropbox, signs in to Google Drive and OneDrive, as the settings switches do. */
    void linkAll(Activity activity) throws Exception {
        // Starts Dropbox from unlinked; the link is not completed here, as the settings tap does
        // not complete it either.
        new DropboxClient(app).unlink();
        GoogleSignIn.getClient(app,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE)).requestEmail().build()).getSignInIntent();
        new OneDriveSync(app).signIn(activity);
    }

    /** Enables the three services (any network), with the licence bought, and starts the app. */
    MainActivity startWithCloudSync() throws Exception {
        buyLicence();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        linkAll(activity);
        SharedPreferences.Editor ed = prefs.edit();
        for (String service : new String[]{"dropbox", "googledrive", "onedrive"})
            ed.putBoolean("enable_" + service, true).putBoolean(service + "_wifi_only", false).putBoolean(service + "_show_warnings", true);
        ed.commit();
        return StartApp.start().get();
    }

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /** 2024-01-05 10:20:30 local time, plus the given days. */
    static Date callDate(int days) {
        return new Date(new GregorianCalendar(2024, 0, 5, 10, 20, 30).getTimeInMillis() + days * DAY);
    }

    /**
     * Exact match with the call database's last synced id for that service, not "at least", so
     * waitForAll waits for the given call itself.
     */
    static boolean synced(FileNameFormatter.ServiceKind kind, long id) {
        return RecorderService.callDatabase.getLastSyncId(kind) == id;
    }

    /**
     * Passes only once all three services report the id, so each test waits for the slowest
     * service.
     */
    void waitForAll(long id) throws Exception {
        waitFor(() -> synced(FileNameFormatter.ServiceKind.Dropbox, id) && synced(FileNameFormatter.ServiceKind.GoogleDrive, id)
                && synced(FileNameFormatter.ServiceKind.OneDrive, id));
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void newRecordingsAreUploadedToEachServiceOnce() throws Exception {
        // OneDrive names drop the time and go under "Calls"; group_by_date off is what leaves
        // Dropbox names without date folders.
        prefs.edit().putBoolean("onedrive_file_name_time_enabled", false).putString("onedrive_root_folder_name", "Calls")
                .putBoolean("group_by_date", false).commit();
        startWithCloudSync();
        byte[] audio = TestArchive.alawTone(800);
        TreeNode plain = TestArchive.addCall(2, "123456789", callDate(0), 5, audio);
        // The bytes of the plain recording as stored, the expected upload for every call since all
        // three share the same audio.
        byte[] wave = bytes(new File(RecorderService.buildCallFilePath(plain)));
        // A trial recording (protected header) and an encrypted one go up decoded.
        TreeNode trial = TestArchive.addCall(3, "555", callDate(1), 5, audio);
        try (RandomAccessFile raf = new RandomAccessFile(RecorderService.buildCallFilePath(trial), "rw")) {
            // Rewrites the header of the second call's file in place, so that upload has to undo
            // the protection.
            WaveHeader.protectHeader(raf);
        }
        TreeNode secret = TestArchive.addCall(2, "777", callDate(2), 5, audio);
        File secretFile = new File(RecorderService.buildCallFilePath(secret));
        // Replaces the third file with an encrypted copy of the same audio, written with the app's
        // current key through prepare, header, data and finish in that order.
        try (RandomAccessFile raf = new RandomAccessFile(secretFile, "rw")) {
            raf.setLength(0);
            AudioFileWriter writer = new AudioFileWriter();
            writer.updateSecretKey(SettingsActivity.encryptionKey());
            writer.prepare();
            writer.writeWaveHeader(raf, (short) 1, (short) 8, 8000, true);
            writer.write(raf, audio, 0, audio.length);
            writer.finish(raf, 8000, 8000);
        }
        // Shows the stored file really differs, so the equal uploads below prove decoding and not
        // a plain copy.
        assertFalse(Arrays.equals(wave, bytes(secretFile)));

        // One call-end event uploads all three recordings; waiting on secret, the last call added,
        // covers the earlier ones.
        RecorderService.callSynchronizer.onCallFinished();
        waitForAll(secret.id);

        // Names from each service's pattern; Dropbox without date folders (its group_by_date),
        // Google Drive under FonTel/date, OneDrive under its root folder and date.
        assertArrayEquals(wave, bytes(new File(dropbox, "2024-01-05_10-20-30_123456789.wav")));
        assertArrayEquals(wave, bytes(new File(dropbox, "2024-01-06_10-20-30_555.wav")));
        assertArrayEquals(wave, bytes(new File(dropbox, "2024-01-07_10-20-30_777.wav")));
        assertArrayEquals(wave, bytes(new File(googleDrive, "FonTel/2024-01-05/2024-01-05_10-20-30_123456789.wav")));
        assertArrayEquals(wave, bytes(new File(googleDrive, "FonTel/2024-01-07/2024-01-07_10-20-30_777.wav")));
        assertArrayEquals(wave, bytes(new File(oneDrive, "Calls/2024-01-06/2024-01-06_555.wav")));
        assertArrayEquals(wave, bytes(new File(oneDrive, "Calls/2024-01-07/2024-01-07_777.wav")));

        // The next run uploads only the newer call.
        for (File folder : new File[]{dropbox, new File(googleDrive, "FonTel"), new File(oneDrive, "Calls")})
            deleteTree(folder);
        TreeNode next = TestArchive.addCall(1, "999", callDate(3), 5, audio);
        RecorderService.callSynchronizer.onCallFinished();
        waitForAll(next.id);
        // Exactly one entry per service proves the earlier three calls were not sent again.
        assertArrayEquals(new String[]{"2024-01-08_10-20-30_999.wav"}, dropbox.list());
        assertArrayEquals(new String[]{"2024-01-08"}, new File(googleDrive, "FonTel").list());
        assertArrayEquals(new String[]{"2024-01-08"}, new File(oneDrive, "Calls").list());
    }

    @Test
    public void aFailedUploadIsReportedAndRetriedOnTheNextRun() throws Exception {
        // Turns on the Dropbox progress notification, which the wait below reads for the failure
        // text.
        prefs.edit().putBoolean("dropbox_show_progress", true).commit();
        startWithCloudSync();
        byte[] audio = TestArchive.alawTone(800);
        TreeNode first = TestArchive.addCall(2, "123456789", callDate(0), 5, audio);
        TreeNode second = TestArchive.addCall(2, "555", callDate(1), 5, audio);
        // A folder where the first recording should go makes its upload fail on every service.
        String name = "2024-01-05/2024-01-05_10-20-30_123456789.wav";
        File[] blocked = {new File(dropbox, name), new File(googleDrive, "FonTel/" + name), new File(oneDrive, name)};
        for (File block : blocked)
            assertTrue(new File(block, "x").mkdirs());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        RecorderService.callSynchronizer.onCallFinished();
        // Waits for one warning per service, the second call present on OneDrive and Google Drive,
        // and the Dropbox notification, whose id is the service ordinal, reading the failure text
        // with a one-file count. So the failure does not stop later files.
        waitFor(() -> RecorderService.logDatabase.getWarnings(0, false).size() == 3
                && new File(oneDrive, "2024-01-06/2024-01-06_10-20-30_555.wav").exists()
                && new File(googleDrive, "FonTel/2024-01-06/2024-01-06_10-20-30_555.wav").exists()
                && shadowOf(notifications).getNotification(FileNameFormatter.ServiceKind.Dropbox.ordinal()) != null
                && shadowOf(shadowOf(notifications).getNotification(FileNameFormatter.ServiceKind.Dropbox.ordinal())).getContentText().toString()
                        .equals(app.getString(R.string.sync_failed) + " (" + app.getResources().getQuantityString(R.plurals.cnt_file, 1, 1) + ")"));
        assertTrue(new File(dropbox, "2024-01-06/2024-01-06_10-20-30_555.wav").exists());
        for (Object o : RecorderService.logDatabase.getWarnings(0, false)) {
            LogDatabase.WarningEntry warning = (LogDatabase.WarningEntry) o;
            assertEquals(LogDatabase.WarningEntry.WarningCategory.Synchronization, warning.category);
            // Every warning must name the blocked recording, with the assertion message showing
            // the warning text on failure.
            assertTrue(warning.warning, warning.warning.endsWith(" 2024-01-05_10-20-30_123456789.wav"));
        }

        // Once the service takes it again, the failed recording goes up on the next run.
        for (File block : blocked)
            deleteTree(block);
        RecorderService.callSynchronizer.onCallFinished();
        waitForAll(second.id);
        for (File block : blocked)
            assertTrue(block.isFile());
    }

    /**
     * Sets both the active network type and the Wi-Fi SSID, since the Dropbox check in the tests
     * depends on the SSID as well as the type.
     */
    void setNetwork(int type, String ssid) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** A call rings, is answered and ends, as the phone reports it. */
    static void phoneCall(String number) throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Call states go in the order the phone reports them, and started services run after each
        // one, so the service handles each change before the next.
        for (int state : new int[]{TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK,
                TelephonyManager.CALL_STATE_IDLE}) {
            shadowOf(telephony).setCallState(state, number);
            StartApp.runStartedServices();
        }
    }

    @Test
    public void afterACallAndOnAnAllowedWifi() throws Exception {
        // OneDrive syncs after each call on any network, Dropbox only on the Wi-Fi "Home", Google
        // Drive daily.
        prefs.edit().putString("googledrive_synchronize", "2").putString("googledrive_synchronization_time", "03:00").commit();
        setNetwork(ConnectivityManager.TYPE_MOBILE, "");
        startWithCloudSync();
        // Changed after start, so the service is restarted to pick up the Wi-Fi-only rule and the
        // allowed SSID.
        prefs.edit().putBoolean("dropbox_wifi_only", true).putString("dropbox_wifi_ssid", "Home").commit();
        RecorderService.restartService(app);
        StartApp.runStartedServices();
        TreeNode call = TestArchive.addCall(2, "123456789", callDate(0), 5, TestArchive.alawTone(800));

        phoneCall("600700800");
        waitFor(() -> RecorderService.callDatabase.getLastSyncId(FileNameFormatter.ServiceKind.OneDrive) >= call.id);
        assertTrue(new File(oneDrive, "2024-01-05/2024-01-05_10-20-30_123456789.wav").isFile());
        // A last synced id of 0 means Dropbox has uploaded nothing.
        assertEquals(0, RecorderService.callDatabase.getLastSyncId(FileNameFormatter.ServiceKind.Dropbox));

        // The pending Dropbox sync waits through another Wi-Fi and runs on "Home".
        setNetwork(ConnectivityManager.TYPE_WIFI, "Guest");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // A fixed pause gives any upload wrongly started on "Guest" time to show before the check.
        Thread.sleep(500);
        assertEquals(0, RecorderService.callDatabase.getLastSyncId(FileNameFormatter.ServiceKind.Dropbox));
        setNetwork(ConnectivityManager.TYPE_WIFI, "Home");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> RecorderService.callDatabase.getLastSyncId(FileNameFormatter.ServiceKind.Dropbox) >= call.id);
        assertTrue(new File(dropbox, "2024-01-05/2024-01-05_10-20-30_123456789.wav").isFile());
        // Still 0 after both network changes, so neither the call end nor the network change
        // uploads to Google Drive under its setting.
        assertEquals(0, RecorderService.callDatabase.getLastSyncId(FileNameFormatter.ServiceKind.GoogleDrive));
    }

    @Test
    public void dailyAlarmAndSyncNow() throws Exception {
        // All three services get value "2" and time 03:00, the setting the alarm checks below
        // expect.
        for (String service : new String[]{"dropbox", "googledrive", "onedrive"})
            prefs.edit().putString(service + "_synchronize", "2").putString(service + "_synchronization_time", "03:00").commit();
        startWithCloudSync();
        TreeNode call = TestArchive.addCall(2, "123456789", callDate(0), 5, TestArchive.alawTone(800));
        RecorderService.callSynchronizer.onCallFinished();

        // One alarm per service, each running its own service.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent driveAlarm = null;
        Set<Integer> kinds = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only alarms whose commandType extra is 12 are counted; other scheduled alarms are
            // skipped.
            if (intent.getIntExtra("commandType", 0) != 12)
                continue;
            // Collects SYNC_SERVICE values into a set, so three distinct entries mean one alarm
            // per service.
            kinds.add(intent.getIntExtra("SYNC_SERVICE", 0));
            if (intent.getIntExtra("SYNC_SERVICE", 0) == FileNameFormatter.ServiceKind.GoogleDrive.ordinal())
                driveAlarm = alarm.operation;
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // Trigger at 03:00 local time with a one-day repeat, matching the stored
            // synchronization time.
            assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at.get(Calendar.MINUTE));
        }
        assertEquals(3, kinds.size());
        // Fires only the Google Drive alarm; running started services then lets the service handle
        // it.
        driveAlarm.send();
        StartApp.runStartedServices();
        waitFor(() -> synced(FileNameFormatter.ServiceKind.GoogleDrive, call.id));
        assertTrue(new File(googleDrive, "FonTel/2024-01-05/2024-01-05_10-20-30_123456789.wav").isFile());
        // OneDrive still at 0 proves the Drive alarm synced only its own service.
        assertEquals(0, RecorderService.callDatabase.getLastSyncId(FileNameFormatter.ServiceKind.OneDrive));

        // "Sync now" on the OneDrive screen closes the settings, the service restarts and syncs.
        ActivityController<SettingsActivity> screen = settings(MainSettingsActivity.SettingsSection.Synchronization_OneDrive);
        Preference syncNow = screen.get().findPreference("onedrive_sync_now");
        syncNow.getOnPreferenceClickListener().onPreferenceClick(syncNow);
        // The click must finish the settings with result code 2; the test then restarts the
        // service itself before waiting for the OneDrive upload.
        assertEquals(2, shadowOf(screen.get()).getResultCode());
        assertTrue(screen.get().isFinishing());
        RecorderService.restartService(app);
        StartApp.runStartedServices();
        waitFor(() -> synced(FileNameFormatter.ServiceKind.OneDrive, call.id));
        assertTrue(new File(oneDrive, "2024-01-05/2024-01-05_10-20-30_123456789.wav").isFile());
        // Dropbox stays at 0, so the manual run was limited to OneDrive.
        assertEquals(0, RecorderService.callDatabase.getLastSyncId(FileNameFormatter.ServiceKind.Dropbox));
    }

    @Test
    public void withoutALicenceTheDailyTaskTurnsCloudSyncOff() throws Exception {
        startWithCloudSync();
        // Confirms the synchronizer holds a Dropbox service before the licence is taken away.
        assertTrue(RecorderService.callSynchronizer.hasSyncService(FileNameFormatter.ServiceKind.Dropbox));
        // The store no longer holds the licence; the daily task sees it.
        BillingClient.clearTestPurchases();
        ((FonTelApp) app).checkPurchases();
        // Lets the new purchase check finish on the main looper before the alarm runs.
        ShadowLooper.idleMainLooper();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sends every alarm whose commandType extra is 10, then runs the services they started.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("commandType", 0) == 10)
                alarm.operation.send();
        StartApp.runStartedServices();
        for (String service : new String[]{"dropbox", "googledrive", "onedrive"})
            assertFalse(prefs.getBoolean("enable_" + service, true));
        for (FileNameFormatter.ServiceKind kind : new FileNameFormatter.ServiceKind[]{FileNameFormatter.ServiceKind.Dropbox,
                FileNameFormatter.ServiceKind.GoogleDrive, FileNameFormatter.ServiceKind.OneDrive})
            assertFalse(RecorderService.callSynchronizer.hasSyncService(kind));

        // Enabled again without a licence, a restart adds none of them.
        prefs.edit().putBoolean("enable_dropbox", true).commit();
        RecorderService.restartService(app);
        StartApp.runStartedServices();
        assertFalse(RecorderService.callSynchronizer.hasSyncService(FileNameFormatter.ServiceKind.Dropbox));
    }

    /**
     * Deletes depth-first so directories are empty when removed. A directory named "dropbox" is
     * emptied but kept, so the Dropbox root survives and can be listed afterwards; a missing or
     * plain file gives null from listFiles and is just deleted.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        if (!file.getName().equals("dropbox"))
            file.delete();
    }
}
