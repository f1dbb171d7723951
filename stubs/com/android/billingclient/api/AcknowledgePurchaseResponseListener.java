/* Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (the Play Store can't be had here); see store.StoreStandIn. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
