// Stand-in for Google Play Billing (package renamed `billing` in the code): the listener that the
// billing client tells how a purchase flow ended.
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
