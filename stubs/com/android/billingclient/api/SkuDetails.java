// Stand-in for Google Play Billing's SkuDetails: what the store tells about one product. d() is
// the SKU, as ProductStore calls it; the type is "inapp" or "subs".
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String d() {
        return sku;
    }

    String getType() {
        return type;
    }
}
