/*
 * Validates email addresses with one precompiled pattern; null is never an email.
 */
package com.caltanix.sdk.utils;

import java.util.regex.Pattern;

/**
 * Text checks.
 */
public class LibStringUtil {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }
}
