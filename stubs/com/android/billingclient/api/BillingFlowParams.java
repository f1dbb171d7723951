/* Stand-in for Google Play Billing's BillingFlowParams (the Play Store can't be had here); see store.StoreStandIn. */
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;
    String obfuscatedAccountId;
    String obfuscatedProfileId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            params.obfuscatedAccountId = accountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            params.obfuscatedProfileId = profileId;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
