// Stand-in for Google Play Billing (package renamed `billing` in the code): the answer to
// BillingClient.queryPurchasesAsync.
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
