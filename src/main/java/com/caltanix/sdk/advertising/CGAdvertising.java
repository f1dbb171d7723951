/*
 * Routes advertising calls from the game to per-network helper objects loaded by reflection.
 * initialize reads the "adapters" array, builds each helper from its lowercase name, initializes
 * it with the matching config object and registers it under that name. Later calls map the type
 * enum back to the same name to find the helper, and map the duty enum to a per-network function
 * object. Load, show and consent requests are posted to the main thread and report failures to the
 * single shared delegate; the loaded and initialized queries run synchronously on the caller's
 * thread. Lifecycle and login events are forwarded to every registered helper.
 */
package com.caltanix.sdk.advertising;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.LogParams;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CGAdvertising ：广告模块，实现 GDPR 征询与多联盟的 广告显示
 * <p>
 *    包含 Open打开广告/Interstitial中插页广告/Reward激励广告<br>
 * </p>
 */
public class CGAdvertising extends BaseModule {

    private static final String LOG_TAG = CGAdvertising.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "4.0.28", 0);
    /**
     * Eagerly created singleton; the private constructor keeps it the only instance.
     */
    private static final CGAdvertising instance = new CGAdvertising();
    private static CGLogUtil mLogUtil = new CGLogUtil("advertising",LOG_TAG);

    private CGAdDelegate mDelegate = null;
    /**
     * Keyed by the lowercase adapter name from the configuration, so getHelperName must produce
     * these same strings or a helper can never be reached.
     */
    private Map<String, BaseAdvertisingHelper> adHelpers = new HashMap<>();

    /**
     * 获取单例
     */
    public static CGAdvertising getInstance() {
        return instance;
    }

    private CGAdvertising() {

    }

    /**
     * 设置广告回调，并同步到各个广告联盟
     * @param delegate 广告 回调 提供
     */
    public void setDelegate(CGAdDelegate delegate) {
        if (this.mDelegate != null) {
            this.mDelegate = null;
        }
        this.mDelegate = delegate;

        // Only helpers already registered receive the delegate, because initialize does not pass
        // it on; helpers added after this call get it only if setDelegate is called again.
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).setDelegate(delegate);
        }
    }

    public CGAdDelegate getDelegate() {
        return this.mDelegate;
    }

    /**
     * Builds the per-network function class from the duty name before "Ad". For example, RewardAd
     * with helper "admob" gives com.caltanix.sdk.advertising.admob.AdmobRewardFunction,
     * obtained through its static getInstance. Returns null when the duty prefix is empty.
     */
    private AdFunction getFunction(CGAdvertisingDuty advertisingDuty, String helperName) {

        String duty = advertisingDuty.name().split("Ad")[0];
        if (TextUtils.isEmpty(duty)) {
            return null;
        }

        // The helper name's first letter is upper-cased, so "huaweiad" with RewardAd gives
        // huaweiad.HuaweiadRewardFunction.
        Object ret = ReflectionUtils.invokeStaticMethod(
                String.format("com.caltanix.sdk.advertising.%s.%c%s%sFunction", helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1), duty),
                "getInstance", null
        );

        return (AdFunction) ret;
    }

    @Override
    public void initialize(JSONObject configuration) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        // getJSONArray throws when "adapters" is missing, and that exception leaves initialize
        // without setting moduleInitialized.
        JSONArray helpers = configuration.getJSONArray("adapters");
        for (int i = 0; i < helpers.length(); i++) {

            // Each adapter is tried on its own, so a missing class or a failing helper initialize
            // is printed and skipped while the rest still load.
            try {
                // Names are lower-cased before the config lookup, so the per-adapter config key
                // must be the lowercase name: "Admob" in the array needs an "admob" object.
                String helper = helpers.getString(i).toLowerCase();
                if (configuration.has(helper)) {
                    JSONObject object = configuration.getJSONObject(helper);
                    BaseAdvertisingHelper advertisingHelper = this.getHelper(helper);
                    advertisingHelper.initialize(object);
                    // A helper is registered only after its own initialize returns without
                    // throwing.
                    adHelpers.put(helper, advertisingHelper);
                } else {
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Payment adapter config error, please check !!!").build());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + adHelpers.keySet()).build());
        // This is set even when no adapter loaded, so it marks that the configuration was read,
        // not that any helper exists.
        this.moduleInitialized = true;
    }

    /**
     * "admob" resolves to com.caltanix.sdk.advertising.admob.CGAdmobHelper, which must expose a
     * static getInstance.
     */
    private BaseAdvertisingHelper getHelper(String adapter) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String adapterLower = adapter.toLowerCase();
        Object ret = ReflectionUtils.invokeStaticMethod(
                String.format("com.caltanix.sdk.advertising.%s.CG%c%sHelper", adapterLower, Character.toUpperCase(adapterLower.charAt(0)), adapterLower.substring(1)),
                "getInstance", null
        );
        return (BaseAdvertisingHelper) ret;
    }

    private String getHelperName(CGAdvertisingType advertisingType) {
        // Any type outside the cases below maps to the empty string, which finds no helper unless
        // one was registered under that key.
        String result = "";

        switch (advertisingType) {
        case AdmobAd:
            result = "admob";
            break;
        case MopubAd:
            result = "mopub";
            break;
        // The HuaweiAd helper is looked up as "huaweiad", so the adapters array must use that
        // exact name.
        case HuaweiAd:
            result = "huaweiad";
            break;
        default:
            break;
    }

        return result;
    }

    @Override
    public void onDestroy() {
        // Lifecycle events go to every registered helper in HashMap iteration order, which is
        // unspecified; the same holds for the forwarding methods below.
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onUserLogin(String fpid) {
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).onUserLogin(fpid);
        }
    }

    @Override
    public void onUserLogout() {
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).onUserLogout();
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        // The module itself asks for no login, yet showAd below still refuses most types when no
        // user is set.
        return false;
    }

    @Override
    public void onPause() {
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String key : adHelpers.keySet()) {
            adHelpers.get(key).onResume();
        }
    }

    @Override
    public void netWorkConnection(boolean is) {
        super.netWorkConnection(is);
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("onNetWorkConnect-payment:" + is).build());
    }

    /**
     * 广告类型枚举
     */
    public enum CGAdvertisingType {
        //华为广告
        HuaweiAd,
        //MoPub广告
        MopubAd,
        //admob广告
        AdmobAd,
    }

    /**
     * 广告场景方法枚举
     */
    public enum CGAdvertisingDuty {
        //开屏广告
        OpenAd,
        //插屏广告
        InterstitialAd,
        //激励广告
        RewardAd
    }

    /**
     * 判断是否已经加载了激励视频
     *
     * @param type 激励视频的类型，请参考CGAdvertisingType
     * @param adUnitId 广告ID
     * @return 已经加载了激励视频为true，否则为false
     * @deprecated
     */
    @ApiAnnotation(clazz = "CGAdvertising")
    @Deprecated
    public boolean isRewardAdLoaded(CGAdvertisingType type, String adUnitId) {
        // Same as isAdLoaded with the RewardAd duty, but without the log line.
        return this.invokeReturnMethodWrapper("isAdLoaded", CGAdvertisingDuty.RewardAd, type, adUnitId);
    }

    /**
     * 加载激励视频
     * @param type 激励视频的类型
     * @param adUnitId 广告ID ，请到负责人广告联盟账户 创建 对应广告 获取
     */
    @ApiAnnotation(clazz = "CGAdvertising")
    @Deprecated
    public void loadRewardAd(CGAdvertisingType type, String adUnitId) {
        this.invokeMethodWrapper("load", CGAdvertisingDuty.RewardAd, type, adUnitId);
    }

    /**
     * 展示激励视频
     * @param type 激励视频的类型，请参考CGAdvertisingType
     * @param adUnitId 广告ID ，请到负责人广告联盟账户 创建 对应广告 获取
     * @deprecated
     */
    @ApiAnnotation(clazz = "CGAdvertising")
    @Deprecated
    public void showRewardAd(CGAdvertisingType type, String adUnitId) {
        this.invokeMethodWrapper("show", CGAdvertisingDuty.RewardAd, type, adUnitId);
    }

    /**
     * 判断某种类型的广告是否已经载入
     *
     * @param adFunction 广告应用场景
     * @param adType 广告类型
     * @param adUnitId 广告ID
     * @return 如果已经载入,返回true，否则返回false
     */
    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isAdLoaded(CGAdvertisingDuty adFunction,CGAdvertisingType adType,String adUnitId) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("invoke method: isAdLoaded, invoke function: %s, type: %s, id: %s", adFunction.name(), adType.name(), adUnitId)).build());
        // Returns false when the type has no registered helper or when the duty's function class
        // resolves to null.
        return this.invokeReturnMethodWrapper("isAdLoaded", adFunction, adType, adUnitId);
    }

    /**
     * 判断广告模块是否初始化
     * @param adType 广告方式
     * @return 如果已经初始化，返回true，否则返回false
     */
    @ApiAnnotation(clazz = "CGAdvertising")
    public boolean isModuleInstalled(CGAdvertisingType adType) {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("invoke method: isModuleInstalled, invoke type: %s", adType.name())).build());
        // A null duty is accepted here, since the isModuleInitialized path never resolves a
        // function.
        return this.invokeReturnMethodWrapper("isModuleInitialized", null, adType, null);
    }

    /**
     *
     * 加载指定类型和ID的广告
     * @param adFunction 广告应用场景
     * @param adType 广告方式
     * @param adUnitId 广告ID， 请到负责人广告联盟账户 创建 对应广告 获取
     */
    @ApiAnnotation(clazz = "CGAdvertising")
    public void loadAd(CGAdvertisingDuty adFunction, CGAdvertisingType adType, String adUnitId) {
        this.invokeMethodWrapper("load", adFunction, adType, adUnitId);
    }

    /**
     * 展示指定类型和ID的广告
     * @param advertisingDuty 广告应用场景类型，分为激励广告、插屏广告、开屏广告
     * @param adType 广告类型
     * @param adUnitId 广告ID，请到负责人广告联盟账户 创建 对应广告 获取
     */
    @ApiAnnotation(clazz = "CGAdvertising")
    public void showAd(CGAdvertisingDuty advertisingDuty, CGAdvertisingType adType, String adUnitId) {

        // Every type except HuaweiAd needs a current user. Otherwise the call stops before the
        // main-thread hop and reports AdmobShowAdFailNotLogin synchronously, whatever the network.
        if (ContextUtils.getCurrentUser() == null && !CGAdvertisingType.HuaweiAd.equals(adType)) {
            if (this.mDelegate != null) {
                this.mDelegate.onAdFailedToShow(advertisingDuty, adUnitId, CGError.AdmobShowAdFailNotLogin);
            }
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("showAd error: %s, function: %s, type: %s, id: %s", CGError.AdmobShowAdFailNotLogin.toJsonString(), advertisingDuty.name(), adType.name(), adUnitId)).build());
            return;
        }


        this.invokeMethodWrapper("show", advertisingDuty, adType, adUnitId);
    }

    /**
     * 检测指定类别 广告是否需要弹窗征询 eu用户广告准入
     * @param adType 广告类型
     */
    @ApiAnnotation(clazz = "CGAdvertising")
    public void isShowGDPR(CGAdvertisingType adType) {
        // Consent calls reuse the invoke path with the RewardAd duty and a fixed unit ID, so the
        // empty-ID check passes; a reward function for the network must still resolve, or the
        // request never reaches the helper.
        this.invokeMethodWrapper("shouldShowGDPRDialog", CGAdvertisingDuty.RewardAd, adType, "0101");
    }

    /**
     * 指定类别 广告弹窗征询 eu用户广告准入
     * @param adType 广告类型
     */
    @ApiAnnotation(clazz = "CGAdvertising")
    public void showGDPRDialog(CGAdvertisingType adType) {
        this.invokeMethodWrapper("showGDPRDialog", CGAdvertisingDuty.RewardAd, adType, "0101");
    }

    /**
     * 在主线程运行
     * @param run 运行
     */
    private void runInMain(Runnable run) {
        // The runnable is posted even when the caller is already on the main thread, so the work
        // always runs later, never inline.
        new Handler(Looper.getMainLooper()).post(run);
    }

    private boolean invokeReturnMethodWrapper(final String methodName, final CGAdvertisingDuty advertisingDuty,final CGAdvertisingType type, final String adUnitId) {

        String helperName = this.getHelperName(type);
        BaseAdvertisingHelper advertisingHelper = this.adHelpers.get(helperName);
        // Runs on the caller's thread, unlike invokeMethodWrapper.
        if (advertisingHelper == null) return false;

        switch (methodName) {
        case "isAdLoaded":
            AdFunction function = this.getFunction(advertisingDuty, helperName);
            if (function != null) return advertisingHelper.isAdLoaded(function,adUnitId);
            break;
        case "isModuleInitialized":
            return advertisingHelper.isModuleInitialized();
        default:
            break;
        }

        // Reached when the function is null or the method name is unknown.
        return false;
    }

    private void invokeMethodWrapper(final String methodName,final CGAdvertisingDuty advertisingDuty,final CGAdvertisingType type, final String adUnitId) {

        // This log reads advertisingDuty.name() and type.name(), so every caller of this method
        // must pass a non-null duty and type.
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("invoke method: %s, function: %s, type: %s, id: %s", methodName, advertisingDuty.name(), type.name(), adUnitId)).build());
        this.runInMain(new Runnable() {
            @Override
            public void run() {
                // The empty-ID check runs before any helper lookup and reports through
                // onAdFailedToLoad whatever methodName was, using an error chosen per network.
                if (TextUtils.isEmpty(adUnitId)) {
                    CGError error = null;
                    switch (type) {
                        case AdmobAd:
                            error = CGError.AdmobIdNullError;
                            break;
                        case MopubAd:
                            error = CGError.MopubIdNullError;
                            break;
                        case HuaweiAd:
                            error = CGError.HuaWeiIdNullError;
                            break;
                    }

                    if (error != null && mDelegate != null) {
                        mDelegate.onAdFailedToLoad(advertisingDuty, adUnitId, error);
                    }
                    return;
                }

                String helperName = getHelperName(type);
                BaseAdvertisingHelper advertisingHelper = adHelpers.get(helperName);
                // A missing helper or a missing function falls through to the shared failure
                // report below.
                if (advertisingHelper != null) {
                    AdFunction function = getFunction(advertisingDuty, helperName);
                    if (function != null) {
                        switch (methodName) {
                        case "load":
                            advertisingHelper.loadAd(function, adUnitId);
                            break;
                        case "show":
                            advertisingHelper.showAd(function, adUnitId);
                            break;
                        case "showGDPRDialog":
                            advertisingHelper.showConsentDialog();
                            break;
                        case "shouldShowGDPRDialog":
                            advertisingHelper.shouldShowConsentDialog();
                            break;
                        default:
                            break;
                        }
                        // Returning here keeps a dispatched call, including one with an unknown
                        // method name, from also reporting failure.
                        return;
                    }
                }

                // Only load and show failures reach the delegate; consent calls that cannot be
                // routed produce no callback.
                CGError error = CGError.AdCalledFail;
                error.setExtra(String.format("current ad function not exist, %s please check it.", adUnitId));
                if (mDelegate != null) {
                    if ("load".equals(methodName)) {
                        mDelegate.onAdFailedToLoad(advertisingDuty, adUnitId, error);
                    } else if ("show".equals(methodName)) {
                        mDelegate.onAdFailedToShow(advertisingDuty, adUnitId, error);
                    }
                }

            }
        });
    }
}
