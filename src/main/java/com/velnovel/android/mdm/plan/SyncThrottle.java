/*
 * Process-wide static holder for the cycle type, a ready flag and one BillingPeriod per network,
 * each with a timestamp of its last set. Each throttle check returns true while now is within
 * THROTTLE_WINDOW milliseconds after that timestamp. Otherwise it moves the timestamp to now and
 * returns false, so the first check outside the window passes and restarts it. Setters stamp the
 * same timestamps, so a check shortly after a set is throttled.
 */
package com.velnovel.android.mdm.plan;

import com.velnovel.android.mdm.general.UiConstants.CycleType;
import com.velnovel.android.mdm.general.UiConstants.NetworkType;

/**
 * Holds the current cycle settings and throttles repeated checks to one per window.
 * <p/>
 * None of these functions are thread-safe.
 */
public final class SyncThrottle {
    /**
     * Window length in milliseconds; the field is not final, so it can be changed at runtime.
     */
    private static int THROTTLE_WINDOW = 5000;

    public static BillingPeriod mobileCycle, roamingCycle, wifiCycle;
    public static boolean ready;
    public static CycleType cycleType;

    /**
     * Starting at 0 means the first check against a real clock is never throttled.
     */
    protected static long readySetAt = 0;
    protected static long cycleTypeSetAt = 0;
    protected static long mobileSetAt = 0, roamingSetAt = 0, wifiSetAt = 0;
    protected static long billingDayCheckedAt = 0, autodetectCheckedAt = 0, wifiOverrideCheckedAt = 0;
    public static boolean flag = false;

    public static void setCycleType(CycleType cycType) {
        cycleType = cycType;
        cycleTypeSetAt = System.currentTimeMillis();
    }

    public static void setReady(boolean r) {
        ready = r;
        readySetAt = System.currentTimeMillis();
    }

    /**
     * NetworkType.ALL, or any other type not listed, stores nothing and leaves every timestamp
     * untouched.
     */
    public static void setCycleFor(BillingPeriod cycle, NetworkType network) {
        if (network == NetworkType.MOBILE) {
            mobileCycle = cycle;
            mobileSetAt = System.currentTimeMillis();
        } else if (network == NetworkType.ROAMING) {
            roamingCycle = cycle;
            roamingSetAt = System.currentTimeMillis();
        } else if (network == NetworkType.WIFI) {
            wifiCycle = cycle;
            wifiSetAt = System.currentTimeMillis();
        }
    }

    /**
     * ALL, or any other type not listed, returns null, as does a network whose cycle was never
     * set.
     */
    public static BillingPeriod getCycleFor(NetworkType network) {
        if (network == NetworkType.MOBILE)
            return mobileCycle;
        else if (network == NetworkType.ROAMING)
            return roamingCycle;
        else if (network == NetworkType.WIFI)
            return wifiCycle;
        else
            return null;
    }

    public static boolean isCycleTypeThrottled() {
        boolean throttled = false;
        long now = System.currentTimeMillis();
        // The now > cycleTypeSetAt test also treats the same millisecond, or a clock set
        // backwards, as not throttled. Set at 1000: a check at 1000 gives false and restamps, a
        // check at 3000 gives true, and a check at 7000 gives false and moves the mark to 7000.
        if (now - cycleTypeSetAt < THROTTLE_WINDOW && now > cycleTypeSetAt)
            throttled = true;
        else
            cycleTypeSetAt = now;

        return throttled;
    }

    public static CycleType getCycleType() {
        return cycleType;
    }

    public static boolean isReady() {
        return ready;
    }


    public static boolean isReadyThrottled() {
        boolean throttled = false;
        long now = System.currentTimeMillis();
        if (now - readySetAt < THROTTLE_WINDOW && now > readySetAt)
            throttled = true;
        else
            readySetAt = now;

        return throttled;
    }

    /**
     * Each network has its own window. ALL returns false without touching any timestamp.
     */
    public static boolean isThrottled(NetworkType network) {
        boolean throttled = false;
        long now = System.currentTimeMillis();

        if (network == NetworkType.MOBILE) {
            if (now - mobileSetAt < THROTTLE_WINDOW && now > mobileSetAt)
                throttled = true;
            else
                mobileSetAt = now;
        } else if (network == NetworkType.ROAMING) {
            if (now - roamingSetAt < THROTTLE_WINDOW && now > roamingSetAt)
                throttled = true;
            else
                roamingSetAt = now;
        } else if (network == NetworkType.WIFI) {
            if (now - wifiSetAt < THROTTLE_WINDOW && now > wifiSetAt)
                throttled = true;
            else
                wifiSetAt = now;
        }

        return throttled;
    }
}
