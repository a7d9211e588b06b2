package com.velnovel.android.mdm.plan;

/**
 * Represents a cycle for the purposes of making billing-period warnings possible.
 */
public final class BillingPeriod {
    private final com.velnovel.android.mdm.util.CalendarTime planDate;
    private final long startMillis;
    private long endMillis;
    private long lastBilled;
    
	private final int planType, planDay;
	
	/** True when the start is -1. */
	private final boolean unlimited;
	
	private final boolean startsToday;
	
	/** True when a plan type is set and the start is -1. */
	private final boolean endless;
	
	
	/**
	 * @param start Start time, or -1
	 * @param nextSignificantEvent Plan date
	 * @param type Plan type, or -1 for none
	 * @param day Plan day; valid from 24 to 175200 when no plan type is set
	 * @param end End time
	 * @param last Last billed time
	 */
	public BillingPeriod(long start, com.velnovel.android.mdm.util.CalendarTime nextSignificantEvent, int type, int day, long end, long last) {
		lastBilled = last;
		startMillis = start;
		// Only when a plan type is given can the period be endless.
		endless = (type != -1) ? startMillis == -1l : false;
		unlimited = startMillis == -1l;
		endMillis = end;
		planDate = nextSignificantEvent;
		planType = type;
		planDay = day;
		
		// Computed once at construction, so the value goes stale if the object outlives the day.
		startsToday = new com.velnovel.android.mdm.util.CalendarTime((byte) 0).isBefore(nextSignificantEvent);
	}
	
	/**
	 * A plan type needs a start of at least zero unless endless. With no plan type, the start must
	 * be at least zero and planDay within 24 to 175200, inclusive.
	 */
	public boolean isValidPeriod() {
		return (hasPlanType() && ((!endless && startMillis < 0) ? false : true)) ||
				(planType == -1 && ((startMillis < 0) ? false : ((planDay < 24 || planDay > 175200) ? false : true)));
	}
	
	public boolean isUnlimited() {
		return unlimited;
	}
	
	public long getStartMillis() {
		// A plan type with start -1 gives -1 here, which is the stored start in that case anyway.
		return (hasPlanType() && endless) ? -1 : startMillis;
	}
	
	public long getLastBilled() {
		return lastBilled;
	}
	
	public boolean hasPlanType() {
		return planType != -1;
	}
	
	public com.velnovel.android.mdm.util.CalendarTime getPlanDate()
	{
		return planDate;
	}
	
	public int getPlanTypeValue() {
		return planType;
	}
	
	public int getPlanDay() {
		return planDay;
	}
	
	public boolean startsOnToday() {
		return startsToday;
	}
}
