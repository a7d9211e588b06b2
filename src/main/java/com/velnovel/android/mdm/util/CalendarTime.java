/*
 * Wraps a GregorianCalendar with a SimpleDateFormat whose pattern and zone are chosen together.
 * The pattern is date only, seconds, or milliseconds, and the zone is the default zone or GMT.
 * Each constructor calls init, initFromString or initFromMillis, which pick the pattern, set the
 * zone, load the instant (now, a parsed string or epoch millis) and truncate the fields to match
 * the pattern. toUtc, toUtcOffset and toLocal move the formatter and calendar zones together.
 * Field getters, setters and arithmetic use the calendar's current zone.
 */
package com.velnovel.android.mdm.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/*
 * Wrapper for a GregorianCalendar, storing a DateFormat to be used to generate a
 * string representation of the time.
 */
public final class CalendarTime implements Cloneable {

	/**
	 * Offset in seconds of the time zone replaced by the last call to
	 * toUtcOffset().
	 */
	private static int offsetSeconds;

	/**
	 * Changing this calendar's zone directly leaves the formatter's zone unchanged, so toString
	 * would then print fields of a different zone.
	 */
	public GregorianCalendar calendar;
	/**
	 * The pattern is fixed at construction; only the zone changes later.
	 */
	private DateFormat formatter;

	public CalendarTime() {
		// addTime is false here, so this is today's local date with the time zeroed to midnight.
		init(false, false, false);
	}

	/**
	 * Local time without milliseconds; the argument only selects this overload.
	 */
	public CalendarTime(byte tag) {
		init(false, true, false);
	}

	public CalendarTime(boolean addTime) {
		// With addTime false the result is midnight of the local date and the millisecond flag has
		// no effect.
		init(false, addTime, true);
	}

	public CalendarTime(boolean utc, boolean addTime, boolean addMilis) {
		init(utc, addTime, addMilis);
	}

	public CalendarTime(String date) throws ParseException {
		// Parses "yyyy-MM-dd HH:mm:ss" in the default zone.
		initFromString(false, date, true, false);
	}

	/**
	 * Parses a local time with milliseconds; the second argument only selects
	 * this overload.
	 */
	public CalendarTime(String date, byte tag) throws ParseException {
		initFromString(false, date, true, true);
	}
	
	public CalendarTime(boolean utc, String date, boolean addTime)
			throws ParseException {
		initFromString(utc, date, addTime, false);
	}
	
	public CalendarTime(String date, boolean addMilis)
			throws ParseException {
		// Always GMT; addMilis selects the pattern ending in ".S".
		initFromString(true, date, true, addMilis);
	}

	public CalendarTime(long dateMillis) {
		// Millisecond fields are cleared, so 1500 ms since the epoch is stored as 1000.
		initFromMillis(false, dateMillis, true, false);
	}

	/**
	 * UTC date without time; the second argument only selects this overload.
	 */
	public CalendarTime(long dateMillis, byte tag) {
		// Time fields are zeroed in GMT, so the result is GMT midnight of that day.
		initFromMillis(true, dateMillis, false, false);
	}

	public CalendarTime(boolean utc, long dateMillis) {
		initFromMillis(utc, dateMillis, true, false);
	}

	/**
	 * UTC time with milliseconds; the second argument only selects this
	 * overload.
	 */
	public CalendarTime(long dateMillis, char tag) {
		initFromMillis(true, dateMillis, true, true);
	}

	// //////////////////////////////////////////////////

	public static boolean isSameMonth(CalendarTime left, CalendarTime right) {
		// Fields are read in each calendar's own zone, so a GMT and a local instance of the same
		// instant can differ.
		return left.getMonth() == right.getMonth() && left.getYear() == right.getYear();
	}

	public static boolean isSameHour(CalendarTime left, CalendarTime right) {
		return left.getHour() == right.getHour() && left.getDayOfMonth() == right.getDayOfMonth()
				&& left.getMonth() == right.getMonth() && left.getYear() == right.getYear();
	}

	// //////////////////////////////////////////////////

	private void init(boolean utc, boolean addTime, boolean addMilis) {

		// addMilis matters only when addTime is true.
		if (!addTime)
			formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		else if (!addMilis)
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		else
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);

		if (utc) {
			// Formatter and calendar both get GMT so printed text matches the fields; the local
			// branch leaves both on the default zone.
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		} else {
			calendar = new GregorianCalendar();
		}

		// Truncation runs after the instant is loaded so the stored value matches what the pattern
		// prints.
		if (!addTime)
			zeroTimeFields();
		else if (!addMilis)
			clearMillis();
	}

	private void initFromString(boolean utc, String date, boolean addTime,
			boolean addMilis) throws ParseException {

		if (!addTime)
			formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		else if (!addMilis)
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		else
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);

		if (utc) {
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		} else {
			calendar = new GregorianCalendar(TimeZone.getDefault());
		}

		// Throws ParseException when the start of the text does not match. Text after the match is
		// ignored, and lenient parsing rolls a month of 13 into the next year.
		calendar.setTime(formatter.parse(date));

		if (!addTime)
			zeroTimeFields();
		else if (!addMilis)
			clearMillis();
	}

	private void initFromMillis(boolean utc, long dateMillis, boolean addTime,
			boolean addMilis) {

		if (!addTime)
			formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		else if (!addMilis)
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		else
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);

		if (utc) {
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		} else {
			calendar = new GregorianCalendar();
		}

		// Truncation below runs in the calendar's zone, after the instant is set.
		calendar.setTimeInMillis(dateMillis);

		if (!addTime)
			zeroTimeFields();
		else if (!addMilis)
			clearMillis();
	}

	// //////////////////////////////////////////////////
	public final void toUtc() {
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Forces the fields to be computed so the instant is fixed before the zone changes. The
		// setTimeInMillis below then recomputes the fields in GMT.
		calendar.getTime();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(calendar.getTimeInMillis());
	}

	/**
	 * Switches to UTC and returns the offset in seconds of the previous time
	 * zone.
	 */
	public final int toUtcOffset() {
		// Offset of the current zone at this instant, including daylight saving; a +02:00 zone
		// gives 7200 and a GMT instance gives 0. The static field is overwritten by each call on
		// any instance.
		offsetSeconds = formatter.getTimeZone().getOffset(calendar.getTime().getTime()) / 1000;
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.getTime();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(calendar.getTimeInMillis());
		return offsetSeconds;
	}
	
	public final void toLocal() {
		// Same steps as toUtc, targeting the default zone.
		final TimeZone tz = TimeZone.getDefault();
		formatter.setTimeZone(tz);
		calendar.getTime();
		calendar.setTimeZone(tz);
		calendar.setTimeInMillis(calendar.getTimeInMillis());
	}
	
	public static int getLocalOffset() {
		// Offset of the default zone at the current instant in seconds, e.g. -18000 for UTC-5.
		final CalendarTime temp = new CalendarTime(true, true, true);
		return TimeZone.getDefault().getOffset(temp.calendar.getTimeInMillis()) / 1000;
	}

	// //////////////////////////////////////////////////

	@Override
	public final String toString() {
		// Uses the pattern chosen at construction.
		return formatter.format(calendar.getTime());
	}
	/**
	 * Formats the time the same way as #toString.
	 */
	public final String format2() {
		return formatter.format(calendar.getTime());
	}

	public final String formatDate() {
		// This formatter uses the default zone, not the instance's, so a GMT instance near
		// midnight can print a different day.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(calendar.getTime());
	}

	// //////////////////////////////////////////////////

	public final void addSeconds(int seconds) {
		// Overflow carries into larger fields: adding 90 seconds to :50 gives :20 of the next
		// minute.
		calendar.add(Calendar.SECOND, seconds);
	}

	public final void addHours(int hoursToAdd) {
		calendar.add(Calendar.HOUR_OF_DAY, hoursToAdd);
	}

	public final void addDays(int daysToAdd) {
		calendar.add(Calendar.DAY_OF_MONTH, daysToAdd);
	}

	public final void addMonths(int monthsToAdd) {
		// The day is clamped, so day 31 plus one month lands on the last day of a 30-day month.
		calendar.add(Calendar.MONTH, monthsToAdd);
	}

	public final void addYears(int yearsToAdd) {
		calendar.add(Calendar.YEAR, yearsToAdd);
	}

	// //////////////////////////////////////////////////

	public final void resetYearTo2000() {
		calendar.set(Calendar.YEAR, 2000);
	}

	public final void setDayOfMonth(int dayOfMonth) {
		// A day beyond the month's length moves to day 1 of the following month; requesting 31 in
		// a 30-day month gives the 1st of the next month.
		if (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) < dayOfMonth) {
			calendar.add(Calendar.MONTH, 1);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		} else {
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		}
	}

	public final void setHourOfDay(int hourOfDay) {
		// Out-of-range hours are ignored; valid ones also zero minutes, seconds and milliseconds.
		if (hourOfDay >= 0 && hourOfDay <= 23) {
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		}
	}

	public final void setMinute(int minute) {
		// Out-of-range values are ignored; seconds and milliseconds are zeroed.
		if (minute >= 0 && minute < 60) {
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		}
	}

	public final void setSecond(int second) {
		// Out-of-range values are ignored.
		if (second >= 0 && second < 60) {
			calendar.set(Calendar.SECOND, second);
			calendar.set(Calendar.MILLISECOND, 0);
		}
	}

	public final void clearMillis() {
		calendar.set(Calendar.MILLISECOND, 0);
	}

	// //////////////////////////////////////////////////

	public final void setToStartOfMonth() {
		// The minimum of DATE is 1, so this is the first day at midnight.
		setFieldToMinimum(calendar, Calendar.DATE);
		zeroTimeFields();
	}

	public final void clearTime() {
		zeroTimeFields();
	}

	public final boolean isBefore(CalendarTime other) {
		// Compares instants, so the zones do not matter.
		return calendar.before(other.calendar);
	}

	public final boolean isAfter(CalendarTime other) {
		return calendar.after(other.calendar);
	}

	// //////////////////////////////////////////////////

	public final int getMaxDayOfMonth() {
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public final int getDaysInMonth() {
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public final int getMillisOfSecond() {
		return calendar.get(Calendar.MILLISECOND);
	}

	public final int getSecond() {
		return calendar.get(Calendar.SECOND);
	}

	public final int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}

	public final int getHour() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public final int getDayOfMonth() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public final int getMonth() {
		// Zero-based, as in Calendar: January is 0.
		return calendar.get(Calendar.MONTH);
	}

	public final int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	public final long getEpochMillis() {
		return calendar.getTimeInMillis();
	}

	// //////////////////////////////////////////////////

	public final int compareWith(CalendarTime other) {
		// Compares instants, like isBefore and isAfter.
		return calendar.compareTo(other.calendar);
	}
	
	public final int daysBetween(CalendarTime other) {
		// Uses fixed 24-hour days and truncates toward zero: 36 hours gives 1 and -36 hours gives
		// -1. A 23-hour daylight-saving day gives 0.
		return (int)((this.calendar.getTimeInMillis() - 
				other.calendar.getTimeInMillis()) / (60 * 60 * 24 * 1000));
	}
	
	public final int hoursBetween(CalendarTime other) {
		// Truncates toward zero and is negative when other is later.
		return (int)((calendar.getTimeInMillis() - 
				other.calendar.getTimeInMillis()) / (60 * 60 * 1000));
	}

	public final int minutesBetween(CalendarTime other) {
		return (int)((calendar.getTimeInMillis() - 
				other.calendar.getTimeInMillis()) / (60 * 1000));
	}
	public final long millisBetween(CalendarTime other) {
		return calendar.getTimeInMillis() - other.calendar.getTimeInMillis();
	}
	
	@Override
	public final boolean equals(Object o) {
		boolean out = false;
		if ((o != null) && (o instanceof CalendarTime)) {
			CalendarTime cal = (CalendarTime) o;
			// Compares wall-clock fields, each in its own zone, not instants; the same instant in
			// GMT and in a +02:00 zone is unequal.
			out = (cal == this) ? true
					: (this.getHour() == cal.getHour()
							&& this.getDayOfMonth() == cal.getDayOfMonth()
							&& this.getMonth() == cal.getMonth()
							&& this.getYear() == cal.getYear()
							&& this.getSecond() == cal.getSecond()
							&& this.getMinute() == cal.getMinute() 
							&& this.getMillisOfSecond() == cal.getMillisOfSecond()); 
		}
		return out;
	}

	// //////////////////////////////////////////////////

	private void zeroTimeFields() {
		setFieldToMinimum(calendar, Calendar.HOUR_OF_DAY);
		setFieldToMinimum(calendar, Calendar.MINUTE);
		setFieldToMinimum(calendar, Calendar.SECOND);
		setFieldToMinimum(calendar, Calendar.MILLISECOND);
	}

	public final void zeroMinuteAndBelow() {
		setFieldToMinimum(calendar, Calendar.MINUTE);
		setFieldToMinimum(calendar, Calendar.SECOND);
		setFieldToMinimum(calendar, Calendar.MILLISECOND);
	}

	private static void setFieldToMinimum(Calendar cal, int field) {
		// getActualMinimum is 0 for the time fields and 1 for DATE.
		cal.set(field, cal.getActualMinimum(field));
	}

}
