/*
 * Keeps the endpoint in a static field that stays null until setPassportClientEndpoint runs, while
 * the language code is worked out again from the default locale on each call, so it follows locale
 * changes.
 */
package com.caltanix.sdk.utils;

import java.util.Locale;

/**
 * Values the SDK settles while it runs: the account server endpoint from the config, and the
 * device's language.
 */
public class RuntimeConstantsUtils {

    private static String passportClientEndpoint;

    public static void setPassportClientEndpoint(String endpoint) {
        passportClientEndpoint = endpoint;
    }

    public static String getPassportClientEndpoint() {
        return passportClientEndpoint;
    }

    public static String getLanguageCode() {
        return DeviceUtils.formatLanguage(Locale.getDefault());
    }
}
