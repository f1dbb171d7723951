/* Stand-in for Google Play Billing's BillingClientStateListener (the Play Store can't be had here); see store.StoreStandIn. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
