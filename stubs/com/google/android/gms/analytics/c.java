/*
 * Stand-in for Google Analytics v4's GoogleAnalytics (shrunk to "c"), an outside service that can't
 * be had here: one instance per process that hands out a tracker; dispatching sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class c {
    private static c instance;

    /** GoogleAnalytics.getInstance(context). */
    public static synchronized c a(Context context) {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    /** newTracker(...), its arguments lost in the shrinking. */
    public Tracker c() {
        return new Tracker();
    }

    /** dispatchLocalHits(): there is no server to send the hits to. */
    public void f() {
    }
}
