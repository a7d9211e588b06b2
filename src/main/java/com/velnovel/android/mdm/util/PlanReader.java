package com.velnovel.android.mdm.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velnovel.android.mdm.general.UiConstants.CycleType;
import com.velnovel.android.mdm.general.UiConstants.NetworkType;
import com.velnovel.android.mdm.plan.BillingPeriod;
import com.velnovel.android.mdm.plan.SyncThrottle;

import java.text.ParseException;

/**
 * Reads billing plans from the content provider and computes billing period boundaries.
 */
public final class PlanReader {

	/**
	 * Gets the current billing-period for the given type of network.
	 * @param cr The ContentResolver to be used to access the database.
	 * @param networkType The type of network to be queried. May be one of
	 * {@link NetworkType#MOBILE},
	 * {@link NetworkType#ROAMING}, or
	 * {@link NetworkType#WIFI}.
	 * @param lowPriority Whether to include low-priority or not-low-priority
	 * plans.
	 * @return A BillingPeriod, or null if none is found.
	 */
	public static BillingPeriod getCurrentPlan(ContentResolver cr, NetworkType networkType,
			boolean lowPriority) {
		BillingPeriod plan = null;
		// While throttled, the cached period is returned even when it is null.
		if (SyncThrottle.isThrottled(networkType)) {
			plan = SyncThrottle.getCycleFor(networkType);
		}
		else {
			// WiFi has no plan of its own: it borrows the mobile plan when aligned to the billing
			// day, otherwise stays null.
			if (networkType == NetworkType.WIFI) {
				CycleType mode = ProviderSettings.getCurrentMode(cr);
				if (mode == CycleType.BILLING_DAY) {
					plan = getPlanSafely(cr, NetworkType.MOBILE, lowPriority);
				}
			}
			else {
				plan = queryPlan(cr, networkType, lowPriority);
			}
			// Caches the result, null included, for this network type.
			SyncThrottle.setCycleFor(plan, networkType);
		}
		return plan;
	}

	/**
	 * Gets the current plan for the given interface type; WiFi yields none.
	 * 
	 * @param cr The ContentResolver to be used to access the database.
	 * @param type The type of network to be queried.
	 * @param lowPriority Whether to include low-priority plans.
	 * @return The plan, or null if none is found.
	 * @throws NullPointerException
	 */
	private static BillingPeriod getPlanSafely(ContentResolver cr,
			NetworkType type, boolean lowPriority) throws NullPointerException {
		BillingPeriod plan = null;
		switch (type) {
			// Returns null for WiFi so getCurrentPlan cannot recurse into itself.
			case WIFI:
				break;
			default:
				try {
					plan = getCurrentPlan(cr, type, lowPriority);
				}
				catch (NullPointerException e) {
					throw new NullPointerException();
				}
		}
		return plan;
	}

	public static CalendarTime periodStartFrom(CalendarTime intervalDate,
			CalendarTime alignmentPoint, int intervalType, int intervalHours) {
		return computePeriodBoundary(intervalDate, alignmentPoint, intervalType,
				intervalHours, true);
	}

	public static CalendarTime periodEndOf(CalendarTime current,
			int intervalType, int intervalHours) {
		// Uses the current UTC time with seconds but no milliseconds as the reference point.
		return computePeriodBoundary(new CalendarTime(true, true, false),
				current, intervalType, intervalHours, false);
	}

	public static CalendarTime periodStartOf(CalendarTime current,
			int intervalType, int intervalHours) {
		return computePeriodBoundary(new CalendarTime(true, true, false),
				current, intervalType, intervalHours, true);
	}

	private static CalendarTime computePeriodBoundary(CalendarTime today,
			CalendarTime intervalDate, int intervalType, int intervalHours,
			boolean start) {
		CalendarTime out;
		if (intervalDate == null) {
			// Without an alignment point falls back to the calendar month.
			intervalType = 0;
		}
		// Interval hours converted to milliseconds; 24 hours gives 86400000.
		long intervalLengthMs = 3600000L * intervalHours;
		if (intervalType != -1) {
			CalendarTime current = new CalendarTime(true, today.getEpochMillis());
			if (intervalType == 0) {
				// Calendar month containing the current time
				out = new CalendarTime(false, current.getEpochMillis());
				out.setHourOfDay(0);
				out.setDayOfMonth(1);
				if (!start) {
					out.addMonths(1);
				}
				out.toUtcOffset();
			}
			else if (intervalType == 4) {
				// Monthly period aligned to the day and time of intervalDate
				out = new CalendarTime(true, current.getEpochMillis());
				CalendarTime alignment = new CalendarTime(true, intervalDate.getEpochMillis());
				out.toLocal();
				alignment.toLocal();
				current.toLocal();
				out.setHourOfDay(alignment.getHour());
				out.setMinute(alignment.getMinute());
				out.setSecond(alignment.getSecond());
				// Day 1 first so the later month arithmetic cannot overflow into the next month.
				out.setDayOfMonth(1);
				if (start) {
					// True when the current moment falls before this month's alignment point, so
					// the period began last month.
					if (current.getDayOfMonth() < alignment.getDayOfMonth()
							|| current.getDayOfMonth() == alignment.getDayOfMonth()
							&& current.getHour() < alignment.getHour()
							|| current.getDayOfMonth() == alignment.getDayOfMonth()
							&& current.getHour() == alignment.getHour()
							&& current.getMinute() < alignment.getMinute()
							|| current.getDayOfMonth() == alignment.getDayOfMonth()
							&& current.getHour() == alignment.getHour()
							&& current.getMinute() == alignment.getMinute()
							&& current.getSecond() < alignment.getSecond()
							|| current.getDayOfMonth() == alignment.getDayOfMonth()
							&& current.getHour() == alignment.getHour()
							&& current.getMinute() == alignment.getMinute()
							&& current.getSecond() == alignment.getSecond()
							&& current.getMillisOfSecond() < alignment.getMillisOfSecond())
					{
						out.addMonths(-1);
					}
				}
				else {
					// True when the current moment is at or past this month's alignment point, so
					// the period ends next month.
					if (current.getDayOfMonth() > alignment.getDayOfMonth()
							|| current.getDayOfMonth() == alignment.getDayOfMonth()
							&& current.getHour() > alignment.getHour()
							|| current.getDayOfMonth() == alignment.getDayOfMonth()
							&& current.getHour() == alignment.getHour()
							&& current.getMinute() > alignment.getMinute()
							|| current.getDayOfMonth() == alignment.getDayOfMonth()
							&& current.getHour() == alignment.getHour()
							&& current.getMinute() == alignment.getMinute()
							&& current.getSecond() > alignment.getSecond()
							|| current.getDayOfMonth() == alignment.getDayOfMonth()
							&& current.getHour() == alignment.getHour()
							&& current.getMinute() == alignment.getMinute()
							&& current.getSecond() == alignment.getSecond()
							&& current.getMillisOfSecond() >= alignment.getMillisOfSecond())
					{
						out.addMonths(1);
					}
				}
				// In a month shorter than the alignment day the boundary moves to the first of the
				// next month; setDayOfMonth would do the same.
				if (out.getMaxDayOfMonth() < alignment.getDayOfMonth()) {
					out.addMonths(1);
				}
				else {
					out.setDayOfMonth(alignment.getDayOfMonth());
				}
				out.toUtcOffset();
				current.toUtcOffset();
			}
			else if (current.isBefore(intervalDate)) {
				// Alignment point lies in the future. Example: 10 hours ahead with 24-hour
				// intervals gives 10 hours, so the start is 14 hours back and the end 10 hours
				// ahead.
				long alignmentMs = (intervalDate.getEpochMillis() - current.getEpochMillis())
						% intervalLengthMs;
				if (start) {
					long negativeDuration = alignmentMs > 0
							? intervalLengthMs - alignmentMs
							: 0;
					out = new CalendarTime(true, current.getEpochMillis()
							- negativeDuration);
				}
				else {
					// An exact multiple places the end one full interval later, not at the current
					// moment.
					out = new CalendarTime(true, (alignmentMs == 0 ? intervalLengthMs : alignmentMs)
							+ current.getEpochMillis());
				}
			}
			else {
				// Alignment point lies in the past. Example: 30 hours since it with 24-hour
				// intervals gives 6, so the start is 6 hours back and the end 18 hours ahead.
				long alignmentMs = (current.getEpochMillis() - intervalDate.getEpochMillis()) % intervalLengthMs;
				if (start) {
					out = new CalendarTime(true, current.getEpochMillis() - alignmentMs);
				}
				else {
					long negativeDuration = intervalLengthMs - alignmentMs;
					out = new CalendarTime(true, current.getEpochMillis()
							+ negativeDuration);
				}
			}
		}
		else if (start) {
			// A single period starting at intervalDate
			out = new CalendarTime(true, intervalDate.getEpochMillis());
		}
		else {
			// A one-off period ends one interval length after its start.
			out = new CalendarTime(true, intervalDate.getEpochMillis() + intervalLengthMs);
		}
		return out;
	}

	/**
	 * Gets the billing period for the given type of interface.
	 * 
	 * @param cr The ContentResolver to be used to access the database.
	 * @param billingPeriod The type of network to be queried.
	 * @param lowPriority Whether to include low-priority plans.
	 * @return The plan, or null if none is found or reading failed.
	 * @throws NullPointerException
	 */
	private static BillingPeriod queryPlan(ContentResolver cr,
			NetworkType billingPeriod, boolean lowPriority) throws NullPointerException {
		BillingPeriod plan = null;
		try {
			String uri;
			switch (billingPeriod) {
				case WIFI:
					uri = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/plan_wifi";
					break;
				case MOBILE:
					uri = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/plan_mobile";
					break;
				case ROAMING:
					uri = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/plan_roaming";
					break;
				default:
					// Caught below along with other failures, so the caller receives null.
					throw new IllegalArgumentException();
			}
			// The provider removes low_priority from the projection; the empty rest selects every
			// column of the plans projection map, so the plan columns below are all present.
			final String[] projection = lowPriority
					? new String[] {"low_priority"} 
					: null;
			final Uri source = Uri.parse(uri);
			final Cursor cursor = cr.query(source, projection, null, null, null);
			if (cursor == null) {
				throw new NullPointerException();
			}
			try {
				if (cursor.moveToFirst()) {
					int dataLimitColumn = cursor.getColumnIndex("data_limit");
					int startDateColumn = cursor.getColumnIndex("start_date");
					int intervalTypeColumn = cursor.getColumnIndex("interval_type");
					int intervalHoursColumn = cursor.getColumnIndex("interval_hours");
					int dataLimitUsedColumn = cursor.getColumnIndex("data_limit_already_used");
					int offsetColumn = cursor.getColumnIndex("offset");
					String startDateStr = cursor.getString(startDateColumn);
					CalendarTime startDate;
					try {
						// The start date is parsed as UTC with milliseconds.
						startDate = new CalendarTime(startDateStr, false);
					}
					catch (ParseException e) {
						Log.e("PlanController", "ParseException for "
								+ startDateStr + ": " + e.toString());
						return null;
					}
					int intervalType = cursor.getInt(intervalTypeColumn);
					plan = new BillingPeriod(
							cursor.getLong(dataLimitColumn),
							startDate, intervalType,
							cursor.getInt(intervalHoursColumn),
							cursor.getLong(dataLimitUsedColumn),
							cursor.getLong(offsetColumn));
				}
			}
			finally {
				cursor.close();
			}
		}
		catch (Exception e) {
			Log.e("PlanController", "tryGetCurrentPlan(...). Exception: "
					+ e.toString());
			// Any failure, including a null cursor, yields null instead of propagating.
			return null;
		}
		return plan;
	}

}
