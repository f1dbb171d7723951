/*
 * Asks DynamicLinkRequestHelper for a short link and hands it to the app in MESSENGER_PACKAGE_NAME
 * through a text/plain ACTION_SEND intent. postDeeplinkAndShare gathers the request fields. On a
 * usable reply it reports a BI event, and shareToMessenger then checks that the app is installed,
 * reports a second event and starts the send activity with request code 991. Failures go to the
 * ShareToMessageCallback when one is set; success gives no callback, and the send screen's return
 * is left to the activity result for code 991.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShareToMessenger {
    private static final String TAG = "ShareToMessenger";
    public static final String MESSENGER_PACKAGE_NAME = "com.facebook.orca";

    /**
     * Set only by the constructor and may be null; each use below checks for null first.
     */
    ShareToMessageCallback callback;
    private CGLogUtil mLogUtil = new CGLogUtil("firebase", TAG);

    public ShareToMessenger(ShareToMessageCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the current activity and user at call time and calls their methods directly, so both
     * must be available. payload is included only when non-empty, while the other values are sent
     * as given, even when null or empty.
     */
    public void postDeeplinkAndShare(final String payload, final String domain, final String appStoreId, final String baseUrl, final String deeplink, final String bundleId) {
        Map<String, String> data = new HashMap<>();
        data.put("os", "android");
        data.put("data_version", CGBi.getDataVersion());
        if (!TextUtils.isEmpty(payload)) {
            data.put("payload", payload);
        }
        data.put("host", domain);
        data.put("package_name",ContextUtils.getCurrentActivity().getPackageName());
        data.put("ios_bundle_id", bundleId);
        data.put("app_store_id", appStoreId);
        data.put("sender_id", ContextUtils.getCurrentUser().getUid());
        data.put("deep_link", baseUrl);
        data.put("app_id", CGBi.getAppTag());
        data.put("game_id", ContextUtils.getGameId());

        // The outcome arrives only through this listener; the method itself returns nothing.
        DynamicLinkRequestHelper.request(deeplink, data, new DynamicLinkRequestHelper.OnRequestListener() {

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // A missing "shortlink" throws and is reported as DynamicLinkBuildFail, as is
                    // an empty one.
                    String shortLink = json.getString("shortlink");
                    if (!TextUtils.isEmpty(shortLink)) {
                        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("postDeeplinkAndShare")
                                .eTag("postDeeplinkAndShare")
                                .eventParams("postDeeplinkAndShare")
                                .currentState("success")
                                .logs("shortlink:" + shortLink).build());

                        // The token is the last path segment of the short link
                        String[] shorts = shortLink.split("/");
                        // For example, a short link ending in "/abc" gives token "abc". A trailing
                        // "/" gives the same result, because split drops trailing empty strings.
                        String token = shorts[shorts.length - 1];

                        HashMap<String, Object> params = new HashMap<>();
                        params.put("token", token);
                        params.put("sender_id", ContextUtils.getCurrentUser().getUid());
                        // Reported before the installed-app check, so it is sent even when sharing
                        // then fails with AppNotInStalled.
                        CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.redeem_shortLink, params);

                        shareToMessenger(shortLink, MESSENGER_PACKAGE_NAME, token);
                    } else if (callback != null) {
                        callback.onShareToMessageFail(CGError.DynamicLinkBuildFail);
                    }

                }catch (Exception e) {
                    e.printStackTrace();

                    if (callback != null) {
                        callback.onShareToMessageFail(CGError.DynamicLinkBuildFail);
                    }
                    mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("postDeeplinkAndShare").eTag("postDeeplinkAndShare").eventParams("postDeeplinkAndShare").currentState("fail").logs("FailedToParse = " + e.toString()).build());

                }
            }

            @Override
            public void onError(CGError error) {
                if (callback != null) {
                    callback.onShareToMessageFail(error);
                }
                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("postDeeplinkAndShare").eTag("postDeeplinkAndShare").eventParams("postDeeplinkAndShare").currentState("onError").logs("onError = " + error.toString()).build());
            }
        });
    }

    /**
     * The send intent starts only when the package is installed, and it is pinned to
     * MESSENGER_PACKAGE_NAME. The one caller passes that same constant as packageName.
     */
    private void shareToMessenger (final String shortLink, String packageName, String token) {
        if (SystemUtil.isAppInstall(packageName)) {
            final Activity act = ContextUtils.getCurrentActivity();

            HashMap<String,Object> params = new HashMap<>();
            params.put("token", token);
            params.put("sender_id", ContextUtils.getCurrentUser().getUid());
            CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.share_shortlink, params);
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("shareToMessenger").eTag("shareToMessenger").eventParams("shareToMessenger").currentState("success").logs("shareToMessenger success").build());

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shortLink);
            intent.setType("text/plain");
            intent.setPackage(MESSENGER_PACKAGE_NAME);
            // 991 must match the code that CGDynamiclinkHelper.onActivityResult checks. The share
            // event above is reported before the intent starts, so it does not confirm that
            // anything was sent.
            act.startActivityForResult(intent, 991);

        } else {
            if (callback != null)
                callback.onShareToMessageFail(CGError.AppNotInStalled);
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("shareToMessenger").eTag("shareToMessenger").eventParams("shareToMessenger").currentState("fail").logs("FailedTo isContainPackName is false,dont have messenger").build());

        }
    }

    /**
     * Signals failures only; there is no success method.
     */
    interface ShareToMessageCallback {
        void onShareToMessageFail(CGError error);

    }

}
