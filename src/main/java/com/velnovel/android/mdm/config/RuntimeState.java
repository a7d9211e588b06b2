package com.velnovel.android.mdm.config;

/**
 * Global runtime variables
 */
public final class RuntimeState {
	
	// persistent log level
    public static int logLevel = 0;
}
