/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: isGooglePlayServicesAvailable(context)
 * is 0 when the Play services package is installed, else 1 (missing).
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException ex) {
            return 1;
        }
    }
}
