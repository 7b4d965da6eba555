package pl.beltavia.fontel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Keeps the last phone action whose CALL_PHONE request was refused (dialling for the wizard's
 * test call, or calling a listed number), and tries it once more on the next return to the main
 * screen: if the permission is held by then (granted in the system settings meanwhile), the
 * action runs; otherwise it is dropped. Each register replaces the action kept before.
 */
abstract class UiActions {
    /**
     * At most one action is pending at any time.
     */
    private static Application.ActivityLifecycleCallbacks pending = null;

    static void register(final MainActivity.PermissionCallback callback) {
        final Application app = FonTelApp.getInstance();

        // The earlier action is dropped, so only the newest can run.
        if (pending != null)
            app.unregisterActivityLifecycleCallbacks(pending);

        pending = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Resumes of other screens leave the action waiting.
                if (!(activity instanceof MainActivity))
                    return;

                // Removed before deciding, so the action gets exactly one try whatever the
                // permission state.
                app.unregisterActivityLifecycleCallbacks(this);
                // pending is cleared only if it still holds this callback, so a newer action is
                // never lost.
                if (pending == this)
                    pending = null;

                // If the permission is still refused, the action is dropped without running.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                    callback.onGranted();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        };
        app.registerActivityLifecycleCallbacks(pending);
    }
}
