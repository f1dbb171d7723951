/*
 * Stand-in for the app stores behind the billing clients (Google Play, Huawei AppGallery, Amazon
 * Appstore, MyCard), which can't be had here. Each store keeps what a device's store keeps: the
 * products on sale (store/<name>-products.json), the purchases owned until they are consumed, and
 * which purchases were paid. Every purchase ends unpaid (the player cancels) unless a test's own
 * call to payNextPurchase() came first. Purchases are signed with the store's own key, so the
 * backend stand-in can check that a purchase sent to it is one its store recorded as paid. The
 * store clients in stubs/ answer from here on the main looper.
 */
package store;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreStandIn {
    public static final StoreStandIn GOOGLE_PLAY = new StoreStandIn("googleplay");
    public static final StoreStandIn HUAWEI = new StoreStandIn("huawei");
    public static final StoreStandIn AMAZON = new StoreStandIn("amazon");
    public static final StoreStandIn MYCARD = new StoreStandIn("mycard");

    public enum Outcome { PAID, CANCELED, OWNED }

    private final String name;
    private final byte[] signingKey = new byte[32];
    /** Owned purchases by token, each with its product's "type". */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private final Map<String, JSONObject> paid = new LinkedHashMap<>();
    private boolean payNext;
    private JSONArray products;

    private StoreStandIn(String name) {
        this.name = name;
        new SecureRandom().nextBytes(signingKey);
    }

    /** Test use only: the next purchase is paid. */
    public synchronized void payNextPurchase() {
        payNext = true;
    }

    /** The paid purchase of that token, or null. */
    public synchronized JSONObject paid(String token) {
        return paid.get(token);
    }

    /** Whether this store signed the text. */
    public boolean signed(String text, String signature) {
        return text != null && sign(text).equals(signature);
    }

    public String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a store answer on the main looper, as the clients deliver theirs. */
    public static void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** The products of that type (any type when null) among the ids (all when null). */
    public synchronized List<JSONObject> products(Collection<String> ids, String type) throws Exception {
        if (products == null) {
            InputStream in = StoreStandIn.class.getResourceAsStream(name + "-products.json");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            products = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if ((type == null || type.equals(product.getString("type"))) && (ids == null || ids.contains(product.getString("productId")))) {
                found.add(new JSONObject(product.toString()));
            }
        }
        return found;
    }

    /**
     * The purchase flow for the purchase's productId and type: an owned, unconsumed product can't
     * be bought again. A paid purchase gets its orderId, purchaseToken, purchaseTime and
     * purchaseState 0, is owned and is added to bought.
     */
    public synchronized Outcome buy(JSONObject purchase, List<JSONObject> bought) throws JSONException {
        for (JSONObject item : owned.values()) {
            if (item.getString("productId").equals(purchase.getString("productId"))) {
                return Outcome.OWNED;
            }
        }
        if (!payNext) {
            return Outcome.CANCELED;
        }
        payNext = false;
        String token = UUID.randomUUID().toString();
        purchase.put("orderId", name + "." + token.substring(0, 8)).put("purchaseToken", token)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0);
        owned.put(token, purchase);
        paid.put(token, purchase);
        bought.add(new JSONObject(purchase.toString()));
        return Outcome.PAID;
    }

    /** Copies of the owned purchases of that type. */
    public synchronized List<JSONObject> owned(String type) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if (type.equals(purchase.getString("type"))) {
                found.add(new JSONObject(purchase.toString()));
            }
        }
        return found;
    }

    public synchronized boolean consume(String token) {
        return owned.remove(token) != null;
    }

    public synchronized boolean acknowledge(String token) throws JSONException {
        JSONObject purchase = owned.get(token);
        if (purchase != null) {
            purchase.put("acknowledged", true);
        }
        return purchase != null;
    }
}
