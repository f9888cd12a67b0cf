package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;

/** Stand-in for Firebase Analytics (not served here): keeps the last screen name, sends nothing. */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    public String currentScreen;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Only keeps the name; nothing is logged.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
    }
}
