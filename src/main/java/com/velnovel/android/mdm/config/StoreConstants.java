package com.velnovel.android.mdm.config;

/**
 * Helper class for Android Store specific constants.
 */
public final class StoreConstants {

	/**
	 * Code built from this name depends on the exact string, so a typo here breaks it without a
	 * compile error.
	 */
	public final static String marketName = "market";
}
