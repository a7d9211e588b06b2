package com.velnovel.android.mdm.support;

/**
 * One event the engine reports: where it came from, its category, the code it got against the
 * code expected, and a free-text detail.
 */
public final class TrackingEvent
{
	public String source = "";
	public int category = 0;
	public int code = 0;
	public int expectedCode = 0;
	public String detail = "";
}
