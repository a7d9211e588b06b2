/*
 * Measures a plan period against the current time in minutes, hours and days. forPeriod asks
 * PlanReader for the period's start and end around the given date. It then fills the public int
 * fields differently depending on whether the period has already ended, has not begun, or contains
 * now. Despite their names, daysLeft and daysRight hold minutes, unitsFirst and unitsSecond hold
 * hours, and the endIndex field holds days rather than the endIndex argument.
 */
package com.velnovel.android.mdm.plan;

import android.util.Log;

@SuppressWarnings("deprecation")
public final class PlanTimeData
{
	public int startIndex, endIndex;
	public int unitsFirst, unitsSecond;
	public int daysLeft, daysRight;
	public int dayCount;
	public int nextStart;
	public int nextEnd;
	public int remainder;

	/** 
	 * Measures the period around the given date against the current time.
	 */
	public static PlanTimeData forPeriod(final com.velnovel.android.mdm.util.CalendarTime dateNow, int startIndex, int endIndex) {
		PlanTimeData period = new PlanTimeData();
		
		com.velnovel.android.mdm.util.CalendarTime timeNow = new com.velnovel.android.mdm.util.CalendarTime(true, true, false);
		
		period.startIndex = startIndex;
		
		com.velnovel.android.mdm.util.CalendarTime calNext = com.velnovel.android.mdm.util.PlanReader.periodEndOf(dateNow, startIndex, endIndex);
		com.velnovel.android.mdm.util.CalendarTime calLast = com.velnovel.android.mdm.util.PlanReader.periodStartOf(dateNow, startIndex, endIndex);
		
		// Only logged; the computation continues with the inverted pair.
		if (calLast.isAfter(calNext))
		{
			Log.w("PlanTimeData", "Last after Next! This is impossible - unless someone played with the clock.");
		}
		
		// The period end is at or before now: every elapsed and remaining count is zero, and only
		// the total length is kept, in hours (nextStart) and days (nextEnd).
		if (!calNext.isAfter(timeNow))
		{
			period.daysLeft = 0;
			period.daysRight = 0;
			
			period.unitsFirst = 0;
			period.unitsSecond = 0;
			
			period.endIndex = 0;
			period.dayCount = 0;
			
			period.remainder = 0;
			
			period.nextStart = calNext.hoursBetween(calLast);
			period.nextEnd = calNext.daysBetween(calLast);
		}
		else if (calLast.isAfter(timeNow))
		{
			// The start is still in the future, so these counts measure between now and the period
			// start, and between the end and now, without adjustment.
			period.daysLeft = timeNow.minutesBetween(calLast);
			period.daysRight = calNext.minutesBetween(timeNow);
			
			period.unitsFirst = timeNow.hoursBetween(calLast);
			period.unitsSecond = calNext.hoursBetween(timeNow);
			
			period.endIndex = timeNow.daysBetween(calLast);
			period.dayCount = calNext.daysBetween(timeNow);
			
			period.remainder = calNext.hoursBetween(timeNow);
			
			period.nextStart = calNext.hoursBetween(calLast);
			period.nextEnd = calNext.daysBetween(calLast);
		}
		else
		{
			// Now lies inside the period; unlike the future case, each elapsed and remaining count
			// here gets one extra unit.
			period.daysLeft = timeNow.minutesBetween(calLast) + 1;
			period.daysRight = calNext.minutesBetween(timeNow) + 1;
			
			period.unitsFirst = timeNow.hoursBetween(calLast) + 1;
			period.unitsSecond = calNext.hoursBetween(timeNow) + 1;
			
			period.endIndex = timeNow.daysBetween(calLast) + 1;
			period.dayCount = calNext.daysBetween(timeNow) + 1;
			
			period.nextStart = calNext.hoursBetween(calLast);
			period.nextEnd = calNext.daysBetween(calLast);
			
			// This must run after the counts above, because it mutates timeNow. It moves timeNow
			// to hour 0 of the current local day (minutes untouched), so remainder counts hours
			// from there to the period end.
			timeNow.toLocal();
			timeNow.setHourOfDay(0);
			timeNow.toUtcOffset();
			period.remainder = calNext.hoursBetween(timeNow);
		}
		
		return period;
	} // forPeriod
} // class
