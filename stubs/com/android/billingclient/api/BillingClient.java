/*
 * Stand-in for Google Play Billing's BillingClient (the SkuDetails-era 3.x API), which can't be
 * had here. It answers every call on the main looper, as the real client does, from the Google Play
 * store of store.StoreStandIn (products, owned purchases, payment).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import store.StoreStandIn;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final StoreStandIn store = StoreStandIn.GOOGLE_PLAY;
    private final PurchasesUpdatedListener purchasesListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "code " + code);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        StoreStandIn.answer(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        List<SkuDetails> details = null;
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            try {
                details = new ArrayList<>();
                for (JSONObject product : store.products(params.skus, params.type)) {
                    details.add(new SkuDetails(product.toString()));
                }
                code = BillingResponseCode.OK;
            } catch (Exception e) {
                code = BillingResponseCode.ERROR;
            }
        }
        final List<SkuDetails> answer = details;
        final int answerCode = code;
        StoreStandIn.answer(() -> listener.onSkuDetailsResponse(result(answerCode), answer));
    }

    /** The purchase as Play gives it: its JSON without the product type, signed by the store. */
    private static Purchase purchase(JSONObject stored) throws JSONException {
        stored.remove("type");
        String text = stored.toString();
        return new Purchase(text, store.sign(text));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        try {
            List<Purchase> purchases = new ArrayList<>();
            for (JSONObject stored : store.owned(skuType)) {
                purchases.add(purchase(stored));
            }
            return new Purchase.PurchasesResult(ready ? purchases : null);
        } catch (Exception e) {
            return new Purchase.PurchasesResult(null);
        }
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final List<Purchase> bought = new ArrayList<>();
        int code;
        try {
            String type = params.skuDetails.getType();
            List<JSONObject> paid = new ArrayList<>();
            StoreStandIn.Outcome outcome = store.buy(new JSONObject().put("productId", params.skuDetails.getSku())
                    .put("obfuscatedAccountId", params.obfuscatedAccountId).put("obfuscatedProfileId", params.obfuscatedProfileId)
                    .put("acknowledged", false).put("autoRenewing", SkuType.SUBS.equals(type)).put("type", type), paid);
            for (JSONObject purchase : paid) {
                bought.add(purchase(purchase));
            }
            code = outcome == StoreStandIn.Outcome.PAID ? BillingResponseCode.OK
                    : outcome == StoreStandIn.Outcome.OWNED ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.USER_CANCELED;
        } catch (Exception e) {
            code = BillingResponseCode.ERROR;
        }
        final int answerCode = code;
        StoreStandIn.answer(() -> purchasesListener.onPurchasesUpdated(result(answerCode), bought.isEmpty() ? null : bought));
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.purchaseToken;
        final int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : store.consume(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        StoreStandIn.answer(() -> listener.onConsumeResponse(result(code), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            try {
                code = store.acknowledge(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
            } catch (Exception e) {
                code = BillingResponseCode.ERROR;
            }
        }
        final int answerCode = code;
        StoreStandIn.answer(() -> listener.onAcknowledgePurchaseResponse(result(answerCode)));
    }
}
