package pl.beltavia.fontel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screens, driven the way a user taps them, and where their values take effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SharedPreferences prefs;

    @Before
    public void startApp() {
        StartApp.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopApp() {
        StartApp.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens one settings screen the way the hub or a parent screen starts it. */
    private static SettingsActivity open(MainSettingsActivity.SettingsSection section) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        intent.putExtra("settings", section);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** A tap on a preference row. */
    private static void tap(SettingsActivity screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        idle();
    }

    /** Picks a value of a list preference in its dialog. */
    private static void choose(SettingsActivity screen, String key, String value) {
        ListPreference list = (ListPreference) screen.findPreference(key);
        tap(screen, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(list.findIndexOfValue(value));
        idle();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void hubOpensEachSectionAndLeavingRestartsTheRecorder() {
        ActivityController<MainSettingsActivity> hub = Robolectric.buildActivity(MainSettingsActivity.class).setup();
        ListView list = hub.get().findViewById(R.id.settingsListView);
        String[] titles = {"pref_header_general", "pref_header_recording", "pref_header_archive",
                "pref_header_security", "pref_header_synchronization", "pref_header_information"};
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            int id = hub.get().getResources().getIdentifier(titles[i], "string", hub.get().getPackageName());
            assertEquals(hub.get().getString(id), row.getText().toString());
            assertNotNull(row.getCompoundDrawables()[0]);
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(hub.get()).getNextStartedActivityForResult().intent;
            MainSettingsActivity.SettingsSection section = (MainSettingsActivity.SettingsSection) started.getSerializableExtra("settings");
            assertEquals(MainSettingsActivity.SettingsSection.values()[i], section);
            SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
            assertEquals(hub.get().getString(id), screen.getTitle().toString());
            assertTrue(screen.getPreferenceScreen().getPreferenceCount() > 0);
        }

        prefs.edit().putString("record_calls", "1").commit();
        assertEquals(0, StartApp.service.recordMode);
        hub.pause().stop().destroy();
        StartApp.runStartedServices();
        assertEquals(1, StartApp.service.recordMode);
    }
}
