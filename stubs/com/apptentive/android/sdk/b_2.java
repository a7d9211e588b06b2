/*
 * Stand-in for Apptentive's Apptentive class (shrunk to "b_2"), an outside feedback and survey
 * service that can't be had here: sessions are counted, no interaction is engaged, nothing is shown.
 */
package com.apptentive.android.sdk;

import android.app.Activity;

public final class b_2 {
    private static int sessions;

    /** onStart(activity). */
    public static void a(Activity activity) {
        sessions++;
    }

    /** onStop(activity). */
    public static void b(Activity activity) {
        sessions--;
    }

    /** engage(activity, event): no interaction is configured for any event. */
    public static boolean a(Activity activity, String event) {
        return false;
    }
}
