/* Stand-in for the User Messaging Platform's ConsentRequestParameters (the consent service can't be had here). */
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        private final ConsentRequestParameters parameters = new ConsentRequestParameters();

        /**
         * Both setters drop their argument, so neither the tag nor the debug settings reach a
         * request.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            return this;
        }

        public ConsentRequestParameters build() {
            return parameters;
        }
    }
}
