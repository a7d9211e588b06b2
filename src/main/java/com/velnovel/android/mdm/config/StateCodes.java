package com.velnovel.android.mdm.config;

/**
 * Global state machine variables
 */
public final class StateCodes {

    /**
     * The static block below runs after this initializer, so code reading the value sees 101,
     * never 100.
     */
    public static int notificationId = 100;
    public static int widgetTextColor = -1;

    static
    {
    	// overrides the initial value above
    	notificationId = 101;
    }

    // natural lifecycle events
    public static enum LifecycleEvent
    {
    	/**
    	 * Reordering the constants changes their ordinal values.
    	 */
    	CREATE, FINISH, RESTART, PAUSE, RESUME;
    }
}
