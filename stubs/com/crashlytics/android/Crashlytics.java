// Stand-in for Crashlytics (crash reporting): logs to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /**
     * Only logs, unlike Crashlytics, which reports non-fatals.
     */
    public static void logException(Throwable t) {
        Log.e(TAG, "Logged exception", t);
    }
}
