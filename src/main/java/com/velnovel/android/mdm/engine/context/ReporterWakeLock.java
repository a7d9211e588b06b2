package com.velnovel.android.mdm.engine.context;

import android.content.Context;
import android.os.PowerManager;

public final class ReporterWakeLock 
{
    private static PowerManager    powerManager = null;
    private static PowerManager.WakeLock wakeLock      = null;
    private static long            acquiredAt   = 0;

    private static int holdCount = 0;

    /**
     * Initialize the wake lock with a context
     *
     * @param context the Android context
     */
    public synchronized static void initialize(Context context)
    {
        // Re-initializing drops one hold, releases the old lock and carries any remaining holds
        // over to the fresh lock.
        if (wakeLock != null)
        {
            release();
            if (wakeLock.isHeld())
                wakeLock.release();
        }

        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off.
        wakeLock     = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MdmDataReporter");
        if (holdCount > 0)
            wakeLock.acquire();
    }

    /**
     * Acquire the lock if it is not already held
     */
    public synchronized static void acquire()
    {
        if (wakeLock != null)
        {
            // The lock is reference counted here. Only the first of several nested acquire calls
            // takes the platform lock, and later calls just raise holdCount.
            if (holdCount == 0 && !wakeLock.isHeld())
            {
                // The start time is only recorded when this call actually takes the lock, so it
                // marks the first acquire of a nested run.
                acquiredAt = System.currentTimeMillis();
                wakeLock.acquire();
            }

            holdCount++;
        }
    }

    /**
     * Release the wakelock
     */
    public synchronized static void release()
    {
        // The counter drops on every call while it is positive. The platform lock is given up
        // only when the count reaches zero, so each acquire must be paired with exactly one release.
        if (wakeLock != null && holdCount > 0 && --holdCount == 0 && wakeLock.isHeld())
        {
            long time = System.currentTimeMillis() - acquiredAt;
            wakeLock.release();
        }
    }
}
