/* Stand-in for the SurveyMonkey SDK's SMError (SurveyMonkey can't be had here): a client or server error of a type. */
package com.surveymonkey.surveymonkeyandroidsdk.utils;

public class SMError extends Error {

    public enum ErrorType {
        ERROR_CODE_USER_CANCELED(1), ERROR_CODE_TOKEN(2), ERROR_CODE_RETRIEVING_RESPONSE(3), ERROR_CODE_COLLECTOR_CLOSED(4);

        private final int value;

        ErrorType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final ErrorType type;
    private final String domain;

    private SMError(String domain, ErrorType type, Exception cause) {
        super(domain + " " + type, cause);
        this.type = type;
        this.domain = domain;
    }

    public static SMError sdkClientErrorFromCode(ErrorType type, Exception cause) {
        return new SMError("SurveyMonkey SDK client error", type, cause);
    }

    public static SMError sdkServerErrorFromCode(ErrorType type, Exception cause) {
        return new SMError("SurveyMonkey SDK server error", type, cause);
    }

    public int getErrorCode() {
        return type.getValue();
    }

    public String getDescription() {
        return domain + ": " + type + (getCause() != null ? " (" + getCause().getMessage() + ")" : "");
    }
}
