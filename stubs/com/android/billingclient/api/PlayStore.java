/*
 * Stand-in for the Google Play Store behind the Play Billing client, which can't be had here. It
 * keeps what a device's store keeps: the products on sale (products.json beside this file), the
 * purchases owned per type until they are consumed, and whether each one was paid. Every purchase
 * flow ends unpaid (user cancelled) unless a test's own call to payNextPurchase() came first. It
 * signs each purchase's JSON with a key of its own, so the backend stand-in can check that a
 * purchase sent to it is one this store recorded as paid.
 */
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStore {
    private static final byte[] SIGNING_KEY = new byte[32];
    /** Owned purchases by token: their JSON, and under "type" the product type. */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final List<String> paidTokens = new ArrayList<>();
    private static boolean payNext;
    private static JSONArray products;

    static {
        new SecureRandom().nextBytes(SIGNING_KEY);
    }

    private PlayStore() { }

    /** Test use only: the next purchase flow ends paid. */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /** Whether this store signed the JSON and recorded its purchase as paid. */
    public static synchronized boolean isPaid(String purchaseJson, String signature) {
        try {
            return sign(purchaseJson).equals(signature)
                    && paidTokens.contains(new JSONObject(purchaseJson).getString("purchaseToken"));
        } catch (JSONException e) {
            return false;
        }
    }

    static void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    static synchronized List<SkuDetails> details(List<String> skus, String type) throws Exception {
        if (products == null) {
            InputStream in = PlayStore.class.getResourceAsStream("products.json");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            products = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        List<SkuDetails> found = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (type.equals(product.getString("type")) && skus.contains(product.getString("productId"))) {
                found.add(new SkuDetails(product.toString()));
            }
        }
        return found;
    }

    static synchronized List<Purchase> purchases(String type) throws JSONException {
        List<Purchase> found = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if (type.equals(purchase.getString("type"))) {
                found.add(toPurchase(purchase));
            }
        }
        return found;
    }

    /** The purchase flow: an owned, unconsumed product can't be bought again. */
    static synchronized int buy(BillingFlowParams params, List<Purchase> bought) throws JSONException {
        String sku = params.skuDetails.getSku();
        for (JSONObject purchase : owned.values()) {
            if (sku.equals(purchase.getString("productId"))) {
                return BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        if (!payNext) {
            return BillingClient.BillingResponseCode.USER_CANCELED;
        }
        payNext = false;
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject()
                .put("orderId", "GPA." + token.substring(0, 8))
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", token)
                .put("obfuscatedAccountId", params.obfuscatedAccountId)
                .put("obfuscatedProfileId", params.obfuscatedProfileId)
                .put("acknowledged", false)
                .put("autoRenewing", BillingClient.SkuType.SUBS.equals(params.skuDetails.getType()))
                .put("type", params.skuDetails.getType());
        owned.put(token, purchase);
        paidTokens.add(token);
        bought.add(toPurchase(purchase));
        return BillingClient.BillingResponseCode.OK;
    }

    static synchronized int consume(String token) {
        return owned.remove(token) != null ? BillingClient.BillingResponseCode.OK : BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
    }

    static synchronized int acknowledge(String token) throws JSONException {
        JSONObject purchase = owned.get(token);
        if (purchase == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        purchase.put("acknowledged", true);
        return BillingClient.BillingResponseCode.OK;
    }

    private static Purchase toPurchase(JSONObject stored) throws JSONException {
        JSONObject json = new JSONObject(stored.toString());
        json.remove("type");
        String text = json.toString();
        return new Purchase(text, sign(text));
    }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
