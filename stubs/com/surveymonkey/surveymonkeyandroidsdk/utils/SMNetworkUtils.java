/*
 * Stand-in for the SurveyMonkey SDK's SMNetworkUtils (SurveyMonkey can't be had here). Surveys
 * are pages of the app's survey host, the app's string setting caltanix_survey_url (the backend
 * stand-in here): <url><collector hash>?<custom variables>.
 */
package com.surveymonkey.surveymonkeyandroidsdk.utils;

import android.app.Application;
import android.net.Uri;

import java.util.Iterator;

import org.json.JSONObject;

public class SMNetworkUtils {

    public static String buildURL(String collectorHash, JSONObject customVariables) {
        Uri.Builder url = Uri.parse(surveyUrl() + collectorHash).buildUpon();
        if (customVariables != null) {
            for (Iterator<String> keys = customVariables.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = customVariables.opt(key);
                if (value instanceof String) {
                    url.appendQueryParameter(key, (String) value);
                }
            }
        }
        return url.build().toString();
    }

    /** The app's setting, read from the running app's resources. */
    private static String surveyUrl() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app.getString(app.getResources().getIdentifier("caltanix_survey_url", "string", app.getPackageName()));
        } catch (Exception e) {
            throw new IllegalStateException("no survey url setting", e);
        }
    }
}
