/*
 * Robolectric tests drive MainActivity through its first start and its later screens: the
 * permission requests, the intro checkboxes, the recording wizard, startup notices, the warning
 * banner, drawer items, the back key and the password and fingerprint lock. Each test seeds the
 * default SharedPreferences, starts the activity (mostly through StartApp), then repeats a cycle
 * of clicking dialogs found by their text with dialogWith, running the services the app started
 * and idling the main looper. It then asserts on preferences, dialogs and the intents the app
 * started. The started-intent queue and the shown-dialog list are shared by every step of a test,
 * so the order of helper calls matters. tearDown puts the static FonTelApp flags, the licence
 * server property and StartApp back to their defaults so the next test starts clean.
 */
package pl.beltavia.fontel;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.*;

import licenceserver.LicenceServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** The first start (permissions, intro, wizard), the main screen's notices, warnings, drawer and back key, and the app lock. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * Short aliases for the dialog buttons, so each click reads as the answer given; OTHER is the
     * neutral third button, which some dialogs use for the dial number or delete.
     */
    static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE, OTHER = DialogInterface.BUTTON_NEUTRAL;
    private LicenceServerStandIn licenceServer;

    /**
     * Undoes what tests change outside the application's preferences: the static FonTelApp flags
     * and the system property that points the app at a licence server. The server is stopped only
     * in the tests that created one.
     */
    @After
    public void tearDown() {
        StartApp.stop();
        FonTelApp.skipCallPermissionChecks = false;
        FonTelApp.showUpdateNotice = false;
        if (licenceServer != null)
            licenceServer.stop();
        System.clearProperty("fontel.licence_server_url");
    }

    /**
     * The component of a vendor's protected-apps screen; registering it with the package manager
     * is what lets the app's protected-apps notice appear in the tests that add it.
     */
    static final ComponentName HUAWEI = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");

    /**
     * Called before the app is started, so that the trial request the app sends goes to this
     * server through the fontel.licence_server_url property.
     */
    void startLicenceServer() throws Exception {
        licenceServer = new LicenceServerStandIn();
        System.setProperty("fontel.licence_server_url", licenceServer.getUrl());
    }

    /**
     * Falls back to 0 when the wizard has never stored a state.
     */
    static int state() {
        return prefs().getInt("wizard_state", 0);
    }

    /**
     * Empty when no source has been chosen yet.
     */
    static String source() {
        return prefs().getString("audio_source", "");
    }

    /**
     * Runs everything posted to the paused main looper; without it, click listeners' follow-up
     * posts and dialog shows would not have happened when the next assert runs.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /**
     * The newest showing AlertDialog whose title or message holds the text. Waits up to 10 s, as
     * many steps show after a list load on a background thread.
     */
    static AlertDialog dialogWith(String text) throws InterruptedException {
        // Up to 100 rounds of 100 ms, about 10 s, with an idle each round so UI work posted from
        // background threads reaches the screen.
        for (int wait = 0; wait < 100; wait++, Thread.sleep(100)) {
            idle();
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Searches newest first, so when the same dialog has been shown twice the later one is
            // returned.
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                Dialog d = dialogs.get(i);
                // Skips dialogs that have been dismissed, so an answered dialog with the same text
                // is never matched again.
                if (!(d instanceof AlertDialog) || !d.isShowing())
                    continue;
                TextView message = d.findViewById(android.R.id.message);
                CharSequence title = shadowOf(d).getTitle();
                if ((message != null && message.getText().toString().contains(text)) || (title != null && title.toString().contains(text)))
                    return (AlertDialog) d;
            }
        }
        // Returned after the time runs out; callers then fail in click with a NullPointerException
        // or in assertNotNull.
        return null;
    }

    /**
     * Assumes the dialog has a message view; a dialog showing only a list would throw here.
     */
    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The idle lets the listener's posted work, often the next dialog, run before the caller looks
     * for it.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The next started activity with this action or class (earlier ones are passed over), or null. */
    static Intent started(String actionOrClass) {
        Intent intent;
        // getNextStartedActivity removes each intent from the queue, so the non-matching intents
        // passed over here are gone for later calls too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (actionOrClass.equals(intent.getAction()) || (intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())))
                return intent;
        }
        return null;
    }

    /**
     * Every permission is granted except the one equal to denied; a name that is not in the array
     * gives all granted.
     */
    static int[] results(String[] permissions, String denied) {
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++)
            results[i] = permissions[i].equals(denied) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        return results;
    }

    /** A call as the phone reports it: off hook, a moment of recording, idle. */
    static void testCall() throws InterruptedException {
        // The shadow hands back the PhoneStateListener the app registered, so call states can be
        // fed to it directly.
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        PhoneStateListener listener = shadowOf(telephony).getListener();
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        // Runs the services the off-hook state started, so recording begins before the clock is
        // moved.
        StartApp.runStartedServices();
        // Three seconds of looper time pass for posted delays, and the real sleep gives work on
        // other threads wall-clock time to record something.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(1500);
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        // Runs the services the idle state started, which finish the recording and report the
        // call's end.
        StartApp.runStartedServices();
    }

    @Test
    public void permissionsAreExplainedAskedAgainAndSentToTheAppDetails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Built directly instead of through StartApp, so the permission explanation is the first
        // dialog shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.runStartedServices();

        AlertDialog info = dialogWith(text(R.string.request_permissions_info));
        assertTrue(message(info).contains(text(R.string.record_audio_permission)) && message(info).contains(text(R.string.write_contacts_permission)));
        click(info, YES);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 is the code of the startup batch; it is reused below when results are fed
        // back.
        assertEquals(1, request.requestCode);
        String[] asked = request.requestedPermissions;

        // Denied while the system still explains: the reasons come again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        // Denied while the rationale flag is still true counts as a refusal the system may ask
        // about again, so the explanation dialog returns.
        activity.onRequestPermissionsResult(1, asked, results(asked, RECORD_AUDIO));
        idle();
        click(dialogWith(text(R.string.request_permissions_info)), YES);

        // All but WRITE_CONTACTS granted: the wizard goes on, and no more asking
        for (String permission : asked) {
            if (!permission.equals(WRITE_CONTACTS))
                shadowOf(app).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(1, asked, results(asked, WRITE_CONTACTS));
        idle();
        // The request state moves to 1 even with WRITE_CONTACTS refused, and the wizard invitation
        // follows.
        assertEquals(1, prefs().getInt("permission_request_state", 0));
        click(dialogWith(text(R.string.wizard_invitation)), YES);
        StartApp.runStartedServices();

        // The wizard's dial button asks for CALL_PHONE through the activity-result launcher
        click(dialogWith(text(R.string.wizard_show_instruction_title)), YES);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(CALL_PHONE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(CALL_PHONE);
        // The result is fed back by hand because the shadow does not answer permission requests
        // itself; once granted, the dial intent is started.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertNotNull(started(Intent.ACTION_DIAL));

        // A denial the system will not ask about again: the app's details open and the screen ends
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
        // Denied with the rationale flag false counts as permanent, so the final dialog appears;
        // NO opens the app's details page and finishes the activity.
        activity.onRequestPermissionsResult(1, new String[]{RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        click(dialogWith(text(R.string.request_permissions_final)), NO);
        assertEquals("package:" + app.getPackageName(), started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introNeedsItsBoxesInOrderAndComesBackAfterCancel() throws Exception {
        // Skips the call-permission checks so the first dialog found is the intro.
        FonTelApp.skipCallPermissionChecks = true;
        ActivityController<MainActivity> first = StartApp.start();
        // Cancelling the intro finishes the activity; the second build shows it again because
        // intro_message_show is still unset.
        click(dialogWith(text(R.string.intro_message_title)), NO);
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();

        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        AlertDialog intro = dialogWith(text(R.string.intro_message_title));
        CheckBox[] boxes = {intro.findViewById(R.id.checkBox1), intro.findViewById(R.id.checkBox2),
                intro.findViewById(R.id.checkBox3), intro.findViewById(R.id.checkBox4)};
        // For each box in turn: YES stays disabled until all four are checked, the next box stays
        // disabled until this one is checked, and a checked box is no longer clickable. The i < 3
        // guard is there because the fourth box has no next box.
        for (int i = 0; i < 4; i++) {
            assertFalse(intro.getButton(YES).isEnabled());
            if (i < 3)
                assertFalse(boxes[i + 1].isEnabled());
            boxes[i].performClick();
            assertTrue(boxes[i].isChecked());
            assertFalse(boxes[i].isClickable());
        }
        assertTrue(intro.getButton(YES).isEnabled());
        click(intro, YES);
        assertFalse(prefs().getBoolean("intro_message_show", true));
    }

    @Test
    public void wizardRunsATestCallThroughListeningToTheNextSourcesAndIsCancelled() throws Exception {
        // The wizard's last step sends a trial request, which needs the server; the drawer stays
        // locked closed while the wizard runs.
        startLicenceServer();
        ActivityController<MainActivity> controller = StartApp.start();
        DrawerLayout drawer = controller.get().findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        // An archived call from an hour ago is what the instructions dialog takes its number from;
        // the neutral button is asserted to carry it.
        TestArchive.addCall(1, "600100200", new Date(System.currentTimeMillis() - 3600_000L), 20, TestArchive.alawTone(8000));

        click(dialogWith(text(R.string.wizard_invitation)), YES);
        StartApp.runStartedServices();
        // Accepting the invitation stores source "6" before the instructions are shown.
        assertEquals("6", source());
        AlertDialog instructions = dialogWith(text(R.string.wizard_show_instruction_title));
        assertEquals("600100200", instructions.getButton(OTHER).getText().toString());
        click(instructions, OTHER);
        // Dialling the number leaves the wizard in state 4 and shows the snackbar.
        assertEquals("tel:600100200", started(Intent.ACTION_CALL).getDataString());
        assertEquals(4, state());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.snackbarLayout).getVisibility());

        // The test call: RecorderService records it and reports its end, which restarts the app
        testCall();
        // The recorded test call moves the wizard to 6 and starts MainActivity again; the old
        // activity is destroyed and the restart intent is used to build the new one.
        assertEquals(6, state());
        Intent restart = started(MainActivity.class.getName());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        MainActivity activity = controller.get();
        StartApp.runStartedServices();

        // Listen, then close the player: the wizard asks whether the recording is good
        click(dialogWith(text(R.string.wizard_ask_if_listen_title)), YES);
        // Accepting the offer to listen moves to state 7 and shows the player.
        assertEquals(7, state());
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audioPlayer).getVisibility());
        activity.findViewById(R.id.menuButton).performClick(); // stopped from its menu, it counts as listened
        assertEquals(8, state());
        activity.onBackPressed();
        idle();
        // Saying the recording is bad moves to the next source, "4", and back to state 3 for
        // another test call.
        click(dialogWith(text(R.string.wizard_ask_if_recording_ok_title)), NO);
        assertEquals("4", source());
        assertEquals(3, state());
        StartApp.runStartedServices();

        // On Android 10+ a round of sources ends at the microphone, and the wizard offers another
        prefs().edit().putString("audio_source", "1").putInt("wizard_state", 8).commit();
        activity.loadCalls(false);
        click(dialogWith(text(R.string.wizard_ask_if_recording_ok_title)), NO);
        // A bad recording at this point gives state 9 and the try-again question; YES starts the
        // round again at source "6".
        assertEquals(9, state());
        StartApp.runStartedServices();
        click(dialogWith(text(R.string.wizard_ask_if_try_again_title)), YES);
        assertEquals("6", source());
        StartApp.runStartedServices();

        // Cancel asks first; "return" goes back to the step, "finish" ends the wizard
        click(dialogWith(text(R.string.wizard_show_instruction_title)), NO);
        // NO on the instructions does not cancel at once: the state becomes 11 and a confirmation
        // is asked.
        assertEquals(11, state());
        click(dialogWith(text(R.string.wizard_ask_if_cancel_title)), NO);
        click(dialogWith(text(R.string.wizard_show_instruction_title)), NO);
        click(dialogWith(text(R.string.wizard_ask_if_cancel_title)), YES);
        // Finishing leaves the wizard in state 1 and unlocks the drawer.
        assertEquals(1, state());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));

        // Its end asks for the trial key; the licence server refuses
        assertNotNull(dialogWith(text(R.string.trial_period_used)));
        // Exactly one request means the end of the wizard sent the trial request once.
        assertEquals(1, licenceServer.getRequests().size());
    }

    @Test
    public void noticesWhatsNewAccessibilityStorePolicyAndProtectedApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stored version name and code stand for the version the app was last run as, so
        // what's new and the protected-apps notice both treat this start as an update.
        app.getSharedPreferences("version_state", 0).edit().putInt("whats_new_dialog_code", 60).putString("whats_new_dialog_name", "2.0")
                .putInt("huawei_protected_apps_code", 60).putString("huawei_protected_apps_name", "2.0").commit();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(HUAWEI);
        ActivityController<MainActivity> controller = StartApp.start();

        String news = message(dialogWith(text(R.string.whats_new_title)));
        // The asserts fix the what's new text: it starts with the newest version, 2.11 is included
        // and 2.10.1 is not.
        assertTrue(news.startsWith(text(R.string.version) + " 2.21.0:\n" + text(R.string.whats_new_78_content)));
        assertTrue(news.contains(text(R.string.version) + " 2.11:\n"));
        assertFalse(news.contains(text(R.string.version) + " 2.10.1:\n"));

        click(dialogWith(text(R.string.huawei_protected_apps)), YES);
        // Accepting the protected-apps notice stores the flag that keeps it from showing again.
        assertTrue(app.getSharedPreferences("ProtectedApps", 0).getBoolean("skipProtectedAppsMessage", false));

        click(dialogWith(text(R.string.accessibility_info)), NO);
        // NO on the accessibility info opens the system accessibility settings.
        assertNotNull(started(Settings.ACTION_ACCESSIBILITY_SETTINGS));

        // Turning the flag on and resuming makes the store-policy accessibility notice appear; its
        // neutral button stores skip_gp_warning.
        FonTelApp.showUpdateNotice = true;
        controller.pause().resume();
        idle();
        click(dialogWith(text(R.string.gp_accessibility_info)), OTHER);
        assertTrue(prefs().getBoolean("skip_gp_warning", false));
        // A count of one shows the skip flag kept the notice from coming back on the resume or the
        // list load.
        assertEquals(1, ShadowDialog.getShownDialogs().stream() // one protected-apps dialog, from the update's resume and the list load
                .filter(d -> text(R.string.huawei_protected_apps).equals(String.valueOf(shadowOf(d).getTitle()))).count());
    }

    /**
     * Reads a view from the newest dialog, whether it is still shown or not.
     */
    static String latest(int viewId) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    @Test
    public void warningBannerAndBrowser() {
        MainActivity activity = StartApp.start().get();
        // Two warnings in different categories; the banner shows their count upper-cased and the
        // date of the latest as today.
        RecorderService.warnUser("Test", LogDatabase.WarningEntry.WarningCategory.Recording, "first");
        RecorderService.warnUser("Test", LogDatabase.WarningEntry.WarningCategory.Synchronization, "second");
        StartApp.runStartedServices();
        TextView count = activity.findViewById(R.id.warningText);
        assertEquals(activity.getResources().getQuantityString(R.plurals.number_of_warnings, 2, 2).toUpperCase(), count.getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.lastDate)).getText().toString().startsWith(text(R.string.today)));

        activity.findViewById(R.id.notificationLayout).performClick();
        // The browser opens at the newest warning, and its YES button is disabled there.
        assertEquals("second", latest(R.id.warningText));
        assertEquals(text(R.string.synchronization_warning), latest(R.id.typeText));
        assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(YES).isEnabled());
        // NO steps to the older warning, YES steps back to the newer one, and OTHER deletes it;
        // one warning is left and the browser shows "first".
        click((AlertDialog) ShadowDialog.getLatestDialog(), NO);
        assertTrue(latest(R.id.warningText).startsWith(text(R.string.error_recording_call)));
        click((AlertDialog) ShadowDialog.getLatestDialog(), YES);
        click((AlertDialog) ShadowDialog.getLatestDialog(), OTHER);
        assertEquals(activity.getResources().getQuantityString(R.plurals.number_of_warnings, 1, 1).toUpperCase(), count.getText().toString());
        assertTrue(latest(R.id.warningText).contains("first"));

        // A long press on delete clears all, and the notification is refreshed
        StartApp.runStartedServices();
        AlertDialog browser = (AlertDialog) ShadowDialog.getLatestDialog();
        // A long press on the delete button clears every warning, hides the banner and closes the
        // browser.
        browser.getButton(OTHER).performLongClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.notificationLayout).getVisibility());
        assertFalse(browser.isShowing());
        // The app then starts the service with this command code, which the test takes as the
        // notification refresh.
        assertEquals(9, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("commandType", 0));
    }

    @Test
    public void drawerItemsAndProblems() throws Exception {
        startLicenceServer();
        // State 1 is where the wizard ends above, so the drawer is usable and no wizard dialog
        // comes first.
        prefs().edit().putInt("wizard_state", 1).commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(HUAWEI);
        MainActivity activity = StartApp.start().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();

        menu.performIdentifierAction(R.id.drawer_item_settings, 0);
        // Settings is opened for a result with request code 10.
        assertEquals(10, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        menu.performIdentifierAction(R.id.drawer_item_share, 0);
        // Share and email are wrapped in a chooser, so the real intent is taken from EXTRA_INTENT.
        Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text(R.string.tell_a_friend), share.getStringExtra(Intent.EXTRA_TEXT));

        menu.performIdentifierAction(R.id.drawer_item_email, 0);
        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("mailto:", mail.getDataString());
        // The email body carries the version name with its code in brackets and the device model.
        assertTrue(body.contains(text(R.string.version) + ": 2.21.0 (78)") && body.contains(Build.MODEL));

        // Buy: the store's purchase flow ends unpaid
        assertTrue(menu.findItem(R.id.drawer_item_buy_licence).isVisible());
        menu.performIdentifierAction(R.id.drawer_item_buy_licence, 0);
        // Choosing the first product with no purchase in the billing library leaves the app
        // unlicensed.
        shadowOf(dialogWith(text(R.string.title_buy_premium))).clickOnItem(0);
        idle();
        assertFalse(FonTelApp.isLicensed());

        // Try: the trial request goes to the licence server, which refuses
        assertTrue(menu.findItem(R.id.drawer_item_try_full).isVisible());
        menu.performIdentifierAction(R.id.drawer_item_try_full, 0);
        assertNotNull(dialogWith(text(R.string.trial_period_used)));
        assertEquals(1, licenceServer.getRequests().size());
        // After a refused trial the try item is hidden.
        assertFalse(menu.findItem(R.id.drawer_item_try_full).isVisible());

        // Problems: the list opens the solution, whose buttons open the fixes
        menu.performIdentifierAction(R.id.drawer_item_problems, 0);
        ProblemsActivity problems = Robolectric.buildActivity(ProblemsActivity.class, started(ProblemsActivity.class.getName())).setup().get();
        ListView list = problems.findViewById(R.id.problemsListView);
        assertEquals(activity.getResources().getStringArray(R.array.problems).length, list.getAdapter().getCount());
        // The fifth problem's solution shows its first action, and its second action opens the
        // battery optimisation settings.
        list.performItemClick(null, 4, 4);
        SolutionActivity solution = Robolectric.buildActivity(SolutionActivity.class, started(SolutionActivity.class.getName())).setup().get();
        assertEquals(activity.getResources().getStringArray(R.array.problems)[4], ((TextView) solution.findViewById(R.id.problemTextView)).getText().toString());
        assertEquals(View.VISIBLE, solution.findViewById(R.id.action1).getVisibility());
        solution.findViewById(R.id.action2).performClick();
        assertNotNull(started(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));

        list.performItemClick(null, 1, 1);
        solution = Robolectric.buildActivity(SolutionActivity.class, started(SolutionActivity.class.getName())).setup().get();
        // The second problem's first action sets the wizard to state 2 and starts MainActivity
        // again.
        solution.findViewById(R.id.action1).performClick();
        assertEquals(2, state());
        assertNotNull(started(MainActivity.class.getName()));
    }

    @Test
    public void afterCallScreensComeBackAndBackClosesDrawerThenPlayerThenApp() throws Exception {
        // ask_after_call makes the end of a recorded call open AfterCallActivity with the call's
        // id.
        prefs().edit().putInt("wizard_state", 1).putBoolean("ask_after_call", true).commit();
        ActivityController<MainActivity> controller = StartApp.start();
        MainActivity activity = controller.get();
        testCall();
        long callId = started(AfterCallActivity.class.getName()).getLongExtra("CALL_ID", 0);
        assertTrue(callId > 0);
        // Resuming before the after-call screen is answered opens it again for the same call.
        controller.pause().resume();
        assertEquals(callId, started(AfterCallActivity.class.getName()).getLongExtra("CALL_ID", 0));
        TreeNode call = TestArchive.addCall(2, "600100200", new Date(), 5, TestArchive.alawTone(8000));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so it is fully open before the first back press.
        drawer.openDrawer(Gravity.START, false);
        activity.playOrOpenFile(RecorderService.buildCallFilePath(call), "call", true);
        idle();
        activity.onBackPressed();
        // Fifty steps of 20 ms give the close animation one second of looper time.
        for (int i = 0; i < 50; i++) { // the drawer slides shut as frames are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audioPlayer).getVisibility());
        // Each back press handles one thing in order: the drawer, then the player, and only then
        // does the activity finish.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.audioPlayer).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Labels come from toString of each adapter item, which for these menus are their strings.
     */
    static List<String> items(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            labels.add(adapter.getItem(i).toString());
        return labels;
    }

    @Test
    public void passwordIsAskedWrongOneRefusedAndCountedLimitedUserSeesALockedList() throws Exception {
        // Two passwords are stored: app_password and user_password, with limited_user on; logging
        // in with the second opens the limited view.
        prefs().edit().putInt("wizard_state", 1).putBoolean("protect_app", true).putString("app_password", "2468")
                .putBoolean("limited_user", true).putString("user_password", "1357").commit();
        ActivityController<MainActivity> controller = StartApp.start();
        MainActivity activity = controller.get();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // With protect_app on, the login screen is started for a result with request code 11.
        assertEquals(11, request.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        EditText password = login.findViewById(R.id.appPassword);
        password.setText("1111");
        login.findViewById(R.id.loginButton).performClick();
        assertFalse(login.isFinishing());
        assertEquals(activity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        // A wrong password keeps the screen open, shows a toast and increases
        // wrong_user_password_counter.
        assertEquals(1, prefs().getInt("wrong_user_password_counter", 0));
        password.setText("1357");
        login.findViewById(R.id.loginButton).performClick();
        assertTrue(login.isFinishing());
        // The login result is handed back by hand; after the resume no new login is requested.
        shadowOf(activity).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
        controller.pause().resume();
        idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        // Opened with the limited user's password: no Settings, Delete or Ignore
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        assertFalse(menu.findItem(R.id.drawer_item_settings).isVisible());
        TestArchive.addCall(1, "600100200", new Date(), 20, TestArchive.alawTone(8000));
        activity.loadCalls(false);
        // The list loads on a background thread, so this polls up to 5 s until at least two rows
        // exist before row 1 is clicked.
        for (int i = 0; i < 50 && activity.callListAdapter.getCount() < 2; i++) {
            Thread.sleep(100);
            idle();
        }
        activity.callListAdapter.onRowClick(1);
        AlertDialog rowMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(items(rowMenu).contains(activity.getString(R.string.options_delete)));
        // The row menu has no delete for the limited user, and the number submenu has no ignore.
        rowMenu.getListView().performItemClick(null, items(rowMenu).indexOf(activity.getString(R.string.option_number)), 0);
        idle();
        assertFalse(items((AlertDialog) ShadowDialog.getLatestDialog()).contains(activity.getString(R.string.options_ignore)));
    }

    @Test
    public void fingerprintOpensTheAppWhereHardwareAndASecureKeyguardExist() {
        Application app = RuntimeEnvironment.getApplication();
        // The fingerprint option needs all four conditions set here: the feature, detected
        // hardware, an enrolled fingerprint and a secure keyguard.
        prefs().edit().putInt("wizard_state", 1).putBoolean("protect_app", true).putString("app_password", "2468").commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager fingerprints = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).setIsHardwareDetected(true);
        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        MainActivity activity = StartApp.start().get();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.useFingerprintInfo).getVisibility());
        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).authenticationSucceeds();
        idle();
        assertTrue(login.isFinishing());
        assertEquals(1, shadowOf(login).getResultCode());
    }
}
