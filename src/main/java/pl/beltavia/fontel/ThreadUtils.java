package pl.beltavia.fontel;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs callbacks from worker threads on the main thread.
 */
abstract class ThreadUtils {
    static void runOnMainThread(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable never runs inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
