package com.caltanix.sdk.payment;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * One store's payment helper. CGPayment loads it from the payment config's adapters through its
 * static getInstance(), initializes it with its section and hands it the lifecycle and user
 * events.
 */
public abstract class BasePaymentHelper {

    protected boolean helperInitialized = false;

    public abstract void initialize(JSONObject config) throws Exception;

    public void onDestroy() { }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    public void onUserLogin(String uid) { }

    public void onUserLogout() { }

    public void onPause() { }

    public void onResume() { }

    public boolean canMakePurchases() {
        return helperInitialized;
    }

    /**
     * The BI payment event of a product; empty where the store knows nothing of it.
     */
    protected JsonObject createBaseDateToBiPayment(String productId, Object extra) {
        return new JsonObject();
    }
}
