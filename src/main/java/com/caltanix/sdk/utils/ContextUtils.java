/*
 * Holds the SDK's runtime context and identity in static fields shared by the whole process, and
 * signs requests with them. setCurrentActivity must run first: it stores the activity and its
 * application, which getActiveContext, NetworkUtils and SystemUtil read back. setGame stores the
 * id and key that makeSignatureV3 needs. The user, external address and session id are plain
 * shared fields that other SDK code reads and replaces.
 */
package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.caltanix.sdk.internal.UserInfo;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * What the SDK knows about where it runs: the game's activity, the app, the current user, the
 * game id and key, and this run's session id. It also signs requests with the game key.
 */
public class ContextUtils {

    private static Activity currentActivity;
    private static Application application;
    /**
     * Starts as an empty UserInfo, so getCurrentUser has an object to return before any login
     * replaces it.
     */
    private static UserInfo currentUser = new UserInfo();
    private static String gameId;
    private static String gameKey;
    private static String externalIp;
    /**
     * Generated once when the class loads, so it stays the same for the life of the process and
     * differs on each new run.
     */
    private static final String sessionId = UUID.randomUUID().toString();

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
        // getApplication is called on the argument, so passing null throws here and neither field
        // changes.
        application = activity.getApplication();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getActiveContext() {
        // Before the first setCurrentActivity both fields are null, so this returns null and
        // callers that use the result, such as NetworkUtils and SystemUtil, fail.
        return currentActivity != null ? currentActivity : application;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserInfo user) {
        currentUser = user;
    }

    public static void setGame(String id, String key) {
        gameId = id;
        gameKey = key;
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * The address the config server saw this device at, once the SDK is installed.
     */
    public static String getExternalIp() {
        return externalIp;
    }

    public static void setExternalIp(String ip) {
        externalIp = ip;
    }

    /**
     * The signature of a BI upload: md5 of tag, timestamp and the event's key.
     */
    public static String makeSignature(String tag, String timestamp, String key) {
        // The three parts are joined with no separator, e.g. tag "pay", timestamp "1000" and key
        // "k" are hashed as "pay1000k".
        return DeviceUtils.md5(tag + timestamp + key);
    }

    /**
     * The Authorization value of a signed request: "FP <game id>:<hex HMAC-SHA256>" over the
     * parameters sorted by name as k=v joined with '&amp;', keyed with the game key.
     */
    public static String makeSignatureV3(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        // The TreeMap sorts by key, so the text is the same whatever order the caller's map
        // iterates in, e.g. {b=2, a=1} becomes "a=1&b=2"; keys and values go in as they are,
        // without URL encoding.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // String.valueOf keeps a missing game key from throwing here, and the text "null" is
            // used as the key instead; a missing game id likewise prints as "null" in the header.
            mac.init(new SecretKeySpec(String.valueOf(gameKey).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return "FP " + gameId + ":" + DeviceUtils.hex(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Algorithm or key errors become an unchecked exception, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
