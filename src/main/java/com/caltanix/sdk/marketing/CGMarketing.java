/*
 * A singleton marketing module that turns the "adapters" list in its configuration into helper
 * objects and then forwards every lifecycle, session, user and network callback to each of them.
 * initialize reads each adapter name, resolves a helper class by reflection through getHelper,
 * initializes it with its own config section, and stores it in marketingHelpers under the
 * lowercased name. Every callback method walks that shared map and calls the same method on each
 * helper. Callbacks made before initialize, or after it failed on the first adapter, reach no
 * helpers.
 */
package com.caltanix.sdk.marketing;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.LogParams;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGMarketing extends BaseModule {

    private final static String LOG_TAG = CGMarketing.class.getSimpleName();
    private final static String SUB_MODULE_VERSION = String.format("%s.%s","4.0.28",0);
    private final static CGMarketing instance = new CGMarketing();
    private static CGLogUtil mLogUtil = new CGLogUtil("marketing",LOG_TAG);

    public static CGMarketing getInstance(){
        return instance;
    }

    /**
     * Keyed by lowercased adapter name; a repeated name replaces the earlier helper, so callbacks
     * reach only the last one stored under that key.
     */
    private Map<String, BaseMarketingHelper> marketingHelpers = new HashMap<>();

    private CGMarketing(){

    }

    @Override
    public void initialize(JSONObject configParam) throws Exception{
        //初始化
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s",LOG_TAG,SUB_MODULE_VERSION)).build());
        try {
            // A missing "adapters" key throws JSONException, which the catch below swallows,
            // leaving moduleInitialized unchanged.
            JSONArray adapters = configParam.getJSONArray("adapters");
            for (int i = 0; i < adapters.length(); i++) {
                // The lowercased name is both the map key and the config key, e.g. "Push" reads
                // configParam's "push" object.
                String name = adapters.getString(i).toLowerCase();
                JSONObject config;
                // Survey模块使用空配置
                if(!"survey".equals(name)) {
                    // getJSONObject throws when an adapter has no matching config section, ending
                    // the loop for this and all later adapters.
                    config = configParam.getJSONObject(name);
                } else {
                    config = new JSONObject();
                }
                BaseMarketingHelper helper = getHelper(name);
                // The helper is stored only after its initialize returns, so a throwing helper is
                // not registered, while helpers from earlier iterations stay in the map.
                helper.initialize(config);

                marketingHelpers.put(name, helper);
            }
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + marketingHelpers.keySet()).build());
            // Reached only when every listed adapter resolved and initialized; an empty array also
            // gets here with no helpers.
            moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Despite the throws clause, failures are logged here and not rethrown to the caller.
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Marketing Module initialize failed").build());
        }
    }

    private BaseMarketingHelper getHelper(String name) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Lowercasing here keeps the package segment lowercase even when a caller passes mixed
        // case.
        name=name.toLowerCase();
        // Example: "foo" resolves to com.caltanix.sdk.marketing.foo.CGFooHelper through its
        // static getInstance. An empty name throws StringIndexOutOfBoundsException.
        String capitalName= Character.toUpperCase(name.charAt(0))+name.substring(1);
        String className = String.format("com.caltanix.sdk.marketing.%s.CG%sHelper", name, capitalName);
        // A class whose getInstance returns something other than a BaseMarketingHelper fails here
        // with ClassCastException, which initialize catches.
        return (BaseMarketingHelper)ReflectionUtils.invokeStaticMethod(className,"getInstance",null);
    }

    @Override
    public void onTraceData(String eventName, JSONObject data, int status) {
        // HashMap key order is unspecified, so helpers are called in no fixed order; an exception
        // from one helper stops the remaining helpers and propagates to the caller.
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).onTraceData(eventName,data,status);
        }
    }

    @Override
    public void onSessionStart(){
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).onSessionStart();
        }
    }

    @Override
    public void onSesseionEnd() {
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).onSesseionEnd();
        }
    }

    @Override
    public void onStart() {
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).onStart();
        }
    }

    @Override
    public void onStop() {
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).onStop();
        }
    }

    @Override
    public void onPause() {
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).onPause();
        }
    }

    @Override
    public void onResume() {
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).onResume();
        }
    }

    @Override
    public void onDestroy() {
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).onDestroy();
        }
    }

    @Override
    public void onUserLogin(String userId) {
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).onUserLogin(userId);
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).onUserInfoUpdate(userInfo);
        }
    }

    @Override
    public void onUserLogout() {
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).onUserLogout();
        }
    }

    @Override
    public void onNewUser(String userId) {
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).onNewUser(userId);
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent){
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).onInstallReferrerReceiver(context,intent);
        }
    }

    @Override
    public void netWorkConnection(final boolean isConnection) {
        // Logged once per change, before any helper sees it, even when no helpers are registered.
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("network_change:onNetWorkConnect-market").build());
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).netWorkConnection(isConnection);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The same request and result codes go to every helper, so each one must ignore codes it
        // did not start.
        Iterator it = marketingHelpers.keySet().iterator();
        while (it.hasNext()){
            marketingHelpers.get(it.next()).onActivityResult(requestCode,resultCode,data);
        }
    }
}
