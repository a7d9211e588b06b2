package com.velnovel.android.mdm.config;

/**
 * Global runtime variables
 */
public final class RuntimeState {
	
	// shared counter
    public static int counter = 0;
}
