/*
 * Connects Unity to Google in-app billing through the CGGoogleiabHelper singleton: static methods
 * parse Unity's string arguments, and billing results return as JSON messages through a private
 * CGPayment.Delegate. setDelegate saves the Unity callback and installs that delegate, and
 * startHelper(String) installs it again on its own. Non-consumable product ids are passed through
 * the separate setNonConsumptionProductids call, and paymentServerApi forwards raw payloads tagged
 * with a numeric type. The JSON shapes and callback names match those of the Amazon wrapper.
 */
package com.caltanix.sdk.unity3d.payment;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.googleiab.CGGoogleiabHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGGoogleiabWrapper {
    private static String LOG_TAG = "CGGoogleiabWrapper";
    /**
     * Receiver for billing messages, separate from the core wrapper's and read by the delegate at
     * the moment each event fires.
     */
    private static  CGSDKUnityCallBack callBack;
    /**
     * Created eagerly, so it is never null and startHelper can report errors through it before any
     * callback is set.
     */
    private static GoogleiabDelegate delegate = new GoogleiabDelegate();

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        callBack = unityCallBack;
        CGPayment.getInstance().setDelegate(delegate);
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void startHelper() {
        CGGoogleiabHelper.getInstance().startHelper(null);
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setNonConsumptionProductids(String nonConsumptionProductId) {

        try {
            JSONArray productIds = new JSONArray(nonConsumptionProductId);

            if (productIds.length() > 0) {
                List<String> nonConsumpProductIds = new ArrayList<>(productIds.length());

                for (int i = 0, len = productIds.length(); i < len; i++) {
                    String pickedProductId = productIds.getString(i);
                    nonConsumpProductIds.add(pickedProductId);
                }
                CGGoogleiabHelper.getInstance().setNonConsumpProductIds(nonConsumpProductIds);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void startHelper( String unionProductids) {

        //设置delegate
        CGPayment.getInstance().setDelegate(delegate);
        try {
            JSONArray productIdsUnion = new JSONArray(unionProductids);
            // An empty array such as [] reports InitGoogleIabFailed, as does text that is not a
            // JSON array, and the helper is not started; ["p1","p2"] starts it with [p1, p2].
            if (productIdsUnion.length() > 0) {
                List<String> productIds = new ArrayList<>(productIdsUnion.length());
                for (int i = 0, len = productIdsUnion.length(); i < len; i++) {
                    String skuID = productIdsUnion.getString(i);
                    productIds.add(skuID);
                }
                CGGoogleiabHelper.getInstance().startHelper(productIds);
            } else {
                if (delegate != null) {
                    delegate.onInitializeError(CGError.InitGoogleIabFailed);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onInitializeError(CGError.InitGoogleIabFailed);
        }

    }

    public static boolean canMakePurchases() {
        return CGGoogleiabHelper.getInstance().canMakePurchases();
    }

    public static void buy(String productId, String throughCargo) {
        CGGoogleiabHelper.getInstance().buy(productId,throughCargo);
    }

    public static void buy(String productId, String serverId, String throughCargo) {
        CGGoogleiabHelper.getInstance().buy(productId,serverId,throughCargo);
    }

    public static void tryCompleteUnFinishPayWithHands() {
        CGGoogleiabHelper.getInstance().tryCompleteUnFinishPayWithHands();
    }


    /**
     * The payload must be a JSON object with a numeric type field; {"type":2,...} calls the helper
     * with scene 2 and the whole original string, type included. A missing or non-numeric type, or
     * malformed text, is printed and the helper is not called.
     */
    public static void paymentServerApi(String payLoad) {
        try {
            JSONObject payLoadJson = new JSONObject(payLoad);
            int sceneType = payLoadJson.getInt("type");
            CGGoogleiabHelper.getInstance().paymentServerApi(sceneType, payLoad);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void checkOngoingSubscripthonOrders() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "native CGGoogleiabWrapper checkOngoingSubscripthonOrders");
        CGGoogleiabHelper.getInstance().onCheckOnGoingSubscriptOrders();
    }


    /**
     * Builds the same JSON messages as the Amazon delegate, with identical callback names, so each
     * payment event has one shape for both stores.
     */
    private static class GoogleiabDelegate implements CGPayment.Delegate {

        @Override
        public void onInitializeSuccess(JSONArray skuDetails) {
            // A null SKU list is sent as an empty string, so the MESSAGE key is present in every
            // success message.
            String products = skuDetails == null ? "" : skuDetails.toString();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, "OnPaymentInitializeSuccess");
            jsonObject.addProperty(CGSdkWrapper.MESSAGE, products);
            CGSdkWrapper.UnitSendMessage(callBack, jsonObject.toString());
        }

        @Override
        public void onInitializeError(CGError error) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, "OnPaymentInitializeError");
            // The error is serialized first and stored as a string, so the error field holds
            // escaped JSON.
            jsonObject.addProperty(CGSdkWrapper.ERROR, error.toJsonString());
            CGSdkWrapper.UnitSendMessage(callBack, jsonObject.toString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseSuccess");
            jsonObject.addProperty(CGSdkWrapper.PRODUCT_ID, productId);
            // Product id and through cargo are passed on exactly as the helper reports them.
            jsonObject.addProperty(CGSdkWrapper.THROUGH_CARGO, throughCargo);
            CGSdkWrapper.UnitSendMessage(callBack, jsonObject.toString());
        }

        @Override
        public void onPurchaseError(CGError error) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseError");
            jsonObject.addProperty(CGSdkWrapper.ERROR, error.toJsonString());
            CGSdkWrapper.UnitSendMessage(callBack, jsonObject.toString());
        }

        @Override
        public void onCheckOnGoingSubScriptOrder(JSONArray unionSkuDetails) {
            LogUtil.terminal(LogUtil.LogType.d, null, "CGGoogleiabWrapper", "checkOngoingSubscripthonOrders：" + unionSkuDetails);
            // A null list becomes an empty string; note that this callback name starts with a
            // lowercase letter, unlike the others.
            String products = unionSkuDetails == null ? "" : unionSkuDetails.toString();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, "onCheckOnGoingSubScriptOrder");
            jsonObject.addProperty(CGSdkWrapper.MESSAGE, products);
            CGSdkWrapper.UnitSendMessage(callBack, jsonObject.toString());
        }
    }

}
