/*
 * Static helpers for Android screens: text capitalization, activity pending intents with a default
 * mutability flag, device naming and identity, activity liveness, opening links with fallbacks,
 * and modal dialogs. Liveness checks build on isActivityAlive, and device naming uses capitalize.
 * openPlayStore goes through openUri and then openUrl, and openUrl calls back into openUri.
 * showErrorDialog and showDialog both end in showDialogWithButton.
 */
package cz.dornetix.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import cnc.R;

public class Tools implements Constants {

    /**
     * Only the first character changes: "tv guide" gives "Tv guide", an already upper-case start
     * is returned as is, and null or "" gives "".
     */
    public static String capitalize(String s) {

        if (!TextUtils.isEmpty(s)) {
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                return s;
            } else {
                return Character.toUpperCase(first) + s.substring(1);
            }
        } else {
            return "";
        }
    }

    public static PendingIntent createActivityPendingIntent(Context context, int id, Intent activityIntent, int flags) {
        // Callers that set neither mutability flag get an immutable intent, because newer Android
        // versions reject a pending intent without one of the two; an explicit FLAG_MUTABLE is
        // kept.
        if (0 == (flags & PendingIntent.FLAG_IMMUTABLE) && 0 == (flags & PendingIntent.FLAG_MUTABLE)) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, id, activityIntent, flags);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A model already prefixed by the manufacturer is used alone, so "acme" and "acme X1" give
        // "Acme X1", while "acme" and "Z5" give "Acme Z5"; in the second form only the
        // manufacturer is capitalized.
        return model.startsWith(manufacturer) ? Tools.capitalize(model) : Tools.capitalize(manufacturer) + " " + model;
    }

    public static String getDeviceId(Context context) {
        return getAndroidId(context);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Null counts as not alive, and so does an activity that is destroyed or finishing;
     * isActivityGone and canSimulateTouch both rely on this.
     */
    public static boolean isActivityAlive(Activity activity) {
        if (activity == null) {
            return false;
        } else {
            boolean valid = !activity.isDestroyed();
            return valid && !activity.isFinishing();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkMonitor.isConnected(context);
    }

    /** Touches may be injected only into a live activity that has the window focus. */
    public static boolean canSimulateTouch(Activity activity) {
        return isActivityAlive(activity) && activity.hasWindowFocus();
    }

    public static boolean isActivityGone(Activity activity) {
        return !isActivityAlive(activity);
    }

    /**
     * Creates and destroys an empty WebView instance, then restores the
     * previous resource configuration
     */
    public static void resetConfiguration(Context c) {
        // The configuration is copied before the WebView is created, so whatever that creation
        // changes in the live configuration does not change the copy that is put back.
        Configuration currentConfig = new Configuration(c.getResources().getConfiguration());
        try {
            new WebView(c).destroy();
        } catch (Exception e) {
            // ignore WebView failures
        }
        // The metrics argument is null, so only the configuration is restored; this runs even when
        // the WebView could not be created.
        c.getResources().updateConfiguration(currentConfig, null);
    }

    public static void openPlayStore(String packageName, Context ctx) {
        // The market: scheme goes to a store app if one is installed; when no activity handles it,
        // the same package is opened as a web page.
        boolean success = openUri(Uri.parse("market://details?id=" + packageName), ctx);
        if (!success) {
            // fallback to web market store
            String url = "https://play.google.com/store/apps/details?id=" + packageName;
            openUrl(url, ctx);
        }
    }

    /**
     * Starts an intent:// URI (falling back to its browser_fallback_url) or
     * views any other URI; returns false if no activity can view it
     */
    public static boolean openUri(Uri uri, Context context) {
        String url = uri.toString();
        if (url.startsWith("intent://")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Adding the browsable category and clearing component and selector limit the
                    // parsed intent to activities that accept browsable links, so the URI cannot
                    // name a specific component.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // When nothing handles the intent, its browser_fallback_url extra is
                        // opened through openUrl, which passes it back into openUri; an empty
                        // fallback means failure.
                        String browserURL = intent.getStringExtra("browser_fallback_url");
                        if (!TextUtils.isEmpty(browserURL)) {
                            return openUrl(browserURL, context);
                        }
                        return false;
                    }
                }
            } catch (Exception e) {
                // Covers a malformed intent URI as well as other start failures, reporting them as
                // not opened.
                return false;
            }
            return true;
        } else {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Parses the url and opens it with {@link #openUri(Uri, Context)}
     */
    public static boolean openUrl(String url, Context context) {
        // Null is reported as not opened instead of being parsed.
        if (url == null) {
            return false;
        }
        return openUri(Uri.parse(url), context);
    }

    public static void showErrorDialog(String message, Context context) {
        showDialog(context.getString(R.string.error), message, null, context);
    }

    public static void setLightStatusBar(Activity activity, boolean isLight) {
        Window window = activity.getWindow();
        if (window != null) {
            WindowCompat
                    .getInsetsController(window, window.getDecorView())
                    .setAppearanceLightStatusBars(isLight);
        }
    }

    public static void showDialog(String title, String message, View.OnClickListener okListener, Context c) {
        showDialogWithButton(title, message, null, okListener, c);
    }

    /**
     * A null button label falls back to the platform's OK string; the dialog cannot be cancelled,
     * so only that button closes it.
     */
    public static void showDialogWithButton(String title, String message, String btn, final View.OnClickListener okListener, final Context c) {
        if (btn == null) {
            btn = c.getString(android.R.string.ok);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(btn,
                (dialog, which) -> {
                    dialog.dismiss();
                    if (okListener != null) {
                        // The listener receives a null view, since the dialog button is not a View
                        // it can pass on.
                        okListener.onClick(null);
                    }
                });

        Dialog d = builder.create();
        // A dialog for a finishing activity is built but never shown, which avoids showing a
        // window for an activity that is going away.
        if (c instanceof Activity && ((Activity) c).isFinishing()) {
            return;
        }
        d.show();
    }


}
