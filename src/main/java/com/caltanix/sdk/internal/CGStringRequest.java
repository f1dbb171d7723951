/*
 * A Volley request that posts a string as a UTF-8 JSON body and hands the raw answer text to its
 * listener. There is no parse step that can fail, so only transport errors reach the error
 * listener.
 */
package com.caltanix.sdk.internal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;

/**
 * A POST of a JSON text body whose answer is taken as text.
 */
public class CGStringRequest extends Request<String> {
    private final Response.Listener<String> mListener;
    private final String mBody;

    public CGStringRequest(String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        mBody = body;
        // The same policy as CGJsonRequest: 10 s, then one retry at 20 s.
        setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return mBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected void deliverResponse(String response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Decoded as UTF-8, whatever charset the answer's headers name.
        return Response.success(new String(response.data, StandardCharsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response));
    }
}
