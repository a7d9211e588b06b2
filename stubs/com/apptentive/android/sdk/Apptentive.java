/*
 * Stand-in for Apptentive's Apptentive class, an outside feedback and survey
 * service that can't be had here: sessions are counted, no interaction is engaged, nothing is shown.
 */
package com.apptentive.android.sdk;

import android.app.Activity;

public final class Apptentive {
    private static int sessions;

    public static void onStart(Activity activity) {
        sessions++;
    }

    public static void onStop(Activity activity) {
        sessions--;
    }

    /** No interaction is configured for any event. */
    public static boolean engage(Activity activity, String event) {
        return false;
    }
}
