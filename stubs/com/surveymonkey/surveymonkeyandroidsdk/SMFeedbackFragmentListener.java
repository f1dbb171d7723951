/* Stand-in for the SurveyMonkey SDK's SMFeedbackFragmentListener (SurveyMonkey can't be had here). */
package com.surveymonkey.surveymonkeyandroidsdk;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONObject;

public interface SMFeedbackFragmentListener {
    void onFetchRespondentSuccess(JSONObject response);

    void onFetchRespondentFailure(SMError error);
}
