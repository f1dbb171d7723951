/*
 * Builds the outer JSON of each RUM event, combining game, session, user and channel ids from
 * ContextUtils with the current time and the event itself.
 */
package com.caltanix.sdk.rum.events;

import com.caltanix.sdk.rum.RumChannel;
import com.caltanix.sdk.utils.ContextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The envelope of a RUM event: which game, run, user and channel it comes from, and when.
 */
public class RumEventModel {

    public JSONObject wrap(RumChannel channel, JSONObject event) throws JSONException {
        JSONObject envelope = new JSONObject();
        envelope.put("game_id", ContextUtils.getGameId());
        envelope.put("session_id", ContextUtils.getSessionId());
        // putOpt leaves out user_id when the uid is null.
        envelope.putOpt("user_id", ContextUtils.getCurrentUser().getUid());
        // Milliseconds since the epoch at wrapping.
        envelope.put("ts", System.currentTimeMillis());
        envelope.put("channel", channel.name());
        envelope.put("event", event);
        return envelope;
    }
}
