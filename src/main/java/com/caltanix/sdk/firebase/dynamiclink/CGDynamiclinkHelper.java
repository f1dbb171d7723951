/*
 * Turns configured link settings into short links through Firebase Dynamic Links, and pulls a
 * payload query parameter out of incoming links, reporting results to a single Delegate on one
 * shared instance. initialize fills domain, baseUrl, bundleId, appStoreId and deeplink from a JSON
 * config and sets the flag that lets onStart resolve the link in the current activity's intent.
 * When no delegate is set, a received payload is saved in local storage under the package name
 * plus "_link_payload", and setDelegate later delivers and wipes it. Sharing is handed to
 * ShareToMessenger, whose failures reach the delegate, and the send activity's result comes back
 * through onActivityResult.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.firebase.BaseFirebaseHelper;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class CGDynamiclinkHelper extends BaseFirebaseHelper {
    public static final String PAYLOAD = "payload";
    public static final String MESSENGER_PACKAGE_NAME = "com.facebook.orca";
    private static final String LOG_TAG = "CGDynamiclinkHelper";
    /**
     * Module version string, logged once by each initialize call.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "4.0.28", 0);
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach this
     * object.
     */
    private static final CGDynamiclinkHelper instance = new CGDynamiclinkHelper();
    private static CGLogUtil mLogUtil = new CGLogUtil("firebase", CGDynamiclinkHelper.class.getSimpleName());
    /**
     * Set only at the end of initialize and never reset; onStart fetches the launch link only
     * after it is true.
     */
    private boolean ismoduleInitialized = false;
    /**
     * domain is the prefix given to setDomainUriPrefix, while baseUrl is both the start of built
     * links and the filter for incoming ones.
     */
    private String domain;
    private String baseUrl;
    /**
     * With these empty defaults, a config without the matching keys passes empty strings rather
     * than null to the link builders and the share request.
     */
    private String bundleId = "";
    private String appStoreId = "";
    private String deeplink = "";
    /**
     * One listener for every result. It may be null, in which case the intent path of
     * requestPayload saves payloads for setDelegate to deliver.
     */
    private Delegate delegate;
    /**
     * Reads delegate when a failure happens, so it reaches whichever delegate is set at that
     * moment and is dropped when none is.
     */
    private ShareToMessenger shareToMessenger = new ShareToMessenger(new ShareToMessenger.ShareToMessageCallback() {
        @Override
        public void onShareToMessageFail(CGError error) {
            if (delegate != null) {
                delegate.onShareToMessengerFail(error);
            }
        }
    });

    private CGDynamiclinkHelper() {
    }

    /**
     * Besides storing the delegate, this delivers a payload saved while no delegate was set. A
     * null stored value means nothing is pending. An empty one means a link arrived without a
     * payload, and it is reported as a failure. A null delegate leaves it saved.
     */
    @ApiAnnotation(clazz = "CGDynamiclinkHelper")
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;


        // The current activity is both the storage context and the source of the package name, the
        // same pairing requestPayload uses when saving.
        Activity act = ContextUtils.getCurrentActivity();

        // This key must match the one the requestPayload methods save under, or a pending payload
        // would never be found.
        String key = DeviceUtils.getPackageName(act) + "_link_payload";
        String payload = LocalStorageUtils.retrieve(act, key, null);

        if (payload != null && delegate != null) {
            if (!payload.isEmpty()) {
                delegate.onRequestPayloadSuccess(payload);
            } else {
                delegate.onRequestPayloadFail(CGError.DynamicLinkRequestPayloadFail);
            }

            // Clear the data
            LocalStorageUtils.wipe(act, key);
        }
    }

    public static CGDynamiclinkHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // Each key below is optional; a missing key keeps the field's earlier value, so a second
        // call overwrites only the keys it carries. An exception while reading the config leaves
        // ismoduleInitialized false, so onStart then skips the link fetch.
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        if (config.has("domain")) {
            this.domain = config.getString("domain");
        }
        if (config.has("baselink")) {
            this.baseUrl = config.getString("baselink");
        }
        if (config.has("ios_bundle_id")) {
            this.bundleId = config.getString("ios_bundle_id");
        }
        if (config.has("app_store_id")) {
            this.appStoreId = config.getString("app_store_id");
        }

        if (config.has("deeplink")) {
            this.deeplink = config.getString("deeplink");
        }


        ismoduleInitialized = true;
    }

    /**
     * Shortens the given long link as is, using none of domain, baseUrl or the app parameters. A
     * success whose result has no short link calls no delegate method. A failure reports
     * DynamicLinkBuildFail. The listener runs after the request completes and reads delegate at
     * that time.
     */
    @ApiAnnotation(clazz = "CGDynamiclinkHelper")
    public void buildLink(String link) {
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(Uri.parse(link))
                .buildShortDynamicLink()
                .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {

                        if (task.isSuccessful()) {
                            // Short link created
                            if (task.getResult() != null && task.getResult().getShortLink() != null) {
                                String shortLink = task.getResult().getShortLink().toString();
                                delegate.onBuildShortLinkSuccess(shortLink);
                            }

                        } else {
                            delegate.onBuildShortLinkFail(CGError.DynamicLinkBuildFail);
                        }
                    }
                });
    }

    /**
     * Builds a short link to baseUrl plus the encoded payload, under the domain prefix. It carries
     * the iOS bundle and store ids and the current app's package name for Android. baseUrl and
     * domain must both be non-empty, which needs initialize to have run with those keys; otherwise
     * the failure is reported at once, before any request.
     */
    @ApiAnnotation(clazz = "CGDynamiclinkHelper")
    public void buildShortDynamicLink(String payload) {
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(domain)) {
            delegate.onBuildShortLinkFail(CGError.DynamicLinkBuildFail);
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.e).logs("baseUrl or domain is null ").build());
            return;
        }

        String payloadUrl = getPayloadUrl(payload);
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("final build params: " + String.format("domain: %s, link: %s, bundleId: %s, appstoreid: %s", domain, payloadUrl, bundleId, appStoreId)).build());
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(payloadUrl))
                .setDomainUriPrefix(domain)
                // Open links with an iOS app
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder(bundleId)
                                .setAppStoreId(appStoreId)
                                .build())
                // Open links with an Android app
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder(DeviceUtils.getPackageName(ContextUtils.getCurrentActivity()))
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {

                        if (task.isSuccessful()) {

                            // Short link created
                            String shortLink = "";
                            if (task.getResult() != null && task.getResult().getShortLink() != null) {
                                shortLink = task.getResult().getShortLink().toString();
                            }
                            mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("build short link : " + shortLink).build());
                            if (URLUtil.isValidUrl(shortLink)) {
                                delegate.onBuildShortLinkSuccess(shortLink);
                            } else {
                                delegate.onBuildShortLinkFail(CGError.DynamicLinkBuildFail);
                            }

                        } else {

                            // The extra message comes from the task's exception when there is one,
                            // else from the result's text, and otherwise stays empty.
                            CGError error = CGError.DynamicLinkBuildFail;
                            String msg = "";
                            if (task.getException() != null) {
                                msg = task.getException().getMessage();
                            } else if (task.getResult() != null) {
                                msg = task.getResult().toString();
                            }
                            error.setExtra(msg);
                            delegate.onBuildShortLinkFail(error);
                        }
                    }
                });


    }



    /**
     * Appends "/?payload=" and the UTF-8 form-encoded payload to baseUrl; a null or empty payload
     * yields baseUrl alone. For example, baseUrl "B" and payload "a&b" give "B/?payload=a%26b".
     */
    private String getPayloadUrl(String payload) {
        StringBuilder builder = new StringBuilder();
        builder.append(baseUrl);

        if (!TextUtils.isEmpty(payload)) {
            builder.append("/?");
            builder.append("payload=");
            try {
                // UTF-8 is a charset every Java platform must support, so this catch does not run
                // in practice.
                builder.append(URLEncoder.encode(payload, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return builder.toString();
    }

    /**
     * 991 is the request code ShareToMessenger passes to startActivityForResult. The result code
     * is not checked, so the delegate learns only that the send screen returned, not whether
     * anything was sent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(LOG_TAG, "requestCode" + requestCode + "resultCode" + resultCode);
        if (requestCode == 991) {

            if (delegate != null) {
                delegate.onShareToMessengerUnknow();
            }

        }
    }

    /**
     * 只有当设置了 activity 的时候，才会去请求
     */
    private void requestPayload(final boolean isInner) {
        if (ContextUtils.getCurrentActivity() != null) {


            final Activity act = ContextUtils.getCurrentActivity();

            // Resolves the link carried by the current activity's launch intent. isInner is true
            // when onStart calls this and false for the public requestPayload().
            FirebaseDynamicLinks.getInstance().getDynamicLink(ContextUtils.getCurrentActivity().getIntent())
                    .addOnCompleteListener(new OnCompleteListener<PendingDynamicLinkData>() {
                        @Override
                        public void onComplete(Task<PendingDynamicLinkData> task) {
                            // Get deep link from result (may be null if no link is found)
                            if (task.isSuccessful() && task.getResult() != null) {

                                String link = "";
                                if (task.getResult().getLink() != null) {
                                    link = task.getResult().getLink().toString();
                                }
                                mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("onreceive link: " + link).build());

                                // A link outside baseUrl, where the config names one, is ignored
                                // completely: no callback, no BI event and nothing stored.
                                if (baseUrl != null && !link.contains(baseUrl)) {
                                    return;
                                }
                                // payload stays empty when the link has no "payload=" parameter.
                                // That case goes to the delegate as a failure, or is stored as an
                                // empty string for setDelegate.
                                String payload = "";
                                // For example, a link ending in "?payload=a%26b&x=1" yields "a&b".
                                if (link.contains(PAYLOAD + "=")) {
                                    payload = decodeLink(link);
                                }

                                // The BI step runs before delivery, whether or not a delegate is
                                // set.
                                sendEventFromShortlink(link);

                                if (delegate != null) {
                                    if (!TextUtils.isEmpty(payload)) {
                                        delegate.onRequestPayloadSuccess(payload);

                                    } else {
                                        delegate.onRequestPayloadFail(CGError.DynamicLinkRequestPayloadFail);
                                    }
                                } else {
                                    // 保存起来，等待后续去取
                                    String key = DeviceUtils.getPackageName(act) + "_link_payload";
                                    LocalStorageUtils.save(act, key, payload);


                                }

                            } else {
                                // When the task fails or finds no link, onStart's call (isInner
                                // true) reports nothing, so a launch without a link is silent.
                                // Only an explicit requestPayload() reports it. Nothing is stored
                                // in either case.
                                if (delegate != null && !isInner) {
                                    delegate.onRequestPayloadFail(CGError.DynamicLinkRequestPayloadFail);
                                    if (task.getException() != null) {
                                        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs(task.getException().getMessage()).build());
                                    } else {
                                        String msg = "";
                                        if (task.getResult() != null) {
                                            msg = task.getResult().toString();
                                        }
                                        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs(msg).build());
                                    }
                                }
                            }
                        }
                    });
        }

    }

    /**
     * Only a link with both sender_id and code query parameters produces events; code is reported
     * as "token". The install event is sent and the pair is saved under fixed keys. If the current
     * user already has a uid, the login event is sent with receiver_id added and the saved pair is
     * wiped at once. The saved values therefore remain only while the user has no uid.
     */
    private void sendEventFromShortlink(String shortLink) {
        if (!TextUtils.isEmpty(shortLink)) {
            Uri uri = Uri.parse(shortLink);
            String senderId = uri.getQueryParameter("sender_id");
            String token = uri.getQueryParameter("code");
            if (!TextUtils.isEmpty(senderId) && !TextUtils.isEmpty(token)) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("sender_id", senderId);
                params.put("token", token);
                CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.installed_from_shortlink, params);

                LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "CONTEXT_UTILS_SENDER_ID", senderId);
                LocalStorageUtils.save(ContextUtils.getCurrentActivity(), "CONTEXT_UTILS_TOKEN", token);

                if (!TextUtils.isEmpty(ContextUtils.getCurrentUser().getUid())) {
                    params.put("receiver_id", ContextUtils.getCurrentUser().getUid());
                    CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.login_from_shortlink, params);
                    LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "CONTEXT_UTILS_SENDER_ID");
                    LocalStorageUtils.wipe(ContextUtils.getCurrentActivity(), "CONTEXT_UTILS_TOKEN");
                }
            }
        }
    }

    /**
     * Unlike the call from onStart, this public entry reports a failure when the launch intent
     * carries no link.
     */
    @ApiAnnotation(clazz = "CGDynamiclinkHelper")
    public void requestPayload() {
        requestPayload(false);
    }

    /**
     * Resolves a link given by the caller instead of the intent. This path applies no baseUrl
     * filter and sends no BI event. It delivers the whole link when there is no "payload="
     * parameter, and otherwise the decoded payload, which is an empty success when the parameter
     * is empty.
     */
    @ApiAnnotation(clazz = "CGDynamiclinkHelper")
    public void requestPayload(final String linkUrl) {


        // Captured before the request; the storage write on completion uses this activity even if
        // the current one has changed by then.
        final Activity act = ContextUtils.getCurrentActivity();


        FirebaseDynamicLinks.getInstance().getDynamicLink(Uri.parse(linkUrl))
                .addOnCompleteListener(new OnCompleteListener<PendingDynamicLinkData>() {
                    @Override
                    public void onComplete(Task<PendingDynamicLinkData> task) {
                        // Get deep link from result (may be null if no link is found)
                        if (task.isSuccessful() && task.getResult() != null) {

                            String link = "";
                            if (task.getResult().getLink() != null) {
                                link = task.getResult().getLink().toString();
                            }

                            if (link.contains(PAYLOAD + "=")) {
                                link = decodeLink(link);
                            }

                            if (delegate != null) {
                                delegate.onRequestPayloadSuccess(link);

                            } else {
                                // 保存起来，等待后续去取
                                String key = DeviceUtils.getPackageName(act) + "_link_payload";
                                LocalStorageUtils.save(act, key, link);

                            }

                        } else {
                            // A failure with no delegate set is dropped, not stored.
                            if (delegate != null) {

                                CGError error = CGError.DynamicLinkRequestPayloadFail;
                                String msg = "";
                                if (task.getException() != null) {
                                    msg = task.getException().getMessage();
                                } else {
                                    if (task.getResult() != null) {
                                        msg = task.getResult().toString();
                                    }
                                }
                                error.setExtra(msg);
                                delegate.onRequestPayloadFail(error);
                            }
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        // The silent intent check runs only after initialize has finished.
        if (ismoduleInitialized) {
            requestPayload(true);
        }
    }

    /**
     * getQueryParameter decodes the payload once, as getPayloadUrl encoded it once. For example,
     * "?payload=a%2Bb" gives "a+b".
     */
    private String decodeLink(String url) {
        return getDataFromUrl(url, PAYLOAD);
    }

    /**
     * Both a missing key (null) and an empty value become "", so callers cannot tell them apart.
     */
    private String getDataFromUrl(String url, String key) {
        Uri uri = Uri.parse(url);
        String value = uri.getQueryParameter(key);
        if (TextUtils.isEmpty(value)) {
            value = "";
        }
        return value;
    }

    /**
     * Passes the configured fields as they are: deeplink is the first argument given to
     * DynamicLinkRequestHelper.request, and baseUrl is sent as the deep_link field. Fields left
     * unset by initialize go as null or empty.
     */
    public void shareToMessenger(String payload) {
        shareToMessenger.postDeeplinkAndShare(payload, domain, appStoreId, baseUrl, deeplink, bundleId);
    }

    /**
     * Opens url with ACTION_VIEW in whichever app handles it; startActivity throws
     * ActivityNotFoundException when no app does.
     */
    private static void startViewUri(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * The helper's results all arrive here: the Firebase calls report from their completion
     * listeners, and sharing reports through ShareToMessenger and onActivityResult.
     * onShareToMessengerUnknow carries no outcome.
     */
    public interface Delegate {
        void onBuildShortLinkSuccess(String shortLink);

        void onBuildShortLinkFail(CGError error);

        void onRequestPayloadSuccess(String payload);

        void onRequestPayloadFail(CGError error);

        void onShareToMessengerFail(CGError error);

        void onShareToMessengerUnknow();
    }
}
