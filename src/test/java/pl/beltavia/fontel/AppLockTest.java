package pl.beltavia.fontel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** The app lock: the password (or fingerprint) screen and what a locked list hides. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    @After
    public void tearDown() {
        StartApp.stop();
    }

    static List<String> items(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            labels.add(adapter.getItem(i).toString());
        return labels;
    }

    static LoginActivity login(MainActivity activity, String password) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(11, request.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        ((EditText) login.findViewById(R.id.appPassword)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        if (login.isFinishing())
            shadowOf(activity).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
        return login;
    }

    @Test
    public void passwordIsAskedWrongOneRefusedAndCountedLimitedUserSeesALockedList() throws Exception {
        FirstRunTest.prefs().edit().putInt("wizard_state", 1).putBoolean("protect_app", true).putString("app_password", "2468")
                .putBoolean("limited_user", true).putString("user_password", "1357").commit();
        MainActivity activity = StartApp.start().get();

        LoginActivity login = login(activity, "1111");
        assertFalse(login.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertEquals(1, FirstRunTest.prefs().getInt("wrong_user_password_counter", 0));
        ((EditText) login.findViewById(R.id.appPassword)).setText("1357");
        login.findViewById(R.id.loginButton).performClick();
        assertTrue(login.isFinishing());
        assertEquals(1, shadowOf(login).getResultCode());
        FirstRunTest.idle();

        // Opened with the limited user's password: no Settings, Delete or Ignore
        assertTrue(FonTelApp.getInstance().isLocked());
        activity.invalidateOptionsMenu();
        FirstRunTest.idle();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        assertFalse(menu.findItem(R.id.drawer_item_settings).isVisible());
        TestArchive.addCall(1, "600100200", new Date(), 20, TestArchive.alawTone(8000));
        activity.loadCalls(false);
        for (int i = 0; i < 50 && activity.callListAdapter.getCount() < 2; i++) {
            Thread.sleep(100);
            FirstRunTest.idle();
        }
        activity.callListAdapter.onRowClick(1);
        AlertDialog rowMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(items(rowMenu).contains(activity.getString(R.string.options_delete)));
        rowMenu.getListView().performItemClick(null, items(rowMenu).indexOf(activity.getString(R.string.option_number)), 0);
        FirstRunTest.idle();
        assertFalse(items((AlertDialog) ShadowDialog.getLatestDialog()).contains(activity.getString(R.string.options_ignore)));
    }

    @Test
    public void fingerprintOpensTheAppWhereHardwareAndASecureKeyguardExist() {
        Application app = RuntimeEnvironment.getApplication();
        FirstRunTest.prefs().edit().putInt("wizard_state", 1).putBoolean("protect_app", true).putString("app_password", "2468").commit();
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
        FirstRunTest.idle();
        assertTrue(login.isFinishing());
        assertEquals(1, shadowOf(login).getResultCode());
    }
}
