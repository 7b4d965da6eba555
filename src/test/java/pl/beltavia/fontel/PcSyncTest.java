package pl.beltavia.fontel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import pcserver.PcServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PcSyncTest {

    static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    @After
    public void tearDown() {
        StartApp.stop();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Checks the condition every 20 ms, draining the main looper before each check so that results
     * posted from background threads reach the UI; fails once 15000 ms pass without it holding.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Clicks a dialog button, then runs the posted work so that any dialog it opens is already
     * showing.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings › Synchronization › FonTel: switch on, "automatic configuration" Yes, number OK. */
    static SettingsActivity startAutomaticConfiguration(String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        intent.putExtra("settings", MainSettingsActivity.SettingsSection.Synchronization_FonTel);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Preference enable = settings.findPreference("enable_remote_access");
        // The listener is called directly with true and must return true, accepting the change; a
        // Yes/No dialog follows.
        assertTrue(enable.getOnPreferenceChangeListener().onPreferenceChange(enable, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Answers Yes; the next dialog's whole view is the EditText that receives the phone
        // number.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog numberDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(numberDialog).getView()).setText(number);
        click(numberDialog, DialogInterface.BUTTON_POSITIVE);
        return settings;
    }

    /**
     * A port counts as free when a UDP socket can bind to it; try-with-resources closes that
     * socket at once.
     */
    static boolean portFree(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void automaticConfigurationStoresWhatThePcProgramSends() throws Exception {
        StartApp.start();
        // A connected Wi-Fi named Office, which the configuration must store as the Wi-Fi to sync
        // on, with Wi-Fi only switched on.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Office");
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);

        SettingsActivity settings = startAutomaticConfiguration("+48600100200");
        // After the number is confirmed, the app shows this waiting dialog while it listens for
        // the PC.
        AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(waiting.isShowing());

        try (PcServerStandIn.Discovery pc = new PcServerStandIn.Discovery()) {
            // Ignored: a Search with a wrong magic, and a SetConfig before any valid Search.
            byte[] badSearch = {1, 'F', 'o', 'n', 'T', 'e', 'X', 1, 0, 0, 0, 0, 0, 0, 127, 0, 0, 1};
            pc.send(badSearch);
            pc.setConfig(17, 1111, "early", "early");

            // Sends a valid Search and waits up to 10000 ms; the reply carries the number typed
            // above, the device id cut to at most 31 characters, and the build and app details.
            PcServerStandIn.SearchReply reply = pc.search(10000);
            assertNotNull(reply);
            assertEquals(65, reply.type);
            assertEquals(6543, reply.productId);
            assertEquals("+48600100200", reply.phoneNumber);
            String deviceId = FonTelApp.getAppDeviceId();
            assertEquals(deviceId.substring(0, Math.min(31, deviceId.length())), reply.deviceId);
            assertEquals(FonTelApp.getSystemId(), reply.systemId);
            assertEquals(Build.MODEL, reply.model);
            assertEquals(Build.MANUFACTURER, reply.manufacturer);
            assertEquals(Build.VERSION.SDK_INT, reply.sdkVersion);
            assertEquals(FonTelApp.getVersionCode(), reply.appBuild);

            // Ignored: a SetConfig one byte too long, and one with a wrong magic.
            byte[] good = PcServerStandIn.Discovery.setConfigPacket(17, 6600, "pcuser", "pcpass");
            // One trailing byte beyond the valid packet is enough for it to be ignored.
            pc.send(java.util.Arrays.copyOf(good, good.length + 1));
            byte[] badMagic = PcServerStandIn.Discovery.setConfigPacket(17, 2222, "bad", "bad");
            badMagic[1] = 'f';
            pc.send(badMagic);
            // Only this packet's port 6600, user and password may reach the preferences checked
            // below, not the values from the early or malformed packets.
            pc.send(good);
        }

        // The apply question is a new dialog, so the wait ends when the latest dialog is no longer
        // the waiting one.
        await("the apply question", () -> ShadowAlertDialog.getLatestAlertDialog() != waiting);
        AlertDialog apply = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(apply).getMessage().toString();
        // The message names the server and the sender's address; by then the waiting dialog is
        // closed and port 12346 is released.
        assertTrue(message, message.contains("FonTel Server") && message.contains(LOOPBACK));
        assertFalse(waiting.isShowing());
        assertTrue("port 12346 is free after the configuration", portFree(12346));

        // Accepting stores the sender address, the port as text, the login and the current Wi-Fi
        // with Wi-Fi only on; the settings screen then finishes with result code 3.
        click(apply, DialogInterface.BUTTON_POSITIVE);
        SharedPreferences prefs = prefs();
        assertEquals(LOOPBACK, prefs.getString("remote_address", null));
        assertEquals("6600", prefs.getString("remote_port", null));
        assertEquals("pcuser", prefs.getString("user_name", null));
        assertEquals("pcpass", prefs.getString("password", null));
        assertEquals("Office", prefs.getString("fontel_wifi_ssid", null));
        assertTrue(prefs.getBoolean("fontel_wifi_only", false));
        assertEquals(3, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());

        // Cancel while waiting closes the socket.
        startAutomaticConfiguration("+48600100200");
        AlertDialog waitingAgain = ShadowAlertDialog.getLatestAlertDialog();
        // While the app waits, the port is held; after the cancel, it is polled because the
        // release can come after the click returns.
        assertFalse(portFree(12346));
        click(waitingAgain, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(waitingAgain.isShowing());
        await("port 12346 to be free after cancel", () -> portFree(12346));
    }

    @Test
    public void syncNowListsTheCallsAndSendsTheRecordings() throws Exception {
        try (PcServerStandIn pc = new PcServerStandIn()) {
            prefs().edit().putBoolean("enable_remote_access", true).putString("remote_address", LOOPBACK)
                    .putString("remote_port", Integer.toString(pc.getPort())).putString("user_name", "pcuser")
                    .putString("password", "pcpass").putBoolean("fontel_wifi_only", false).commit();
            StartApp.start();
            // The first call gets a longer tone so that its recording is larger than one
            // FILE_CHUNK_SIZE, as asserted below.
            byte[] longTone = TestArchive.alawTone(40000);
            TreeNode first = TestArchive.addCall(1, "600100200", new Date(1700000000000L), 5, longTone);
            TreeNode second = TestArchive.addCall(2, "500400300", new Date(1700090000000L), 1, TestArchive.alawTone(8000));
            // A missed call: duration 0 and no recording.
            TreeNode missed = TestArchive.addCall(4, "700800900", new Date(1700100000000L), 0, null);
            // A note ending in Polish letters reaches the PC whole.
            RecorderService.callDatabase.updateCallNote(second.id, "Za\u017c\u00f3\u0142\u0107");

            // "Sync now" on the FonTel screen, then leaving the settings restarts the service, which syncs.
            ActivityController<MainSettingsActivity> mainSettings = Robolectric.buildActivity(MainSettingsActivity.class).setup();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
            intent.putExtra("settings", MainSettingsActivity.SettingsSection.Synchronization_FonTel);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            Preference syncNow = settings.findPreference("fontel_sync_now");
            syncNow.getOnPreferenceClickListener().onPreferenceClick(syncNow);
            assertTrue(settings.isFinishing());
            // Destroying the main settings screen leaves settings; runStartedServices then runs
            // the service starts queued so far, which open the session accepted below.
            mainSettings.pause().stop().destroy();
            StartApp.runStartedServices();

            try (PcServerStandIn.Session session = pc.accept(10000)) {
                // A successful login answers with the app's system id in decimal.
                assertEquals(Integer.toString(FonTelApp.getSystemId()), session.login("pcuser", "pcpass", 1));

                PcServerStandIn.Query all = new PcServerStandIn.Query();
                assertEquals(3, session.countCalls(all));
                List<PcServerStandIn.Call> calls = session.listCalls(all);
                assertEquals(3, calls.size());
                TreeNode[] added = {first, second, missed};
                for (int i = 0; i < 3; i++) {
                    assertEquals(added[i].id, calls.get(i).id);
                    assertEquals(added[i].number, calls.get(i).number);
                    assertEquals(added[i].duration, calls.get(i).duration);
                    // Start times are compared in whole seconds; for example, 1700000000000 ms
                    // gives 1700000000.
                    assertEquals(added[i].date.getTime() / 1000, calls.get(i).startTime);
                }
                assertEquals(first.fileName, calls.get(0).fileName);
                // The missed call has no file and is reported with an empty name.
                assertEquals("", calls.get(2).fileName);
                assertArrayEquals(new int[]{(int) first.id, (int) second.id, (int) missed.id}, session.callIds(all));
                // timeSpans gives each call's start second followed by its duration, in the same
                // order as the ids.
                assertArrayEquals(new int[]{1700000000, 5, 1700090000, 1, 1700100000, 0}, session.timeSpans(all));
                java.util.Set<String> days = new java.util.HashSet<>();
                for (TreeNode call : added)
                    days.add(new java.text.SimpleDateFormat("yyyy-MM-dd").format(call.date));
                // One entry per distinct calendar day of the three calls, computed with the
                // default time zone.
                assertEquals(days.size(), session.callDays(all).length);

                PcServerStandIn.Query range = new PcServerStandIn.Query();
                // With flags 4 and this range, only the second call (start 1700090000) lies
                // between 1700050000 and 1700095000.
                range.flags = 4;
                range.rangeFrom = 1700050000;
                range.rangeTo = 1700095000;
                assertEquals(1, session.countCalls(range));
                PcServerStandIn.Query secondPage = new PcServerStandIn.Query();
                // Limit 1 from offset 1 counts a single call out of the three.
                secondPage.limit = 1;
                secondPage.offset = 1;
                assertEquals(1, session.countCalls(secondPage));
                assertEquals(second.id, session.callIds(range)[0]);

                assertEquals("500400300", session.getCall((int) second.id).number);
                assertEquals("Za\u017c\u00f3\u0142\u0107", session.getCall((int) second.id).note);
                // An unknown id returns null rather than throwing.
                assertNull(session.getCall(9999));

                byte[] recording = Files.readAllBytes(Paths.get(RecorderService.buildCallFilePath(first)));
                assertTrue(recording.length > ApiServerProtocolThread.FILE_CHUNK_SIZE);
                // The long recording comes back byte for byte even though it is larger than a
                // chunk; the missed call has no file data.
                assertArrayEquals(recording, session.fileData((int) first.id));
                assertArrayEquals(Files.readAllBytes(Paths.get(RecorderService.buildCallFilePath(second))),
                        session.fileData((int) second.id));
                assertNull(session.fileData((int) missed.id));
            }
        }
    }

    /**
     * Scans the list from getWarnings(0, true) for a Synchronization-category warning whose text
     * contains the given string.
     */
    static boolean warned(String text) {
        for (Object o : RecorderService.logDatabase.getWarnings(0, true)) {
            LogDatabase.WarningEntry entry = (LogDatabase.WarningEntry) o;
            if (entry.warning.contains(text) && entry.category == LogDatabase.WarningEntry.WarningCategory.Synchronization)
                return true;
        }
        return false;
    }

    @Test
    public void refusedConnectionAndLoginAreWarnedAndStopEndsTheSession() throws Exception {
        StartApp.start();
        Context context = RuntimeEnvironment.getApplication();
        int closedPort;
        // Binding port 0 takes a free port, which is released when the probe closes, so a
        // connection to it is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        // With fontel_show_warnings on, the test expects the failed connection as a warning that
        // names address:port.
        prefs().edit().putString("remote_address", LOOPBACK).putString("remote_port", Integer.toString(closedPort))
                .putBoolean("fontel_show_warnings", true).commit();
        SyncController refused = new SyncController(context, FonTelApp.getSystemId(), "pcuser", "pcpass");
        refused.start();
        await("the refused connection warning", () -> warned(LOOPBACK + ":" + closedPort));
        refused.stop();

        try (PcServerStandIn pc = new PcServerStandIn()) {
            prefs().edit().putString("remote_port", Integer.toString(pc.getPort())).commit();
            SyncController wrongPassword = new SyncController(context, FonTelApp.getSystemId(), "pcuser", "pcpass");
            wrongPassword.start();
            try (PcServerStandIn.Session session = pc.accept(10000)) {
                try {
                    session.login("pcuser", "guess", 1);
                    fail("login with a wrong password answered");
                } catch (IOException expected) {
                }
            }
            await("the refused login warning", () -> warned("Login refused"));
            wrongPassword.stop();

            // Stopping the sync ends a session that waits for the next request.
            SyncController waiting = new SyncController(context, FonTelApp.getSystemId(), "pcuser", "pcpass");
            waiting.start();
            try (PcServerStandIn.Session session = pc.accept(10000)) {
                session.login("pcuser", "pcpass", 1);
                // stop must return within 5 s even though the session is idle, waiting for the
                // PC's next request; after that, the connection must be closed so that the next
                // query fails.
                long start = System.currentTimeMillis();
                waiting.stop();
                assertTrue(System.currentTimeMillis() - start < 5000);
                try {
                    session.countCalls(new PcServerStandIn.Query());
                    fail("the stopped session answered");
                } catch (IOException expected) {
                }
            }
        }
    }
}
