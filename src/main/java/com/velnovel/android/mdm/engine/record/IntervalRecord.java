package com.velnovel.android.mdm.engine.record;

import com.velnovel.android.mdm.util.CalendarTime;

/**
 * Describes an interval with its aggregated usage.
 */
public final class IntervalRecord {

	/**
	 * Range and state have no values until set; state -1 and a null range are the unset markers.
	 */
	public boolean enabled = false;
	public CalendarTime range = null;
	public int startIndex = 0;
	public int endIndex = 0;
	
    /** the integer state code. */
    public int state = -1;
    
	/** the aggregated number of bytes used over the period */
	public long bytes = 0;
	
	/** the aggregated duration of the period */
	public long durationMillis = 0;
}
