/* Stand-in for Google Mobile Ads' AdError (the ad service can't be had here). */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "{code: " + code + ", message: " + message + "}";
    }
}
