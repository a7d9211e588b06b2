/*
 * Builds a snapshot for one network type of the current billing period, its date range and the
 * data used so far, through the single static load method. load reads the current plan and derives
 * usageRange and the start and end range from it, or from a month-start default when there is no
 * plan. It then sums usage with PlanStatsReader and, on non-Wi-Fi networks, adds the last billed
 * amount. A NullPointerException while summing marks the snapshot invalid instead of escaping,
 * while one raised while reading the plan reaches the caller.
 */
package com.velnovel.android.mdm.usage;

import android.content.ContentResolver;

import com.velnovel.android.mdm.plan.BillingPeriod;
import com.velnovel.android.mdm.plan.PlanTimeData;
import com.velnovel.android.mdm.general.UiConstants.NetworkType;
import com.velnovel.android.mdm.util.CalendarTime;
import com.velnovel.android.mdm.util.PlanReader;
import com.velnovel.android.mdm.util.PlanStatsReader;

/**
 * Convenience class for loading data about the user's plan and usage.
 */
public final class UsageLoader {
    
    /**
     * Current plan for the network type. It is null when none is found, which switches load to its
     * default ranges and a zero baseUsage.
     */
    public BillingPeriod billingPeriod;
    
    public PlanTimeData usageRange;
    public CalendarTime startRange;
    public CalendarTime endRange;
    
    /**
     * Usage summed over the span plus, for a non-Wi-Fi network with a plan, the last billed
     * amount. load clamps it to zero.
     */
    public long totalUsed;
    /**
     * Holds the billing period's start time in milliseconds, not a usage amount, and is 0 without
     * a plan.
     */
    public long baseUsage;
    public NetworkType network;
    
    /**
     * Set false only when a NullPointerException is caught while summing. The other fields then
     * keep whatever was assigned up to that point.
     */
    public boolean valid = true;
    
    
    // Range class
    private final static class Range {
        /**
         * Mutable start and end of the span passed to getDataSum. load replaces end after building
         * it.
         */
        public CalendarTime start;
        public CalendarTime end;
        
        public Range(CalendarTime start, CalendarTime end) {
            this.start = start;
            this.end = end;
        }
    }
    
    
    /**
     * Returns a loader object containing usage and period information.
     * 
     * @param cr A ContentResolver used to query the database.
     * @param intervalType The specific NetworkType that should be fetched.
     * @return A UsageLoader object associated with the intervalType passed in
     */
    public static UsageLoader load (ContentResolver cr, NetworkType intervalType) {
    	UsageLoader data = new UsageLoader();
        data.network = intervalType;
    	// loadRecord runs outside the try below, so its NullPointerException propagates out of
    	// load.
    	data.billingPeriod = loadRecord(cr, intervalType);
    	
        // figure out range for stats    	
        if (data.billingPeriod == null) {
            data.usageRange = PlanTimeData.forPeriod(null, 0, 0);
        } else {
            data.usageRange = PlanTimeData.forPeriod(data.billingPeriod.getPlanDate(), data.billingPeriod.getPlanTypeValue(), data.billingPeriod.getPlanDay());
        }

        // figure out range for stats  
        if (data.billingPeriod == null) {
            // Without a plan, the start is moved to day 1, hour 0 of the month this CalendarTime
            // holds, and then shifted by toUtcOffset.
            data.startRange = new CalendarTime(false, true, false);
            data.startRange.setDayOfMonth(1);
            data.startRange.setHourOfDay(0);
            data.startRange.toUtcOffset();
            // The default end comes from CalendarTime(true, true, false), moved forward one hour
            // with minutes set to zero.
            data.endRange = new CalendarTime(true, true, false);
            data.endRange.addHours(1);
            data.endRange.setMinute(0);
        } else {
        	data.startRange = PlanReader.periodStartOf(data.billingPeriod.getPlanDate(), data.billingPeriod.getPlanTypeValue(), data.billingPeriod.getPlanDay());
        	data.endRange = PlanReader.periodEndOf(data.billingPeriod.getPlanDate(), data.billingPeriod.getPlanTypeValue(), data.billingPeriod.getPlanDay());
        }

        String subItemLabel = "data.timeStart: " + data.startRange.toString();
        subItemLabel = "data.timeEnd: " + data.endRange.toString();
        Range timeSpan = new Range(data.startRange, data.endRange);
        try {
            // First we need a time sample
            timeSpan.end = new CalendarTime(true, true, false);
            timeSpan.end.addHours(1);
            timeSpan.end.setMinute(0);
            
            // set usage for planned intervals
            subItemLabel = "data.timeSpan.second: " + timeSpan.end.toString();
        	data.totalUsed = PlanStatsReader.getDataSum (cr, timeSpan.start, timeSpan.end, intervalType);
        	subItemLabel = "get(): usage recorded: data.Used: " + data.totalUsed;
            if (data.billingPeriod != null) {
            	// With a plan, baseUsage takes the period's start time before the network check,
            	// so it is set for Wi-Fi too.
            	data.baseUsage = data.billingPeriod.getStartMillis();
            	if (intervalType != NetworkType.WIFI) {
                	 subItemLabel = "get(): offset recorded: data.offset.Used: " + data.billingPeriod.getLastBilled();
                    // Wi-Fi totals never include the last billed amount. Other networks add it on
                    // top of the measured sum.
                    data.totalUsed += data.billingPeriod.getLastBilled();
                    data.billingPeriod.isValidPeriod();
                }
            } else {
            	data.baseUsage = 0;
            }
        } catch (NullPointerException npe) {
            data.valid = false;
            return data;
        }
       
        subItemLabel = "get(): real data.Used: " + data.totalUsed;
        // Example: a sum of -200 with no plan stays negative until here and is then stored as 0.
        if (data.totalUsed < 0) {
        	data.totalUsed = 0;
        }

        subItemLabel = "get(): corrected data.Used: " + data.totalUsed;
        return data;
    }
    
    
    /**
     * Fetches the current plan with its flag set to true. A NullPointerException from the lookup
     * is replaced by a new one without a message, so the caller cannot tell where it came from.
     */
    private static BillingPeriod loadRecord(ContentResolver cr, NetworkType intervalType) {
    	BillingPeriod record = null;
    	
    	try {
    		record = PlanReader.getCurrentPlan(cr, intervalType, true);
		} catch (NullPointerException e) {
			throw new NullPointerException();
		}
    	
		return record;
    }




}
