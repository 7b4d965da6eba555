/*
 * Base for Void OneDrive SDK callbacks: it logs each failure with the subclass name and message,
 * and subclasses supply success.
 */
package pl.beltavia.fontel;

import android.content.Context;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

abstract class DefaultCallback implements ICallback<Void> {
    /**
     * The context is not stored.
     */
    public DefaultCallback(Context context) {
    }

    @Override
    public void failure(ClientException exception) {
        if (exception != null)
            RecorderService.logDebug(5, "DefaultCallback", "failure: " +
                    this.getClass().getSimpleName() + " - " + exception.getMessage());
    }
}
