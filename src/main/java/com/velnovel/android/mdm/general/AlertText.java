/*
 * Holds the fixed title text for usage alerts as a CharSequence constant.
 */
package com.velnovel.android.mdm.general;

/**
 * Centralizes alert strings.
 */
public final class AlertText {
	public static final CharSequence
		ALERT_TITLE = "Usage Alert";
}
