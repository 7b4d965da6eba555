// Stand-in for Google Play Billing (package renamed `billing` in the code): the listener that
// hears when the billing client is connected or lost.
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
