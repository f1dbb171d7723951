/*
 * Connects Unity to Amazon in-app purchases: static calls parse Unity's string arguments and
 * forward them to the CGAmazonHelper singleton, while results come back through a private
 * CGPayment.Delegate that turns each event into a JSON message for Unity. setDelegate stores this
 * class's own Unity callback, separate from the core wrapper's, and installs the delegate on
 * CGPayment; until a callback is set, delegate messages are logged and dropped. Message formats
 * and callback names match those of the Google wrapper, so each event has one shape for both
 * stores.
 */
package com.caltanix.sdk.unity3d.payment;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.amazon.CGAmazonHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CGAmazonIapWrapper {
    private static String LOG_TAG = "CGAmazonIapWrapper";
    /**
     * Receiver for payment messages, read by the delegate at the moment each event fires.
     */
    private static CGSDKUnityCallBack callBack;
    /**
     * Created eagerly, so it is never null and startHelper can report errors before setDelegate
     * runs, though such messages are dropped while callBack is still null.
     */
    private static AmazonIapDelegate delegate = new AmazonIapDelegate();


    @ApiAnnotation(clazz = "CGMycardUnityWrapper")
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        callBack = unityCallBack;
        CGPayment.getInstance().setDelegate(delegate);
    }
    /**
     * Expects a JSON array of SKU strings; for example ["a","b"] becomes the list [a, b] in the
     * same order. An empty array reports AmazonIABCheckFromPaymentServerFail, and text that is not
     * a JSON array reports InitGoogleIabFailed. In both cases the error goes straight to the
     * delegate and CGAmazonHelper is not started.
     */
    public static void startHelper(String amazonSkuIds) {
        try {
            JSONArray skus = new JSONArray(amazonSkuIds);
            if (skus.length() > 0) {
                List<String> skuList = new ArrayList<>(skus.length());
                for (int i = 0, len = skus.length(); i < len; i++) {
                    String skuID = skus.getString(i);
                    skuList.add(skuID);
                }
                CGAmazonHelper.getInstance().startHelper(skuList);
            } else {
                if (delegate != null) {
                    delegate.onInitializeError(CGError.AmazonIABCheckFromPaymentServerFail);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            delegate.onInitializeError(CGError.InitGoogleIabFailed);
        }

    }

    public static boolean canMakePurchases() {
        return CGAmazonHelper.getInstance().canMakePurchases();
    }

    public static void buy(String productId,String throughCargo) {
        CGAmazonHelper.getInstance().buy(productId,throughCargo);
    }

    public static void buy(String productId, String serverId, String throughCargo) {
        CGAmazonHelper.getInstance().buy(productId,serverId,throughCargo);
    }

    public static void tryCompleteUnFinishPayWithHands() {
        CGAmazonHelper.getInstance().tryCompleteUnFinishPayWithHands();
    }

    /**
     * Each event is wrapped with a callback_function_name and sent on the main thread through
     * CGSdkWrapper.UnitSendMessage to the callBack current at that moment.
     */
    private static class AmazonIapDelegate implements CGPayment.Delegate {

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
            // The error is serialized first and stored as a string, so Unity receives escaped JSON
            // inside the error field.
            jsonObject.addProperty(CGSdkWrapper.ERROR, error.toJsonString());
            CGSdkWrapper.UnitSendMessage(callBack, jsonObject.toString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseSuccess");
            jsonObject.addProperty(CGSdkWrapper.PRODUCT_ID, productId);
            // Product id and through cargo are sent as the helper reports them, without any
            // checks.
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
        public void onCheckOnGoingSubScriptOrder(JSONArray skuDetails) {
            LogUtil.terminal(LogUtil.LogType.d, null, "CGGoogleiabWrapper", "checkOngoingSubscripthonOrders：" + skuDetails);
            String products = skuDetails == null ? "" : skuDetails.toString();
            JsonObject jsonObject = new JsonObject();
            // This callback name starts with a lowercase letter, unlike the others, so the Unity
            // handler must match that exact spelling.
            jsonObject.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, "onCheckOnGoingSubScriptOrder");
            jsonObject.addProperty(CGSdkWrapper.MESSAGE, products);
            CGSdkWrapper.UnitSendMessage(callBack, jsonObject.toString());
        }
    }

}
