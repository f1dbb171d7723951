/*
 * Copies three fields of the social user JSON at construction, with optString giving empty strings
 * for absent ones. trace reports them as a social_login event through CGBi and can be called more
 * than once.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.bi.CGBi;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The KPI event of a social sign-in: the platform user's id, name and email (never its tokens).
 */
public class BiKpiDscDataEvent {

    private final HashMap<String, Object> properties = new HashMap<>();

    public BiKpiDscDataEvent(JSONObject socialUser) {
        properties.put("social_id", socialUser.optString("uid"));
        properties.put("social_name", socialUser.optString("name"));
        properties.put("social_email", socialUser.optString("email"));
    }

    public void trace() {
        CGBi.getInstance().sdkSingleEventReport(CGBi.BiSingleEventName.social_login, properties);
    }
}
