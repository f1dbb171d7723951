/*
 * Builds a trace event's JSON once, holding a name and a properties object, and hands its text to
 * CGRum on the Trace channel.
 */
package com.caltanix.sdk.rum.events;

import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.RumChannel;
import com.google.gson.JsonObject;

/**
 * A named measurement of the game or SDK, sent on the RUM trace channel.
 */
public class RumTraceNormalEvent {

    private final JsonObject event = new JsonObject();

    public RumTraceNormalEvent(String name, JsonObject properties) {
        event.addProperty("name", name);
        // A null map becomes an empty object, so properties is always present.
        event.add("properties", properties == null ? new JsonObject() : properties);
    }

    /**
     * Each call sends the same event again.
     */
    public void trace() {
        CGRum.getInstance().sendEventAction(event.toString(), RumChannel.Trace);
    }
}
