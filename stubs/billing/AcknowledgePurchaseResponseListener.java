// Stand-in for Google Play Billing (package renamed `billing` in the code): the answer to
// BillingClient.acknowledgePurchase.
package billing;

import com.android.billingclient.api.BillingResult;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
