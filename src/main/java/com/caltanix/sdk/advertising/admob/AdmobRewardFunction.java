/*
 * Loads, caches and shows AdMob rewarded ads by ad unit id, and passes each load, show, close and
 * reward result to the delegate held by CGAdmobHelper as RewardAd events. One instance, reached
 * through getInstance, owns a ConcurrentHashMap from unit id to loaded RewardedAd. loadAd fills it
 * from the SDK load callback, isAdLoaded reads it, and showAd takes an entry out that the
 * full-screen callbacks later remove. A unit must have loaded before showAd can display it, and it
 * can be loaded again once its entry is gone. Failures are logged and sent to the delegate as
 * CGError values with a descriptive extra.
 */
package com.caltanix.sdk.advertising.admob;

import android.app.Activity;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.advertising.AdFunction;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.concurrent.ConcurrentHashMap;

/**
 * @note 绑定适配adunit和ad实例、调用adapter接口调用广告
 */
class AdmobRewardFunction implements AdFunction {
    /**
     * Static logger built with the "advertising" label and CGAdmobHelper.LOG_TAG; every message in
     * this class goes through it.
     */
    private static final CGLogUtil mLogUtil = new CGLogUtil("advertising", CGAdmobHelper.LOG_TAG);

    /**
     * The ad being shown. showAd sets it from the map just before it attaches callbacks and calls
     * show, and nothing else reads it. It is not cleared after the ad closes.
     */
    private RewardedAd rewardedAd;

    //聚合多个广告
    private ConcurrentHashMap<String, RewardedAd> rewardedAdHM;

    /**
     * Private, so the holder class below creates the only instance.
     */
    private AdmobRewardFunction() {
    }


    /**
     * Returns the singleton. The JVM initialises AdmobRewardInstance, and with it INSTANCE, on the
     * first call, and class initialisation runs only once even with concurrent callers.
     */
    public static AdmobRewardFunction getInstance() {
        return AdmobRewardInstance.INSTANCE;
    }

    private static class AdmobRewardInstance {
        private static final AdmobRewardFunction INSTANCE = new AdmobRewardFunction();
    }

    /**
     * Requests a rewarded ad for adUnitId unless one is already cached. The result is reported
     * later through the delegate's onAdLoaded or onAdFailedToLoad, not returned. adUnitId must be
     * non-null, because ConcurrentHashMap rejects null keys with NullPointerException.
     */
    @Override
    public void loadAd(String adUnitId) {
        // Stops here because every result is reported through the delegate, so without one no
        // caller could learn the outcome.
        if (CGAdmobHelper.getInstance().getDelegate() == null) {
            throw new IllegalArgumentException("AdLoadingDelegate is null error");
        }
        // The map is created on the first load, so showAd and isAdLoaded must handle it being null
        // until then.
        if (this.rewardedAdHM == null) {
            this.rewardedAdHM = new ConcurrentHashMap<>();
        }
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        final CGError cgError = CGError.AdmobLoadingAdFail;
        //防止重复多次load一个广告，adapter不进行逻辑处理
        if (this.rewardedAdHM.containsKey(adUnitId)) {
            // A unit has a key only after a load has succeeded and until showAd's callbacks remove
            // it, so a cached unit is refused instead of requested twice. A request still in
            // flight has no entry yet, so it does not block another call.
            cgError.setExtra("CGAdmobHelper onRewardedAdLoadFailure current ad has loaded");
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("advert-load-callback")
                    .errorCode(cgError.getErrCode())
                    .logs(String.format("CGAdmobHelper onRewardedAdLoadFailure current ad has loaded:%s, errMsg:%s", adUnitId, cgError.toJsonString()))
                    .build());

            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, cgError);
            }
        } else {
            // A default request with no extra targeting.
            AdRequest adRequest = new AdRequest.Builder().build();
            try {
                // The SDK answers asynchronously with either onAdFailedToLoad or onAdLoaded. A
                // NullPointerException thrown by the load call itself is caught below and reported
                // as a load failure.
                RewardedAd.load(currentActivity, adUnitId, adRequest,
                        new RewardedAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // Handle the error.
                                cgError.setExtra(loadAdError.toString());
                                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.e)
                                        .eTag("advert-load-callback")
                                        .errorCode(cgError.getErrCode())
                                        .logs(String.format("CGAdmobHelper onRewardedAdLoadFailure :%s, errMsg:%s", adUnitId, cgError.toJsonString()))
                                        .build());

                                if (CGAdmobHelper.getInstance().getDelegate() != null) {
                                    // This local hides the outer cgError but reads the same
                                    // CGError.AdmobLoadingAdFail value. The logged extra is
                                    // replaced by the "admob errMsg:" form before the delegate
                                    // receives it.
                                    final CGError cgError = CGError.AdmobLoadingAdFail;
                                    cgError.setExtra(String.format("admob errMsg:%s", loadAdError.toString()));
                                    CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, cgError);
                                } else {
                                    // No entry is stored on failure, so the unit stays unloaded
                                    // and loadAd may be called for it again.
                                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                            .logLevel(CGLog.LogLevel.e)
                                            .logs(String.format("CGAdmobHelper onRewardedAdLoadFailure :%s,but delegate can not find", adUnitId))
                                            .build());
                                }
                            }

                            @Override
                            public void onAdLoaded(final RewardedAd loadedAd) {
                                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.m)
                                        .eTag("advert-load-callback")
                                        .logs(String.format("CGAdmobHelper onRewardedAdLoadSuccess :%s", adUnitId))
                                        .build());

                                // The delegate is read again at callback time. If there is none,
                                // the loaded ad is dropped: it is neither stored nor reported, so
                                // isAdLoaded stays false for the unit.
                                if (CGAdmobHelper.getInstance().getDelegate() != null) {
                                    // Revenue reporting is attached only if CGAdmobHelper has
                                    // sending to BI enabled when the ad loads. The flag is not
                                    // checked again for each paid event.
                                    if (CGAdmobHelper.getInstance().isSendDataToBi()) {
                                        // The listener reads this load's ad, not the rewardedAd
                                        // field: showAd changes the field, so it could point to
                                        // another unit's ad by the time a paid event arrives.
                                        loadedAd.setOnPaidEventListener(new OnPaidEventListener() {
                                            @Override
                                            public void onPaidEvent(AdValue adValue) {
                                                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                                        .logLevel(CGLog.LogLevel.m)
                                                        .logs(String.format("CGAdmobHelper onPaidEvent :%s,ClassName:%s", adUnitId, loadedAd.getResponseInfo().getMediationAdapterClassName()))
                                                        .build());

                                                // Stays empty when the response names no mediation
                                                // adapter. Otherwise the name is lower-cased and
                                                // sent with the "Rewarded Video" format and the
                                                // SDK's AdValue.
                                                String adapterClassName = "";
                                                if (loadedAd.getResponseInfo().getMediationAdapterClassName() != null) {
                                                    adapterClassName = loadedAd.getResponseInfo().getMediationAdapterClassName().toLowerCase();
                                                }
                                                CGAdmobHelper.getInstance().sendDataToBi("Rewarded Video", adValue, adapterClassName);
                                            }
                                        });
                                    }
                                    // Stored before the delegate is told, so a delegate that calls
                                    // isAdLoaded or showAd from onAdLoaded already finds the ad.
                                    AdmobRewardFunction.this.rewardedAdHM.put(adUnitId, loadedAd);
                                    //表明此个adunit下的广告请求成功
                                    CGAdmobHelper.getInstance().getDelegate().onAdLoaded(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId);

                                } else {
                                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                            .logLevel(CGLog.LogLevel.e)
                                            .logs(String.format("CGAdmobHelper onRewardedAdLoadSuccess :%s,but delegate can not find", adUnitId))
                                            .build());
                                }
                            }
                        });
            } catch (NullPointerException npe) {
                // Handle the error.
                cgError.setExtra(npe.getMessage());
                // Reported like an SDK load failure, but the extra holds the exception message and
                // the stack trace is also printed. No entry is stored.
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .eTag("advert-load-callback")
                        .errorCode(cgError.getErrCode())
                        .logs(String.format("CGAdmobHelper onRewardedAdLoadFailure :%s, errMsg:%s", adUnitId, cgError.toJsonString()))
                        .build());

                if (CGAdmobHelper.getInstance().getDelegate() != null) {
                    cgError.setExtra(String.format("admob errMsg:%s", npe.getMessage()));
                    CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, cgError);
                }
                npe.printStackTrace();
            }
        }
    }

    /**
     * Shows the cached ad for adUnitId on the current activity. If the map is missing, empty or
     * has no ad for the unit, it reports onAdFailedToShow and returns; those cases differ only in
     * the extra text. Later events (opened, failed, dismissed, rewarded) reach the delegate
     * through the callbacks attached below.
     */
    @Override
    public void showAd(String adUnitId){
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        final CGError cgError = CGError.AdmobShowAdFail;
        if(this.rewardedAdHM !=null && this.rewardedAdHM.size()>0){
            // The callbacks and show call below use the field.
            rewardedAd = this.rewardedAdHM.get(adUnitId);
            if(rewardedAd == null){
                cgError.setExtra(String.format("rewardedAd was empty ,%s unloading or loading fail.", adUnitId));
                if (CGAdmobHelper.getInstance().getDelegate() != null) {
                    CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, cgError);
                }
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .eTag("advert-show-callback")
                        .errorCode(cgError.getErrCode())
                        .logs(String.format("CGAdmobHelper showAd fail :%s, errMsg:%s", adUnitId, cgError.toJsonString()))
                        .build());
                return;
            }
        }else{
            cgError.setExtra(String.format("rewardedAdHM was empty, %s unloading or loading fail.", adUnitId));
            if (CGAdmobHelper.getInstance().getDelegate() != null) {
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, cgError);
            }
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("advert-show-callback")
                    .errorCode(cgError.getErrCode())
                    .logs(String.format("CGAdmobHelper showAd fail :%s, errMsg:%s", adUnitId, cgError.toJsonString()))
                    .build());
            return;
        }

        // Local copy for the dismiss callback, which must compare against this ad even if a later
        // showAd reassigns the rewardedAd field.
        final RewardedAd shownAd = rewardedAd;
        // Attached before show() is called, so the opened, failed and dismissed events of this
        // display all reach these callbacks.
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .eTag("advert-show-callback")
                        .logs(String.format("CGAdmobHelper onRewardedAdOpened :%s", adUnitId))
                        .build());

                // Removing the entry on open lets loadAd fetch a fresh ad for the unit while this
                // one is still on screen. With no delegate the entry stays until the dismiss
                // callback removes it.
                if (CGAdmobHelper.getInstance().getDelegate() != null) {
                    CGAdmobHelper.getInstance().getDelegate().onAdOpened(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId);
                    AdmobRewardFunction.this.rewardedAdHM.remove(adUnitId);
                } else {
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.e)
                            .logs(String.format("CGAdmobHelper onRewardedAdOpened :%s,but delegate can not find", adUnitId))
                            .build());
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                if(AdmobRewardFunction.this.rewardedAdHM.containsKey(adUnitId)){
                    AdmobRewardFunction.this.rewardedAdHM.remove(adUnitId);
                }
                // The outer error keeps both the admob code and message for the log. For example,
                // code 3 with message "x" logs the extra "admob errCode:3, errMsg:x".
                cgError.setExtra(String.format("admob errCode:%d, errMsg:%s", adError.getCode(), adError.getMessage()));
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .eTag("advert-show-callback")
                        .errorCode(cgError.getErrCode())
                        .logs(String.format("CGAdmobHelper onRewardedAdFailedToShow :%s, errMsg:%s", adUnitId, cgError.toJsonString()))
                        .build());

                if (CGAdmobHelper.getInstance().getDelegate() != null) {
                    // Reads the same AdmobShowAdFail value as the outer cgError, so the extra
                    // becomes only the message, "x" in the example above, before the delegate
                    // receives it.
                    CGError cgError = CGError.AdmobShowAdFail;
                    cgError.setExtra(adError.getMessage());

                    CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId, cgError);
                } else {
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.e)
                            .logs(String.format("CGAdmobHelper onRewardedAdFailedToShow :%s,but delegate can not find", adUnitId))
                            .build());
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // The entry may already be gone after onAdShowedFullScreenContent, so the removal
                // is guarded; an ad loaded again for the unit meanwhile stays.
                if(AdmobRewardFunction.this.rewardedAdHM.containsKey(adUnitId)){
                    AdmobRewardFunction.this.rewardedAdHM.remove(adUnitId, shownAd);
                }
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .eTag("advert-show-callback")
                        .logs(String.format("CGAdmobHelper onRewardedAdClosed :%s", adUnitId))
                        .build());

                if (CGAdmobHelper.getInstance().getDelegate() != null) {
                    CGAdmobHelper.getInstance().getDelegate().onAdClosed(CGAdvertising.CGAdvertisingDuty.RewardAd, adUnitId);
                } else {
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.e)
                            .logs(String.format("CGAdmobHelper onRewardedAdClosed :%s,but delegate can not find", adUnitId))
                            .build());
                }
            }
        });

        // Uses the activity that was current when showAd began. The reward listener is separate
        // from the full-screen callback, so onRewarded and onAdClosed arrive by different paths in
        // the order the SDK chooses.
        rewardedAd.show(currentActivity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                // Handle the reward.
                if (CGAdmobHelper.getInstance().getDelegate() != null) {
                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .eTag("advert-reward-callback")
                            .logs(String.format("CGAdmobHelper onRewardedAdCompleted amount:%d,label:%s", rewardItem.getAmount(), rewardItem.getType()))
                            .build());
                    // Passes the SDK's reward type and amount on unchanged, with the unit id. With
                    // no delegate the reward is only logged.
                    CGAdmobHelper.getInstance().getDelegate().onRewarded(rewardItem.getType(), rewardItem.getAmount(), adUnitId);
                } else {
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.e)
                            .logs(String.format("CGAdmobHelper onRewardedAdCompleted :%s,but delegate can not find", adUnitId))
                            .build());
                }
            }
        });
    }

    /**
     * True only while a loaded ad for the unit is in the map. It is false before any load, after a
     * failed load or one that finished with no delegate, and after the shown ad fails to show, is
     * dismissed, or opens with a delegate set.
     */
    @Override
    public boolean isAdLoaded(String adUnitId) {
        if(this.rewardedAdHM == null){
            return false;
        }
        return this.rewardedAdHM.get(adUnitId)!=null;
    }
}
