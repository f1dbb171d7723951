/*
 * Loads and shows Google Mobile Ads interstitials behind the AdFunction interface, keyed by ad
 * unit id, and reports every outcome to the delegate held by CGAdmobHelper. loadAd starts an
 * asynchronous load, and its success callback stores the ad in a shared map. showAd takes that
 * stored ad, attaches full-screen callbacks and shows it on the current activity. Those callbacks
 * remove the entry, so each loaded ad is shown at most once. isAdLoaded only reads the map, so an
 * id must finish loading before showAd succeeds. Paid events from a loaded ad are forwarded to
 * sendDataToBi.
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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.ConcurrentHashMap;

class AdmobInterstitialFunction implements AdFunction {

    /**
     * One static logger for the class; every log entry below is built through setBuilder or
     * setTerminalBuilder on it.
     */
    private final static CGLogUtil mLogUtil = new CGLogUtil("advertising", CGAdmobHelper.LOG_TAG);

    // Lazily initialized singleton holder
    private static class AdmobInterstitialInstance {
        /**
         * The JVM serializes class initialization, so this runs once, on the first getInstance
         * call, and every caller gets the same object.
         */
        private static final AdmobInterstitialFunction INSTANCE = new AdmobInterstitialFunction();
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private AdmobInterstitialFunction() {
    }

    public static AdmobInterstitialFunction getInstance() {
        return AdmobInterstitialInstance.INSTANCE;
    }

    /**
     * Maps each ad unit id to a loaded ad that is not yet consumed. It stays null until the first
     * loadAd, which is why isAdLoaded and the show callbacks check for null. Entries are added
     * only on a successful load while a delegate exists, and are removed when the ad is opened
     * (with a delegate), dismissed or fails to show.
     */
    private ConcurrentHashMap<String, InterstitialAd> mLoadedAd;

    @Override
    public void loadAd(final String adUnitId) {
        // Precondition: a delegate must be set before loading. Without one this throws at once and
        // no request is sent. The callbacks below check again, because the delegate can change
        // before the result arrives.
        if (null == CGAdmobHelper.getInstance().getDelegate()) {
            throw new IllegalArgumentException("AdLoadingDelegate is null error");
        }
        final Activity activity = ContextUtils.getCurrentActivity();
        // One error object serves the duplicate check, the failure callback's first line and the
        // catch block; each path sets its extra text before reporting.
        final CGError cgError = CGError.AdmobLoadingAdFail;

        if (null == mLoadedAd) {
            mLoadedAd = new ConcurrentHashMap<>();
        }

        // An id that still holds an unconsumed ad is rejected. For example, after loadAd("u1")
        // succeeds, a second loadAd("u1") reports a load failure and returns without a request.
        // Two calls made before the first load finishes both send requests, because the map is
        // only filled on success.
        if (mLoadedAd.containsKey(adUnitId)) {
            cgError.setExtra("CGAdmobHelper onInterstitialAdLoadFailure current ad has loaded");
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("advert-load-callback")
                    .errorCode(CGError.AdmobLoadingAdFail.getErrCode())
                    .logs(String.format("CGAdmobHelper onInterstitialAdLoadFailure current ad has loaded:%s, errMsg:%s",
                            adUnitId, cgError.toJsonString()))
                    .build());
            if (null != CGAdmobHelper.getInstance().getDelegate()) {
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.InterstitialAd, adUnitId, cgError);
            }
            return;
        }
        // Default request with no extra targeting or parameters.
        final AdRequest adRequest = new AdRequest.Builder().build();

        try {
            // The load is asynchronous: loadAd returns at once and the result arrives through this
            // callback.
            InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(final InterstitialAd ad) {
                    // If the delegate is gone when the ad arrives, the ad is only logged and is
                    // not stored, so isAdLoaded stays false for this id.
                    if (null != CGAdmobHelper.getInstance().getDelegate()) {
                        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .eTag("advert-load-callback")
                                .logs(String.format("CGAdmobHelper onInterstitialAdLoadSuccess :%s",
                                        adUnitId))
                                .build());

                        // The paid listener is attached before the ad is stored, so revenue from a
                        // later show of this ad is reported.
                        ad.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                // The source name is the mediation adapter class name in lower
                                // case. It stays empty when the response reports no adapter name.
                                String adsourceName = "";
                                if (ad.getResponseInfo().getMediationAdapterClassName() != null) {
                                    adsourceName = ad.getResponseInfo().getMediationAdapterClassName().toLowerCase();
                                }
                                CGAdmobHelper.getInstance().sendDataToBi("Interstitial Video", adValue, adsourceName);
                            }
                        });


                        // The ad is stored before onAdLoaded fires, so a delegate that calls
                        // isAdLoaded or showAd inside that callback finds it. If the id already
                        // has an entry, put replaces it.
                        mLoadedAd.put(adUnitId, ad);
                        CGAdmobHelper.getInstance().getDelegate().onAdLoaded(CGAdvertising.CGAdvertisingDuty.InterstitialAd, adUnitId);
                    } else {
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.d)
                                .logs(String.format("CGAdmobHelper onInterstitialAdLoadSuccess :%s,but delegate can not find"
                                        , adUnitId))
                                .build());
                    }

                }

                @Override
                public void onAdFailedToLoad(final LoadAdError loadAdError) {
                    cgError.setExtra(loadAdError.toString());
                    if (null != CGAdmobHelper.getInstance().getDelegate()) {
                        // The error sent to the delegate carries the SDK's LoadAdError text with
                        // the prefix "admob errMsg:".
                        CGError loadError = CGError.AdmobLoadingAdFail;
                        loadError.setExtra(String.format("admob errMsg:%s", loadAdError.toString()));

                        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .eTag("advert-load-callback")
                                .errorCode(loadError.getErrCode())
                                .logs(String.format("CGAdmobHelper onInterstitialAdLoadFailure :%s, errMsg:%s",
                                        adUnitId, loadError.toJsonString()))
                                .build());

                        CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.InterstitialAd, adUnitId, loadError);
                    } else {
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onInterstitialAdLoadFailure :%s,but delegate can not find"
                                        , adUnitId))
                                .build());
                    }
                }
            });
        } catch (NullPointerException ex) {
            // Only a NullPointerException thrown synchronously by InterstitialAd.load is turned
            // into a load-failure report here; any other exception reaches the caller.
            cgError.setExtra(ex.getMessage());

            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("advert-load-callback")
                    .errorCode(cgError.getErrCode())
                    .logs(String.format("CGAdmobHelper onInterstitialAdLoadFailure :%s, errMsg:%s",
                            adUnitId, cgError.toJsonString()))
                    .build());

            if (null != CGAdmobHelper.getInstance().getDelegate()) {
                // The extra is rewritten after logging, so the log holds the raw message and the
                // delegate receives the prefixed one.
                cgError.setExtra(String.format("admob errMsg:%s", ex.getMessage()));
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty.InterstitialAd, adUnitId, cgError);
            }
            ex.printStackTrace();
        }
    }

    @Override
    public void showAd(final String adUnitId) {
        // Showing needs a stored, unconsumed ad for this id; otherwise the failure branch below
        // reports it right away.
        if (isAdLoaded(adUnitId)) {
            InterstitialAd interstitialAd = mLoadedAd.get(adUnitId);
            // A new callback is attached on each show. Because it captures this ad instance, the
            // dismiss handler's remove(key, value) only clears this ad's entry.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Dismissal clears this ad'adUnitId entry whether or not a delegate exists, so the id
                    // can be loaded again; an ad loaded again for the id meanwhile stays.
                    if (null != mLoadedAd && mLoadedAd.containsKey(adUnitId)) {
                        mLoadedAd.remove(adUnitId, interstitialAd);
                    }
                    if (null != CGAdmobHelper.getInstance().getDelegate()) {
                        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .eTag("advert-show-callback")
                                .logs(String.format("CGAdmobHelper onInterstitialAdClosed :%s",
                                        adUnitId))
                                .build());

                        CGAdmobHelper.getInstance().getDelegate().onAdClosed(CGAdvertising.CGAdvertisingDuty.InterstitialAd, adUnitId);
                    } else {
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onInterstitialAdClosed :%s,but delegate can not find"
                                        , adUnitId))
                                .build());
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(final AdError adError) {
                    // A failed show removes the entry by key alone, whatever ad it holds now, so
                    // the id can be loaded again.
                    if (null != mLoadedAd && mLoadedAd.containsKey(adUnitId)) {
                        mLoadedAd.remove(adUnitId);
                    }
                    if (null != CGAdmobHelper.getInstance().getDelegate()) {
                        CGError cgError = CGError.AdmobShowAdFail;
                        // For example, an AdError with code 1 and message "x" produces the extra
                        // "admob errCode:1, errMsg:x".
                        cgError.setExtra(String.format("admob errCode:%d, errMsg:%s", adError.getCode(), adError.getMessage()));

                        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .eTag("advert-show-callback")
                                .errorCode(cgError.getErrCode())
                                .logs(String.format("CGAdmobHelper onInterstitialAdFailedToShow :%s, errMsg:%s",
                                        adUnitId, cgError.toJsonString()))
                                .build());

                        CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.InterstitialAd, adUnitId,
                                cgError);
                    } else {
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onInterstitialAdFailedToShow :%s,but delegate can not find"
                                        , adUnitId))
                                .build());
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // When no delegate exists, the open is only logged and the entry stays until
                    // dismissal.
                    if (null != CGAdmobHelper.getInstance().getDelegate()) {
                        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.m)
                                .eTag("advert-show-callback")
                                .logs(String.format("CGAdmobHelper onInterstitialAdOpened :%s",
                                        adUnitId))
                                .build());
                        CGAdmobHelper.getInstance().getDelegate().onAdOpened(CGAdvertising.CGAdvertisingDuty.InterstitialAd, adUnitId);
                        // Removed only after onAdOpened returns, so isAdLoaded(adUnitId) is still true
                        // inside that callback. This removal runs only when a delegate exists;
                        // otherwise the dismiss callback removes the entry. The map is non-null
                        // here because showAd only gets this far after isAdLoaded returned true.
                        mLoadedAd.remove(adUnitId);
                    } else {
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("CGAdmobHelper onInterstitialAdOpened :%s,but delegate can not find"
                                        , adUnitId))
                                .build());
                    }
                }
            });

            // The ad is shown on the activity current at show time, which can differ from the one
            // passed to load.
            interstitialAd.show(ContextUtils.getCurrentActivity());
        } else {
            // Nothing was stored for this id: it was never loaded, its load failed, it is still
            // loading, or it was already consumed. The map is left untouched.
            CGError cgError = CGError.AdmobShowAdFail;
            cgError.setExtra(String.format("interstitial ad or list was empty, %s unloading or loading fail.", adUnitId));

            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .eTag("advert-show-callback")
                    .errorCode(cgError.getErrCode())
                    .logs(String.format("CGAdmobHelper showAd fail :%s, errMsg:%s",
                            adUnitId, cgError.toJsonString()))
                    .build());

            // Unlike loadAd, showAd does not throw when no delegate exists; the failure is only
            // logged.
            if (null != CGAdmobHelper.getInstance().getDelegate()) {
                CGAdmobHelper.getInstance().getDelegate().onAdFailedToShow(CGAdvertising.CGAdvertisingDuty.InterstitialAd, adUnitId, cgError);
            }
        }
    }

    @Override
    public boolean isAdLoaded(String adUnitId) {
        // Before the first loadAd the map does not exist, so every id counts as not loaded.
        if (null == mLoadedAd) {
            return false;
        }
        // ConcurrentHashMap holds no null values, so a non-null get means an entry exists. A null
        // id makes get throw NullPointerException.
        return mLoadedAd.get(adUnitId) != null;
    }
}
