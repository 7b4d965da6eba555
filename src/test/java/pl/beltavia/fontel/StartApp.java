package pl.beltavia.fontel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric the way a phone does: the manifest's FonTelApp, then MainActivity,
 * then the RecorderService that MainActivity starts. Run it with the README's start command; it
 * prints the screen's visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The permissions a user grants on the first start. */
    static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** The RecorderService instance that the last start created. */
    static RecorderService service;

    /** Starts the app and runs every service it starts; returns the running activity. */
    static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so this start creates its own RecorderService instead of reusing one left in the
        // static by an earlier test.
        service = null;
        // Granted before setup(), so MainActivity already holds them when it is created and
        // resumed.
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();
        return controller;
    }

    /** Ends what start() began: destroying the service closes the archive and its statics. */
    static void stop() {
        if (service != null) {
            service.onDestroy();
            service = null;
        }
    }

    /** Robolectric records startService calls; this creates and starts each one, as the system would. */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs work that setup() posted to the main thread first, so startService calls made from
        // it are recorded too.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes each intent it returns. Intents for other services are
        // dropped and never started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (RecorderService.class.getName().equals(intent.getComponent().getClassName())) {
                // Only one instance, as on a device: a repeated startService reaches the running
                // service's onStartCommand.
                if (service == null) {
                    service = Robolectric.buildService(RecorderService.class, intent).create().get();
                }
                service.onStartCommand(intent, 0, 1);
            }
            // Idles after each start, so services started from this onStartCommand join the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Appends one line per visible TextView with non-empty text. A view that is INVISIBLE or GONE
     * hides its whole subtree.
     */
    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    @Test
    public void show() throws Exception {
        MainActivity activity = start().get();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("MainActivity is showing; visible texts:\n" + texts);
        // The service counts as running while its static callDatabase is open.
        System.out.println("RecorderService running: " + (RecorderService.callDatabase != null && RecorderService.callDatabase.isOpen()));
        // The size comes from layout. A width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The system property fontel.screen overrides the path. Its folder must already exist, or
        // FileOutputStream throws.
        File png = new File(System.getProperty("fontel.screen", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exit code 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
