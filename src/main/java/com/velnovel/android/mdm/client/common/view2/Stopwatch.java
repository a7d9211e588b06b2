/*
 * Measures elapsed milliseconds across one or more start and stop pairs, adding each finished
 * interval to a running total. getElapsed adds the live interval while running. reset zeroes
 * everything.
 */
package com.velnovel.android.mdm.client.common.view2;

/**
 * Measures elapsed time in milliseconds.
 */
public final class Stopwatch
{

    private long startTime = 0L;
    private long stopTime = 0L;
    private long accumulated = 0L;
    private boolean running = false;
    /**
     * running and stopped are never both true; both false means the watch is fresh or reset.
     */
    private boolean stopped = false;

    /**
     * Start the clock.
     */
    public final void start()
    {
        // A second start without a stop moves the start point without banking the earlier
        // interval.
        this.startTime = System.currentTimeMillis();
        this.running = true;
        this.stopped = false;
    }

    /**
     * Stop the clock.
     */
    public final void stop()
    {
        // Must follow start; otherwise startTime is 0 and the whole epoch time is added.
        this.accumulated += (System.currentTimeMillis() - this.startTime);
        this.running = false;
        this.stopped = true;
    }

    /**
     * Reset the timer.
     */
    public final void reset()
    {
        this.startTime = this.stopTime = this.accumulated = 0L;
        this.running = false;
        this.stopped = false;
    }

    /**
     * Return the current elapsed time in milliseconds.
     *
     * @return The timer value
     */
    public final long getElapsed()
    {
        long result = 0L;

        // The last branch is reached only when fresh or after reset, when all three values are 0,
        // so it yields 0.
        if (this.running)
            result = (this.accumulated + (System.currentTimeMillis() - this.startTime));
        else if (this.stopped)
            result = this.accumulated;
        else
            result = this.accumulated + (this.stopTime - this.startTime);

        return result;
    }

}
