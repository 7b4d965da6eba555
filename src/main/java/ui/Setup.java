package ui;

import android.app.Activity;

/**
 * MainActivity's start-up hook, called once its views exist and MainActivity.instance is set.
 * The theme, the language and the service are already handled by MainActivity itself, so it
 * does nothing.
 */
public final class Setup {
    private Setup() {}

    /**
     * Empty: calling it has no effect at any point.
     */
    public static void apply(Activity activity) {
    }
}
