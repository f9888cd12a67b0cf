package com.google.firebase.crashlytics;

/** Stand-in for Firebase Crashlytics (not served here): reports nothing. */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /**
     * Both setters here do nothing.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }

    public void setUserId(String id) {
    }
}
