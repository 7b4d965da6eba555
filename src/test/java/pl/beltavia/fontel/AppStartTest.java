/*
 * Starts the app once under Robolectric and checks the first screen and the background recorder
 * together. It checks the application class, the toolbar title, the drawer and an empty call list.
 * It then checks the service with its open call database, archive folder, foreground notification
 * and registered call-state listener.
 */
package pl.beltavia.fontel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTheEmptyArchiveWithTheRecorderRunning() {
        MainActivity activity = StartApp.start().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof FonTelApp);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The starting title is entry 0 of call_type_filter, the same entry the drawer test
        // expects after choosing All.
        assertEquals(activity.getResources().getStringArray(R.array.call_type_filter)[0], toolbar.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        ListView list = activity.findViewById(R.id.CallListView);
        assertEquals(0, list.getAdapter().getCount());

        assertNotNull(StartApp.service);
        assertTrue(RecorderService.callDatabase.isOpen());
        assertTrue(new File(RecorderService.getArchivePath()).isDirectory());
        // The service was started in the foreground, so its shadow recorded a notification.
        assertNotNull(shadowOf(StartApp.service).getLastForegroundNotification());
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Call detection depends on this CallStateListener being registered with the telephony
        // service.
        assertTrue(shadowOf(telephony).getListener() instanceof CallStateListener);
    }
}
