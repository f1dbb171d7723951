package com.caltanix.sdk.internal.file;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多文件的 上传类
 */

public class FileUploadRequest extends Request<JSONObject> implements Proguard{
    private final Response.Listener<JSONObject> mListener;
    private FileUploadEntity mFileUploadEntity = new FileUploadEntity();
    private Map<String, String> mHeaders = new HashMap<>();
    private long requestStartTs = 0;

    public FileUploadRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Method 1 is Volley's POST. The retry policy set after the delegated call replaces the 20
        // s one: 10 s timeout, one retry and backoff multiplier 1, so the retry also waits 10 s.
        this(Method.POST, url, listener, errorListener);
        requestStartTs = System.currentTimeMillis();
        setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
    }

    public FileUploadRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        mListener = listener;
        setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1));
    }

    /**
     * 设置 头
     * @param tag
     * @param header
     */
    public void addHeader(String tag, String header) {
        mHeaders.put(tag, header);
    }
    /**
     * Delivers the parsed response to the listener, if one is set.
     *
     * @param response
     */
    @Override
    protected void deliverResponse(JSONObject response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    /**
     * 获取 请求体
     * @return
     * @throws AuthFailureError
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // On IOException the request fails instead of sending a cut-off body.
            mFileUploadEntity.writeTo(baos);
        } catch (IOException e) {
            e.printStackTrace();
            throw new AuthFailureError("could not write the upload's body", e);
        }
        return baos.toByteArray();
    }

    /**
     * 获取 请求类型
     * @return
     */
    @Override
    public String getBodyContentType() {
        // Taken from the same entity that writes the body, so the header and the body come from
        // one source.
        return mFileUploadEntity.getContentType().getValue();
    }

    /**
     * 获取 请求体
     *
     * @return
     */
    public FileUploadEntity getFileUploadEntity() {
        return mFileUploadEntity;
    }
    /**
     * Returns a Map of the headers to include with this request.
     *
     * @throws AuthFailureError In the event of auth failure
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The live map is returned, so addHeader and setAuth only take effect if called before
        // Volley reads the headers to send the request.
        return mHeaders;
    }
    /**
     * Subclasses must implement this to parse the raw network response
     * and return an appropriate response type. This method will be
     * called from a worker thread.  The response will not be delivered
     * if you return null.
     *
     * @param response Response from the network
     * @return The parsed response, or null in the case of an error
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // With no charset in Content-Type, Volley falls back to ISO-8859-1.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            String logData = TextUtils.isEmpty(jsonString) ? "null" : jsonString;
            LogUtil.terminal(LogUtil.LogType.d,null,CGJsonRequest.class.getSimpleName(),String.format("report original data:%s", logData));
            // An empty or non-JSON body makes the JSONObject constructor throw, which ends as a
            // ParseError instead of a success.
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Authorization认证信息
     * @param auth
     */
    public void setAuth(String auth) {
        // Same key as addHeader("Authorization", ...), so whichever call runs last wins.
        mHeaders.put("Authorization", auth);
    }
}
