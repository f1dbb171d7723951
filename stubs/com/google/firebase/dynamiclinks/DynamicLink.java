/*
 * Stand-in for Firebase Dynamic Links' DynamicLink builders (see FirebaseDynamicLinks). The long
 * link is <domain prefix>/?link=<deep link>&apn=<package>&ibi=<iOS bundle>&isi=<App Store id>,
 * or the long link given.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public final class DynamicLink {

    public static final class Builder {
        private Uri longLink;
        private Uri link;
        private String domainUriPrefix;
        private IosParameters ios;
        private AndroidParameters android;

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setIosParameters(IosParameters ios) {
            this.ios = ios;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters android) {
            this.android = android;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (longLink == null) {
                longLink = Uri.parse(domainUriPrefix + "/?link=" + Uri.encode(String.valueOf(link)) + "&apn=" + Uri.encode(android.packageName)
                        + "&ibi=" + Uri.encode(ios.bundleId) + "&isi=" + Uri.encode(ios.appStoreId));
            }
            return FirebaseDynamicLinks.shorten(longLink.toString());
        }
    }

    public static final class IosParameters {
        final String bundleId;
        String appStoreId = "";

        private IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static final class Builder {
            private final IosParameters parameters;

            public Builder(String bundleId) {
                parameters = new IosParameters(bundleId);
            }

            public Builder setAppStoreId(String appStoreId) {
                parameters.appStoreId = appStoreId;
                return this;
            }

            public IosParameters build() {
                return parameters;
            }
        }
    }

    public static final class AndroidParameters {
        final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static final class Builder {
            private final String packageName;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }
}
