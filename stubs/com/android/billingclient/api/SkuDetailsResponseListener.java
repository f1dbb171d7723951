/* Stand-in for Google Play Billing's SkuDetailsResponseListener (the Play Store can't be had here); see store.StoreStandIn. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
