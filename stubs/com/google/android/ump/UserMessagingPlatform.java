package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the User Messaging Platform (not served here). The consent status is kept in the
 * app's preferences: unknown until the first update, which makes it required; dismissing the
 * consent form sets it to obtained.
 */
public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static final String KEY = "consent_status";
    private static SharedPreferences prefs;

    private static final ConsentInformation information = new ConsentInformation() {
        @Override
        public int getConsentStatus() {
            return prefs.getInt(KEY, ConsentStatus.UNKNOWN);
        }

        @Override
        public boolean isConsentFormAvailable() {
            return getConsentStatus() != ConsentStatus.UNKNOWN;
        }

        @Override
        public boolean canRequestAds() {
            int status = getConsentStatus();
            return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            // Unlike the real SDK, no server is asked: an unknown status becomes required, and
            // success is always reported, never onFailure.
            if (getConsentStatus() == ConsentStatus.UNKNOWN) {
                prefs.edit().putInt(KEY, ConsentStatus.REQUIRED).apply();
            }
            onSuccess.onConsentInfoUpdateSuccess();
        }
    };

    public static ConsentInformation getConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("ump", Context.MODE_PRIVATE);
        return information;
    }

    public static void loadConsentForm(Activity activity, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        // Shows nothing; show() stores OBTAINED and reports a dismissal without error.
        onSuccess.onConsentFormLoadSuccess((shownOn, listener) -> {
            prefs.edit().putInt(KEY, ConsentInformation.ConsentStatus.OBTAINED).apply();
            listener.onConsentFormDismissed(null);
        });
    }
}
