/* Stand-in for Google Mobile Ads' RequestConfiguration (the ad service can't be had here). */
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    private List<String> testDeviceIds;

    public static class Builder {
        private final RequestConfiguration configuration = new RequestConfiguration();

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            configuration.testDeviceIds = testDeviceIds;
            return this;
        }

        public RequestConfiguration build() {
            return configuration;
        }
    }
}
