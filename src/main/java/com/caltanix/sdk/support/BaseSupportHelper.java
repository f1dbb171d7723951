/*
 * Contract for a support service's helper: initialize takes its config section, and
 * isUserLoginRequired reports whether the service needs a signed-in user.
 */
package com.caltanix.sdk.support;

import org.json.JSONObject;

/**
 * One support service's helper (the Messenger robot, the help chat). CGSupport loads it from the
 * support config's adapters through its static getInstance() and initializes it with its section.
 */
public abstract class BaseSupportHelper {

    public abstract void initialize(JSONObject config) throws Exception;

    public abstract boolean isUserLoginRequired();
}
