package com.google.android.ump;

import android.app.Activity;

/** Stand-in for the User Messaging Platform (not served here): dismissing the form gives consent. */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    void show(Activity activity, OnConsentFormDismissedListener listener);
}
