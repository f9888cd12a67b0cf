package com.google.android.gms.ads.admanager;

/** Stand-in for Google Mobile Ads (not served here): an empty ad request. */
public class AdManagerAdRequest {
    public static class Builder {
        /**
         * Targeting is dropped, unlike the real builder.
         */
        public Builder addCustomTargeting(String key, String value) {
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
