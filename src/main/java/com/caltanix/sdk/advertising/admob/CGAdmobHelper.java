/*
 * Bridges a Google Mobile Ads integration into the SDK's advertising layer, sharing one helper
 * instance through getInstance. initialize reads a JSON config, optionally starts a Pangle adapter
 * and test devices, then starts MobileAds; its async callback sets the inherited moduleInitialized
 * flag and notifies the delegate. loadAd, showAd, isAdLoaded and useOpenAd do nothing useful until
 * that flag is true. Two consent paths follow the same delegate contract: the older consent SDK
 * (PAC) reachable through the public overrides, and the User Messaging Platform (UMP) reachable
 * through showUMPConsentDialog. Paid-event revenue can be forwarded to CGBi when the config
 * enables it.
 */
package com.caltanix.sdk.advertising.admob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.advertising.AdFunction;
import com.caltanix.sdk.advertising.BaseAdvertisingHelper;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGAdmobHelper extends BaseAdvertisingHelper {
    public static final String LOG_TAG = CGAdmobHelper.class.getSimpleName();
    private final static String SUB_MODULE_VERSION = String.format("%s.%s", "4.0.28", 0);
    private final static String IS_SEND_REVENUE_TO_BI = "is_send_revenue_to_bi";
    private static final String REWARD_AD_TEST_DEVICE_LIST = "ad_test_device_list";
    private static final String PANGLE_TAG = "pangle";
    private static final String PANGLE_APPID_TAG = "pangle_app_id";
    private static final String PANGLE_ADAPTER_CLASSNAME = "com.caltanix.sdk.advertising.admob.adapter.TTAdManagerHolder";
    private static final String PANGLE_APPNAME_TAG = "pangle_app_name";
    private static final String NETWORK_TAG = "network";
    /**
     * Stays false unless the config sets is_send_revenue_to_bi, so by default sendDataToBi only
     * logs and reports nothing to CGBi.
     */
    private boolean isSendDataToBi = false;
    /**
     * When the config turns this off, initialize registers LOG_TAG with the log util as a disabled
     * report source.
     */
    private boolean enableRumReport = true;
    public String mUid = null;
    /**
     * Filled by setDelegate, or lazily from CGAdvertising in the init callback; every callback in
     * this class checks it for null before use.
     */
    private CGAdDelegate mDelegate = null;
    /**
     * Written by shouldShowUMPConsentDialog and read again inside loadUMPConsentForm, so the form
     * path must run after a status request has stored it.
     */
    private ConsentInformation mUMPInformation;
    /**
     * Built once by initPACForm and reused; later showPACConsentDialog calls only reload it.
     */
    private ConsentForm mPACForm;
    private String mPrivacyUrl;
    private JSONArray mPublisherIds;
    /**
     * Appended to the package name to form the private file that useOpenAd reads and rewrites.
     */
    public final static String AD_CONFIG_SUFFIX = "_cg_ad_config";
    private static CGLogUtil mLogUtil = new CGLogUtil("advertising", CGAdmobHelper.class.getSimpleName());
    /**
     * Holds the raw "network" array from the config, or null when absent; exposed unchanged by
     * getNetworkName.
     */
    private JSONArray mNetworkName = null;

    @Override
    public void shouldShowConsentDialog() {
        // Passes false, so this path only reports to the delegate whether a dialog is needed and
        // never loads the form.
        shouldShowPACConsentDialog(false);
    }

    @Override
    public void showConsentDialog() {
        // Goes straight to the PAC form without checking consent status first, unlike the UMP
        // entry point.
        showPACConsentDialog();
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        // Captured before any config parsing and handed to MobileAds.initialize at the end.
        final Activity activity = ContextUtils.getCurrentActivity();

        // Each optional flag keeps its field default when its key is missing; getBoolean throws if
        // the key exists but is not a boolean.
        if (config.has(IS_SEND_REVENUE_TO_BI)) {
            isSendDataToBi = config.getBoolean(IS_SEND_REVENUE_TO_BI);
        }

        if (config.has("enable_rum_report")) {
            enableRumReport = config.getBoolean("enable_rum_report");
        }

        if (!enableRumReport) {
            mLogUtil.addDisabledReport(LOG_TAG);
        }

        JSONObject pangleObject = null;
        if (config.has(PANGLE_TAG)) {
            pangleObject = config.getJSONObject(PANGLE_TAG);
        }
        // The Pangle adapter is initialized only when both app id and app name are non-empty; with
        // either missing the block is skipped silently.
        if (pangleObject != null) {
            String appId = null;
            if (pangleObject.has(PANGLE_APPID_TAG)) {
                appId = pangleObject.getString(PANGLE_APPID_TAG);
            }
            String appName = null;
            if (pangleObject.has(PANGLE_APPNAME_TAG)) {
                appName = pangleObject.getString(PANGLE_APPNAME_TAG);
            }
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appName)) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
                        .logs(String.format("CGAdmobHelper pangle app_id:%s,app_name:%s", appId, appName)).build());
                // The adapter class is looked up by name at runtime, so this file compiles without
                // a direct reference to it.
                ReflectionUtils.invokeStaticMethod(PANGLE_ADAPTER_CLASSNAME, "init", new Class[]{Context.class, String.class, String.class},
                        ContextUtils.getCurrentActivity(), appId, appName);
            }
        }

        JSONArray rewardTestDeviceList = null;
        if (config.has(REWARD_AD_TEST_DEVICE_LIST)) {
            rewardTestDeviceList = config.getJSONArray(REWARD_AD_TEST_DEVICE_LIST);
        }
        // Reset before MobileAds starts so load, show and open-ad calls are rejected until the
        // init callback sets it back to true.
        moduleInitialized = false;
        // An empty or missing list leaves the request configuration untouched; otherwise every
        // entry is read as a string and installed as a test device id.
        if (rewardTestDeviceList != null && rewardTestDeviceList.length() > 0) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.e).logType(CGLog.LogType.rum).logs(String.format("CGAdmobHelper add test device list:%s", rewardTestDeviceList.toString())).build());
            List<String> testDeviceList = new ArrayList<>();
            for (int i = 0; i < rewardTestDeviceList.length(); i++) {
                testDeviceList.add(rewardTestDeviceList.getString(i));
            }

            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDeviceList).build());
        }

        if (config.has(NETWORK_TAG)) {
            mNetworkName = config.getJSONArray(NETWORK_TAG);
        }
        // The consent flows need the publisher ids and the privacy policy URL.
        mPublisherIds = config.optJSONArray("publisher_ids");
        // Both keys are optional; a missing publisher_ids leaves null and a missing privacy_url
        // yields null rather than an empty string.
        mPrivacyUrl = config.optString("privacy_url", null);

        // Initialization completes asynchronously; initialize returns before moduleInitialized
        // becomes true.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).eTag("advert-init-callback").currentState("success").logs("CGAdmobHelper init success").build());
                moduleInitialized = true;
                // If no delegate was set yet, the global advertising delegate is adopted so
                // onAdInited still has a receiver.
                if (mDelegate == null) {
                    mDelegate = CGAdvertising.getInstance().getDelegate();
                }
                if (mDelegate != null) {
                    mDelegate.onAdInited(CGAdvertising.CGAdvertisingType.AdmobAd);
                }
            }
        });
    }

    @Override
    public void onUserLogin(String uid) {
        // Stored for other parts of the SDK; nothing in this class reads it.
        mUid = uid;
    }

    @Override
    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Created eagerly at class load; getInstance always hands back this same object.
     */
    private static final CGAdmobHelper instance = new CGAdmobHelper();

    public static CGAdmobHelper getInstance() {
        return instance;
    }

    @ApiAnnotation(clazz = "CGAdmobHelper")
    @Override
    public void loadAd(AdFunction func, String id) {
        // Calls made before the MobileAds callback are logged as errors and dropped, not queued.
        if (moduleInitialized) {
            func.loadAd(id);
        } else {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs("CGAdmobHelper hasn't init!!!").build());
        }
    }

    @ApiAnnotation(clazz = "CGAdmobHelper")
    @Override
    public void showAd(AdFunction func, String id) {
        if (moduleInitialized) {
            func.showAd(id);
        } else {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs("CGAdmobHelper hasn't init!!!").build());
        }
    }

    @ApiAnnotation(clazz = "CGAdmobHelper")
    @Override
    public boolean isAdLoaded(AdFunction func, String id) {
        if (moduleInitialized) {
            // Reports false before initialization instead of asking the ad function.
            return func.isAdLoaded(id);
        } else {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs("CGAdmobHelper hasn't init!!!").build());
            return false;
        }
    }

    @Override
    public CGAdDelegate getDelegate() {
        return mDelegate;
    }

    public JSONArray getNetworkName() {
        return mNetworkName;
    }

    public boolean isSendDataToBi() {
        return isSendDataToBi;
    }

    /**
     * Persists the open-ad preference as a serialized map rather than loading an ad directly.
     */
    public void useOpenAd(boolean enable, String id) {
        // Logs at debug level here, unlike the error level used by the other guarded calls.
        if (!moduleInitialized) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("CGAdmobHelper hasn't init!!!").build());
            return;
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("useOpenAd: state: %s, id: %s", enable, id)).build());
        Context context = ContextUtils.getActiveContext();
        // Without an active context there is no file location, so the call is abandoned.
        if (context == null) return;
        HashMap<String, Object> openDataMap = null;
        // For a package named p the file is "p_cg_ad_config" in the app's private file directory.
        String fileName = context.getPackageName() + AD_CONFIG_SUFFIX;
        File file = context.getFileStreamPath(fileName);
        if (file.exists()) {
            try {
                // Read failures are printed and leave the map null, so a fresh map replaces any
                // unreadable file.
                openDataMap = (HashMap<String, Object>) ObjectStorageUtils.readState(context, fileName);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Starts empty when the file is missing or could not be read.
        if (openDataMap == null) {
            openDataMap = new HashMap<>();
        }
        openDataMap.put("isOpen", enable);
        // Disabling only sets isOpen to false; a previously stored adUnitId stays in the map.
        if (enable)
            openDataMap.put("adUnitId", id);
        try {
            // Any write failure is printed and swallowed; the caller gets no signal.
            ObjectStorageUtils.writeState(openDataMap, context, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        // Ads here do not wait for onUserLogin before use.
        return false;
    }

    @Override
    public void setDelegate(CGAdDelegate delegate) {
        // A delegate set after initialization gets onAdInited immediately, since the MobileAds
        // callback has already fired and will not fire again.
        if (delegate != null) {
            if (isModuleInitialized()) {
                delegate.onAdInited(CGAdvertising.CGAdvertisingType.AdmobAd);
            }
        }
        mDelegate = delegate;
    }

    public void sendDataToBi(String adFormat, AdValue adValue, String adSource) {
        // Micros are converted to currency units, e.g. 1,500,000 micros become 1.5.
        double dAdValue = (float) adValue.getValueMicros() / 1E06;
        // The log always runs; the source passed in is logged as the network and "admob" as the ad
        // source.
        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).eTag("advert-earned")
                .logs(
                        String.format("Paid event of value %s AdUnit_format %s ad_source %s, in currency %s of precision %s%n from ad network %s.",
                                dAdValue,
                                adFormat,
                                "admob",
                                adValue.getCurrencyCode(),
                                adValue.getPrecisionType(),
                                adSource)
                ).build());
        // Only with is_send_revenue_to_bi enabled is the revenue map sent as an ad_revdata event.
        if (isSendDataToBi()) {
            HashMap<String, Object> revenueData = new HashMap<>();
            revenueData.put("AdUnit_format", adFormat);
            revenueData.put("publisher_revenue", dAdValue);
            // Each event gets a fresh UUID from DeviceUtils.
            revenueData.put("id", DeviceUtils.createUuid());
            revenueData.put("currency", adValue.getCurrencyCode());
            revenueData.put("network_name", adSource);//AdSourceName
            revenueData.put("ad_source", "admob");

            CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.ad_revdata, revenueData);
        }
    }

    /**
     * Marks the given device as a PAC test device and forces the EEA debug geography, which makes
     * the consent check treat this device as in the EEA.
     */
    public void addPACTestParams(String testId) {
        final Activity activity = ContextUtils.getCurrentActivity();
        com.google.ads.consent.ConsentInformation.getInstance(activity).addTestDevice(testId);
        com.google.ads.consent.ConsentInformation.getInstance(activity).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
    }

    /**
     * The result always reaches the delegate through onShouldShowDialog; with showDialog true the
     * form is also shown when consent is needed.
     */
    private void shouldShowPACConsentDialog(boolean showDialog) {
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        // With no current activity the call returns without notifying the delegate.
        if (currentActivity == null) return;
        com.google.ads.consent.ConsentInformation consentInformation = com.google.ads.consent.ConsentInformation.getInstance(currentActivity);

        if (consentInformation != null) {
            // Publisher ids from the config are converted to a string array for the request.
            consentInformation.requestConsentInfoUpdate(jsonToArray(mPublisherIds), new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).eTag("advert-should-dialog-callback")
                            .logs("onConsentInfoUpdated consentStatus:  " + consentStatus).build());

                    // A dialog is needed only when status is UNKNOWN and the request location is
                    // in the EEA or unknown; any other status reports AdShowDialogNotRequired with
                    // the status in the extra text.
                    if (ConsentStatus.UNKNOWN == consentStatus && com.google.ads.consent.ConsentInformation.getInstance(currentActivity).isRequestLocationInEeaOrUnknown()) {
                        if (mDelegate != null) {
                            mDelegate.onShouldShowDialog(true, null);
                        }
                        // Reached only on the showDialog path; shouldShowConsentDialog passes
                        // false and stops at the delegate report.
                        if (showDialog) {
                            showPACConsentDialog();
                        }
                    } else {
                        if (mDelegate != null) {
                            CGError error = CGError.AdShowDialogNotRequired;
                            error.setExtra("current state need not show: " + consentStatus);
                            mDelegate.onShouldShowDialog(false, error);
                        }
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    if (mDelegate != null) {
                        CGError error = CGError.AdShowDialogNotInit;
                        error.setExtra(errorDescription);
                        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).eTag("advert-should-dialog-callback").errorCode(error.getErrCode())
                                .logs("onFailedToUpdateConsentInfo errorDescription:  " + errorDescription).build());
                        mDelegate.onShouldShowDialog(false, error);
                    }
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs("onFailedToUpdateConsentInfo errorDescription:  " + errorDescription).build());
                }
            });
        } else {
            // Reports AdShowDialogNotInit without extra text when no consent information object
            // was returned.
            if (mDelegate != null) {
                mDelegate.onShouldShowDialog(false, CGError.AdShowDialogNotInit);
            }
        }
    }

    private void showPACConsentDialog() {
        // The form is built lazily on first show; if initPACForm leaves it null because there is
        // no activity, nothing happens.
        if (mPACForm == null) {
            initPACForm(mPrivacyUrl);
        }
        if (mPACForm != null) {
            mPACForm.load();
        }
    }

    private void initPACForm(String url) {
        final Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) return;
        URL privacyUrl = null;
        try {
            // A malformed privacy URL is printed and the form is still built with the value left
            // in privacyUrl.
            privacyUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Offers personalized, non-personalized and ad-free choices; load() triggers the listener,
        // which shows the form once loaded.
        mPACForm = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        if (mPACForm != null) {
                            // Success is reported once the form is shown from the load callback,
                            // before the user makes any choice.
                            mPACForm.show();
                            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).eTag("advert-show-dialog-callback")
                                    .logs("onConsentFormLoaded successful").build());
                            if (mDelegate != null) {
                                mDelegate.onShowDialogSuccessful();
                            }
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("showConsentDialog onConsentDialogLoaded").build());
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.

                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        if (mDelegate != null) {
                            CGError error = CGError.AdShowDialogLoadError;
                            error.setExtra(errorDescription);
                            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).eTag("advert-show-dialog-callback").errorCode(error.getErrCode())
                                    .logs("showConsentDialog onConsentDialogLoadFailed: " + errorDescription).build());
                            mDelegate.onShowDialogFail(error);
                        }
                        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs("showConsentDialog onConsentDialogLoadFailed: " + errorDescription).build());
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
    }

    /**
     * Builds UMP debug settings that force the EEA geography and register one hashed device id as
     * a test device.
     */
    private ConsentDebugSettings addUMPTestParams() {
        final Activity activity = ContextUtils.getCurrentActivity();

        return new ConsentDebugSettings.Builder(activity)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .addTestDeviceHashedId("CF810E3AC076D7BD5C987B33163C5869")
                .build();
    }

    /**
     * Mirrors the PAC check for the UMP path: always reports to the delegate, and with showDialog
     * true loads the form when consent is required.
     */
    private void shouldShowUMPConsentDialog(boolean showDialog) {
        final Activity activity = ContextUtils.getCurrentActivity();

        // Create a ConsentRequestParameters object.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .setConsentDebugSettings(addUMPTestParams())
                .build();

        // Kept in a field because loadUMPConsentForm reads the status from it.
        mUMPInformation = UserMessagingPlatform.getConsentInformation(activity);
        // A null consent object reports AdShowDialogNotInit instead of making a request.
        if (mUMPInformation != null) {
            mUMPInformation.requestConsentInfoUpdate(
                    activity,
                    params,
                    new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                        @Override
                        public void onConsentInfoUpdateSuccess() {
                            // The consent information state was updated.
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("onConsentInfoUpdateSuccess consentStatus:  " + mUMPInformation.getConsentStatus()).build());
                            // Only the REQUIRED status counts as needing a dialog; any other
                            // status reports AdShowDialogNotRequired with the status as extra
                            // text.
                            if (mUMPInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                                if (mDelegate != null) {
                                    mDelegate.onShouldShowDialog(true, null);
                                }

                                // The form is loaded only on the showDialog path and only when UMP
                                // reports one is available; otherwise the delegate has heard only
                                // onShouldShowDialog(true).
                                if (showDialog && mUMPInformation.isConsentFormAvailable()) {
                                    loadUMPConsentForm();
                                }

                            } else {
                                if (mDelegate != null) {
                                    CGError error = CGError.AdShowDialogNotRequired;
                                    error.setExtra("current state need not show: " + mUMPInformation.getConsentStatus());
                                    mDelegate.onShouldShowDialog(false, error);
                                }
                            }
                        }
                    },
                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        @Override
                        public void onConsentInfoUpdateFailure(FormError formError) {
                            // Request failures go to onShowDialogFail, not onShouldShowDialog,
                            // with the UMP error code and message packed as JSON extra text.
                            if (mDelegate != null) {
                                JSONObject extraData = new JSONObject();
                                try {
                                    extraData.put("admobErrorCode", formError.getErrorCode());
                                    extraData.put("admobErrorMsg", formError.getMessage());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                CGError error = CGError.AdShowDialogLoadError;
                                error.setExtra(extraData.toString());
                                mDelegate.onShowDialogFail(error);
                            }
                            // Handle the error.
                            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs("onConsentInfoUpdateFailure errorDescription:  " + formError.getErrorCode()).build());
                        }
                    });
        } else {
            if (mDelegate != null) {
                mDelegate.onShouldShowDialog(false, CGError.AdShowDialogNotInit);
            }
        }
    }

    /**
     * Checks the consent status first; the form is loaded and shown when consent is required.
     */
    public void showUMPConsentDialog() {
        shouldShowUMPConsentDialog(true);
    }

    /**
     * Depends on mUMPInformation having been set by shouldShowUMPConsentDialog before this runs.
     */
    private void loadUMPConsentForm() {
        final Activity activity = ContextUtils.getCurrentActivity();

        UserMessagingPlatform.loadConsentForm(activity, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(com.google.android.ump.ConsentForm consentForm) {
                // Status is checked again after loading; if consent is no longer required the form
                // is not shown and the delegate gets AdShowDialogNotRequired.
                if (mUMPInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    // The dismiss callback is empty, so the user's final choice is not reported.
                    consentForm.show(activity, new com.google.android.ump.ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {

                        }
                    });
                    // Success is reported right after show is called, not after the user dismisses
                    // the form.
                    if (mDelegate != null) {
                        mDelegate.onShowDialogSuccessful();
                    }
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("onConsentFormLoadSuccess  \uff1a ").build());
                } else {
                    if (mDelegate != null) {
                        CGError error = CGError.AdShowDialogNotRequired;
                        error.setExtra("current state need not show: " + mUMPInformation.getConsentStatus());
                        mDelegate.onShouldShowDialog(false, error);
                    }
                }
            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError formError) {
                // Load failures carry the UMP error code and message as JSON extra text in
                // AdShowDialogLoadError.
                if (mDelegate != null) {
                    JSONObject extraData = new JSONObject();
                    try {
                        extraData.put("admobErrorCode", formError.getErrorCode());
                        extraData.put("admobErrorMsg", formError.getMessage());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CGError error = CGError.AdShowDialogLoadError;
                    error.setExtra(extraData.toString());
                    mDelegate.onShowDialogFail(error);
                }
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e).logs("showConsentDialog onConsentFormLoadFailure: " + formError.toString()).build());
            }
        });
    }

    /**
     * Converts the publisher id array element by element; the result has the same length as the
     * input.
     */
    private String[] jsonToArray(JSONArray publisherIds) {
        String[] ids = new String[publisherIds.length()];
        for (int i = 0; i < publisherIds.length(); i++) {
            try {
                // Each element is cast to String; a JSONException is printed and leaves that slot
                // null.
                ids[i] = (String) publisherIds.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }

}
