/*
 * Stand-in for Google Analytics v4's GoogleAnalytics, an outside service that can't be had here:
 * one instance per process that hands out a tracker; dispatching sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Without the tracking id the real newTracker takes: the app's call passes none. */
    public Tracker newTracker() {
        return new Tracker();
    }

    /** There is no server to send the hits to. */
    public void dispatchLocalHits() {
    }
}
