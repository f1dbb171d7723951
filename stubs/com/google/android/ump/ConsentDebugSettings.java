/* Stand-in for the User Messaging Platform's ConsentDebugSettings (the consent service can't be had here). */
package com.google.android.ump;

import android.content.Context;

/** Debug settings apply only to the test devices they list; this device is none of them. */
public class ConsentDebugSettings {

    public static final class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_DISABLED = 0;
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
    }

    public static class Builder {
        private final ConsentDebugSettings settings = new ConsentDebugSettings();

        public Builder(Context context) { }

        public Builder setDebugGeography(int debugGeography) {
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return settings;
        }
    }
}
