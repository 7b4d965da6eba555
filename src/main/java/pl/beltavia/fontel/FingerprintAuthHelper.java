/*
 * Receives fingerprint authentication results for an Activity and turns them into short toasts. It
 * finishes the Activity with result code 1 only on success. Static checks, which use the
 * application instance, report whether the hardware exists and whether fingerprint locking is
 * possible. authenticate starts a scan with this object as the callback, so every result passes
 * through finishWithMessage.
 */
package pl.beltavia.fontel;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.widget.Toast;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * Interfejs do odczytywania i rozpoznawania odcisków palców.
 */

class FingerprintAuthHelper extends FingerprintManagerCompat.AuthenticationCallback {

    private Context context;
    private Activity activity;

    public FingerprintAuthHelper(Activity activity) {
        // Stwórz helper
        context = activity;
        this.activity = activity;
    }

    public static boolean isHardwareDetected() {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(FonTelApp.getInstance().getApplicationContext());

        return manager.isHardwareDetected();
    }

    public static boolean canUseFingerprintLock() {
        // Sprawdź czy mamy dostęp do interfejsu obsługi czytnika linii papilarnych
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(FonTelApp.getInstance().getApplicationContext());
        KeyguardManager keyguardManager = (KeyguardManager) FonTelApp.getInstance().getSystemService(Context.KEYGUARD_SERVICE);

        // All four must hold: hardware present, at least one enrolled fingerprint, an available
        // KeyguardManager and a secured keyguard; a null manager yields false.
        return isHardwareDetected() && manager.hasEnrolledFingerprints() && keyguardManager != null && keyguardManager.isKeyguardSecure();
    }

    /**
     * The fingerprint lock setting is offered only where the lock can be used.
     */
    public static boolean isSupported() {
        return canUseFingerprintLock();
    }

    /**
     * Errors with code 5 are ignored; others show their text followed by the code in parentheses,
     * and none finishes the Activity.
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Error

        if (errMsgId != 5)
            finishWithMessage(errString.toString() + " (" + errMsgId + ")", false);
    }

    /**
     * An unrecognised finger only shows a toast, leaving the Activity open.
     */
    @Override
    public void onAuthenticationFailed() {
        // Auth failed
        finishWithMessage(context.getString(R.string.fingerpring_not_recognized), false);

    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help
        finishWithMessage(helpString.toString(), false);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        // Authenticated
        finishWithMessage(null, true);
    }

    public void authenticate(FingerprintManagerCompat manager, FingerprintManagerCompat.CryptoObject cryptoObject) {
        // Each call creates its own CancellationSignal and passes flags 0; results come back
        // through this object's callbacks.
        manager.authenticate(cryptoObject, 0, new CancellationSignal(), this, null);
    }

    public void finishWithMessage(String msg, Boolean success) {
        if (msg != null)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        // On success the app is marked not paused before the Activity returns result 1 and
        // finishes; otherwise only the toast appears.
        if (success) {
            FonTelApp.getInstance().markPaused(false);
            activity.setResult(1);
            activity.finish();
        }
    }
}
