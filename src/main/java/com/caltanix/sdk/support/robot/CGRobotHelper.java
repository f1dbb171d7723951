/*
 * Opens a chat with a configured messenger page and passes the signed-in player's details along.
 * initialize copies optional config values into the fields of the shared singleton, and it must
 * run before getMessengerBotState can report the chat as available. openFbMessengerApp gathers
 * uid, nickname, app id, language and product type into JSON. It Base64-encodes that JSON as the
 * ref parameter of an m.me link and hands the link to openWebPage, which sends a VIEW intent,
 * pinned to Chrome when Chrome can handle it.
 */
package com.caltanix.sdk.support.robot;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGRobotHelper extends BaseSupportHelper {

    private static final String LOG_TAG = "CGRobotHelper";
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "4.0.28", 0);

    /**
     * Only MESSENGER_STATE_AVAILABLE lets openFbMessengerApp go on; the other two states make it
     * return silently.
     */
    private static final int MESSENGER_STATE_UNAVAILABLE = -1;
    private static final int MESSENGER_STATE_UNINSTALLED = 0;
    private static final int MESSENGER_STATE_AVAILABLE = 1;

    /**
     * Created eagerly, so every caller shares the same config fields.
     */
    private static final CGRobotHelper instance = new CGRobotHelper();
    private static CGLogUtil mLogUtil = new CGLogUtil("support", CGRobotHelper.class.getSimpleName());

    private boolean ismoduleInitialized = false;
    private boolean messengerEnable = false;
    private int messengerId;
    private String messengerPage;


    public static CGRobotHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
            .logLevel(CGLog.LogLevel.d)
            .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
            .build());

        // Each key is optional, and a missing key keeps the field's current value. If a key is
        // present but cannot be converted, the JSONException leaves initialize before
        // ismoduleInitialized is set.
        if (config.has("messenger_enable"))
            messengerEnable = config.getBoolean("messenger_enable");

        if (config.has("messenger_app_id"))
            messengerId = config.getInt("messenger_app_id");

        if (config.has("messenger_page_id"))
            messengerPage = config.getString("messenger_page_id");

        ismoduleInitialized = true;
    }

    @Override
    public boolean isUserLoginRequired() {
        return true;
    }

    @ApiAnnotation(clazz = "CGRobotHelper")
    public int getMessengerBotState() {
        // Config is checked before installation, so a disabled module returns -1 even when the app
        // is missing.
        if (!ismoduleInitialized || !messengerEnable)
            return MESSENGER_STATE_UNAVAILABLE;

        if (!SystemUtil.isAppInstall("com.facebook.orca"))
            return MESSENGER_STATE_UNINSTALLED;

        return MESSENGER_STATE_AVAILABLE;
    }

    public void openFbMessengerApp(String nickname) {
        // A call without a product type sends product_type 1.
        openFbMessengerApp(nickname, 1);
    }

    @ApiAnnotation(clazz = "CGRobotHelper")
    public void openFbMessengerApp(String nickname, int productType) {

        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
            .logLevel(CGLog.LogLevel.d)
            .logs("fb messenger state: " + getMessengerBotState())
            .build());
        // The state is computed again here after the log line, so the install check runs twice per
        // call.
        if (MESSENGER_STATE_AVAILABLE != getMessengerBotState())
            return;

        String uid = ContextUtils.getCurrentUser().getUid();
        String lang = CGSdk.getGameLanguageCode();
        // A game language code, when set, goes through patternRules; otherwise the device's
        // default locale is formatted.
        lang = lang != null ? DeviceUtils.patternRules(lang) : DeviceUtils.formatLanguage(Locale.getDefault());

        // A null or empty nickname falls back to the game user name, and a null name is then sent
        // as "".
        if (TextUtils.isEmpty(nickname))
            nickname = ContextUtils.getCurrentUser().getGameUserName();

        JSONObject params = new JSONObject();
        try {
            params.put("uid", uid);
            params.put("nickname", nickname != null ? nickname : "");
            params.put("appid", messengerId);
            params.put("lang", lang);
            params.put("product_type", productType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
            .logLevel(CGLog.LogLevel.d)
            .logs("fb messenger params: " + params.toString())
            .build());
        // Base64.DEFAULT wraps output with line breaks and ends it with a newline; the next line
        // strips both so the ref stays a single line.
        String message = Base64.encodeToString(params.toString().getBytes(), Base64.DEFAULT);
        String messengerUrl = "https://m.me/" + messengerPage + "?ref=" + message.replaceAll("\r|\n", "");

        openWebPage(messengerUrl);
    }

    private void openTest() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", "12321");
        params.put("nickname", "TestUser");
        params.put("appid", "84");
        params.put("lang", "en_US");
        params.put("product_type", "1");

        JSONObject json = new JSONObject();
        try {
            json.put("uid", "123456");
            json.put("nickname", "testplayer");
            json.put("appid", 84);
            json.put("lang", "zh_CN");
            json.put("product_type", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String value = Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT);
        String url = "https://m.me/YOUR_PAGE_ID?ref=" + value.replaceAll("\r|\n", "");

        openWebPage(url);
    }

    private void openWebPage(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri contentUrl = Uri.parse(url);
        intent.setData(contentUrl);

        Activity context = ContextUtils.getCurrentActivity();
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
            .logLevel(CGLog.LogLevel.d)
            .logs("fb messenger url: " + intent.getData().toString())
            .build());

        // MATCH_DEFAULT_ONLY limits results to activities that accept the implicit VIEW intent
        // without a chooser category.
        List<ResolveInfo> info = context.getPackageManager().queryIntentActivities(intent,
            PackageManager.MATCH_DEFAULT_ONLY);
        ActivityInfo finalBrowserActivity = null;
        // The first Chrome match is taken and the search stops.
        for (ResolveInfo modelInfo : info) {
            if (modelInfo.activityInfo.packageName.equals("com.android.chrome")) {
                // 查找是否有chrome可以查看超链接内容
                finalBrowserActivity = modelInfo.activityInfo;
                break;
            }
        }
        // Without Chrome the intent stays implicit, and the system picks the handler.
        if (finalBrowserActivity != null) {// 有Chrome
            ComponentName component = new ComponentName(finalBrowserActivity.packageName,
                finalBrowserActivity.name);
            intent.setComponent(component);
        }
        // The intent starts from the current Activity, so it opens in that activity's task.
        context.startActivity(intent);
    }
}
