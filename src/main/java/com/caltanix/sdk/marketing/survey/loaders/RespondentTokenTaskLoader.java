/*
 * A loader that GETs the token URL without authorization and maps a failure to an SMError by its
 * HTTP status.
 */
package com.caltanix.sdk.marketing.survey.loaders;

import android.content.Context;

import com.surveymonkey.surveymonkeyandroidsdk.SMExceptionHandler;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONObject;

/**
 * Fetches the respondent token the survey's end page (its sdk_token URL) gives: respondent_token
 * and mashery_api_key. A closed collector (410) is reported as such, any other failure as a
 * token error.
 */
public class RespondentTokenTaskLoader extends JsonTaskLoader {
    private final String tokenUrl;

    public RespondentTokenTaskLoader(Context context, String tokenUrl, SMExceptionHandler handler) {
        super(context, handler);
        this.tokenUrl = tokenUrl;
    }

    @Override
    JSONObject fetch() {
        // Stays 0 when the request fails before any status arrives, and 0 counts as a token error.
        int[] code = {0};
        try {
            return get(tokenUrl, null, code);
        } catch (Exception e) {
            // Thrown as an SMError, so JsonTaskLoader passes this error type to the handler
            // unchanged.
            throw SMError.sdkServerErrorFromCode(code[0] == 410 ? SMError.ErrorType.ERROR_CODE_COLLECTOR_CLOSED : SMError.ErrorType.ERROR_CODE_TOKEN, e);
        }
    }
}
