/*
 * Stand-in for Google Play services location's LocationRequest (old client API, shrunk names),
 * which no registry serves: the interval, fastest interval, priority and expiry of a request.
 * a() creates one, a(long) sets the interval, a(int) the priority, b(long) the fastest interval,
 * c(long) how long the request lasts; b() reads the interval.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long intervalMillis = 3600000L;
    long fastestIntervalMillis = 600000L;
    long expirationMillis = Long.MAX_VALUE;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest a() {
        return new LocationRequest();
    }

    public LocationRequest a(long millis) {
        intervalMillis = millis;
        return this;
    }

    public LocationRequest a(int newPriority) {
        priority = newPriority;
        return this;
    }

    public LocationRequest b(long millis) {
        fastestIntervalMillis = millis;
        return this;
    }

    public long b() {
        return intervalMillis;
    }

    public LocationRequest c(long millis) {
        // Stored but never enforced, so updates never stop, unlike the library's expiring request.
        expirationMillis = millis;
        return this;
    }
}
