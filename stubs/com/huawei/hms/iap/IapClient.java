/*
 * Stand-in for Huawei HMS IAP's IapClient (HMS and AppGallery can't be had here). It answers
 * through Tasks on the main looper from the Huawei store of store.StoreStandIn; a product's type
 * there is its price type. Purchase data is the store's JSON (productId, kind, developerPayload,
 * orderId, purchaseToken, purchaseTime, purchaseState), signed by the store.
 */
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseIntentWithPriceReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import store.StoreStandIn;

public class IapClient {

    public static final class PriceType {
        public static final int IN_APP_CONSUMABLE = 0;
        public static final int IN_APP_NONCONSUMABLE = 1;
        public static final int IN_APP_SUBSCRIPTION = 2;
    }

    private static final StoreStandIn store = StoreStandIn.HUAWEI;
    public Task<ProductInfoResult> obtainProductInfo(final ProductInfoReq req) {
        return new Task<>(() -> {
            List<ProductInfo> products = new ArrayList<>();
            for (JSONObject product : store.products(req.getProductIds(), String.valueOf(req.getPriceType()))) {
                products.add(new ProductInfo(product));
            }
            return new ProductInfoResult(products);
        });
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(final PurchaseIntentReq req) {
        return new Task<>(() -> {
            String type = String.valueOf(req.getPriceType());
            List<JSONObject> products = store.products(Collections.singletonList(req.getProductId()), type);
            if (products.isEmpty()) {
                // An unknown product fails with IllegalArgumentException here, where HMS fails the
                // task with an IapApiException carrying a status code.
                throw new IllegalArgumentException("no such product: " + req.getProductId());
            }
            return purchaseScreen(new JSONObject().put("productId", req.getProductId()).put("type", type)
                    .put("productName", products.get(0).getString("productName")).put("kind", req.getPriceType())
                    .put("developerPayload", req.getDeveloperPayload()));
        });
    }

    /** A product the game names and prices itself. */
    public Task<PurchaseIntentResult> createPurchaseIntentWithPrice(final PurchaseIntentWithPriceReq req) {
        return new Task<>(() -> purchaseScreen(new JSONObject().put("productId", req.getProductId())
                .put("type", String.valueOf(req.getPriceType())).put("productName", req.getProductName())
                .put("price", req.getAmount()).put("currency", req.getCurrency()).put("kind", req.getPriceType())
                .put("developerPayload", req.getDeveloperPayload())));
    }

    /** The purchase screen, carrying its result: the store's purchase, paid or not. */
    private static PurchaseIntentResult purchaseScreen(JSONObject purchase) throws Exception {
        List<JSONObject> bought = new ArrayList<>();
        // The store settles the purchase now, when the intent is built, not on the shown screen as
        // in HMS; it is paid only if payNextPurchase was called before this point.
        StoreStandIn.Outcome outcome = store.buy(purchase, bought);
        Intent screen = new Intent("com.huawei.hms.iap.PURCHASE").putExtra("returnCode", outcome == StoreStandIn.Outcome.PAID
                ? OrderStatusCode.ORDER_STATE_SUCCESS : outcome == StoreStandIn.Outcome.OWNED
                ? OrderStatusCode.ORDER_PRODUCT_OWNED : OrderStatusCode.ORDER_STATE_CANCEL);
        for (JSONObject paid : bought) {
            String data = purchaseData(paid);
            screen.putExtra("inAppPurchaseData", data).putExtra("inAppDataSignature", store.sign(data));
        }
        return new PurchaseIntentResult(new Status(screen));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(data.getIntExtra("returnCode", OrderStatusCode.ORDER_STATE_CANCEL),
                data.getStringExtra("inAppPurchaseData"), data.getStringExtra("inAppDataSignature"));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(final ConsumeOwnedPurchaseReq req) {
        return new Task<>(() -> {
            if (!store.consume(req.getPurchaseToken())) {
                // A token that is not owned fails with IllegalStateException here, not with the
                // IapApiException HMS gives.
                throw new IllegalStateException("not owned: " + req.getPurchaseToken());
            }
            return new ConsumeOwnedPurchaseResult();
        });
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(final OwnedPurchasesReq req) {
        return new Task<>(() -> {
            List<String> data = new ArrayList<>();
            List<String> signatures = new ArrayList<>();
            for (JSONObject purchase : store.owned(String.valueOf(req.getPriceType()))) {
                data.add(purchaseData(purchase));
                signatures.add(store.sign(data.get(data.size() - 1)));
            }
            return new OwnedPurchasesResult(data, signatures);
        });
    }

    private static String purchaseData(JSONObject stored) {
        stored.remove("type");
        return stored.toString();
    }
}
