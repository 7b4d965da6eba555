// Stand-in for Google Play Billing (package renamed `billing` in the code): names the purchase,
// by its token, that BillingClient.acknowledgePurchase acknowledges. b() makes the builder and the
// builder's a() builds, as ProductStore calls them.
package billing;

public class AcknowledgePurchaseParams {
    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * The real build() throws without a token; this does not.
         */
        public AcknowledgePurchaseParams a() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
