/*
 * Stand-in for Google Play services location's LocationRequest (old client API), which no registry
 * serves: the interval, fastest interval, priority and expiry of a request.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long intervalMillis = 3600000L;
    long fastestIntervalMillis = 600000L;
    long expirationMillis = Long.MAX_VALUE;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        intervalMillis = millis;
        return this;
    }

    public LocationRequest setPriority(int newPriority) {
        priority = newPriority;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestIntervalMillis = millis;
        return this;
    }

    public long getInterval() {
        return intervalMillis;
    }

    public LocationRequest setExpirationDuration(long millis) {
        expirationMillis = millis;
        return this;
    }
}
