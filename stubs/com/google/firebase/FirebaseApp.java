package com.google.firebase;

import android.content.Context;

/** Stand-in for Firebase (not served here): initialisation does nothing. */
public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
