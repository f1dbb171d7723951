/*
 * A Volley request that form-encodes its parameter map as the POST body and sends an optional
 * Authorization header. It logs the raw answer text, then parses it as one JSON object. The
 * success listener gets the object on Volley's delivery thread. A body that is not a JSON object
 * reaches the error listener as a ParseError.
 */
package com.caltanix.sdk.internal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form POST to an SDK server whose answer is a JSON object.
 */
public class CGJsonRequest extends Request<JSONObject> {
    private final Response.Listener<JSONObject> mListener;
    private final Map<String, String> mParams;
    private final Map<String, String> mHeaders = new HashMap<>();

    public CGJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        mParams = params;
        // A 10 s timeout and one retry; with a backoff multiplier of 1, Volley doubles the
        // timeout, so the retry waits 20 s.
        setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
    }

    /**
     * The Authorization header, a signature over the parameters.
     */
    public void setAuth(String auth) {
        mHeaders.put("Authorization", auth);
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley URL-encodes this map into the body; the caller's map is used as it is, not
        // copied.
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, or UTF-8 when the header names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            LogUtil.terminal(LogUtil.LogType.d, null, CGJsonRequest.class.getSimpleName(), String.format("response of %s: %s", getUrl(), jsonString));
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}
