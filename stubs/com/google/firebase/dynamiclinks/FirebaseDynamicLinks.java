/*
 * Stand-in for Firebase Dynamic Links, whose service has shut down. Its links live on the game's
 * link service (the backend stand-in's link paths): a long link <prefix>/?link=... is shortened
 * by posting it to <prefix>/shorten, and a short link <prefix>/<code> resolves by fetching it.
 * Answers are Tasks (play-services-tasks) completed on the main looper.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /** The link the app was opened with, or null when it was not opened from one. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return getDynamicLink(intent == null ? null : intent.getData());
    }

    public Task<PendingDynamicLinkData> getDynamicLink(final Uri link) {
        return answer(() -> {
            if (link == null) {
                return null;
            }
            String longLink = link.getQueryParameter("link") != null ? link.toString()
                    : call(link.toString(), null).getString("link");
            return new PendingDynamicLinkData(Uri.parse(Uri.parse(longLink).getQueryParameter("link")));
        });
    }

    static Task<ShortDynamicLink> shorten(final String longLink) {
        return answer(() -> {
            int query = longLink.indexOf("/?");
            if (!longLink.startsWith("http") || query < 0) {
                throw new IllegalArgumentException("not a dynamic link: " + longLink);
            }
            final Uri shortLink = Uri.parse(call(longLink.substring(0, query) + "/shorten", "long_link=" + Uri.encode(longLink)).getString("shortLink"));
            return () -> shortLink;
        });
    }

    private static <T> Task<T> answer(final Callable<T> work) {
        final TaskCompletionSource<T> result = new TaskCompletionSource<>();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                T value = work.call();
                main.post(() -> result.setResult(value));
            } catch (Exception e) {
                main.post(() -> result.setException(e));
            }
        }).start();
        return result.getTask();
    }

    /** A GET, or a form POST when there is a body; the answer's JSON. */
    private static JSONObject call(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException(url + " answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
