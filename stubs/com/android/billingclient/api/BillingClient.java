// Stand-in for Google Play Billing's BillingClient. There is no Play Store here, so it answers
// unpaid: no purchases, and every purchase flow ends with USER_CANCELED and no purchase. Only a
// test's own call to addTestPurchase gives it a purchase; from then on queryPurchasesAsync reports
// that purchase for its type, a purchase flow for its SKU ends with it, and acknowledgePurchase
// marks it. The store's product list answers every SKU asked for. Listeners are called on the main
// thread, as the real client does. newBuilder(...).setListener(...).b().a() is
// enablePendingPurchases().build() and b() on the client is endConnection(), as ProductStore calls
// them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import billing.AcknowledgePurchaseParams;
import billing.AcknowledgePurchaseResponseListener;
import billing.BillingClientStateListener;
import billing.PurchasesResponseListener;
import billing.PurchasesUpdatedListener;
import billing.SkuDetailsResponseListener;

public class BillingClient {
    private static final List<Purchase> testPurchases = new ArrayList<>();
    private static final List<String> testPurchaseTypes = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test hook: the store holds this purchase of the given type ("inapp" or "subs") from now on.
     */
    public static synchronized void addTestPurchase(String skuType, Purchase purchase) {
        testPurchaseTypes.add(skuType);
        testPurchases.add(purchase);
    }

    /**
     * Test hook: the store holds no purchase again.
     */
    public static synchronized void clearTestPurchases() {
        testPurchaseTypes.clear();
        testPurchases.clear();
    }

    private static synchronized List<Purchase> purchasesOfType(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (int i = 0; i < testPurchases.size(); i++) {
            if (testPurchaseTypes.get(i).equals(skuType))
                list.add(testPurchases.get(i));
        }
        return list;
    }

    private static synchronized Purchase purchaseOfSku(String sku) {
        for (Purchase purchase : testPurchases) {
            if (purchase.f().contains(sku))
                return purchase;
        }
        return null;
    }

    private static synchronized Purchase purchaseWithToken(String purchaseToken) {
        for (Purchase purchase : testPurchases) {
            if (purchase.d() != null && purchase.d().equals(purchaseToken))
                return purchase;
        }
        return null;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.c().setResponseCode(responseCode).setDebugMessage(debugMessage).a();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        // Always OK; the real client can also report setup failures such as BILLING_UNAVAILABLE.
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void b() {
        connected = false;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        if (!connected) {
            mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), new ArrayList<>()));
            return;
        }
        List<Purchase> purchases = purchasesOfType(skuType);
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        if (!connected) {
            mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected")));
            return;
        }
        Purchase purchase = purchaseWithToken(params.getPurchaseToken());
        if (purchase == null) {
            mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "unknown purchase token")));
            return;
        }
        purchase.setAcknowledged();
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!connected) {
            mainHandler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), new ArrayList<>()));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkus())
            details.add(new SkuDetails(sku, params.getType()));
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /**
     * The flow is started (OK); its end comes to the PurchasesUpdatedListener: the test's purchase
     * of that SKU if there is one, otherwise USER_CANCELED with no purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen opens and the activity is ignored; the real client shows the Play
        // purchase UI.
        if (!connected)
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        if (params.getSkuDetails() == null)
            return result(BillingResponseCode.DEVELOPER_ERROR, "no product");
        Purchase purchase = purchaseOfSku(params.getSkuDetails().d());
        if (purchase == null) {
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "no purchase"), null));
        } else {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
        }
        return result(BillingResponseCode.OK, "");
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder b() {
            return this;
        }

        /**
         * No checks here; the real build() throws IllegalArgumentException without a listener or
         * enablePendingPurchases().
         */
        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    /**
     * A subset only. The real class also has ERROR (6), ITEM_ALREADY_OWNED (7) and others. The
     * codes shared with it have the same values.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }
}
