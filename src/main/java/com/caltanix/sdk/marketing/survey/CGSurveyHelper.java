/*
 * A singleton survey helper that needs no configuration. setSurveyCallback turns a survey's
 * outcome into a JSON message for the game's marketing listener, tagged with the current user's
 * uid.
 */
package com.caltanix.sdk.marketing.survey;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.utils.ContextUtils;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Surveys: SimpleFragmentActivity shows one and reports how it ended here; the game hears it on
 * the SDK's marketing channel as the "survey" channel's message.
 */
public class CGSurveyHelper extends BaseMarketingHelper {
    public static final String CHANNEL = "survey";
    private static final CGSurveyHelper instance = new CGSurveyHelper();

    public static CGSurveyHelper getInstance() {
        return instance;
    }

    private CGSurveyHelper() {
    }

    @Override
    public void initialize(JSONObject config) {
    }

    /**
     * The survey's outcome: null when it was completed, else why it was not.
     */
    public void setSurveyCallback(SMError error) {
        CGSdk.OnReceiveMarketingMessageListener listener = CGSdk.getMarketingListener();
        // Without a marketing listener, the outcome is dropped.
        if (listener == null) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            // E.g. a completed survey sends {"status":"completed"}; a failure adds the
            // SurveyMonkey error code and description.
            if (error == null) {
                result.put("status", "completed");
            } else {
                result.put("status", "failed").put("code", error.getErrorCode()).put("description", error.getDescription());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The uid is whatever the current UserInfo holds, which is null after a reset.
        listener.onReceiveMarketingMessage(CHANNEL, result.toString(), ContextUtils.getCurrentUser().getUid());
    }
}
