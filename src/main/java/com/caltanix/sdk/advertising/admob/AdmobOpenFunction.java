/*
 * Loads and shows AdMob app-open ads, keeping loaded ads in a map keyed by ad unit id and passing
 * load, show, close and revenue events to the CGAdmobHelper delegate. One instance is built
 * lazily. Its constructor starts MobileAds, tracks the foreground activity through activity
 * callbacks and observes the process lifecycle. When the process is created and a saved config
 * marks the open ad as enabled, the stored unit id is loaded, and the isOncreate flag makes the
 * load callback show it at once. An id must leave the cache, by being shown, dismissed or failing
 * to show, before loadAd accepts it again; isShowingAd blocks a second show while one is on
 * screen.
 */
package com.caltanix.sdk.advertising.admob;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.advertising.AdFunction;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as ad function, process lifecycle observer and activity callback receiver at once, so the
 * same instance that loads ads also knows which activity to show them in.
 */
class AdmobOpenFunction implements AdFunction, LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final CGLogUtil mLogUtil = new CGLogUtil("advertising",
            CGAdmobHelper.LOG_TAG);
    private Application application;
    /**
     * Ads that are loaded but not yet shown, by unit id. The map is created on the first loadAd
     * call, so readers must allow null; entries leave on show, dismiss or failure to show.
     */
    private ConcurrentHashMap<String, AppOpenAd> mLoadedAd;

    /**
     * Filled as a side effect of isStateOpened from the saved config; it stays null until a config
     * file has been read.
     */
    private String currentAdUnitId;
    /**
     * True only between a process-start load and its result. It tells onAdLoaded to show the ad at
     * once, and both load callbacks clear it.
     */
    private boolean isOncreate;
    /**
     * Held weakly so the activity can still be collected after it is destroyed; get() then returns
     * null.
     */
    private WeakReference<Activity> currentWeakAct;

    /**
     * Set when an ad reaches the screen and cleared on dismissal; showAd refuses while it is true.
     */
    private boolean isShowingAd;

    // 1. 初始化 2. 保存广告 3. 监听展示事件回调 4. 监听app状态

    private AdmobOpenFunction() {
        // May be null; the activity callbacks are then not registered, and only the initial
        // activity from ContextUtils is known.
        application = ContextUtils.getApplication();

        if (null != application)
            application.registerActivityLifecycleCallbacks(this);
        // The game activity may have been created before the SDK was set up.
        setCurrentActivity(ContextUtils.getCurrentActivity());

        // The delegate is looked up when initialization completes, not now, so a delegate set
        // after construction still receives onAdInited.
        MobileAds.initialize(application, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                if (CGAdmobHelper.getInstance().getDelegate() != null) {
                    CGAdmobHelper.getInstance().getDelegate().onAdInited(CGAdvertising.CGAdvertisingType.AdmobAd);
                }
            }
        });

        // 监听app状态
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }


    /**
     * Holder idiom: the JVM runs the static initializer once, on the first getInstance call, so
     * construction is lazy and happens a single time even across threads.
     */
    private static class AdmobOpenInstance {
        private static final AdmobOpenFunction INSTANCE = new AdmobOpenFunction();
    }

    public static AdmobOpenFunction getInstance() {
        return AdmobOpenInstance.INSTANCE;
    }

    /**
     * 进程创建时, 若开屏广告已开启则加载并展示
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        // isStateOpened runs first and fills currentAdUnitId from the config, so the emptiness
        // check sees the saved id; swapping the operands would test the old field value.
        // ProcessLifecycleOwner replays ON_CREATE to an observer added later, so this can run
        // while the constructor registers itself.
        if (isStateOpened() && !TextUtils.isEmpty(currentAdUnitId)) {
            isOncreate = true;
            loadAd(currentAdUnitId);
        } else {
            // Fault tolerance
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs(String.format("current ad id: %s, state: %s", currentAdUnitId,isStateOpened())).build());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Keeps the newest created activity as the show target until a later create or resume
        // replaces it.
        setCurrentActivity(activity);
    }

    /**
     * @param adUnitId admob ad unit id
     */
    @Override
    public void loadAd(String adUnitId) {
        // 请求广告
        AdRequest request = new AdRequest.Builder().build();

        // loadAd is the only place the map is built, so isAdLoaded and the show callbacks must
        // allow it to be null.
        if (mLoadedAd == null) {
            mLoadedAd = new ConcurrentHashMap<>();
        }

        // A request for an id that is still cached is rejected and reported as a load failure
        // without calling the SDK. Once the ad is shown or fails to show, the id can be loaded
        // again.
        if (mLoadedAd.containsKey(adUnitId)){
            // 当前广告已在缓存, 现在无法再次请求同一id
            CGError cgError = CGError.AdmobLoadingAdFail;
            cgError.setExtra("CGAdmobHelper onOpenedAdFailedToLoad current ad has loaded");

            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("advert-load-callback")
                    .errorCode(CGError.AdmobLoadingAdFail.getErrCode())
                    .logs(String.format("CGAdmobHelper onOpenedAdFailedToLoad current ad has loaded:%s, errMsg:%s",
                            adUnitId, cgError.toJsonString()))
                    .build());

            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(
                        CGAdvertising.CGAdvertisingDuty.OpenAd, adUnitId, cgError);
            }
            return;
        }

        try {
            // 载入广告
            AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd appOpenAd) {
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGAdmobHelper.getInstance().getDelegate().onAdLoaded(
                                CGAdvertising.CGAdvertisingDuty.OpenAd, adUnitId);
                    }
                    // Stored before the possible showAd call, because showAd reads the ad back
                    // from the map through isAdLoaded.
                    mLoadedAd.put(adUnitId, appOpenAd);
                    // Auto-show happens only for the load started by onCreate. The flag is cleared
                    // afterwards, so later loads wait for an explicit showAd.
                    if (isOncreate) showAd(adUnitId);
                    isOncreate = false;

                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .eTag("advert-load-callback")
                            .logs(String.format("CGAdmobHelper onOpenAdLoadSuccess :%s", adUnitId))
                            .build());

                    // Revenue events for this ad go to BI under the label Open Video.
                    appOpenAd.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(AdValue adValue) {
                            // The mediation adapter class name is lowercased, or an empty string
                            // is used when the response names none.
                            final String adapterName = appOpenAd.getResponseInfo().getMediationAdapterClassName() != null ?
                                    appOpenAd.getResponseInfo().getMediationAdapterClassName().toLowerCase() : "";
                            CGAdmobHelper.getInstance().sendDataToBi("Open Video", adValue, adapterName);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Cleared on failure too, so a later successful manual load is not shown
                    // automatically.
                    isOncreate = false;

                    // With a delegate set, the failure is logged to rum and the terminal and then
                    // passed on; without one, only a terminal error line is written.
                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGError cgError = CGError.AdmobLoadingAdFail;
                        cgError.setExtra(String.format("admob errMsg:%s", loadAdError.toString()));

                        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .eTag("advert-load-callback")
                                .errorCode(cgError.getErrCode())
                                .logs(String.format("CGAdmobHelper onOpenedAdFailedToLoad :%s, errMsg:%s",
                                        adUnitId, cgError.toJsonString()))
                                .build());
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onOpenedAdFailedToLoad :%s, errMsg:%s",
                                        adUnitId, cgError.toJsonString()))
                                .build());

                        CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(
                                CGAdvertising.CGAdvertisingDuty.OpenAd, adUnitId, cgError);
                    } else {
                        // The delegate is not set by the developer
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onOpenedAdFailedToLoad :%s,but delegate can not find",
                                        adUnitId))
                                .build());
                    }
                }
            };
            // Portrait orientation is fixed for every request, and results arrive through
            // loadCallback rather than a return value.
            AppOpenAd.load(application, adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
        } catch (NullPointerException e) {
            // A NullPointerException thrown while starting the load becomes the same
            // AdmobLoadingAdFail report. The delegate receives the message prefixed with admob
            // errMsg, while the rum log carries the bare message.
            CGError cgError = CGError.AdmobLoadingAdFail;
            cgError.setExtra(e.getMessage());

            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("advert-load-callback")
                    .errorCode(cgError.getErrCode())
                    .logs(String.format("CGAdmobHelper onOpenedAdFailedToLoad :%s, errMsg:%s", adUnitId, cgError.toJsonString()))
                    .build());

            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                cgError.setExtra(String.format("admob errMsg:%s", e.getMessage()));
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(
                        CGAdvertising.CGAdvertisingDuty.OpenAd, adUnitId, cgError);
            }
            e.printStackTrace();
        }
    }

    /**
     * 展示已缓存的广告
     *
     * @param adUnitId admob ad unit id
     */
    @Override
    public void showAd(String adUnitId) {
        // Shows only when this id has a cached ad and no open ad is on screen; otherwise the else
        // branch reports AdmobShowAdFail and leaves the cache untouched.
        if (isAdLoaded(adUnitId) && !isShowingAd) {
            // Captured so the dismiss callback can remove exactly this ad object, by value.
            final AppOpenAd shownAd = mLoadedAd.get(adUnitId);
            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Remove this ad from the cache so isAdLoaded() returns false; an ad loaded
                    // again for the id meanwhile stays.
                    if (mLoadedAd != null && mLoadedAd.containsKey(adUnitId)) mLoadedAd.remove(adUnitId, shownAd);

                    isShowingAd = false;

                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .eTag("advert-show-callback")
                                .logs(String.format("CGAdmobHelper onOpenAdClosed :%s", adUnitId))
                                .build());

                        CGAdmobHelper.getInstance().getDelegate().onAdClosed(
                                CGAdvertising.CGAdvertisingDuty.OpenAd, adUnitId);
                    } else {
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onOpenAdClosed :%s,but delegate can not find", adUnitId))
                                .build());
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Remove from the cache so isAdLoaded() returns false.
                    if (mLoadedAd != null && mLoadedAd.containsKey(adUnitId)) mLoadedAd.remove(adUnitId);

                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        CGError cgError = CGError.AdmobShowAdFail;
                        cgError.setExtra(String.format("admob errCode:%d, errMsg:%s",
                                adError.getCode(), adError.getMessage()));

                        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .eTag("advert-show-callback")
                                .errorCode(cgError.getErrCode())
                                .logs(String.format("CGAdmobHelper onOpenAdFailedToShow :%s, errMsg:%s",
                                        adUnitId, cgError.toJsonString()))
                                .build());

                        CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(
                                CGAdvertising.CGAdvertisingDuty.OpenAd, adUnitId, cgError);
                    } else {
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onOpenAdFailedToShow :%s,but delegate can not find", adUnitId))
                                .build());
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Set before the delegate runs, so a showAd issued from inside onAdOpened is
                    // refused.
                    isShowingAd = true;
                    // Remove from the cache so isAdLoaded() returns false.
                    if (mLoadedAd != null) {
                        mLoadedAd.remove(adUnitId);
                    }

                    if (CGAdmobHelper.getInstance().getDelegate() != null) {
                        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .eTag("advert-show-callback")
                                .logs(String.format("CGAdmobHelper onOpenAdOpened :%s", adUnitId))
                                .build());

                        CGAdmobHelper.getInstance().getDelegate().onAdOpened(
                                CGAdvertising.CGAdvertisingDuty.OpenAd, adUnitId);
                    } else {
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onOpenAdOpened :%s,but delegate can not find", adUnitId))
                                .build());
                    }
                }
            };

            // The callback is attached before show so that no full-screen event is missed.
            shownAd.setFullScreenContentCallback(fullScreenContentCallback);
            // Shown in the latest created or resumed activity; this may be null if that activity
            // has been collected.
            shownAd.show(getCurrentActivity());
        } else {
            // showAd Fail
            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                // The extra names the id, so the delegate can tell which unit was missing or
                // blocked by a showing ad.
                CGError.AdmobShowAdFail.setExtra(String.format("open ad %s hasn't loaded or is showing", adUnitId));
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(
                        CGAdvertising.CGAdvertisingDuty.OpenAd, adUnitId, CGError.AdmobShowAdFail);
            }

            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("advert-show-callback")
                    .errorCode(CGError.AdmobShowAdFail.getErrCode())
                    .logs(String.format("CGAdmobHelper show open ad failed :%s, " +
                            "current ad hasn't loaded or is showing", adUnitId))
                    .build());
        }
    }

    @Override
    public boolean isAdLoaded(String adUnitId) {
        // True only when the map exists and holds an ad for this id, so an id that was never
        // loaded or was already shown gives false.
        return mLoadedAd != null && mLoadedAd.get(adUnitId) != null;
    }

    /****************** 关于activity声明周期相关 ******************/

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume also updates the target, so going back to an earlier activity makes it the show
        // target again.
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private Activity getCurrentActivity() {
        return currentWeakAct != null ? currentWeakAct.get() : null;
    }

    private void setCurrentActivity(Activity activity) {
        // Builds a new weak reference on every call; passing null makes getCurrentActivity return
        // null.
        currentWeakAct = new WeakReference<>(activity);
    }

    /**
     * Reads the open-ad config, saved in the app's private files as a serialized map, and fills
     * currentAdUnitId as a side effect. Returns false when there is no active context, no file, or
     * the read fails.
     */
    private boolean isStateOpened() {
        Context currentContext = ContextUtils.getActiveContext();
        if (currentContext == null) return false;
        boolean isOpenAdState = false;

        // The file name is the package name plus CGAdmobHelper.AD_CONFIG_SUFFIX, so each package
        // keeps its own config.
        String fileName = currentContext.getPackageName() + CGAdmobHelper.AD_CONFIG_SUFFIX;
        try {
            if (currentContext.getFileStreamPath(fileName).exists()) {
                HashMap<String, Object> admobOpenConfig = (HashMap<String, Object>)
                        ObjectStorageUtils.readState(currentContext, fileName);
                currentAdUnitId = (String) admobOpenConfig.get("adUnitId");
                // Expects the key adUnitId to hold a String and isOpen to hold a boolean; the cast
                // unboxes isOpen.
                isOpenAdState = (boolean) admobOpenConfig.get("isOpen");
            }
        } catch (IOException | ClassNotFoundException e) {
            // Read errors are printed and leave isOpenAdState false, so onCreate skips the load.
            e.printStackTrace();
        }
        return isOpenAdState;
    }
}
