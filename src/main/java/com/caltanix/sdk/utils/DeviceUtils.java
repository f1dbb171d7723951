/*
 * Reads device and package facts through Build, Settings and the PackageManager, hashes text to
 * lowercase hex, and normalises language codes. Package lookups go through getPackageInfo and fall
 * back to 0 or an empty string when the package can't be found. md5 and hex are also used by
 * ContextUtils to sign requests, and formatLanguage is what RuntimeConstantsUtils.getLanguageCode
 * returns.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Facts about the device and the installed game, and small text helpers.
 */
public class DeviceUtils {

    /**
     * The answer of CGSdk.queryDeviceLevel.
     */
    public interface OnQueryDeviceLevel {
        void onQuerySuccess(JSONObject deviceLevel);

        void onQueryFail();
    }

    public static String getOsName() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    private static PackageInfo getPackageInfo(Context context, int flags) throws PackageManager.NameNotFoundException {
        // Always looks up the calling app's own package; flags choose extra data, such as
        // GET_SIGNATURES for the certificates.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }

    public static int getGameVersionCode(Context context) {
        try {
            return getPackageInfo(context, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getGameVersionName(Context context) {
        try {
            return getPackageInfo(context, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Hex SHA-1 of the app's first signing certificate, or "" when it has none.
     */
    public static String getSHA1Signature(Context context) {
        try {
            // Only the first certificate is hashed, even when the package reports several.
            Signature[] signatures = getPackageInfo(context, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            return hex(MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            // Any failure, such as a missing package or digest algorithm, gives "" just like a
            // package with no certificate.
            return "";
        }
    }

    public static String createUuid() {
        return UUID.randomUUID().toString();
    }

    public static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Turns the checked digest exceptions into an unchecked one, so callers need no try
            // block; MD5 is a required algorithm on Java platforms.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Package-private, so ContextUtils in the same package reuses it for the HMAC output.
     */
    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x pads to two digits and writes the byte as unsigned, so -1 becomes "ff" and 10
            // becomes "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * A language code as the servers take it: "zh_tw" becomes "zh-TW", "EN" becomes "en".
     */
    public static String patternRules(String language) {
        // A third part is dropped and the second is upper-cased whole, e.g. "zh-Hant-TW" gives
        // "zh-HANT"; an empty string gives "".
        String[] parts = language.split("[-_]");
        // Locale.US keeps case changes stable under locales such as Turkish, where i would not
        // become I.
        String code = parts[0].toLowerCase(Locale.US);
        return parts.length > 1 ? code + "-" + parts[1].toUpperCase(Locale.US) : code;
    }

    /**
     * The language code of a locale; Chinese keeps its region, other languages drop it.
     */
    public static String formatLanguage(Locale locale) {
        String language = locale.getLanguage();
        // e.g. zh_TW goes through patternRules and gives "zh-TW", while en_US gives just "en".
        if ("zh".equals(language) && locale.getCountry().length() > 0) {
            return patternRules(language + "-" + locale.getCountry());
        }
        return language;
    }
}
