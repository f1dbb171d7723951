/*
 * The base of the survey loaders: each subclass supplies fetch, and this class runs it on the
 * loader's worker thread. Any failure becomes an SMError for the handler. get does the shared HTTP
 * work. It reports the status code through an array, so a subclass can still pick an error type
 * after get throws.
 */
package com.caltanix.sdk.marketing.survey.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.surveymonkey.surveymonkeyandroidsdk.SMExceptionHandler;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A survey loader: one GET whose answer is JSON. A failure goes to the handler on the main thread,
 * as the type of error fetch gives, and the loader delivers null.
 */
abstract class JsonTaskLoader extends AsyncTaskLoader<JSONObject> {
    private final SMExceptionHandler handler;

    JsonTaskLoader(Context context, SMExceptionHandler handler) {
        super(context);
        this.handler = handler;
    }

    /** The answer of the request, or an SMError. */
    abstract JSONObject fetch() throws Exception;

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start of the loader fetches again.
        forceLoad();
    }

    @Override
    public JSONObject loadInBackground() {
        try {
            return fetch();
        } catch (final SMError error) {
            // loadInBackground runs off the main thread, so the handler is called through the main
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> handler.handleError(error));
            return null;
        } catch (Exception e) {
            // Any other failure, e.g. a body that is not JSON, becomes a response-retrieval error.
            final SMError error = SMError.sdkServerErrorFromCode(SMError.ErrorType.ERROR_CODE_RETRIEVING_RESPONSE, e);
            new Handler(Looper.getMainLooper()).post(() -> handler.handleError(error));
            return null;
        }
    }

    /** GETs the URL; the HTTP code when it is not 200. */
    static JSONObject get(String url, String authorization, int[] code) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        // Connects and reads the status; any code other than 200, including other 2xx codes, ends
        // in an IOException.
        code[0] = connection.getResponseCode();
        if (code[0] != 200) {
            throw new IOException(url + " answered " + code[0]);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The whole body must be one JSON object; the JSONObject constructor throws otherwise.
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
