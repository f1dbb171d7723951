/* Stand-in for Google Play Billing's PurchasesUpdatedListener (the Play Store can't be had here); see store.StoreStandIn. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
