/*
 * Bridges Unity script calls to the CGHuaweiiapHelper singleton and carries the results back to
 * Unity as JSON messages. Unity is expected to call setDelegate first: it stores the Unity
 * callback in a static field and registers the one shared delegate with CGPayment, and most other
 * methods then forward straight to the helper. Every delegate callback builds a JSON object
 * holding a Unity callback function name plus a payload. It passes that object, with the stored
 * callback, to CGSdkWrapper.UnitSendMessage, so results reach Unity only through the callback most
 * recently given to setDelegate.
 */
package com.caltanix.sdk.unity3d.payment;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.huaweiiap.CGHuaweiiapHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.unity3d.core.CGSdkWrapper;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGHuaweiiapWrapper {
    private static String LOG_TAG = "CGHuaweiiapWrapper";

    /**
     * Set by setDelegate and read by every delegate callback when it sends; it stays null until
     * setDelegate runs.
     */
    private static CGSDKUnityCallBack callBack;
    /**
     * One delegate instance shared by setDelegate and startHelper(String), so repeated
     * registration hands CGPayment the same object each time.
     */
    private static HuaweiiapDelegate delegate = new HuaweiiapDelegate();

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setDelegate(final CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));

        callBack = unityCallBack;
        CGPayment.getInstance().setDelegate(delegate);
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void startHelper() {
        // Passes null as the product list and, unlike the overload below, does not register the
        // delegate with CGPayment here.
        CGHuaweiiapHelper.getInstance().startHelper(null);
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void startHelper(String productids) {
        // Re-registers the shared delegate with CGPayment before starting the helper; the error
        // paths below call the delegate directly instead.
        CGPayment.getInstance().setDelegate(delegate);
        List<String> productIdList = new ArrayList<>();
        try {
            // Expects a JSON array of product ids; for example ["a","b"] yields the list [a, b].
            // Text that is not a JSON array throws JSONException and ends in the catch below.
            JSONArray jsonArray = new JSONArray(productids);
            // An empty array such as [] starts nothing and reports InitGoogleIabFailed to Unity
            // instead.
            if (jsonArray.length() > 0) {
                for (int i = 0, j = jsonArray.length(); i < j; i++) {
                    String productid = jsonArray.getString(i);
                    productIdList.add(productid);
                }
                CGHuaweiiapHelper.getInstance().startHelper(productIdList);
            }else{
                if(delegate != null){
                    delegate.onInitializeError(CGError.InitGoogleIabFailed);
                }
            }

        } catch (JSONException e) {
            // Malformed input is printed and then reported as the same InitGoogleIabFailed error,
            // so Unity gets one error for both empty and unparsable lists.
            e.printStackTrace();
            delegate.onInitializeError(CGError.InitGoogleIabFailed);
        }
    }

    public static boolean canMakePurchases() {
        return CGHuaweiiapHelper.getInstance().canMakePurchases();
    }

    public static void buy(String customProductId, String throughCargo) {
        CGHuaweiiapHelper.getInstance().buy(customProductId, throughCargo);
    }

    public static void buy(String paySequence, String customProductJsonStr, String throughCargo) {
        CGHuaweiiapHelper.getInstance().buy(paySequence, customProductJsonStr, throughCargo);
    }

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setNonConsumptionProductids(String productids) {
    }

    public static  void tryCompleteUnFinishPayWithHands(){
        CGHuaweiiapHelper.getInstance().tryCompleteUnFinishPayWithHands();
    }

    public static void paymentServerApi(String apiParamsJsonStr) {
        try {
            // Only the integer "type" field is read here to select the request; the whole JSON
            // string is still forwarded unchanged. A missing or non-integer type throws, is
            // printed, and then no helper call and no Unity message follow from this method.
            JSONObject paramsJsonObj = new JSONObject(apiParamsJsonStr);
            int requestApiType = paramsJsonObj.getInt("type");
            CGHuaweiiapHelper.getInstance().paymentServerApi(requestApiType, apiParamsJsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 检查正在进行的订阅
     */

    public static  void checkOngoingSubscripthonOrders(){
        CGHuaweiiapHelper.getInstance().checkOngoingSubscripthonOrders();
    }



    /**
     * Turns CGPayment callbacks into Unity messages. Each method sets CALLBACK_FUNCTION_NAME to
     * the Unity handler name and adds MESSAGE, ERROR or product fields.
     */
    private static class HuaweiiapDelegate implements CGPayment.Delegate {

        @Override
        public void onInitializeSuccess(JSONArray purchase) {
            // A null array is sent as an empty string rather than the text null, so MESSAGE is
            // always a string.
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
            // error must be non-null because toJsonString is called on it. The error is stored as
            // an already serialized JSON string value, not as a nested object.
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
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "checkOngoingSubscripthonOrders："+subscripthonOrderArray);
            // Same null rule as initialize success: no orders array arrives in Unity as an empty
            // string.
            String data = subscripthonOrderArray == null ? "" : subscripthonOrderArray.toString();

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGSdkWrapper.CALLBACK_FUNCTION_NAME, "onCheckOnGoingSubScriptOrder");
            jsonObject.addProperty(CGSdkWrapper.MESSAGE, data);

            CGSdkWrapper.UnitSendMessage(callBack, jsonObject.toString());
        }
    }

}
