package com.velnovel.android.mdm.interval;

import android.content.Context;

import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.util.BoundaryType;
import com.velnovel.android.mdm.common.util.CalendarUtils;
import com.velnovel.android.mdm.util.CalendarTime;

import java.util.Date;

/**
 * Utility methods.
 *
 */
public final class IntervalUtils {

	/** Returns true if only digits, false otherwise */
	public static boolean isNumeric(String str)
	{
		boolean AreAllDigits = false;
				int i = 0;
				// Character.getNumericValue gives -1 for non-digits and values above 9 for
				// letters, so both bounds are needed. An empty string counts as numeric, and a
				// null string throws.
				NumericCharacterLoop:
				for (i = 0; i < str.length(); i++)
				{
					int digit = Character.getNumericValue(str.charAt(i));
					if (digit > 9 || digit < 0)
						break NumericCharacterLoop;	
				}
				AreAllDigits = (i == str.length());
				return AreAllDigits;
	}
	
	/** Gets the id of an identifier given its name and resource type  */	
	public static int getResourceId (Context context, final String pVariableName, final String pResourcename) {
	        return context.getResources().getIdentifier( pVariableName, pResourcename, context.getPackageName());
	}
	
	/** Gets a string resource and returns a default if not found */
	public static String getStringResource(Context context, String resourceName, String defaultValue) { 
		String resourceValue = defaultValue; 
		int resourceId = getResourceId (context, resourceName, "string");
		// getIdentifier returns 0 when no resource matches, so the default is kept.
		if(resourceId > 0) 
			resourceValue = context.getResources().getString(resourceId); 
		return resourceValue; 		
	}
	
	/** 
	 * Gets the start time for the period denoted by the parameters.
	 */
	public static CalendarTime getStartBoundary(long start, long end, int type, int length) {
		IntervalTypeEnum intervalType = intervalTypeOf(type, length);
		int intervalLength = intervalCount(type, length);
		// The end time is used when it is later than the start or when type is -1; otherwise the
		// start is used. The end is also passed as the reference date.
		long time = (end > start || type == -1)
			? end
			: start;
		time = CalendarUtils.getBoundary(new Date(time), intervalType, intervalLength, new Date(end), BoundaryType.StartBoundary).getTime();
		return new CalendarTime(true, time);
	}

	/** 
	 * Gets the end boundary for the period denoted by the parameters. 
	 * 
	 * @return A CalendarTime
	 */
	public static CalendarTime getEndBoundary(long start, long end, int type, int length) {
		IntervalTypeEnum intervalType = intervalTypeOf(type, length);
		int intervalLength = intervalCount(type, length);
		// Only type -1 anchors on the end time; every other type anchors on the start.
		long time = (type == -1) ? end : start;
		time = CalendarUtils.getBoundary(new Date(time), intervalType, intervalLength, new Date(end), BoundaryType.EndBoundary).getTime();
		return new CalendarTime(true, time);
	}

	/**
	 * boundary -1 and 2 both mean daily. For 4, a period of -1 means monthly, anything else daily,
	 * and an unknown boundary gives Unknown.
	 */
	private static IntervalTypeEnum intervalTypeOf(int boundary, int period) {
		IntervalTypeEnum intervalType = IntervalTypeEnum.Unknown;
		
		// Determine the type of interval
		switch(boundary) {
		case -1:
			intervalType = IntervalTypeEnum.Daily;
			break;
			
		case 0:
			intervalType = IntervalTypeEnum.Monthly;
			break;
			
		case 1:
			intervalType = IntervalTypeEnum.Hourly;
			break;
			
		case 2:
			intervalType = IntervalTypeEnum.Daily;
			break;
			
		case 3:
			intervalType = IntervalTypeEnum.Weekly;
			break;
			
		case 4:
			// Offset can be months or days, depending on what 'period' was given
			if(period == -1)
				intervalType = IntervalTypeEnum.Monthly;
			else
				intervalType = IntervalTypeEnum.Daily;
			break;
			
		default:
			break;
		}
		return intervalType;
	}
	
	// The period is given in hours.
	private static int intervalCount(int boundary, int period) {
		int count = 1;
		
		switch(boundary){
		case -1:
			count = period / 24;
			break;
			
		case 0:
			count = 1;
			break;
			
		case 1:
			count = period;
			break;
			
		case 2:
			count = period / 24;
			break;
			
		case 3:
			count = period / (24 * 7); 
			break;
			
		case 4:
			if(period == -1) 
				count = 1;
			else 
				count = period / 24;
			break;
			
		default:
			// Default initialized earlier
			break;
		}
		return count;
	}
	

}
