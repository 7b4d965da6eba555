/*
 * Robolectric tests of the licence checks: the limits on an unlicensed install, the trial request
 * to the licence server and its refusals, the activation code dialog, purchases through the
 * billing client's test purchases, the daily subscription check and the analytics and crash-report
 * setup. Helpers open drawer items, settings sections and preferences and read the latest alert
 * dialog's message. setUp runs AsyncTasks on the calling thread, so network and billing work has
 * finished when a click returns. tearDown stops StartApp, clears test purchases and the server
 * property, and stops the server if one was made.
 */
package pl.beltavia.fontel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import io.sentry.Sentry;
import licenceserver.LicenceServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private LicenceServerStandIn server;

    @Before
    public void setUp() {
        // AsyncTask bodies run inline on the calling thread, so a request started by a click has
        // its answer before the next assert.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        StartApp.stop();
        BillingClient.clearTestPurchases();
        System.clearProperty("fontel.licence_server_url");
        if (server != null)
            server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rebuilding the options menu and idling makes item visibility follow the latest licence state
     * before it is read.
     */
    private static Menu drawer(MainActivity activity) {
        activity.invalidateOptionsMenu();
        idle();
        return ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
    }

    private static void select(MainActivity activity, int itemId) {
        // Calls the activity's selection handler directly instead of opening the drawer.
        activity.onNavigationItemSelected(drawer(activity).findItem(itemId));
        idle();
    }

    /**
     * Throws if the latest dialog has no message.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /**
     * The section extra selects which settings screen SettingsActivity shows.
     */
    private static SettingsActivity settings(MainSettingsActivity.SettingsSection section) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        intent.putExtra("settings", section);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void click(SettingsActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        // The click listener is called directly and the looper idled, so any dialog it shows is
        // the latest one afterwards.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    @Test
    public void freshInstallIsUnlicensedWithTheGatesInPlace() throws Exception {
        StartApp.start();
        TestArchive.addCall(1, "500100200", new Date(), 5, TestArchive.alawTone(800));
        // One call from today and one from three days ago; only the older one is asserted to be
        // beyond the free limit, and the loop keeps the last such row.
        TestArchive.addCall(2, "500100300", new Date(System.currentTimeMillis() - 3 * 86400000L), 5, TestArchive.alawTone(800));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        assertFalse(FonTelApp.isLicensed());
        CallListAdapter adapter = (CallListAdapter) ((ListView) activity.findViewById(R.id.CallListView)).getAdapter();
        int locked = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((TreeNode) adapter.getItem(i)).beyondFreeLimit)
                locked = i;
        }
        assertEquals("500100300", ((TreeNode) adapter.getItem(locked)).number);
        assertEquals(android.view.View.VISIBLE, adapter.getView(locked, null, null).findViewById(R.id.lockedView).getVisibility());
        // A locked row does not open; it shows the licence-required prompt with a neutral button.
        adapter.onRowClick(locked);
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.licence_required_message), shadowOf(prompt).getMessage().toString());
        assertTrue(prompt.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());

        Menu menu = drawer(activity);
        assertTrue(menu.findItem(R.id.drawer_item_try_full).isVisible());
        assertTrue(menu.findItem(R.id.drawer_item_buy_licence).isVisible());

        // Both fields are private, so reflection reads the running service's codec and checks it
        // is in trial mode.
        Field codec = RecorderService.class.getDeclaredField("codec");
        codec.setAccessible(true);
        Field trialMode = MuLawCodec.class.getDeclaredField("trialMode");
        trialMode.setAccessible(true);
        assertTrue(trialMode.getBoolean(codec.get(StartApp.service)));

        SettingsActivity sync = settings(MainSettingsActivity.SettingsSection.Synchronization);
        click(sync, "synchronization_dropbox");
        // The synchronization setting starts no activity without a licence and shows the same
        // prompt.
        assertNull(shadowOf(sync).getNextStartedActivity());
        assertEquals(string(R.string.licence_required_message), message());
    }

    @Test
    public void tryFullVersionIsRefusedAndOffersToBuy() throws Exception {
        server = new LicenceServerStandIn();
        System.setProperty("fontel.licence_server_url", server.getUrl());
        MainActivity activity = StartApp.start().get();

        select(activity, R.id.drawer_item_try_full);

        // One request reached the server, and its body starts with a form field named data.
        assertEquals(1, server.getRequests().size());
        assertTrue(server.getRequests().get(0).startsWith("data=%7B"));
        assertEquals(string(R.string.trial_period_used), message());
        // A refused trial leaves the test licence date at 0, unlicensed, with the try item hidden.
        assertEquals(0, FonTelApp.getTestLicenceDate());
        assertFalse(FonTelApp.isLicensed());
        assertFalse(drawer(activity).findItem(R.id.drawer_item_try_full).isVisible());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation()); // not left locked

        // YES on the refusal offers to buy: a choice of three products.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    @Test
    public void trialRequestShowsOtherRefusalsAndConnectionErrors() throws Exception {
        // The server is built to answer '3', which the app shows as an invalid request with that
        // code appended.
        server = new LicenceServerStandIn('3');
        System.setProperty("fontel.licence_server_url", server.getUrl());
        // the recording wizard's last step asks for the trial by itself
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("wizard_state", MainActivity.RecordingWizard.WizardState.FINISH.getCode()).commit();
        StartApp.start();
        assertEquals(1, server.getRequests().size());
        assertEquals(string(R.string.invalid_request) + ": 3", message());

        // The Information section's try item sends the same request again, counted as the second.
        SettingsActivity information = settings(MainSettingsActivity.SettingsSection.Information);
        click(information, "try_full_version");
        assertEquals(2, server.getRequests().size());
        assertEquals(string(R.string.invalid_request) + ": 3", message());

        // With the server stopped, the request fails with a connection error and the test licence
        // date becomes -1.
        server.stop();
        click(information, "try_full_version");
        assertEquals(string(R.string.connection_error), message());
        assertEquals(-1, FonTelApp.getTestLicenceDate());
        assertFalse(FonTelApp.isLicensed());
    }

    @Test
    public void activationCodeFromTheSystemIdGestureIsRefused() {
        SettingsActivity information = settings(MainSettingsActivity.SettingsSection.Information);
        for (String code : new String[]{"7F3A-19C2-55D0-E4B1", ""}) {
            // Six taps on the system id open the activation code dialog.
            for (int tap = 0; tap < 6; tap++)
                click(information, "system_id");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(string(R.string.enter_activation_code), shadowOf(dialog).getMessage().toString());
            ((EditText) shadowOf(dialog).getView()).setText(code);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // Both codes are refused, and each leaves the app unlicensed with the test licence
            // date at -1.
            assertEquals(string(R.string.invalid_activation_code), message());
            assertFalse(FonTelApp.isLicensed());
            assertEquals(-1, FonTelApp.getTestLicenceDate());
        }
    }

    private static void buy(MainActivity activity, int item) {
        select(activity, R.id.drawer_item_buy_licence);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(item);
        idle();
    }

    @Test
    public void buyingEndsUnpaidUnlessTheStoreHoldsAPurchase() throws Exception {
        MainActivity activity = StartApp.start().get();
        AlertDialog before = null;
        // Each of the three products ends unpaid while the store holds no purchase, and the choice
        // dialog keeps three items.
        for (int item = 0; item < 3; item++) {
            buy(activity, item);
            assertFalse(FonTelApp.isLicensed());
            before = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals(3, shadowOf(before).getItems().length);

        Purchase premium = new Purchase("premium_1y", Purchase.PurchaseState.PURCHASED, "GPA.3301-8842-1190-27415", "token-1y", false);
        // Once the store holds a purchased subscription, buying the third item makes the app
        // premium and licensed and hides the buy item.
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, premium);
        buy(activity, 2);
        assertTrue(premium.g());
        assertTrue(FonTelApp.isPremium());
        assertTrue(FonTelApp.isLicensed());
        assertEquals(string(R.string.purchase_completed), message());
        assertFalse(drawer(activity).findItem(R.id.drawer_item_buy_licence).isVisible());

        Purchase full = new Purchase("full_licence", Purchase.PurchaseState.PURCHASED, "GPA.3301-8842-1190-27416", "token-full", false);
        // An in-app purchase bought through the first item gives the full licence.
        BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, full);
        buy(activity, 0);
        assertTrue(full.g());
        assertTrue(FonTelApp.isFullLicence());
        assertTrue(FonTelApp.hasLicence());
        assertEquals(string(R.string.purchase_completed), message());
    }

    @Test
    public void storePurchasesCountOnlyWhenPurchasedWithAStoreOrderId() {
        StartApp.start();
        // A pending subscription and a purchased item whose order id lacks the store's form both
        // leave the app without premium, full licence or any licence.
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS,
                new Purchase("premium_1m", Purchase.PurchaseState.PENDING, "GPA.3301-8842-1190-27417", "token-pending", false));
        BillingClient.addTestPurchase(BillingClient.SkuType.INAPP,
                new Purchase("full_licence", Purchase.PurchaseState.PURCHASED, "3301-8842", "token-other", false));
        FonTelApp.getInstance().checkPurchases();
        idle();
        assertFalse(FonTelApp.isPremium());
        assertFalse(FonTelApp.isFullLicence());
        assertFalse(FonTelApp.isLicensed());
    }

    @Test
    public void dailyMaintenanceChecksThePremiumSubscription() {
        StartApp.start();
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS,
                new Purchase("premium_1m", Purchase.PurchaseState.PURCHASED, "GPA.3301-8842-1190-27418", "token-1m", true));
        // A purchased subscription found by checkPurchases makes the app premium.
        FonTelApp.getInstance().checkPurchases();
        idle();
        assertTrue(FonTelApp.isPremium());

        Intent daily = new Intent(RuntimeEnvironment.getApplication(), RecorderService.class).putExtra("commandType", 10);
        // Command 10 is the daily check; it keeps premium while the store still holds the
        // purchase.
        StartApp.service.onStartCommand(daily, 0, 2);
        idle();
        assertTrue(FonTelApp.isPremium());

        BillingClient.clearTestPurchases();
        // After the store's purchases are cleared, the same command removes premium and the
        // licence.
        StartApp.service.onStartCommand(daily, 0, 3);
        idle();
        assertFalse(FonTelApp.isPremium());
        assertFalse(FonTelApp.isLicensed());
    }

    @Test
    public void analyticsAndCrashReportsStartWithTheDeviceId() throws Exception {
        MainActivity activity = StartApp.start().get();
        String deviceId = FonTelApp.getAppDeviceId();
        // Sentry and Amplitude are both asserted to carry this id.
        assertFalse(deviceId.isEmpty());

        assertEquals("production", Sentry.getOptions().getEnvironment());
        assertEquals(deviceId, Sentry.getScope().getTags().get("device_id"));
        AmplitudeClient analytics = Amplitude.getInstance();
        assertEquals("", analytics.getApiKey());
        assertTrue(analytics.isForegroundTracking());
        assertEquals("Production", analytics.getUserProperties().getString("environment"));
        assertEquals(deviceId, analytics.getUserProperties().getString("device_id"));

        // Opening the buy screen from the drawer logs purchase_screen with source menu as the
        // newest event.
        select(activity, R.id.drawer_item_buy_licence);
        AmplitudeClient.Event event = analytics.getEvents().get(analytics.getEvents().size() - 1);
        assertEquals("purchase_screen", event.name);
        assertNotNull(event.properties);
        assertEquals("menu", event.properties.getString("source"));
    }
}
