/*
 * Persists SDK values as strings in one private SharedPreferences file. Booleans are stored as
 * their text, objects as Base64 of their Java serialization, and the first-launch time as decimal
 * milliseconds, so every value reads back through retrieve and is removed by wipe. Writes use
 * apply, so they return before the data reaches disk.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The SDK's key-value store, in the app's private preferences. Objects are kept serialized under
 * their key in the same store, so wipe removes them too.
 */
public class LocalStorageUtils {

    private static final String PREFERENCES = "caltanix_sdk";
    private static final String FIRST_LAUNCH_TS = "first_launch_ts";

    private static SharedPreferences preferences(Context context) {
        // Fetched on every call; Android caches the instance per file name, so the file is not
        // reopened each time.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String retrieve(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void save(Context context, String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // retrieve right after already sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, boolean value) {
        // Stored as "true" or "false"; there is no boolean reader here, so callers parse the text
        // themselves.
        save(context, key, String.valueOf(value));
    }

    public static void wipe(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    public static void writeObject(Context context, String key, Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // The value and everything it references must be Serializable, or this throws, nothing
            // is saved and only a log entry remains.
            out.writeObject(value);
            out.close();
            // NO_WRAP keeps the Base64 on one line; readObject decodes with the same flag.
            save(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, e, "LocalStorageUtils", "writeObject " + key);
        }
    }

    /**
     * The object stored under the key, or null when there is none or it can't be read.
     */
    public static Object readObject(Context context, String key) {
        String text = retrieve(context, key, null);
        if (text == null) {
            return null;
        }
        try {
            // Bad Base64, text that writeObject did not produce, or a class that changed since the
            // value was written all land in the catch and give null.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                // Closed in finally, so the stream is released even when readObject throws.
                in.close();
            }
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, e, "LocalStorageUtils", "readObject " + key);
            return null;
        }
    }

    /**
     * When the game first started with the SDK, in milliseconds; stored at the first call.
     */
    public static long getFirstLaunchTs(Context context) {
        String stored = retrieve(context, FIRST_LAUNCH_TS, null);
        if (stored == null) {
            // Only the first call stores the current time; later calls return that same value,
            // e.g. 1000, across restarts until the key is wiped.
            stored = String.valueOf(System.currentTimeMillis());
            save(context, FIRST_LAUNCH_TS, stored);
        }
        // A stored value that is not a whole number makes parseLong throw NumberFormatException.
        return Long.parseLong(stored);
    }
}
