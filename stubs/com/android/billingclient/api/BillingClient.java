/*
 * Stand-in for Google Play Billing's BillingClient (the SkuDetails-era 3.x API), which can't be
 * had here. It talks to the PlayStore stand-in beside it and answers every call on the main
 * looper, as the real client does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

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
        PlayStore.answer(() -> {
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
                details = PlayStore.details(params.skus, params.type);
                code = BillingResponseCode.OK;
            } catch (Exception e) {
                code = BillingResponseCode.ERROR;
            }
        }
        final List<SkuDetails> answer = details;
        final int answerCode = code;
        PlayStore.answer(() -> listener.onSkuDetailsResponse(result(answerCode), answer));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        try {
            return new Purchase.PurchasesResult(ready ? PlayStore.purchases(skuType) : null);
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
            code = PlayStore.buy(params, bought);
        } catch (Exception e) {
            code = BillingResponseCode.ERROR;
        }
        final int answerCode = code;
        PlayStore.answer(() -> purchasesListener.onPurchasesUpdated(result(answerCode), bought.isEmpty() ? null : bought));
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.purchaseToken;
        final int code = ready ? PlayStore.consume(token) : BillingResponseCode.SERVICE_DISCONNECTED;
        PlayStore.answer(() -> listener.onConsumeResponse(result(code), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            try {
                code = PlayStore.acknowledge(params.purchaseToken);
            } catch (Exception e) {
                code = BillingResponseCode.ERROR;
            }
        }
        final int answerCode = code;
        PlayStore.answer(() -> listener.onAcknowledgePurchaseResponse(result(answerCode)));
    }
}
