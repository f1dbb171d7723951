/*
 * Stand-in for the MyCard payment SDK and MyCard's payment page (its server), which can't be had
 * here. The page takes an order (productId, and productName, amount and currency for a product the
 * game prices itself, plus the game's trade sequence) and is paid only when a test marked the next
 * MyCard purchase paid; otherwise the player leaves it unpaid. A trade is finished on the page, so
 * the store keeps it as paid but not owned. The page's intent carries its result; the Android host
 * returns the intent to the activity as the page's result.
 */
package tw.com.mycard.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import store.StoreStandIn;

public class MyCardSDK {
    public static final int REQUEST_CODE = 9527;
    private static final StoreStandIn store = StoreStandIn.MYCARD;

    public static void startPayActivityForResult(Activity activity, JSONObject order) {
        JSONObject result = new JSONObject();
        try {
            String productId = order.getString("productId");
            result.put("returnCode", "0").put("productId", productId).put("tradeSeq", order.optString("tradeSeq"));
            List<JSONObject> products = store.products(Collections.singletonList(productId), null);
            JSONObject purchase = products.isEmpty() ? new JSONObject(order.toString()) : products.get(0);
            List<JSONObject> paid = new ArrayList<>();
            if (purchase.has("amount") && store.buy(purchase.put("type", "item"), paid) == StoreStandIn.Outcome.PAID) {
                store.consume(paid.get(0).getString("purchaseToken"));
                result.put("returnCode", "1").put("receipt", paid.get(0).getString("purchaseToken"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.startActivityForResult(new Intent("tw.com.mycard.sdk.PAY").putExtra("result", result.toString()), REQUEST_CODE);
    }

    /** The page's result: returnCode "1" when paid, with the trade's receipt, productId and tradeSeq. */
    public static JSONObject parseResult(Intent data) throws JSONException {
        return new JSONObject(data.getStringExtra("result"));
    }
}
