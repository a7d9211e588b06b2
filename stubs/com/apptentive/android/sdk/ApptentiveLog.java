/* Stand-in for Apptentive's logger, an outside service's: writes to the Android log. */
package com.apptentive.android.sdk;

import android.util.Log;

public final class ApptentiveLog {
    public static void log(String message, Throwable throwable) {
        Log.w("Apptentive", message, throwable);
    }
}
