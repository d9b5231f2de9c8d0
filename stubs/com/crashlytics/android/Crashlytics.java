/*
 * Stand-in for Crashlytics (crash and non-fatal error reporting service), which no registry
 * serves at a version this code fits. It only logs what would have been reported.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }
}
