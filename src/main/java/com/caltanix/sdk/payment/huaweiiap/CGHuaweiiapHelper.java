/*
 * Drives Huawei in-app purchases for CGPayment through one shared instance. startHelper must run
 * first, because it queries every price type and records each product's type, and buy needs that
 * type to build its request. Both buy forms store the product, cargo and pay sequence, then open
 * the store screen, whose answer comes back in onActivityResult. A success goes through finish,
 * which verifies with the payment server and, for a consumable, consumes it before reporting.
 * tryCompleteUnFinishPayWithHands and paymentServerApi reuse finish for earlier purchases, and the
 * latter only verifies.
 */
package com.caltanix.sdk.payment.huaweiiap;

import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.utils.ContextUtils;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseIntentWithPriceReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Huawei IAP helper behind CGPayment. It loads the game's products of each price type, opens the
 * store's purchase screen, sends each paid purchase to the payment server for verification and
 * consumes a consumable before telling the game. The cargo travels as the purchase's developer
 * payload, so an order finished later reports its own.
 */
public class CGHuaweiiapHelper extends BasePaymentHelper {
    /**
     * Request code that onActivityResult uses to pick out the purchase screen's answer from other
     * activity results.
     */
    private static final int REQUEST_BUY = 4001;
    /**
     * The three types queried in startHelper; its length is also the number of answers that must
     * arrive before the game is told.
     */
    private static final int[] PRICE_TYPES = {IapClient.PriceType.IN_APP_CONSUMABLE,
            IapClient.PriceType.IN_APP_NONCONSUMABLE, IapClient.PriceType.IN_APP_SUBSCRIPTION};
    private static final CGHuaweiiapHelper instance = new CGHuaweiiapHelper();

    /**
     * Product id to price type, filled by startHelper's answers; buy refuses any id that no type
     * returned.
     */
    private final Map<String, Integer> priceTypes = new HashMap<>();
    /**
     * The product and cargo of the latest purchase screen, kept for the failure reports of
     * onActivityResult; a second buy before the first screen answers overwrites them.
     */
    private String buyProductId;
    private String buyCargo;
    /**
     * Only the self-priced buy sets this; the store-listed buy clears it to null, so the server
     * gets pay_sequence only for self-priced orders.
     */
    private String paySequence;

    public static CGHuaweiiapHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        readPaymentServer(config);
    }

    private static IapClient client() {
        // The client is built for whichever activity is current at each call, not kept.
        return Iap.getIapClient(ContextUtils.getCurrentActivity());
    }

    /**
     * Loads the products of each price type; the game gets them all once every type has answered.
     */
    @ApiAnnotation(clazz = "CGHuaweiiapHelper")
    public void startHelper(List<String> productIds) {
        final CGPayment payment = CGPayment.getInstance();
        // Cleared first so that a failed or still-running restart does not leave the helper marked
        // as started.
        helperStarted = false;
        if (productIds == null || !helperInitialized) {
            payment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.InitGoogleIabFailed);
            return;
        }
        final JSONArray products = new JSONArray();
        // Counts the answers that succeeded; with three price types, the third success triggers
        // the single PAYINITSUCCESS carrying every type's products together.
        final AtomicInteger answers = new AtomicInteger();
        for (int priceType : PRICE_TYPES) {
            ProductInfoReq req = new ProductInfoReq();
            req.setPriceType(priceType);
            req.setProductIds(productIds);
            client().obtainProductInfo(req).addOnSuccessListener(result -> {
                for (ProductInfo info : result.getProductInfoList()) {
                    // Remembers the type buy must send for this product; an id returned by several
                    // types keeps the last answer's type.
                    priceTypes.put(info.getProductId(), info.getPriceType());
                    try {
                        products.put(new JSONObject().put("productId", info.getProductId()).put("productName", info.getProductName())
                                .put("price", info.getPrice()).put("microsPrice", info.getMicrosPrice())
                                .put("currency", info.getCurrency()).put("priceType", info.getPriceType()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (answers.incrementAndGet() == PRICE_TYPES.length) {
                    helperStarted = true;
                    payment.sendResultToDelegate(CGPayment.ResultType.PAYINITSUCCESS, products);
                }
            }).addOnFailureListener(e -> {
                // Each failing type sends its own PAYINITFAIL, and success is reported only when
                // all three types have answered with success.
                CGError error = CGError.InitGoogleIabFailed;
                error.setExtra(e.getMessage());
                payment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
            });
        }
    }

    /**
     * Buys a product of the store's list; the cargo goes with the purchase.
     */
    @ApiAnnotation(clazz = "CGHuaweiiapHelper")
    public void buy(String productId, String cargo) {
        // Looked up before readyToBuy, but checked only once the purchase may go ahead.
        Integer priceType = priceTypes.get(productId);
        if (readyToBuy(productId, cargo)) {
            if (priceType == null) {
                purchaseFailed(CGError.GoogleBillingBuyingSKUNotInDetailList, "not among the started products", productId, cargo);
                return;
            }
            PurchaseIntentReq req = new PurchaseIntentReq();
            req.setProductId(productId);
            req.setPriceType(priceType);
            // The cargo rides in the purchase as its developer payload, which finish reads back,
            // so a purchase completed later still reports its own cargo.
            req.setDeveloperPayload(cargo);
            openPurchaseScreen(client().createPurchaseIntent(req), productId, cargo, null);
        }
    }

    /**
     * Buys a consumable the game prices itself: productJson holds its productId, productName,
     * amount and currency. The game's pay sequence goes to the payment server with it.
     */
    @ApiAnnotation(clazz = "CGHuaweiiapHelper")
    public void buy(String paySequence, String productJson, String cargo) {
        String productId = null;
        try {
            JSONObject product = new JSONObject(productJson);
            // A missing productId, or any missing field below, throws JSONException and is
            // reported as a bad product, with productId still null if it was the first field
            // missing.
            productId = product.getString("productId");
            if (readyToBuy(productId, cargo)) {
                PurchaseIntentWithPriceReq req = new PurchaseIntentWithPriceReq();
                req.setProductId(productId);
                req.setProductName(product.getString("productName"));
                req.setAmount(product.getString("amount"));
                req.setCurrency(product.getString("currency"));
                // Self-priced products are always bought as consumables, so finish will consume
                // them.
                req.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
                req.setDeveloperPayload(cargo);
                openPurchaseScreen(client().createPurchaseIntentWithPrice(req), productId, cargo, paySequence);
            }
        } catch (JSONException e) {
            purchaseFailed(CGError.GoogleIabFailedToBuy, "bad product: " + e.getMessage(), productId, cargo);
        }
    }

    private void openPurchaseScreen(Task<PurchaseIntentResult> intent, final String productId, final String cargo, String paySequence) {
        buyProductId = productId;
        buyCargo = cargo;
        this.paySequence = paySequence;
        intent.addOnSuccessListener(result -> {
            try {
                // Starts the store screen for result; its answer arrives in onActivityResult under
                // REQUEST_BUY.
                result.getStatus().startResolutionForResult(ContextUtils.getCurrentActivity(), REQUEST_BUY);
            } catch (IntentSender.SendIntentException e) {
                purchaseFailed(CGError.GoogleIabFailedToBuy, e.getMessage(), productId, cargo);
            }
        }).addOnFailureListener(e -> purchaseFailed(CGError.GoogleIabFailedToBuy, e.getMessage(), productId, cargo));
    }

    /**
     * The purchase screen's result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other requests, and results with no intent data, are ignored without telling
        // the game.
        if (requestCode != REQUEST_BUY || data == null) {
            return;
        }
        PurchaseResultInfo info = client().parsePurchaseResultInfoFromIntent(data);
        switch (info.getReturnCode()) {
            case OrderStatusCode.ORDER_STATE_SUCCESS:
                // Success uses the stored pay sequence, but finish takes product and cargo from
                // the purchase data rather than from the stored fields.
                finish(info.getInAppPurchaseData(), info.getInAppDataSignature(), paySequence, true);
                break;
            case OrderStatusCode.ORDER_STATE_CANCEL:
                purchaseFailed(CGError.GoogleIabUserCanceled, null, buyProductId, buyCargo);
                break;
            case OrderStatusCode.ORDER_PRODUCT_OWNED:
                purchaseFailed(CGError.ProductHasPurchase, null, buyProductId, buyCargo);
                break;
            default:
                // Any other code is reported with the code in the extra, e.g. "return code 60051".
                purchaseFailed(CGError.GoogleIabFailedToBuy, "return code " + info.getReturnCode(), buyProductId, buyCargo);
                break;
        }
    }

    /**
     * Sends a paid purchase for verification; when deliver is set, a verified consumable is then
     * consumed and the game told of the purchase.
     */
    private void finish(String data, String signature, String paySequence, final boolean deliver) {
        try {
            final JSONObject purchase = new JSONObject(data);
            final String productId = purchase.getString("productId");
            // Cargo is null when the purchase carries no developer payload.
            final String cargo = purchase.optString("developerPayload", null);
            Map<String, String> fields = new HashMap<>();
            fields.put("signed_data", data);
            // A null signature reaches the server as the text "null", as String.valueOf gives.
            fields.put("signature", String.valueOf(signature));
            if (!TextUtils.isEmpty(paySequence)) {
                fields.put("pay_sequence", paySequence);
            }
            // The lambda runs only after the server has accepted the purchase.
            verifyPurchase("huawei-iap-request", productId, cargo, fields, () -> {
                if (!deliver) {
                    return;
                }
                // Purchases whose kind is not the consumable type are reported at once; a
                // consumable is reported only after the store confirms its consumption.
                if (purchase.optInt("kind") != IapClient.PriceType.IN_APP_CONSUMABLE) {
                    purchaseSucceeded(productId, cargo, purchase.optString("orderId"), purchase);
                    return;
                }
                ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
                req.setPurchaseToken(purchase.optString("purchaseToken"));
                client().consumeOwnedPurchase(req)
                        .addOnSuccessListener(result -> purchaseSucceeded(productId, cargo, purchase.optString("orderId"), purchase))
                        .addOnFailureListener(e -> purchaseFailed(CGError.GoogleBillingConsumeForInApp, e.getMessage(), productId, cargo));
            });
        } catch (JSONException e) {
            // Purchase data that is not JSON, or has no productId, fails with no product or cargo
            // to report.
            purchaseFailed(CGError.FailedToParsePaymentResponse, e.getMessage(), null, null);
        }
    }

    /**
     * Finishes the paid consumables the store still holds unconsumed.
     */
    @ApiAnnotation(clazz = "CGHuaweiiapHelper")
    public void tryCompleteUnFinishPayWithHands() {
        ownedPurchases(IapClient.PriceType.IN_APP_CONSUMABLE).addOnSuccessListener(result -> {
            // The data and signature lists are paired by index, so the i-th signature is sent with
            // the i-th purchase.
            for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                finish(result.getInAppPurchaseDataList().get(i), result.getInAppSignature().get(i), null, true);
            }
        });
    }

    private static Task<OwnedPurchasesResult> ownedPurchases(int priceType) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(priceType);
        return client().obtainOwnedPurchases(req);
    }

    /**
     * Verifies a purchase the game holds: its purchase data with an added "signature" and "type",
     * which are taken out again. Only a refusal reaches the game.
     */
    @ApiAnnotation(clazz = "CGHuaweiiapHelper")
    public void paymentServerApi(int type, String purchaseInfo) {
        try {
            JSONObject purchase = new JSONObject(purchaseInfo);
            String signature = purchase.optString("signature");
            purchase.remove("signature");
            purchase.remove("type");
            // deliver is false, so the purchase is verified but never consumed or reported as a
            // success here.
            finish(purchase.toString(), signature, null, false);
        } catch (JSONException e) {
            // Input that is not JSON is only printed, and the game hears nothing.
            e.printStackTrace();
        }
    }

    /**
     * Lists the owned subscriptions to the game.
     */
    @ApiAnnotation(clazz = "CGHuaweiiapHelper")
    public void checkOngoingSubscripthonOrders() {
        ownedPurchases(IapClient.PriceType.IN_APP_SUBSCRIPTION).addOnSuccessListener(result -> {
            JSONArray orders = new JSONArray();
            for (String data : result.getInAppPurchaseDataList()) {
                try {
                    JSONObject purchase = new JSONObject(data);
                    // Only productId is required; a purchase without it is skipped, while missing
                    // orderId and purchaseTime give "" and 0.
                    orders.put(new JSONObject().put("product_id", purchase.getString("productId"))
                            .put("transaction_id", purchase.optString("orderId"))
                            .put("create_ts", purchase.optLong("purchaseTime")).put("product_type", "sub"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.CHECKSUBSCRIPTORDERLIST, orders);
        });
    }
}
