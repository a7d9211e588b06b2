/*
 * Stand-in for the outside crash-reporting service the app starts and tags: a plain no-op, as the
 * reports it would send have nowhere to go.
 */
package com.crash.reporting;

import android.content.Context;

public final class CrashReporter {
    public static void start(Context context) {
    }

    public static void setString(String key, String value) {
    }
}
