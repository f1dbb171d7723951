/*
 * A request answers through either onSuccess with its JSON or onError with a CGError.
 */
package com.caltanix.sdk;

import org.json.JSONObject;

/**
 * The result of an SDK request that answers with JSON, such as a social sign-in.
 */
public interface CGCallback {
    void onSuccess(JSONObject result);

    void onError(CGError error);
}
