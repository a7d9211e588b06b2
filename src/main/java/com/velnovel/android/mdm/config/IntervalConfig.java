package com.velnovel.android.mdm.config;

/**
 * Common time/value configuration
 */
public final class IntervalConfig {

	// counts and limits
	public static int rateAskFirstDelayDays = 5;
	/**
	 * Each value is a plain static field, so changes made at runtime last for the rest of the
	 * process.
	 */
	public static int rateAskRepeatDelayDays = 1;
	public static int rateAskLimit = 5;
	public static int surveyAskFirstDelayDays = 35;
	public static int surveyAskRepeatDelayDays = 1;
	public static int surveyAskLimit = 5;
	public static int upgradeAskFirstDelayDays = 7;
	public static int upgradeAskRepeatDelayDays = 1;
	/**
	 * maxRecords is an int while reportMaxHistorySec is a long; mixing them in arithmetic widens the
	 * result to long.
	 */
	public static int maxRecords = 1000;

	// engine tick interval while active (screen on, primary state 1)
	public static int activeTickSec = 15;
	
	// engine tick interval while idle
	public static int idleTickSec = 60 * 60;
	
	// seconds a wake alarm may come late before the engine takes it for a clock change
	public static int alarmJitter = 5;
	
	// interval between check-ins
	public static int checkInIntervalSec = 24 * 60 * 60;
	
	// interval between usage reports; the server command report_interval sets it
	public static int reportIntervalSec = 24 * 60 * 60;
	
	// reporter backoff before the first retry of a report; each later retry doubles it
	public static int firstRetryDelaySec = 60 * 60;
	
	// report granularity; the server command report_granular sets it
	public static int reportGranularitySec = 60 * 60;
	
	// longest report history; the server command report_max_hist sets it
	public static long reportMaxHistorySec = 3 * 30 * 24 * 60 * 60;
	
	// reporter HTTP timeout, and the least wait between report attempts
	public static int reportTimeoutSec = 360;
	/**
	 * Slack the reporter allows around its next check-in and transmit times before it resets them.
	 */
	public static int reportScheduleSlackSec = 600;
	/**
	 * Unlike the fields around it, this name gives no unit.
	 */
	public static int minRowHeight = 40;
	
	// dialog height
	public static int dialogHeightDp = 90;
	
	// data poller interval (5 minutes)
	public static int pollSec = 60 * 5;
	
	// idle timeout (30 minutes)
	public static int idleTimeoutSec = 1800;
}
