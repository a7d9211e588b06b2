/*
 * Shared UI constants and enums. TEXT_PREFIX is "<" plus GlobalFunctions.getVersionString(), so it
 * reads "<0.1". Text sizes are mutable statics, unlike the other members.
 */
package com.velnovel.android.mdm.general;

import android.graphics.Color;

public final class UiConstants {
	public static final int ALERT_COLOR = Color.rgb(0xFF, 0x00, 0x2e);
	
	public static enum CycleType { CALENDAR, BILLING_DAY };
	
	public static enum NetworkType { MOBILE, ROAMING, WIFI, ALL };
	
	public static final String TEXT_PREFIX = "<" + GlobalFunctions.getVersionString();
	
	public static final float[] DASH_PATTERN = { 5, 5, 5, 5, 5, 5, 5, 5 };
	
	public static int textSizeSmall = 12, textSizeMedium = 14, textSizeLarge = 24;
}
