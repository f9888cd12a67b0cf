package com.google.android.ump;

/** Stand-in for the User Messaging Platform (not served here). */
public class ConsentRequestParameters {
    public static class Builder {
        /**
         * The under-age tag is ignored here.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
