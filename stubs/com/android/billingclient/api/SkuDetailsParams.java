// Stand-in for Google Play Billing's SkuDetailsParams: the SKUs and the type asked of
// BillingClient.querySkuDetailsAsync. c() makes the builder and the builder's a() builds, as
// ProductStore calls them.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private final List<String> skus;
    private final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder c() {
        return new Builder();
    }

    List<String> getSkus() {
        return skus;
    }

    String getType() {
        return type;
    }

    public static class Builder {
        private List<String> skus = new ArrayList<>();
        private String type = "";

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public SkuDetailsParams a() {
            return new SkuDetailsParams(skus, type);
        }
    }
}
