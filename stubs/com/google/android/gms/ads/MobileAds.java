package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for Google Mobile Ads (not served here): no ad network behind it. */
public class MobileAds {
    public static boolean initialized;

    public static void initialize(Context context) {
        // Only sets a flag; starts no SDK.
        initialized = true;
    }
}
