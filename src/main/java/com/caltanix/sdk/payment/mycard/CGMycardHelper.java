/*
 * Drives MyCard payments for CGPayment through one shared instance. buy builds an order JSON with
 * a trade sequence, remembers the product and cargo, and opens MyCard's page. onActivityResult
 * then reads the page's result, has the payment server verify the receipt and trade sequence, and
 * only after that reports the purchase. startHelper needs no store query, so it reports at once
 * from the initialized flag.
 */
package com.caltanix.sdk.payment.mycard;

import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.sdk.MyCardSDK;

/**
 * MyCard helper behind CGPayment. It opens MyCard's payment page for an order, sends a paid
 * trade to the payment server for verification and then tells the game with the order's cargo.
 */
public class CGMycardHelper extends BasePaymentHelper {
    private static final CGMycardHelper instance = new CGMycardHelper();

    /**
     * The order awaiting the page's answer; a new buy before that answer overwrites both fields.
     */
    private String buyProductId;
    private String buyCargo;

    public static CGMycardHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        readPaymentServer(config);
    }

    /**
     * MyCard prices its products on its page, so the game gets no product list.
     */
    public void startHelper() {
        // Started mirrors initialized, and the game gets an empty product list on success.
        helperStarted = helperInitialized;
        if (helperStarted) {
            CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PAYINITSUCCESS, new JSONArray());
        } else {
            CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.InitGoogleIabFailed);
        }
    }

    public void buy(String productId, String cargo) {
        // Map.of rejects null values, hence String.valueOf, so a null id is sent as "null"; the
        // null sequence makes the order get a new UUID.
        buy(null, cargo, new JSONObject(Map.of("productId", String.valueOf(productId))).toString());
    }

    /**
     * Pays for an order on MyCard's page: productJson names the productId, and for a product the
     * game prices itself its productName, amount and currency; paySequence is the game's trade
     * sequence (a new one when empty).
     */
    public void buy(String paySequence, String cargo, String productJson) {
        String productId = null;
        try {
            JSONObject order = new JSONObject(productJson);
            productId = order.getString("productId");
            if (!readyToBuy(productId, cargo)) {
                return;
            }
            // An empty or null sequence is replaced by a new UUID, so every order sent to MyCard
            // has a tradeSeq.
            order.put("tradeSeq", TextUtils.isEmpty(paySequence) ? DeviceUtils.createUuid() : paySequence);
            buyProductId = productId;
            buyCargo = cargo;
            MyCardSDK.startPayActivityForResult(ContextUtils.getCurrentActivity(), order);
        } catch (JSONException e) {
            purchaseFailed(CGError.GoogleIabFailedToBuy, "bad product: " + e.getMessage(), productId, cargo);
        }
    }

    /**
     * The payment page's result: a paid trade is verified, then the game is told.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != MyCardSDK.REQUEST_CODE || data == null) {
            return;
        }
        // Copied into finals for the verification callback, so a later buy that overwrites the
        // fields cannot change this order's report.
        final String productId = buyProductId;
        final String cargo = buyCargo;
        try {
            final JSONObject result = MyCardSDK.parseResult(data);
            // Any returnCode other than "1" is reported as a user cancel, with MyCard's whole
            // result as the extra.
            if (!"1".equals(result.optString("returnCode"))) {
                purchaseFailed(CGError.GoogleIabUserCanceled, result.toString(), productId, cargo);
                return;
            }
            Map<String, String> fields = new HashMap<>();
            // A result without a receipt throws here and is reported as an unreadable payment
            // response.
            fields.put("receipt_id", result.getString("receipt"));
            fields.put("trade_seq", result.optString("tradeSeq"));
            verifyPurchase("mycard-request", productId, cargo, fields,
                    () -> purchaseSucceeded(productId, cargo, result.optString("receipt"), result));
        } catch (JSONException e) {
            purchaseFailed(CGError.FailedToParsePaymentResponse, e.getMessage(), productId, cargo);
        }
    }
}
