/*
 * Serves as the static entry point that passes game events on to modules chosen at runtime from a
 * fetched config. install signs a config request, and on a status of 1 applyConfig starts the bi
 * and rum singletons. It then finds each module named under "modules" by reflection, initializes
 * it with its section and registers it in modules and moduleConfigs. Lifecycle, user, session and
 * trace calls then reach every registered module through forEachModule, which keeps one module's
 * exception from stopping the rest. onCreate must run before lifecycle events are forwarded, and
 * install must succeed before isModuleEnabled, callApi or the social helpers see any module.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceInfo;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's front: the game installs it with its settings, tells it about the user and the
 * activity, and the SDK hands those events to every module the app config names.
 */
public class CGSdk {

    private static final String LOG_TAG = "CGSdk";
    /**
     * Sent as sdk_version with every config request and logged by install.
     */
    private static final String SDK_VERSION = "4.0.28.0";

    public enum CGLanguage {
        English("en"), ChineseSimplified("zh-CN"), ChineseTraditional("zh-TW"), Japanese("ja"),
        Korean("ko"), German("de"), French("fr"), Spanish("es"), Portuguese("pt"), Russian("ru"),
        Italian("it"), Thai("th"), Indonesian("id"), Vietnamese("vi"), Turkish("tr"), Arabic("ar");

        /**
         * The code getGameLanguageCode returns for the constant, e.g. Japanese gives "ja".
         */
        private final String code;

        CGLanguage(String code) {
            this.code = code;
        }
    }

    public interface OnInstallSdkListener {
        void onSuccess();

        void onError(CGError error);
    }

    public interface OnReceivePushNotificationListener {
        void onReceivePushNotification(String channel, boolean isAppForeground, String payload);

        void onPushRegisterReady(boolean isRegistered, String token);

        void onPushNotificationClickBack(String payload);

        void onNotificationAuthorizationStatus(boolean hasOpen);
    }

    public interface OnReceiveMarketingMessageListener {
        void onReceiveMarketingMessage(String channel, String linkData, String fpid);
    }

    public interface OnRequestPermissionListener {
        void onRequestPermissionResult(HashMap<String, Integer> permissions);
    }

    /**
     * Registered modules keyed by lower-case name, kept in the order applyConfig put them, so
     * forEachModule calls them in that order. Every read and write of the map synchronizes on the
     * map itself.
     */
    private static final Map<String, BaseModule> modules = new LinkedHashMap<>();
    /**
     * Each registered module's config section under the same lower-case key; isModuleHelperEnabled
     * and getSocialTypeList read its "adapters" array.
     */
    private static final Map<String, JSONObject> moduleConfigs = new HashMap<>();
    /**
     * The only activity whose lifecycle reaches the modules; each onCreate replaces it.
     */
    private static Activity gameActivity;
    /**
     * The application the lifecycle callbacks were registered on, kept so a later onCreate in the
     * same application does not register a second set.
     */
    private static Application lifecycleApplication;
    /**
     * Reset to false at the start of each install and set to true only after a config was applied.
     */
    private static boolean sdkInstalled = false;
    /**
     * Tried once when the first config fetch ends in a request error; null or empty means no
     * second attempt.
     */
    private static String configEndpointBackup;
    /**
     * Taken from the applied config; queryDeviceLevel fails at once while it is null or empty.
     */
    private static String deviceLevelEndpoint;
    private static CGLanguage gameLanguage;
    private static List<String> socialBindList = new ArrayList<>();
    private static OnReceivePushNotificationListener notificationListener;
    private static OnReceiveMarketingMessageListener marketingListener;
    private static OnRequestPermissionListener requestPermissionListener;

    private CGSdk() { }

    private interface ModuleCall {
        void call(BaseModule module);
    }

    /**
     * Copies the modules under the lock and calls them outside it, so a module can call back into
     * the SDK, and a concurrent applyConfig can clear the map, without blocking or disturbing this
     * loop. An exception from one module is logged and the next module still runs.
     */
    private static void forEachModule(ModuleCall call) {
        List<BaseModule> current;
        synchronized (modules) {
            current = new ArrayList<>(modules.values());
        }
        for (BaseModule module : current) {
            try {
                call.call(module);
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, "module " + module.getClass().getSimpleName() + " failed");
            }
        }
    }

    /**
     * Called from the game activity's onCreate. From then on that activity's start, resume, pause,
     * stop and destroy reach every module.
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        // Set before the early return, so an activity recreated in the same application still
        // becomes the one whose events are forwarded.
        gameActivity = activity;
        ContextUtils.setCurrentActivity(activity);
        // The callbacks registered earlier already compare against gameActivity, so registering
        // again would forward every event twice.
        if (lifecycleApplication == activity.getApplication()) {
            return;
        }
        lifecycleApplication = activity.getApplication();
        // Each callback compares against the current gameActivity, so lifecycle events of the
        // app's other activities never reach the modules.
        lifecycleApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle bundle) { }

            @Override
            public void onActivityStarted(Activity a) {
                if (a == gameActivity) forEachModule(BaseModule::onStart);
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a == gameActivity) {
                    // The current activity in ContextUtils is refreshed on every resume, not only
                    // in onCreate.
                    ContextUtils.setCurrentActivity(a);
                    forEachModule(BaseModule::onResume);
                }
            }

            @Override
            public void onActivityPaused(Activity a) {
                if (a == gameActivity) forEachModule(BaseModule::onPause);
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (a == gameActivity) forEachModule(BaseModule::onStop);
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle bundle) { }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == gameActivity) forEachModule(BaseModule::onDestroy);
            }
        });
    }

    public static void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data) {
        // The activity argument is not used; every module gets every result, whatever its request
        // code.
        forEachModule(module -> module.onActivityResult(requestCode, resultCode, data));
    }

    /**
     * Hands the results to the permission listener as a map of permission name to result.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        HashMap<String, Integer> results = new HashMap<>();
        // Stops at the shorter array, so ["CAMERA"] with [0] gives {CAMERA=0}; a name listed twice
        // keeps its last result.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            results.put(permissions[i], grantResults[i]);
        }
        // With no listener registered the results are dropped.
        if (requestPermissionListener != null) {
            requestPermissionListener.onRequestPermissionResult(results);
        }
    }

    /**
     * Fetches the app config from the settings' endpoint, or from the backup endpoint when that
     * fails, then initializes each module the config names with its section.
     */
    public static void install(CGSettings settings, OnInstallSdkListener listener) {
        // fetchConfig reads the game id back from ContextUtils, so it must be set before the
        // request is built; it is also stored as the most recent game id.
        ContextUtils.setGame(settings.getGameId(), settings.getGameKey());
        LocalStorageUtils.save(ContextUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_GAMEID", settings.getGameId());
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("install %s, SDK %s", settings.getEnviromentType(), SDK_VERSION));
        // Cleared first, so isSdkInstalled reports false while the config is fetched and after a
        // failed install.
        sdkInstalled = false;
        // true lets a request error on this first endpoint fall back to the backup endpoint.
        fetchConfig(settings.getConfigEndpoint(), true, listener);
    }

    /**
     * Posts the game id, OS name, SDK version and the time in milliseconds, signed over those
     * params. mayUseBackup is false on the backup attempt, so a failing backup ends in onError
     * instead of retrying again.
     */
    private static void fetchConfig(final String endpoint, final boolean mayUseBackup, final OnInstallSdkListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("game_id", ContextUtils.getGameId());
        params.put("os", DeviceUtils.getOsName());
        params.put("sdk_version", SDK_VERSION);
        params.put("ts", String.valueOf(System.currentTimeMillis()));
        CGJsonRequest request = new CGJsonRequest(endpoint, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any status but 1, including a missing one (optInt gives 0), is handled like
                    // malformed JSON: the install fails without trying the backup.
                    if (response.optInt("status") != 1) {
                        throw new JSONException("config refused: " + response);
                    }
                    // sdkInstalled is set only after applyConfig returned. When it throws on a
                    // section that is not an object, the install fails, but modules registered
                    // before that section stay registered.
                    applyConfig(response.getJSONObject("data"));
                    sdkInstalled = true;
                    listener.onSuccess();
                } catch (JSONException e) {
                    failInstall(e.getMessage(), listener);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.e, error, LOG_TAG, "config not fetched from " + endpoint);
                // Only request errors reach the backup; a config answered with another status
                // fails in onResponse without it.
                if (mayUseBackup && !TextUtils.isEmpty(configEndpointBackup)) {
                    fetchConfig(configEndpointBackup, false, listener);
                } else {
                    failInstall(String.valueOf(error), listener);
                }
            }
        });
        request.setAuth(ContextUtils.makeSignatureV3(params));
        NetworkUtils.add(request);
    }

    private static void failInstall(String reason, OnInstallSdkListener listener) {
        // The reason travels on the ConfigFetchFail error as its extra.
        CGError.ConfigFetchFail.setExtra(reason);
        listener.onError(CGError.ConfigFetchFail);
    }

    /**
     * Starts from an empty registry each time, so modules of an earlier install that the new
     * config no longer names stop getting events.
     */
    private static void applyConfig(JSONObject config) throws JSONException {
        // The null fallback leaves the external IP and deviceLevelEndpoint null when the config
        // lacks those keys.
        ContextUtils.setExternalIp(config.optString("client_ip", null));
        deviceLevelEndpoint = config.optString("device_level_endpoint", null);
        // bi and rum are started straight from their sections, not through the module lookup
        // below, and are not put in modules.
        if (config.has("bi")) {
            CGBi.getInstance().initialize(config.getJSONObject("bi"));
        }
        if (config.has("rum")) {
            CGRum.getInstance().initialize(config.getJSONObject("rum"));
        }
        synchronized (modules) {
            modules.clear();
        }
        moduleConfigs.clear();
        JSONObject sections = config.optJSONObject("modules");
        if (sections == null) {
            return;
        }
        Iterator<String> names = sections.keys();
        while (names.hasNext()) {
            String key = names.next();
            String name = key.toLowerCase();
            JSONObject section = sections.getJSONObject(key);
            // Derives the class from the key with only the first letter upper-cased: key "Social"
            // gives name "social" and class <sdk package>.social.CGSocial, and "pushnotify" would
            // look for CGPushnotify.
            String className = String.format("com.caltanix.sdk.%s.CG%c%s", name, Character.toUpperCase(name.charAt(0)), name.substring(1));
            BaseModule module = (BaseModule) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
            // A lookup that returns null skips that module with a log and the install goes on.
            if (module == null) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("module %s skipped: %s is not in this build", name, className));
                continue;
            }
            try {
                // A module is registered only after initialize returned, so one that throws on its
                // section is never enabled and gets no events.
                module.initialize(section);
                synchronized (modules) {
                    modules.put(name, module);
                }
                moduleConfigs.put(name, section);
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, String.format("module %s skipped: its config was refused", name));
            }
        }
    }

    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }

    public static void setConfigEndpointBackup(String endpoint) {
        configEndpointBackup = endpoint;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static boolean isModuleEnabled(String name) {
        BaseModule module;
        synchronized (modules) {
            module = modules.get(name.toLowerCase());
        }
        // A registered module counts only while its moduleInitialized flag is set; the name is
        // matched ignoring case, as the keys were lower-cased.
        return module != null && module.moduleInitialized;
    }

    /**
     * Whether the module is enabled and its config lists the helper among its adapters.
     */
    public static boolean isModuleHelperEnabled(String module, String helper) {
        if (!isModuleEnabled(module)) {
            return false;
        }
        // The section is present for every registered module, as both maps are filled together.
        // Helper names compare ignoring case; a missing adapters array gives false.
        JSONArray adapters = moduleConfigs.get(module.toLowerCase()).optJSONArray("adapters");
        for (int i = 0; adapters != null && i < adapters.length(); i++) {
            if (helper.equalsIgnoreCase(adapters.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls "Module.method" on the named module; null when the module is not installed, or the
     * method is absent or fails.
     */
    public static Object callApi(String api, Class<?>[] types, Object... args) {
        // The part before the first dot picks the module, ignoring case, and the rest names the
        // method, so "Social.login" resolves login through ReflectionUtils from the social
        // module's class name.
        int dot = api.indexOf('.');
        BaseModule module;
        synchronized (modules) {
            module = modules.get(api.substring(0, dot).toLowerCase());
        }
        if (module == null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "callApi " + api + ": module not installed");
            return null;
        }
        return ReflectionUtils.invokeInstanceMethod(module.getClass().getName(), api.substring(dot + 1), types, args);
    }

    /**
     * Signs in with a social platform through the social module ("facebook", "google", ...).
     */
    public static void loginSocial(String socialType, CGCallback callback) {
        callSocial("Social.login", socialType, callback);
    }

    /**
     * Reads the signed-in social user's profile again.
     */
    public static void socialUserUpdate(String socialType, CGCallback callback) {
        callSocial("Social.userUpdate", socialType, callback);
    }

    /**
     * Only the missing social module is reported here; otherwise results and errors come through
     * the callback from the module's method, and callApi's return value is dropped.
     */
    private static void callSocial(String api, String socialType, CGCallback callback) {
        if (!isModuleEnabled("social")) {
            callback.onError(CGError.createNewError("social module is not installed"));
            return;
        }
        callApi(api, new Class<?>[]{String.class, CGCallback.class}, socialType, callback);
    }

    /**
     * The social platforms the config enables, lower case, or null without a social module.
     */
    public static List<String> getSocialTypeList() {
        if (!isModuleEnabled("social")) {
            return null;
        }
        // An enabled social module with no adapters gives an empty list, unlike the null for no
        // social module.
        List<String> types = new ArrayList<>();
        JSONArray adapters = moduleConfigs.get("social").optJSONArray("adapters");
        for (int i = 0; adapters != null && i < adapters.length(); i++) {
            types.add(adapters.optString(i).toLowerCase());
        }
        return types;
    }

    public static List<String> getSocialBindList() {
        // Returns the stored list itself, the same object setSocialBindList was given.
        return socialBindList;
    }

    public static void setSocialBindList(List<String> list) {
        socialBindList = list;
    }

    public static void logUserLogin(final String fpid) {
        // A different fpid replaces the current user with a new UserInfo holding only the id, so a
        // previous user's details don't carry over; the same fpid keeps the existing info.
        if (!fpid.equals(ContextUtils.getCurrentUser().getUid())) {
            UserInfo user = new UserInfo();
            user.update(fpid, null, null, null, null, false);
            ContextUtils.setCurrentUser(user);
        }
        LocalStorageUtils.save(ContextUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", fpid);
        // Modules hear of the login before the BI login event is sent.
        forEachModule(module -> module.onUserLogin(fpid));
        CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.login, new HashMap<String, Object>());
    }

    public static void logNewUser(final String fpid) {
        // Unlike logUserLogin, it neither changes the current user nor stores the id.
        forEachModule(module -> module.onNewUser(fpid));
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("fpid", fpid);
        CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.new_user, properties);
    }

    public static void logUserLogout() {
        // The BI logout event is sent while the current user is still set; the user is reset
        // before the modules are told.
        CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.logout, new HashMap<String, Object>());
        ContextUtils.getCurrentUser().reset();
        forEachModule(BaseModule::onUserLogout);
    }

    public static void logUserInfoUpdate(final UserInfo info) {
        // The info becomes the current user before modules are told, so a module reading
        // ContextUtils already sees it.
        ContextUtils.setCurrentUser(info);
        forEachModule(module -> module.onUserInfoUpdate(info));
        CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.user_info_update, new HashMap<String, Object>());
    }

    public static void logPayment(String productId, String orderId, String throughCargo, JSONObject paymentInfo, JSONObject gameInfo) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("product_id", productId);
        properties.put("order_id", orderId);
        properties.put("through_cargo", throughCargo);
        properties.put("payment_info", paymentInfo);
        // Only gameInfo is left out when null; the other values are put even when null.
        if (gameInfo != null) {
            properties.put("game_info", gameInfo);
        }
        CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.payment, properties);
    }

    public static void reportExceptionToCrashlytics(Exception exception) {
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    /**
     * Hands a game metric to every module and sends it as a RUM trace event, with its dimensions
     * when there are any.
     */
    public static void traceData(final String metric, final JSONObject dimension, final int value) {
        forEachModule(module -> module.onTraceData(metric, dimension, value));
        JsonObject properties = new JsonObject();
        properties.addProperty("value", value);
        if (dimension != null) {
            // The org.json dimension is parsed again from its text into a Gson tree for the RUM
            // event; with no dimension, value 3 gives {"value":3}.
            properties.add("dimension", JsonParser.parseString(dimension.toString()));
        }
        new RumTraceNormalEvent(metric, properties).trace();
    }

    /**
     * Asks the device-level endpoint of the config how capable this device is for the game.
     */
    public static void queryDeviceLevel(String gameName, DeviceInfo deviceInfo, final DeviceUtils.OnQueryDeviceLevel listener) {
        // Without an endpoint from the config, including before install, the listener fails at
        // once and no request is made.
        if (TextUtils.isEmpty(deviceLevelEndpoint)) {
            listener.onQueryFail();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("game_id", ContextUtils.getGameId());
        params.put("game_name", gameName);
        params.put("device_info", deviceInfo.toJson().toString());
        CGJsonRequest request = new CGJsonRequest(deviceLevelEndpoint, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject level = response.optJSONObject("data");
                // Success needs status 1 and a data object; any other reply and every request
                // error end in onQueryFail.
                if (response.optInt("status") == 1 && level != null) {
                    listener.onQuerySuccess(level);
                } else {
                    listener.onQueryFail();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onQueryFail();
            }
        });
        request.setAuth(ContextUtils.makeSignatureV3(params));
        NetworkUtils.add(request);
    }

    public static void setGameLanguage(CGLanguage language) {
        gameLanguage = language;
    }

    /**
     * The language the game set, or null when it set none.
     */
    public static String getGameLanguageCode() {
        return gameLanguage == null ? null : gameLanguage.code;
    }

    public static void startGameServer() {
        // Only forwards the session start to modules; the SDK records nothing itself.
        forEachModule(BaseModule::onSessionStart);
    }

    public static void endGameServer() {
        forEachModule(BaseModule::onSesseionEnd);
    }

    public static void registerPushNotificationListener(OnReceivePushNotificationListener listener) {
        // One listener of each kind is kept; registering again replaces it, and null clears it.
        notificationListener = listener;
    }

    public static OnReceivePushNotificationListener getNotificationListener() {
        return notificationListener;
    }

    public static void registerMarketingListener(OnReceiveMarketingMessageListener listener) {
        marketingListener = listener;
    }

    public static OnReceiveMarketingMessageListener getMarketingListener() {
        return marketingListener;
    }

    public static void registerRequestPermissionListener(OnRequestPermissionListener listener) {
        requestPermissionListener = listener;
    }
}
