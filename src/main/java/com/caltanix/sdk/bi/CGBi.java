/*
 * Singleton front for BI reporting. initialize passes the config's endpoint, tag and key to
 * BiEventQueue, and sdkSingleEventReport turns an event name and properties into a JSON record for
 * the queue. Records built before initialize are buffered by the queue rather than lost. The tag,
 * key and endpoint accessors all read BiEventQueue's static state.
 */
package com.caltanix.sdk.bi;

import android.content.Context;

import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's BI events: what users do (sign in, pay, open a shared link, ...), sent to the BI
 * endpoint of the app config.
 */
public class CGBi {

    private static final CGBi instance = new CGBi();

    /**
     * Each constant's name is the event string reported.
     */
    public enum BiSingleEventName {
        new_user, login, logout, user_info_update, payment, social_login,
        open, installed_from_shortlink, login_from_shortlink, redeem_shortLink, share_shortlink, ad_revdata;

        /**
         * The BI stream the event is uploaded to: the app's BI tag.
         */
        public String getTag() {
            // Every event shares the same tag, which is null until initialize has run.
            return BiEventQueue.getAppTag();
        }

        /**
         * The key its upload is signed with.
         */
        public String getKey() {
            return BiEventQueue.getAppKey();
        }
    }

    /**
     * Private, so getInstance is the only way in.
     */
    private CGBi() { }

    public static CGBi getInstance() {
        return instance;
    }

    public static String getAppTag() {
        return BiEventQueue.getAppTag();
    }

    public static String getDataVersion() {
        return BiEventQueue.getDataVersion();
    }

    /**
     * Takes the "bi" section of the app config: endpoint, app_tag and app_key.
     */
    public void initialize(JSONObject config) throws JSONException {
        // A missing endpoint or app_key throws before configure runs, leaving the queue buffering.
        String appTag = config.getString("app_tag");
        LocalStorageUtils.save(ContextUtils.getActiveContext(), "bi_app_key", appTag);
        BiEventQueue.configure(config.getString("endpoint"), appTag, config.getString("app_key"));
    }

    public String getEndpoint() {
        return BiEventQueue.getEndpoint();
    }

    /**
     * This build has no advertising-id client, so there is no Play advertising id to report.
     */
    public String getGooglePlayAdId() {
        return null;
    }

    /**
     * The package of the store that installed the game, or null when it was side-loaded.
     */
    public String getInstallSource() {
        Context context = ContextUtils.getActiveContext();
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public void sdkSingleEventReport(BiSingleEventName eventName, HashMap<String, Object> properties) {
        try {
            JSONObject event = new JSONObject();
            event.put("data_version", getDataVersion());
            // Timestamp sent as a string of milliseconds.
            event.put("ts", String.valueOf(System.currentTimeMillis()));
            event.put("event", eventName.name());
            // ContextUtils.getCurrentUser() must return a user here; only its uid may be null.
            String uid = ContextUtils.getCurrentUser().getUid();
            // Events raised before any sign-in carry never_login as their user id.
            event.put("user_id", uid == null ? "never_login" : uid);
            event.put("session_id", ContextUtils.getSessionId());
            JSONObject props = new JSONObject();
            // A null properties map yields an empty properties object.
            if (properties != null) {
                for (Map.Entry<String, Object> entry : properties.entrySet()) {
                    props.put(entry.getKey(), entry.getValue());
                }
            }
            event.put("properties", props);
            BiEventQueue.add(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
