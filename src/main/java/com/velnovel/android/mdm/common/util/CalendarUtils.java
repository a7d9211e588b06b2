package com.velnovel.android.mdm.common.util;

import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;

import java.util.Calendar;
import java.util.Date;

/**
 * Interval arithmetic on local dates.
 */
public final class CalendarUtils {

    /**
     * Gets the start, or the exclusive end, of the interval of count units of the given type that
     * holds the date. Intervals are phased from the anchor date when one is given; without one
     * they start on the calendar edge of the date (the hour, midnight, the first day of the week,
     * the first of the month). An unknown type leaves the date as it is.
     */
    public static Date getBoundary(Date date, IntervalTypeEnum type, int count, Date anchor,
            BoundaryType boundaryType) {
        int field = getCalendarField(type);
        if (date == null || field < 0) {
            return date;
        }
        // A count of zero or below is taken as one unit.
        int step = Math.max(1, count);
        Calendar start = Calendar.getInstance();
        if (anchor == null) {
            start.setTime(date);
            start.set(Calendar.MILLISECOND, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MINUTE, 0);
            if (type != IntervalTypeEnum.Hourly) {
                start.set(Calendar.HOUR_OF_DAY, 0);
            }
            if (type == IntervalTypeEnum.Weekly) {
                start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
                // Setting the day of the week can land after the date, so stepping back a week
                // keeps the start at or before it.
                if (start.getTime().after(date)) {
                    start.add(Calendar.WEEK_OF_YEAR, -1);
                }
            } else if (type == IntervalTypeEnum.Monthly) {
                start.set(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            // Counts whole intervals from the anchor, each taken from the anchor itself so that a
            // monthly anchor on the 31st keeps its day where the month has one.
            long estimate = estimateMillis(type);
            // The 30-day month estimate only seeds n, and the loops below correct it; floorDiv
            // rounds down for dates before the anchor. For example, with anchor Jan 31, date Mar
            // 15, Monthly and count 1, 43 days give n = 1. That yields Feb 28 or 29, and Mar 31 is
            // after the date, so Feb 28 or 29 is the start.
            long n = Math.floorDiv(date.getTime() - anchor.getTime(), estimate * step);
            start.setTime(shift(anchor, field, n * step));
            while (start.getTime().after(date)) {
                start.setTime(shift(anchor, field, --n * step));
            }
            // Steps forward while the next interval already starts at or before the date, so that
            // start <= date < end.
            while (!shift(anchor, field, (n + 1) * step).after(date)) {
                start.setTime(shift(anchor, field, ++n * step));
            }
            // The end is also taken from the anchor, not from start plus step, so it keeps the
            // anchor's day.
            return boundaryType == BoundaryType.EndBoundary ? shift(anchor, field, (n + 1) * step) : start.getTime();
        }
        if (boundaryType == BoundaryType.EndBoundary) {
            start.add(field, step);
        }
        return start.getTime();
    }

    /** Same as {@link #getBoundary}. */
    public static Date getIntervalBoundary(Date date, IntervalTypeEnum type, int count, Date anchor,
            BoundaryType boundaryType) {
        return getBoundary(date, type, count, anchor, boundaryType);
    }

    /** Same as {@link #getBoundary}. */
    public static Date getBoundaryDate(Date date, IntervalTypeEnum type, int count, Date anchor,
            BoundaryType boundaryType) {
        return getBoundary(date, type, count, anchor, boundaryType);
    }

    /** Same as {@link #getBoundary}. */
    public static Date getStartBoundary(Date date, IntervalTypeEnum type, int count, Date anchor,
            BoundaryType boundaryType) {
        return getBoundary(date, type, count, anchor, boundaryType);
    }

    /** Same as {@link #getBoundary}. */
    public static Date cycleBoundary(Date date, IntervalTypeEnum type, int count, Date anchor,
            BoundaryType boundaryType) {
        return getBoundary(date, type, count, anchor, boundaryType);
    }

    /** Gets the start of the date's day. */
    public static Date normalizeDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        toStartOfDay(calendar);
        return calendar.getTime();
    }

    /** Same as {@link #normalizeDate}. */
    public static Date normalize(Date date) {
        return normalizeDate(date);
    }

    /** The Calendar field that one unit of the interval type adds, or -1 for Unknown. */
    public static int getCalendarField(IntervalTypeEnum type) {
        // -1 makes getBoundary return the date unchanged.
        if (type == null) {
            return -1;
        }
        switch (type) {
        case Hourly:
            return Calendar.HOUR_OF_DAY;
        case Daily:
            return Calendar.DAY_OF_MONTH;
        case Weekly:
            return Calendar.WEEK_OF_YEAR;
        case Monthly:
            return Calendar.MONTH;
        default:
            return -1;
        }
    }

    /** The end of a one-off plan: one interval after the date it starts on. */
    public static Date getExpiryDate(PlanConfig plan) {
        // The plan's date is both the date and the anchor, so n is 0 and the result is that date
        // plus one interval.
        return getBoundary(plan.getEndDate(), plan.getIntervalType(), plan.getIntervalCount(),
                plan.getEndDate(), BoundaryType.EndBoundary);
    }

    /** Moves the calendar to the last millisecond of its day. */
    public static void toEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    /** Moves the calendar to the first millisecond of its day. */
    public static void toStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private static Date shift(Date anchor, int field, long amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(anchor);
        calendar.add(field, (int) amount);
        return calendar.getTime();
    }

    private static long estimateMillis(IntervalTypeEnum type) {
        switch (type) {
        case Hourly:
            return 3600000L;
        case Daily:
            return 86400000L;
        case Weekly:
            return 7 * 86400000L;
        default:
            return 30 * 86400000L;
        }
    }
}
