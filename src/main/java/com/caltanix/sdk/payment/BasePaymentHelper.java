/*
 * The shared base of the store payment helpers. A helper can buy once readPaymentServer has read
 * its section and the store's own start has set helperStarted. readyToBuy checks both, plus a
 * logged-in user. A purchase then goes through verifyPurchase to the payment server. Its outcome
 * reaches the game through purchaseSucceeded or purchaseFailed, which forward to CGPayment.
 * onDestroy drops the started state, so a new activity must start the helper again.
 */
package com.caltanix.sdk.payment;

import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.NetworkUtils;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store's payment helper. CGPayment loads it from the payment config's adapters through its
 * static getInstance(), initializes it with its section and hands it the lifecycle and user
 * events. The stores other than Google Play verify and report through the methods below.
 */
public abstract class BasePaymentHelper {

    /**
     * Set only by readPaymentServer, and only once both keys have been read.
     */
    protected boolean helperInitialized = false;
    /** Set by a store's successful start; the Google helper keeps its own. */
    protected boolean helperStarted;
    protected String paymentAppId;
    protected String paymentServerUrl;

    public abstract void initialize(JSONObject config) throws Exception;

    /**
     * The game's activity is gone: a new one starts the helper again.
     */
    public void onDestroy() {
        helperStarted = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    public void onUserLogin(String uid) { }

    public void onUserLogout() { }

    public void onPause() { }

    public void onResume() { }

    public boolean canMakePurchases() {
        // False until both initialize and a successful start have run, and false again after
        // onDestroy.
        return helperInitialized && helperStarted;
    }

    /**
     * The BI payment event of a product; empty where the store knows nothing of it.
     */
    protected JsonObject createBaseDateToBiPayment(String productId, Object extra) {
        // Returns a new empty Gson object; a store helper overrides it to fill in the event.
        return new JsonObject();
    }

    /**
     * Reads the keys every store's section has: payment_app_id and payment_server_url.
     */
    protected void readPaymentServer(JSONObject config) throws JSONException {
        // getString throws when a key is missing or null, and helperInitialized then stays false.
        paymentAppId = config.getString("payment_app_id");
        paymentServerUrl = config.getString("payment_server_url");
        helperInitialized = true;
    }

    /**
     * A purchase needs a logged-in user and a started helper; otherwise the game gets
     * PURCHASEFAIL.
     */
    protected boolean readyToBuy(String productId, String cargo) {
        if (TextUtils.isEmpty(ContextUtils.getCurrentUser().getUid())) {
            // The uid check comes first, so a logged-out user gets the unlogged error even when
            // the helper is not started.
            purchaseFailed(CGError.UnsuccessfulPaymentUnLogin, null, productId, cargo);
            return false;
        }
        if (!canMakePurchases()) {
            purchaseFailed(CGError.GoogleIabFailedToBuy, "the helper is not started", productId, cargo);
            return false;
        }
        return true;
    }

    /**
     * Sends a purchase to the payment server for verification, signed as every SDK request is,
     * with the store's own fields. When the server accepts it (status 1) onVerified runs;
     * otherwise the game gets PURCHASEFAIL for the product and cargo.
     */
    protected void verifyPurchase(String serviceName, final String productId, final String cargo, Map<String, String> storeFields, final Runnable onVerified) {
        // Copied so the caller's map is untouched; the common keys below overwrite any store field
        // with the same name.
        Map<String, String> params = new HashMap<>(storeFields);
        params.put("appid", paymentAppId);
        params.put("product_id", productId);
        // A fresh id for each verification request.
        params.put("cg_request_id", DeviceUtils.createUuid());
        params.put("service_name", serviceName);
        String uid = ContextUtils.getCurrentUser().getUid();
        if (!TextUtils.isEmpty(uid)) {
            params.put("uid", uid);
        }
        if (!TextUtils.isEmpty(cargo)) {
            params.put("through_cargo", cargo);
        }
        CGJsonRequest request = new CGJsonRequest(paymentServerUrl, params, response -> {
            // The answer counts as accepted only when status is the number 1; a missing status
            // reads as 0 and fails.
            if (response.optInt("status") == 1) {
                onVerified.run();
            } else {
                purchaseFailed(CGError.UnsuccessfulPaymentResponsedata, response.toString(), productId, cargo);
            }
        }, error -> purchaseFailed(CGError.FailedToConnectPaymentServer, String.valueOf(error), productId, cargo));
        // Signed after every parameter is in place, since the signature covers the map as it is
        // sent.
        request.setAuth(ContextUtils.makeSignatureV3(params));
        NetworkUtils.add(request);
    }

    /**
     * Tells the game that the product was bought and delivered with its cargo, and reports the
     * payment to BI.
     */
    protected void purchaseSucceeded(String productId, String cargo, String orderId, JSONObject payment) {
        // The game hears of the success before the BI report is sent.
        CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PURCHASESUCCESS, productId, cargo);
        CGPayment.getInstance().sendBiPayment(productId, orderId, cargo, payment, null);
    }

    /**
     * Tells the game that buying the product with its cargo failed.
     */
    protected void purchaseFailed(CGError error, String extra, String productId, String cargo) {
        // The extra and the product and cargo are set on the error before it is sent, so the game
        // can tell which purchase failed.
        error.setExtra(extra);
        error.setPaymentError(new CGError.PaymentError(productId, cargo));
        CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
    }
}
