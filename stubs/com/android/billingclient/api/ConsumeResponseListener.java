/* Stand-in for Google Play Billing's ConsumeResponseListener (the Play Store can't be had here); see store.StoreStandIn. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
