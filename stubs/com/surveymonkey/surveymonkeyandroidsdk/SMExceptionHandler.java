/* Stand-in for the SurveyMonkey SDK's SMExceptionHandler (SurveyMonkey can't be had here). */
package com.surveymonkey.surveymonkeyandroidsdk;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

public interface SMExceptionHandler {
    void handleError(SMError error);
}
