/*
 * Collects RUM events, wraps each in an envelope when it is raised, and posts it to the endpoint
 * from the app config. Until initialize has given an endpoint, wrapped bodies wait in a list;
 * initialize then sends them in the order they were raised. Both public methods lock the instance,
 * so no event can slip in between that flush and the clearing of the list.
 */
package com.caltanix.sdk.rum;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.rum.events.RumEventModel;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Real user monitoring: events about how the SDK works on the device, sent to the RUM endpoint of
 * the app config. Events raised before the config has arrived are sent once it has.
 */
public class CGRum {

    private static final String TAG = "CGRum";
    private static final CGRum instance = new CGRum();

    private final RumEventModel eventModel = new RumEventModel();
    /**
     * Bodies raised while there is no endpoint yet, oldest first.
     */
    private final List<String> pending = new ArrayList<>();
    private String endpoint;

    private CGRum() { }

    public static CGRum getInstance() {
        return instance;
    }

    /**
     * Takes the "rum" section of the app config: its endpoint.
     */
    public synchronized void initialize(JSONObject config) throws JSONException {
        // A config without an endpoint throws before the pending bodies are touched, so they keep
        // waiting.
        endpoint = config.getString("endpoint");
        for (String body : pending) {
            send(body);
        }
        pending.clear();
    }

    public synchronized void sendEventAction(String event, RumChannel channel) {
        try {
            // Wrapping happens now, so the envelope's timestamp is the time the event was raised,
            // not the time it was sent.
            String body = eventModel.wrap(channel, new JSONObject(event)).toString();
            // Null and "" both count as no endpoint yet.
            if (TextUtils.isEmpty(endpoint)) {
                pending.add(body);
            } else {
                send(body);
            }
        } catch (JSONException e) {
            LogUtil.terminal(LogUtil.LogType.e, e, TAG, "not a JSON event: " + event);
        }
    }

    private void send(String body) {
        // The outcome is only logged, and a body that fails to send is not queued again.
        NetworkUtils.add(new CGStringRequest(endpoint, body, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, "sent: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.e, error, TAG, "not sent");
            }
        }));
    }
}
