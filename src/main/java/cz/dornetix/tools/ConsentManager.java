/*
 * Tracks user consent for ads through the User Messaging Platform and starts the Mobile Ads SDK
 * once consent allows it. As activity lifecycle callbacks, it keeps a weak reference to the most
 * recently created activity. It checks consent when each activity is created and when the first
 * one starts, and it listens to network changes only while some activity is started. checkConsent
 * requests a consent-info update at most once every 4 hours unless consent is required, and an
 * available form is then loaded and shown when required or asked for. In debug mode the automatic
 * checks are skipped until checkConsent is called directly.
 */
package cz.dornetix.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConsentManager implements Application.ActivityLifecycleCallbacks, NetworkMonitor.Listener {

    private static boolean debug;
    private static boolean initialized;
    /**
     * Must be set by initWithDebug before the first getInstance call, since the holder builds the
     * instance then and the constructor reads this field.
     */
    private static Context appContext;

    private final AtomicBoolean mobileAdsInitialized = new AtomicBoolean(false);
    private final ConsentInformation consentInfo;
    private final ConsentRequestParameters requestParams;

    /**
     * Blocks overlapping checks. It is cleared when the update or the form load ends, on success
     * or on error.
     */
    private boolean requestInProgress = false;
    private boolean formShowing = false;

    private int activityCount = 0;
    private int startedCount = 0;
    /**
     * Wall-clock milliseconds of the last completed check; 0 forces the next check to run.
     */
    private long lastCheckTime = 0;

    private WeakReference activityRef = new WeakReference(null);


    private ConsentManager () {
        requestParams = new ConsentRequestParameters.Builder ().setTagForUnderAgeOfConsent (false).build ();
        consentInfo = UserMessagingPlatform.getConsentInformation (appContext);
    }


    public static ConsentManager getInstance () {
        return SingletonHolder.instance;
    }

    public static void init (Application app) {
        initWithDebug (app, false);
    }

    public static void initWithDebug (Application app, boolean isDebug) {
        appContext = app.getApplicationContext ();
        debug = isDebug;
        initialized = true;

        app.registerActivityLifecycleCallbacks (getInstance ());
    }

    private void initMobileAds () {
        // getAndSet makes the SDK start only on the first call, even when several callbacks
        // arrive.
        if (mobileAdsInitialized.getAndSet (true)) {
            return;
        }

        MobileAds.initialize (appContext);
    }

    private void onFormLoaded (boolean shouldShow, ConsentForm consentForm) {
        // A loaded form restarts the 4-hour wait.
        lastCheckTime = System.currentTimeMillis ();
        requestInProgress = false;

        showForm (consentForm, shouldShow);
    }

    private void onFormError (FormError error) {
        requestInProgress = false;
    }

    private void onConsentInfoUpdated (long time) {
        if (consentInfo.isConsentFormAvailable ()) {
            showConsentForm (false);
        } else {
            // No form to load: the request ends here, and ads may start if the update allows them.
            requestInProgress = false;

            if (consentInfo.canRequestAds ()) {
                initMobileAds ();
            }
        }
    }

    private void onConsentInfoError (FormError error) {
        requestInProgress = false;

        // Only an error with code 1 starts the 4-hour wait; after any other error, the next check
        // can retry at once.
        if (error.getErrorCode () == 1) {
            lastCheckTime = System.currentTimeMillis ();
        }
    }

    private void onFormDismissed (boolean shouldShow, FormError error) {
        formShowing = false;
        int consentStatus = consentInfo.getConsentStatus ();

        // If consent is still neither obtained nor not required, the form is loaded again with the
        // same shouldShow, and showForm then shows it only when forced or when the status is
        // REQUIRED.
        if (consentStatus != ConsentInformation.ConsentStatus.OBTAINED && consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            showConsentForm (shouldShow);
        }

        if (consentInfo.canRequestAds ()) {
            initMobileAds ();
        }
    }

    private void showConsentForm (boolean shouldShow) {
        Activity activity = (Activity) activityRef.get ();

        if (Tools.isActivityAlive (activity)) {
            UserMessagingPlatform.loadConsentForm (activity, form -> onFormLoaded (shouldShow, form), e -> onFormError (e));
        }
    }

    private void showForm (ConsentForm form, boolean showIt) {
        if (formShowing || activityRef == null) {
            return;
        }

        Activity activity = (Activity) activityRef.get ();

        if (Tools.isActivityAlive (activity)) {
            // The form is shown when asked for, as by showPrivacyForm, or when consent is
            // required. A missing form is loaded again.
            if (showIt || consentInfo.getConsentStatus () == ConsentInformation.ConsentStatus.REQUIRED) {
                if (form != null) {
                    formShowing = true;

                    form.show (activity, e -> onFormDismissed (showIt, e));
                } else {
                    showConsentForm (showIt);
                }
            }
        }
    }

    @Override
    public void onStatusChanged (boolean isAvailable) {
        // isAvailable is not read: any network change triggers a check while an activity is
        // started and no form is open.
        if (startedCount > 0 && !formShowing && !debug) {
            checkConsent ();
        }
    }

    /**
     * Decides from the stored status alone, unlike consentInfo.canRequestAds, which is used before
     * starting the SDK.
     */
    public boolean canRequestAds () {
        int status = consentInfo.getConsentStatus ();

        return status == ConsentInformation.ConsentStatus.OBTAINED || status == ConsentInformation.ConsentStatus.NOT_REQUIRED;
    }

    @Override
    public void onActivityCreated (Activity activity, Bundle savedInstanceState) {
        ++activityCount;

        activityRef = new WeakReference (activity);

        if (!debug) {
            checkConsent ();
        }
    }

    @Override
    public void onActivityDestroyed (Activity activity) {
        --activityCount;
    }

    @Override
    public void onActivityPaused (Activity activity) {}

    @Override
    public void onActivityResumed (Activity activity) {}

    @Override
    public void onActivitySaveInstanceState (Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted (Activity activity) {
        ++startedCount;

        // The first started activity adds the network listener and checks consent; the last stop
        // removes the listener.
        if (startedCount == 1) {
            NetworkMonitor.getInstance (appContext).addListener (this);

            if (!debug) {
                checkConsent ();
            }
        }
    }

    @Override
    public void onActivityStopped (Activity activity) {
        --startedCount;

        if (startedCount == 0) {
            NetworkMonitor.getInstance (appContext).removeListener (this);
        }
    }

    public void checkConsent () {
        // A direct call ends debug mode, so later automatic checks run too.
        debug = false;

        if (requestInProgress) {
            return;
        }

        if (consentInfo.getConsentStatus () == ConsentInformation.ConsentStatus.REQUIRED) {
            lastCheckTime = 0;
        }

        // 14400000 ms is 4 hours, so a check 3 hours after the last one returns here. A REQUIRED
        // status has already reset the time to 0 and so passes.
        if (System.currentTimeMillis () - lastCheckTime < 14400000L) {
            return;
        }

        Activity activity = (Activity) activityRef.get ();

        if (Tools.isActivityAlive (activity)) {
            long updateTime = System.currentTimeMillis ();

            requestInProgress = true;

            consentInfo.requestConsentInfoUpdate (activity, requestParams, () -> onConsentInfoUpdated (updateTime), e -> onConsentInfoError (e));

            // Consent stored from an earlier session may already allow ads, so the SDK can start
            // before the update answers.
            if (consentInfo.canRequestAds ()) {
                initMobileAds ();
            }
        }
    }

    public void showPrivacyForm () {
        showConsentForm (true);
    }

    private static abstract class SingletonHolder {
        static final ConsentManager instance = new ConsentManager ();
    }

}
