/*
 * Turns a caller's param map into one signed passport form and delivers every outcome as a single
 * callback. The caller's non-null params are joined by the game id, guest id, OS and, on request,
 * the session's fpid and key. A reply succeeds only with status 1 and a data object; other replies
 * fail with the server's error or a parse error, and a request error uses its body when it parses,
 * else a connection error.
 */
package com.caltanix.sdk.account;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The passport client: each request is one map of params whose "method" names the call, posted
 * to the passport endpoint with the game id and the device's guest id, signed as every SDK request
 * is. The answer comes on the main thread: the reply's data, or the server's error.
 */
class AccountApi {

    interface ApiCallback {
        void onSuccess(JSONObject data);

        void onError(CGError error);
    }

    static void request(Map<String, String> params, ApiCallback callback) {
        request(params, false, callback);
    }

    /**
     * withSession: the request also carries the current session's fpid and session key.
     */
    static void request(Map<String, String> params, boolean withSession, final ApiCallback callback) {
        // Null values are dropped, so callers may put optional params whether or not they have a
        // value.
        Map<String, String> form = new HashMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                form.put(param.getKey(), param.getValue());
            }
        }
        // Put after the caller's params, so these fixed fields win over a caller key of the same
        // name.
        form.put("game_id", ContextUtils.getGameId());
        form.put("guid", guestId());
        form.put("os", "android");
        // With no fpid in the session the session fields are left out, even when withSession is
        // true.
        if (withSession && CGSession.getInstance().getFpid() != null) {
            form.put("fpid", CGSession.getInstance().getFpid());
            form.put("session_key", String.valueOf(CGSession.getInstance().getSessionKey()));
        }
        CGJsonRequest request = new CGJsonRequest(RuntimeConstantsUtils.getPassportClientEndpoint(), form, response -> {
            JSONObject data = response.optJSONObject("data");
            if (response.optInt("status") == 1 && data != null) {
                callback.onSuccess(data);
            } else {
                JSONObject error = response.optJSONObject("error");
                callback.onError(error == null ? CGError.FailedToParseAccountResponse
                        : CGError.createNewError(error.optInt("code"), error.optString("message")));
            }
        }, volleyError -> {
            // An HTTP error whose body parses as {"error":{"code":..,"message":..}} reports the
            // server's code and message; any other body falls through to the connection error.
            if (volleyError.networkResponse != null) {
                try {
                    JSONObject error = new JSONObject(new String(volleyError.networkResponse.data, "UTF-8")).getJSONObject("error");
                    callback.onError(CGError.createNewError(error.getInt("code"), error.getString("message")));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            CGError error = CGError.FailedToConnectToAccountServer;
            error.setExtra(String.valueOf(volleyError));
            callback.onError(error);
        });
        // Signed over the final form, so the signature also covers the added game id, guid and
        // session fields.
        request.setAuth(ContextUtils.makeSignatureV3(form));
        NetworkUtils.add(request);
    }

    /** The device's guest id: the one a new guest account chose, else the device's own. */
    private static String guestId() {
        // A stored non-empty "guid" wins; otherwise the MD5 of the Android ID is used, which stays
        // the same for the device without being stored.
        String guid = LocalStorageUtils.retrieve(ContextUtils.getActiveContext(), "guid", null);
        return TextUtils.isEmpty(guid) ? DeviceUtils.md5(String.valueOf(DeviceUtils.getAndroidId(ContextUtils.getActiveContext()))) : guid;
    }
}
