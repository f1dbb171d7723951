/*
 * Bridges Unity calls to the CGMycardHelper singleton and returns CGPayment results to Unity as
 * JSON messages. setDelegate stores the Unity callback in a static field and registers a new
 * MycardDelegate with CGPayment on each call. startHelper, canMakePurchases and both buy overloads
 * forward straight to the helper. Each delegate method packs a Unity callback function name and
 * its payload into a JSON object and sends it with the stored callback through
 * CGSdkWrapper.UnitSendMessage.
 */
package com.caltanix.sdk.unity3d.payment;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.mycard.CGMycardHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import org.json.JSONArray;

public class CGMycardiabWrapper {
    private static String LOG_TAG = "CGMycardiabWrapper";

    /**
     * Stays null until setDelegate runs. Every MycardDelegate reads it at send time, so a later
     * setDelegate also redirects messages from delegates created earlier.
     */
    private static CGSDKUnityCallBack callBack;

    @ApiAnnotation(clazz = "CGMycardUnityWrapper")
    public static void setDelegate(final CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));

        callBack = unityCallBack;
        // A fresh delegate object is created per call, but all of them share the static callback
        // above.
        CGPayment.getInstance().setDelegate(new MycardDelegate());
    }

    @ApiAnnotation(clazz = "CGMycardUnityWrapper")
    public static void startHelper() {
        // Takes no product list and registers no delegate, so setDelegate is the only place the
        // delegate is set.
        CGMycardHelper.getInstance().startHelper();
    }

    @ApiAnnotation(clazz = "CGMycardUnityWrapper")
    public static boolean canMakePurchases() {
        return CGMycardHelper.getInstance().canMakePurchases();
    }

    @ApiAnnotation(clazz = "CGMycardUnityWrapper")
    public static void buy(String customProductId, String throughCargo) {
        CGMycardHelper.getInstance().buy(customProductId, throughCargo);
    }

    @ApiAnnotation(clazz = "CGMycardUnityWrapper")
    public static void buy(String paySequence, String customProductJsonStr, String throughCargo) {
        // The helper receives paySequence, throughCargo, customProductJsonStr in that order, so
        // its second and third arguments are swapped relative to this method's parameters.
        CGMycardHelper.getInstance().buy(paySequence,throughCargo,customProductJsonStr);
    }

    private static class MycardDelegate implements CGPayment.Delegate {

        @Override
        public void onInitializeSuccess(JSONArray purchase) {
            // A null purchase array becomes an empty string message rather than the text null.
            String data = purchase == null ? "" : purchase.toString();

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, "OnPaymentInitializeSuccess");
            jsonObject.addProperty(CGSdkWrapper.MESSAGE, data);

            CGSdkWrapper.UnitSendMessage(callBack, jsonObject.toString());
        }


        @Override
        public void onInitializeError(CGError error) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, "OnPaymentInitializeError");
            // error must be non-null since toJsonString is called on it. It is embedded as a JSON
            // string value.
            jsonObject.addProperty(CGSdkWrapper.ERROR, error.toJsonString());

            CGSdkWrapper.UnitSendMessage(callBack, jsonObject.toString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseSuccess");
            jsonObject.addProperty(CGSdkWrapper.PRODUCT_ID, productId);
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

        /**
         * 检查正在进行的订阅
         */
        @Override
        public void onCheckOnGoingSubScriptOrder(JSONArray subscripthonOrderArray) {
            LogUtil.terminal(LogUtil.LogType.d, null, "CGGoogleiabWrapper", "checkOngoingSubscripthonOrders："+subscripthonOrderArray);
            // A null orders array reaches Unity as an empty string, matching the
            // initialize-success case.
            String data = subscripthonOrderArray == null ? "" : subscripthonOrderArray.toString();

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, "onCheckOnGoingSubScriptOrder");
            jsonObject.addProperty(CGSdkWrapper.MESSAGE, data);

            CGSdkWrapper.UnitSendMessage(callBack, jsonObject.toString());
        }
    }

}
