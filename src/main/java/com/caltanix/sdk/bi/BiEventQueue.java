/*
 * Keeps all of its state in static fields shared by every caller. configure stores endpoint, tag
 * and key and flushes the events buffered until then. add either buffers or sends, and send builds
 * a signed URL and posts the event through NetworkUtils. Both entry points are synchronized on the
 * class, so an event added during configure waits and then goes out directly.
 */
package com.caltanix.sdk.bi;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads BI events to the BI endpoint of the app config, each signed with the app's BI key.
 * Events raised before the config has arrived are kept and sent once it has.
 */
public class BiEventQueue {

    private static final String TAG = "BiEventQueue";
    private static final String DATA_VERSION = "2.0";

    private static String endpoint;
    private static String appTag;
    private static String appKey;
    /**
     * Filled only while the endpoint is empty; cleared once configure has sent its contents.
     */
    private static final List<JSONObject> pending = new ArrayList<>();

    public static String getAppTag() {
        return appTag;
    }

    static String getAppKey() {
        return appKey;
    }

    public static String getDataVersion() {
        return DATA_VERSION;
    }

    static String getEndpoint() {
        return endpoint;
    }

    static synchronized void configure(String biEndpoint, String tag, String key) {
        endpoint = biEndpoint;
        appTag = tag;
        appKey = key;
        // The fields are set before the loop, so each buffered event is signed with the new
        // values.
        for (JSONObject event : pending) {
            send(event);
        }
        pending.clear();
    }

    static synchronized void add(JSONObject event) {
        // A null or empty endpoint counts as not configured.
        if (TextUtils.isEmpty(endpoint)) {
            pending.add(event);
        } else {
            send(event);
        }
    }

    private static void send(final JSONObject event) {
        // Milliseconds since the epoch; the same value goes into both the URL and the signature.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String url = endpoint + "?tag=" + appTag + "&timestamp=" + timestamp + "&num=1&signature="
                + ContextUtils.makeSignature(appTag, timestamp, appKey);
        try {
            // Adds the app id to the caller's own object just before posting.
            event.put("app_id", appTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkUtils.add(new CGStringRequest(url, event.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Responses and failures are only logged; a failed event is not queued again.
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, "sent " + event.optString("event"));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.e, error, TAG, "not sent " + event.optString("event"));
            }
        }));
    }
}
