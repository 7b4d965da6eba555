package pl.beltavia.fontel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import licenceserver.LicenceServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The first start and the main screen's other jobs: permissions, intro, the recording wizard,
 * notices, warnings, drawer items and problems, after-call screens and the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private LicenceServerStandIn licenceServer;

    @After
    public void tearDown() {
        StartApp.stop();
        FonTelApp.skipCallPermissionChecks = false;
        FonTelApp.showUpdateNotice = false;
        if (licenceServer != null)
            licenceServer.stop();
        System.clearProperty("fontel.licence_server_url");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** The newest showing AlertDialog whose title or message holds the text, or null. */
    static AlertDialog dialogWith(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (!(d instanceof AlertDialog) || !d.isShowing())
                continue;
            TextView message = d.findViewById(android.R.id.message);
            CharSequence title = shadowOf(d).getTitle();
            if ((message != null && message.getText().toString().contains(text)) || (title != null && title.toString().contains(text)))
                return (AlertDialog) d;
        }
        return null;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The next started activity with this action (earlier ones are passed over), or null. */
    static Intent started(String action) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction()))
                return intent;
        }
        return null;
    }

    static Intent startedActivity(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        return null;
    }

    static int[] results(String[] permissions, String denied) {
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++)
            results[i] = permissions[i].equals(denied) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        return results;
    }

    /** Waits for a background task's answer to reach the main thread. */
    static AlertDialog waitForDialog(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            AlertDialog dialog = dialogWith(text);
            if (dialog != null)
                return dialog;
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void permissionsAreExplainedAskedAgainAndSentToTheAppDetails() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.runStartedServices();

        AlertDialog info = dialogWith(text(R.string.request_permissions_info));
        assertTrue(message(info).contains(text(R.string.record_audio_permission)));
        assertTrue(message(info).contains(text(R.string.write_contacts_permission)));
        click(info, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        String[] asked = request.requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.RECORD_AUDIO));

        // Denied while the system still explains: the reasons come again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        activity.onRequestPermissionsResult(1, asked, results(asked, Manifest.permission.RECORD_AUDIO));
        idle();
        AlertDialog again = dialogWith(text(R.string.request_permissions_info));
        assertNotSame(info, again);
        click(again, DialogInterface.BUTTON_POSITIVE);

        // All but WRITE_CONTACTS granted: the wizard goes on, and no more asking
        for (String permission : asked) {
            if (!permission.equals(Manifest.permission.WRITE_CONTACTS))
                shadowOf(app).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(1, asked, results(asked, Manifest.permission.WRITE_CONTACTS));
        idle();
        assertEquals(1, prefs().getInt("permission_request_state", 0));
        click(dialogWith(text(R.string.wizard_invitation)), DialogInterface.BUTTON_POSITIVE);
        StartApp.runStartedServices();

        // The wizard's dial button asks for CALL_PHONE through the activity-result launcher
        click(dialogWith(text(R.string.wizard_show_instruction_title)), DialogInterface.BUTTON_POSITIVE);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertNotNull(started(Intent.ACTION_DIAL));
        assertNull(dialogWith(text(R.string.request_permissions_info)));

        // A denial the system will not ask about again: the app's details open and the screen ends
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        click(dialogWith(text(R.string.request_permissions_final)), DialogInterface.BUTTON_NEGATIVE);
        Intent details = started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introNeedsItsBoxesInOrderAndComesBackAfterCancel() {
        FonTelApp.skipCallPermissionChecks = true;
        ActivityController<MainActivity> first = StartApp.start();
        click(dialogWith(text(R.string.intro_message_title)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();

        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        AlertDialog intro = dialogWith(text(R.string.intro_message_title));
        CheckBox[] boxes = {intro.findViewById(R.id.checkBox1), intro.findViewById(R.id.checkBox2),
                intro.findViewById(R.id.checkBox3), intro.findViewById(R.id.checkBox4)};
        for (int i = 0; i < 4; i++) {
            assertFalse(intro.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            if (i < 3)
                assertFalse(boxes[i + 1].isEnabled());
            boxes[i].performClick();
            assertTrue(boxes[i].isChecked());
            assertFalse(boxes[i].isClickable());
        }
        assertTrue(intro.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        click(intro, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("intro_message_show", true));
    }

    @Test
    public void wizardRunsATestCallThroughListeningToTheNextSourceAndIsCancelled() throws Exception {
        licenceServer = new LicenceServerStandIn();
        System.setProperty("fontel.licence_server_url", licenceServer.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = StartApp.start();
        DrawerLayout drawer = controller.get().findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        TestArchive.addCall(1, "600100200", new Date(System.currentTimeMillis() - 3600_000L), 20, TestArchive.alawTone(8000));

        click(dialogWith(text(R.string.wizard_invitation)), DialogInterface.BUTTON_POSITIVE);
        StartApp.runStartedServices();
        assertEquals("6", prefs().getString("audio_source", ""));
        AlertDialog instructions = dialogWith(text(R.string.wizard_show_instruction_title));
        assertEquals("600100200", instructions.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        click(instructions, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("tel:600100200", started(Intent.ACTION_CALL).getDataString());
        assertEquals(4, prefs().getInt("wizard_state", 0));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.snackbarLayout).getVisibility());

        // The test call: RecorderService records it and reports its end, which restarts the app
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(TelephonyManager.class);
        PhoneStateListener listener = shadowOf(telephony).getListener();
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        StartApp.runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Thread.sleep(1500);
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        StartApp.runStartedServices();
        assertEquals(6, prefs().getInt("wizard_state", 0));
        Intent restart = startedActivity(MainActivity.class);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        MainActivity activity = controller.get();
        StartApp.runStartedServices();

        // Listen, then close the player: the wizard asks whether the recording is good
        click(dialogWith(text(R.string.wizard_ask_if_listen_title)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, prefs().getInt("wizard_state", 0));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audioPlayer).getVisibility());
        activity.onBackPressed();
        idle();
        click(dialogWith(text(R.string.wizard_ask_if_recording_ok_title)), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("4", prefs().getString("audio_source", ""));
        assertEquals(3, prefs().getInt("wizard_state", 0));
        StartApp.runStartedServices();

        // Cancel asks first; "return" goes back to the step, "finish" ends the wizard
        click(dialogWith(text(R.string.wizard_show_instruction_title)), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(11, prefs().getInt("wizard_state", 0));
        click(dialogWith(text(R.string.wizard_ask_if_cancel_title)), DialogInterface.BUTTON_NEGATIVE);
        click(dialogWith(text(R.string.wizard_show_instruction_title)), DialogInterface.BUTTON_NEGATIVE);
        click(dialogWith(text(R.string.wizard_ask_if_cancel_title)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs().getInt("wizard_state", 0));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));

        // Its end asks for the trial key; the licence server refuses
        assertNotNull(waitForDialog(text(R.string.trial_period_used)));
        assertEquals(1, licenceServer.getRequests().size());
    }

    @Test
    public void onAndroid10TheSourceCycleEndsItsRoundAtTheMicrophone() {
        prefs().edit().putInt("wizard_state", 8).putString("audio_source", "1").commit();
        StartApp.start();
        click(dialogWith(text(R.string.wizard_ask_if_recording_ok_title)), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(9, prefs().getInt("wizard_state", 0));
        assertEquals("6", prefs().getString("audio_source", ""));
        StartApp.runStartedServices();
        assertNotNull(dialogWith(text(R.string.wizard_ask_if_try_again_title)));
    }

    @Test
    public void noticesWhatsNewAccessibilityStorePolicyAndProtectedApps() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("version_state", 0).edit().putInt("whats_new_dialog_code", 60).putString("whats_new_dialog_name", "2.0").commit();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        ActivityController<MainActivity> controller = StartApp.start();

        String news = message(dialogWith(text(R.string.whats_new_title)));
        assertTrue(news.startsWith(text(R.string.version) + " 2.21.0:\n" + text(R.string.whats_new_78_content)));
        assertTrue(news.contains(text(R.string.version) + " 2.11:\n"));
        assertFalse(news.contains(text(R.string.version) + " 2.10.1:\n"));

        click(dialogWith(text(R.string.huawei_protected_apps)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.getSharedPreferences("ProtectedApps", 0).getBoolean("skipProtectedAppsMessage", false));

        click(dialogWith(text(R.string.accessibility_info)), DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(started(Settings.ACTION_ACCESSIBILITY_SETTINGS));

        FonTelApp.showUpdateNotice = true;
        controller.pause().resume();
        idle();
        click(dialogWith(text(R.string.gp_accessibility_info)), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs().getBoolean("skip_gp_warning", false));
    }

    @Test
    public void warningBannerAndBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = StartApp.start().get();
        RecorderService.warnUser("Test", LogDatabase.WarningEntry.WarningCategory.General, "first");
        RecorderService.warnUser("Test", LogDatabase.WarningEntry.WarningCategory.Recording, "second");
        RecorderService.warnUser("Test", LogDatabase.WarningEntry.WarningCategory.Synchronization, "third");
        StartApp.runStartedServices();

        TextView count = activity.findViewById(R.id.warningText);
        assertEquals(activity.getResources().getQuantityString(R.plurals.number_of_warnings, 3, 3).toUpperCase(), count.getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.lastDate)).getText().toString().startsWith(text(R.string.today)));

        activity.findViewById(R.id.notificationLayout).performClick();
        AlertDialog browser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("third", ((TextView) browser.findViewById(R.id.warningText)).getText().toString());
        assertEquals(text(R.string.synchronization_warning), ((TextView) browser.findViewById(R.id.typeText)).getText().toString());
        assertFalse(browser.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        click(browser, DialogInterface.BUTTON_NEGATIVE);
        browser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) browser.findViewById(R.id.warningText)).getText().toString().startsWith(text(R.string.error_recording_call)));
        click(browser, DialogInterface.BUTTON_POSITIVE);
        browser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("third", ((TextView) browser.findViewById(R.id.warningText)).getText().toString());

        click(browser, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getResources().getQuantityString(R.plurals.number_of_warnings, 2, 2).toUpperCase(), count.getText().toString());
        browser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) browser.findViewById(R.id.warningText)).getText().toString().contains("second"));

        StartApp.runStartedServices();
        browser.getButton(DialogInterface.BUTTON_NEUTRAL).performLongClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.notificationLayout).getVisibility());
        assertFalse(browser.isShowing());
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(9, refresh.getIntExtra("commandType", 0));
    }

    @Test
    public void drawerItemsAndProblems() throws Exception {
        licenceServer = new LicenceServerStandIn();
        System.setProperty("fontel.licence_server_url", licenceServer.getUrl());
        prefs().edit().putInt("wizard_state", 1).commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        MainActivity activity = StartApp.start().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();

        menu.performIdentifierAction(R.id.drawer_item_settings, 0);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(10, settings.requestCode);

        menu.performIdentifierAction(R.id.drawer_item_share, 0);
        Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text(R.string.tell_a_friend), share.getStringExtra(Intent.EXTRA_TEXT));

        menu.performIdentifierAction(R.id.drawer_item_email, 0);
        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(text(R.string.version) + ": 2.21.0 (78)"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Build.MODEL));

        // Buy: the store's purchase flow ends unpaid
        assertTrue(menu.findItem(R.id.drawer_item_buy_licence).isVisible());
        menu.performIdentifierAction(R.id.drawer_item_buy_licence, 0);
        AlertDialog offer = dialogWith(text(R.string.title_buy_premium));
        shadowOf(offer).clickOnItem(0);
        idle();
        assertFalse(FonTelApp.isLicensed());

        // Try: the trial request goes to the licence server, which refuses
        assertTrue(menu.findItem(R.id.drawer_item_try_full).isVisible());
        menu.performIdentifierAction(R.id.drawer_item_try_full, 0);
        assertNotNull(waitForDialog(text(R.string.trial_period_used)));
        assertEquals(1, licenceServer.getRequests().size());
        assertFalse(menu.findItem(R.id.drawer_item_try_full).isVisible());

        // Problems: the list opens the solution, whose buttons open the fixes
        menu.performIdentifierAction(R.id.drawer_item_problems, 0);
        ProblemsActivity problems = Robolectric.buildActivity(ProblemsActivity.class, startedActivity(ProblemsActivity.class)).setup().get();
        ListView list = problems.findViewById(R.id.problemsListView);
        assertEquals(activity.getResources().getStringArray(R.array.problems).length, list.getAdapter().getCount());
        list.performItemClick(null, 4, 4);
        Intent solutionIntent = startedActivity(SolutionActivity.class);
        assertEquals(4, solutionIntent.getIntExtra("problem", -1));
        SolutionActivity solution = Robolectric.buildActivity(SolutionActivity.class, solutionIntent).setup().get();
        assertEquals(View.VISIBLE, solution.findViewById(R.id.action1).getVisibility());
        solution.findViewById(R.id.action2).performClick();
        assertNotNull(started(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));

        list.performItemClick(null, 1, 1);
        solution = Robolectric.buildActivity(SolutionActivity.class, startedActivity(SolutionActivity.class)).setup().get();
        solution.findViewById(R.id.action1).performClick();
        assertEquals(2, prefs().getInt("wizard_state", 0));
        assertNotNull(startedActivity(MainActivity.class));
    }

    @Test
    public void afterCallScreensComeBackAndBackClosesDrawerThenPlayerThenApp() throws Exception {
        prefs().edit().putInt("wizard_state", 1).commit();
        ActivityController<MainActivity> controller = StartApp.start();
        MainActivity activity = controller.get();
        TreeNode call = TestArchive.addCall(2, "600100200", new Date(), 5, TestArchive.alawTone(8000));

        Intent afterCall = new Intent(activity, AfterCallActivity.class).putExtra("CALL_ID", 7L);
        FonTelApp.getAppFrom(activity).addCallIntent(afterCall);
        controller.pause().resume();
        assertEquals(7L, startedActivity(AfterCallActivity.class).getLongExtra("CALL_ID", 0));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        activity.playOrOpenFile(RecorderService.buildCallFilePath(call), "call", true);
        idle();
        activity.onBackPressed();
        for (int i = 0; i < 50; i++) { // the drawer slides shut as frames are drawn
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audioPlayer).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.audioPlayer).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
