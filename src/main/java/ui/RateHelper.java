package ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The "Rate app" row of the Information settings: it opens the app's page in the store app.
 */
public abstract class RateHelper {

    private static Intent storePageIntent(Context context) {
        // A market: URI for this package, which only a store app resolves.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    /**
     * The row is hidden when no store app on the device can open the app's page.
     */
    public static boolean isRateHidden(Context context) {
        // This is the same intent openRate starts, so the row is shown only when something could
        // open it at check time.
        return storePageIntent(context).resolveActivity(context.getPackageManager()) == null;
    }

    public static void openRate(Activity activity) {
        try {
            activity.startActivity(storePageIntent(activity));
        }
        catch (ActivityNotFoundException e) {
            // The store went away after the row was shown; there is nothing to open.
        }
    }
}
