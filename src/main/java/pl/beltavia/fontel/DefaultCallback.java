package pl.beltavia.fontel;

import android.content.Context;

/**
 * Logs failures only; subclasses supply the success handling.
 */
abstract class DefaultCallback implements z6.c_2 {
    public DefaultCallback(Context context) {
    }

    @Override
    public void a(a7.b_2 exception) {
        if (exception != null)
            RecorderService.logDebug(5, "DefaultCallback", "failure: " +
                    this.getClass().getSimpleName() + " - " + exception.getMessage());
    }
}
