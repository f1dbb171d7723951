/*
 * Resolves resource ids by name and type in the app's own package through getIdentifier.
 */
package com.caltanix.sdk.utils;

import android.content.Context;

/**
 * Finds the app's resources by name, so SDK code needs no generated R class.
 */
public class ResourceUtils {

    private static int identifier(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource has that name and type; the id getters pass 0
        // on, and getString then throws Resources.NotFoundException.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return identifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return identifier(context, name, "id");
    }

    public static int getStyleId(Context context, String name) {
        return identifier(context, name, "style");
    }

    public static String getString(Context context, String name) {
        return context.getString(identifier(context, name, "string"));
    }
}
