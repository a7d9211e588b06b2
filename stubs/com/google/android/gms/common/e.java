/*
 * Stand-in for Google Play services' availability check, GooglePlayServicesUtil (shrunk to "e"):
 * Play services are there when their package is installed on the device.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class e {
    /** isGooglePlayServicesAvailable(context): 0 (SUCCESS) or 1 (SERVICE_MISSING). */
    public static int a(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
