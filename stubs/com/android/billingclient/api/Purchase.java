// Stand-in for Google Play Billing's Purchase. Only a test makes one (the billing stand-in never
// does) and hands it to BillingClient.addTestPurchase. f() is the list of SKUs, c() the purchase
// state, a() the order id, d() the purchase token and g() whether it was acknowledged, as
// ProductStore calls them.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final List<String> skus;
    private final int purchaseState;
    private final String orderId;
    private final String purchaseToken;
    private boolean acknowledged;

    public Purchase(String sku, int purchaseState, String orderId, String purchaseToken, boolean acknowledged) {
        this.skus = new ArrayList<>();
        this.skus.add(sku);
        this.purchaseState = purchaseState;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public List<String> f() {
        return new ArrayList<>(skus);
    }

    public int c() {
        return purchaseState;
    }

    public String a() {
        return orderId;
    }

    public String d() {
        return purchaseToken;
    }

    public boolean g() {
        return acknowledged;
    }

    /**
     * Changes the flag in place; the real Purchase is read-only once parsed.
     */
    void setAcknowledged() {
        acknowledged = true;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
