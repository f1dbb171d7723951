/*
 * Bridges the core SDK to a Unity host: static methods forward calls from Unity into CGSdk, and
 * SDK events come back to Unity as JSON strings. Each outgoing message is a Gson object whose
 * callback_function_name field names the Unity-side handler; it is serialized and handed to
 * UnitSendMessage, which posts delivery to the Android main thread. Every core listener reads the
 * shared static internlUnityCallback at the moment its event fires, so if setDelegate has not yet
 * supplied a callback, the message is logged and dropped. The key constants are public and reused
 * by the payment wrappers.
 */
package com.caltanix.sdk.unity3d.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.CGSettings;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.DeviceInfo;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSdkWrapper {

    private static String LOG_TAG = "CGSdkWrapper";

    /**
     * Keys of the JSON messages sent to Unity; the payment wrappers read CALLBACK_FUNCTION_NAME,
     * MESSAGE, ERROR, PRODUCT_ID and THROUGH_CARGO from here as well.
     */
    public static String CALLBACK_FUNCTION_NAME = "callback_function_name";
    public static String CODE = "code";
    public static String ERROR = "error";
    public static String MESSAGE = "message";
    public static String THROUGH_CARGO = "through_cargo";
    public static String PRODUCT_ID = "product_id";
    public static String PAYLOAD = "payload";
    public static String EXTRA = "extra";
    public static String FPID = "fpid";
    public static String ADVERTISING_FUNCTION = "ad_duty";
    public static String ADVERTISING_PLATFORM = "ad_platform";
    public static String AD_UNIT_ID = "adunitId";

    public static String NAME = "name";
    public static String EMAIL = "email";
    public static String SESSION = "session";
    public static String SOCIAL_DETAIL = "social_detail";
    public static String SHORT_LINK = "shortLink";
    public static String ISBIND = "isbind";

    public static String AMOUNT = "amount";

    /**
     * Receiver for every message built in this class. It is read each time an event fires rather
     * than captured at install, so replacing it later redirects all subsequent events.
     */
    public static CGSDKUnityCallBack internlUnityCallback;

    /**
     * Null is accepted and simply stops delivery; the log records only whether the callback was
     * null, not its identity.
     */
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        internlUnityCallback = unityCallBack;
    }

    /**
     * The callback is captured when this method is called, not when the runnable runs, so a
     * setDelegate call in between does not redirect a message already queued. A null callback
     * still logs the message and then drops it.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack callback, String result) {
        runInMain(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity UnitSendMessage:%s ,currentThread:%s", result, Thread.currentThread().getName()));
                if (callback != null) {
                    callback.onCommonResult(result);
                }
            }
        });
    }

    /**
     * The environment match ignores case: "production" or "PRODUCTION" selects production
     * settings, and any other string, including an empty one, selects sandbox. A null argument
     * throws NullPointerException before any listener is registered.
     */
    public static void install(String enviromentType) {
        CGSettings cgSettings = CGSettings.EnviromentType.Production.name().toLowerCase().equals(enviromentType.toLowerCase()) ? CGSettings.productionFactory() : CGSettings.sandboxFactory();

        //register push notification callback
        CGSdk.registerPushNotificationListener(new CGSdk.OnReceivePushNotificationListener() {
            @Override
            public void onReceivePushNotification(String channel, boolean isAppForeground, String payload) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CALLBACK_FUNCTION_NAME, "OnSdkReceiveNotificationMessage");
                jsonObject.addProperty("channel", channel);
                jsonObject.addProperty("appState", isAppForeground ? 1 : 2); //1: foreground, 2: otherwise
                jsonObject.addProperty(MESSAGE, payload);
                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }

            @Override
            public void onPushRegisterReady(boolean isRegistered, String token) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CALLBACK_FUNCTION_NAME, "OnSdkPushRegisterReadyMessage");
                jsonObject.addProperty("isRegister", isRegistered);
                jsonObject.addProperty("pushToken", token);
                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }

            @Override
            public void onPushNotificationClickBack(String payload) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CALLBACK_FUNCTION_NAME, "OnPushNotificationClickBack");
                jsonObject.addProperty("pushMessage", payload);
                UnitSendMessage(internlUnityCallback, jsonObject.toString());

            }

            @Override
            public void onNotificationAuthorizationStatus(boolean hasOpen) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CALLBACK_FUNCTION_NAME, "OnNotificationAuthorizationStatus");
                jsonObject.addProperty("status", hasOpen ? 3 : 2);//2: off  3 on
                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }
        });

        CGSdk.registerMarketingListener(new CGSdk.OnReceiveMarketingMessageListener() {
            @Override
            public void onReceiveMarketingMessage(String channel, String linkData, String fpid) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CALLBACK_FUNCTION_NAME, "OnReceiveMarketingMessage");
                jsonObject.addProperty("channel", channel);
                jsonObject.addProperty("label", linkData);
                jsonObject.addProperty(FPID, fpid);
                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }
        });

        CGSdk.registerRequestPermissionListener(new CGSdk.OnRequestPermissionListener() {
            @Override
            public void onRequestPermissionResult(HashMap<String, Integer> permissions) {

                // The permission map is serialized to JSON text and stored as a string property,
                // so Unity receives escaped nested JSON, such as "{\"p\":1}", that needs a second
                // parse.
                JSONObject jsonObj = new JSONObject(permissions);

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CALLBACK_FUNCTION_NAME, "OnRequestPermissionResult");
                jsonObject.addProperty("permissions", jsonObj.toString());
                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }
        });

        // Every listener above is registered before this call, so they are all in place when
        // install starts; install success or failure is reported only through this listener.
        CGSdk.install(cgSettings, new CGSdk.OnInstallSdkListener() {
            @Override
            public void onSuccess() {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CALLBACK_FUNCTION_NAME, "OnSdkInstallSuccess");
                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }

            @Override
            public void onError(CGError error) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CALLBACK_FUNCTION_NAME, "OnSdkInstallError");
                // The error is serialized first and stored as a string, so the error field holds
                // escaped JSON rather than a nested object.
                jsonObject.addProperty(ERROR, error.toJsonString());
                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }
        });
    }

    public static boolean isSdkInstalled() {
        return CGSdk.isSdkInstalled();
    }

    public static void logUserLogin(String accountID) {
        CGSdk.logUserLogin(accountID);
    }

    public static void logNewUser(String accountID) {
        CGSdk.logNewUser(accountID);
    }

    public static void logUserLogout() {
        CGSdk.logUserLogout();
    }

    public static void logUserInfoUpdate(String accountID, String name, String email, String session, String socialDetail, boolean isBind) {
        UserInfo info = new UserInfo();
        // Arguments are forwarded in this order. Swapping any of name, email, session or
        // socialDetail would store the wrong field without any error.
        info.update(accountID, name, email, session, socialDetail, isBind);
        CGSdk.logUserInfoUpdate(info);
    }

    public static void logPayment(String price, String orderID, String productID, String productName) {
    }

    /**
     * The resulting exception carries message as its own message and, as its cause, a Throwable
     * holding reason, so both texts reach the crash report.
     */
    public static void reportExceptionToCrashlytics(String message, String reason) {
        Throwable throwable = new Throwable(reason);
        CGSdk.reportExceptionToCrashlytics(new Exception(message, throwable));
    }


    /**
     * A null, empty or malformed dimension string yields a null dimension object, and the metric
     * is still traced with the given value; parse errors are only printed.
     */
    public static void traceData(String metric, String dimension, int value) {
        JSONObject object = null;
        try {
            if (!TextUtils.isEmpty(dimension)) {
                object = new JSONObject(dimension);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CGSdk.traceData(metric, object, value);
    }

    public static void setConfigEndPointBackUp(String configEndPointBackUp) {
        // TextUtils.isEmpty treats null as empty, so both null and "" throw
        // IllegalArgumentException to the caller and no backup endpoint is set.
        if (TextUtils.isEmpty(configEndPointBackUp)) {
            throw new IllegalArgumentException("error:config endpoint must not be empty,if you use this api");
        }
        CGSdk.setConfigEndpointBackup(configEndPointBackUp);
    }

    /**
     * Expects a JSON object holding a string gameName plus device fields. An empty string returns
     * with no callback, and a null one throws NullPointerException. If parsing fails or gameName
     * is missing, the exception is printed and neither the success nor the failure message is sent
     * to Unity.
     */
    public static void quaryDeviceLevel(String jsonString) {
        if (jsonString.isEmpty()) {
            return;
        }
        try {
            JSONObject gameInformation = new JSONObject(jsonString);
            String gameName = gameInformation.getString("gameName");
            // gameName is removed so DeviceInfo is built from the remaining fields only; for
            // example {"gameName":"g","x":1} queries with name g and device data {"x":1}.
            gameInformation.remove("gameName");

            DeviceInfo deviceInfo = new DeviceInfo(gameInformation);

            CGSdk.queryDeviceLevel(gameName, deviceInfo, new DeviceUtils.OnQueryDeviceLevel() {
                @Override
                public void onQuerySuccess(JSONObject deviceLevel) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(CALLBACK_FUNCTION_NAME, "OnQueryDeviceLevelSuccess");
                    // The level object is stored as a string, so Unity gets escaped JSON that it
                    // must parse again.
                    jsonObject.addProperty("query_result", deviceLevel.toString());
                    UnitSendMessage(internlUnityCallback, jsonObject.toString());
                }

                @Override
                public void onQueryFail() {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(CALLBACK_FUNCTION_NAME, "OnQueryDeviceLevelFail");
                    UnitSendMessage(internlUnityCallback, jsonObject.toString());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setPushSmallIcon() {
    }

    public static void setGameObject(String gameObject) {
    }

    public static void setGameLanguage(int languageCode) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "setGameLanguage language code = " + languageCode);
        // The int is used as an ordinal into CGLanguage's declaration order, so 0 selects the
        // first constant. A negative or too-large code throws ArrayIndexOutOfBoundsException, and
        // the game language stays unchanged.
        CGSdk.CGLanguage language = CGSdk.CGLanguage.values()[languageCode];
        CGSdk.setGameLanguage(language);
    }

    public static void startGameServer(){
        CGSdk.startGameServer();
    }

    @Deprecated
    public static void endGameServer(){
        CGSdk.endGameServer();
    }

    /**
     * Creates a new Handler on the main looper for each call. post always queues, so even when
     * called on the main thread the runnable runs later and the caller returns first.
     */
    public static void runInMain(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }
}
