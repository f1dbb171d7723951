/*
 * A loader whose fetch is a single authorized GET; its failures take the generic path of
 * JsonTaskLoader.
 */
package com.caltanix.sdk.marketing.survey.loaders;

import android.content.Context;
import android.net.Uri;

import com.caltanix.sdk.utils.ResourceUtils;
import com.surveymonkey.surveymonkeyandroidsdk.SMExceptionHandler;

import org.json.JSONObject;

/**
 * Fetches the respondent the token stands for from the SurveyMonkey API (the app's
 * caltanix_survey_api_url setting): respondents?api_key=<key>, with the token as bearer.
 */
public class RespondentTaskLoader extends JsonTaskLoader {
    private final String token;
    private final String masheryApiKey;

    public RespondentTaskLoader(Context context, String token, String masheryApiKey, SMExceptionHandler handler) {
        super(context, handler);
        this.token = token;
        this.masheryApiKey = masheryApiKey;
    }

    @Override
    JSONObject fetch() throws Exception {
        // The setting is joined to the path as it is, so it needs its trailing slash.
        String api = ResourceUtils.getString(getContext(), "caltanix_survey_api_url");
        // The status array is never read, so every failure here becomes a response-retrieval
        // error.
        return get(api + "respondents?api_key=" + Uri.encode(masheryApiKey), "bearer " + token, new int[1]);
    }
}
