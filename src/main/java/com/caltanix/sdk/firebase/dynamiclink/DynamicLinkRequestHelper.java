/*
 * Wraps a signed CGJsonRequest to the share server and turns a network failure into
 * DynamicLinkBuildFail for the caller's listener.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.NetworkUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the share server (the config's deeplink endpoint) for a short link, signed as every SDK
 * request is.
 */
class DynamicLinkRequestHelper {

    interface OnRequestListener {
        void onSuccess(JSONObject json);

        void onError(CGError error);
    }

    static void request(String url, Map<String, String> params, final OnRequestListener listener) {
        CGJsonRequest request = new CGJsonRequest(url, params, listener::onSuccess, error -> {
            // The Volley error's text goes into the error's extra before the listener gets it.
            CGError cgError = CGError.DynamicLinkBuildFail;
            cgError.setExtra(String.valueOf(error));
            listener.onError(cgError);
        });
        // The signature is taken over the same parameter map the request sends, so the map must
        // not change after this.
        request.setAuth(ContextUtils.makeSignatureV3(params));
        NetworkUtils.add(request);
    }
}
