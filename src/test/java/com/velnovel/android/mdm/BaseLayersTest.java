package com.velnovel.android.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.util.BoundaryType;
import com.velnovel.android.mdm.common.util.CalendarUtils;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.velnovel.android.mdm.util.CalendarTime;
import com.velnovel.android.mdm.util.PlanReader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the base layers: billing periods, interval boundaries, byte units, parcels. */
@RunWith(RobolectricTestRunner.class)
public class BaseLayersTest {
    private static final long HOUR = 3600000L;
    private TimeZone savedZone;
    private Locale savedLocale;

    @Before
    public void fixZone() {
        savedZone = TimeZone.getDefault();
        savedLocale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
    }

    private static Date at(String text) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }

    private static CalendarTime time(String text) throws Exception {
        return new CalendarTime(true, at(text).getTime());
    }

    @Test
    public void planReaderPeriods() throws Exception {
        CalendarTime now = time("2026-03-15 10:30");
        // 0: the calendar month that holds the date.
        assertEquals(at("2026-03-01 00:00").getTime(),
                PlanReader.periodStartFrom(now, time("2026-01-20 08:00"), 0, 0).getEpochMillis());
        // 4: a month from the billing day and hour, before and after this month's billing day.
        assertEquals(at("2026-02-20 08:00").getTime(),
                PlanReader.periodStartFrom(now, time("2026-01-20 08:00"), 4, -1).getEpochMillis());
        assertEquals(at("2026-03-10 08:00").getTime(),
                PlanReader.periodStartFrom(now, time("2026-01-10 08:00"), 4, -1).getEpochMillis());
        // -1: a one-off plan starts on its date and ends one interval later.
        CalendarTime oneOff = time("2026-03-01 06:00");
        assertEquals(oneOff.getEpochMillis(), PlanReader.periodStartOf(oneOff, -1, 240).getEpochMillis());
        assertEquals(oneOff.getEpochMillis() + 240 * HOUR, PlanReader.periodEndOf(oneOff, -1, 240).getEpochMillis());
        // Hour-based intervals, phased from an anchor in the past and one in the future.
        long current = System.currentTimeMillis();
        CalendarTime past = new CalendarTime(true, current - 30 * HOUR);
        assertEquals(past.getEpochMillis() + 24 * HOUR, PlanReader.periodStartOf(past, 2, 24).getEpochMillis());
        assertEquals(past.getEpochMillis() + 48 * HOUR, PlanReader.periodEndOf(past, 2, 24).getEpochMillis());
        CalendarTime future = new CalendarTime(true, current + 10 * HOUR);
        assertEquals(future.getEpochMillis() - 24 * HOUR, PlanReader.periodStartOf(future, 1, 24).getEpochMillis());
        assertEquals(future.getEpochMillis(), PlanReader.periodEndOf(future, 1, 24).getEpochMillis());
    }

    private static void assertBoundaries(String start, String end, IntervalTypeEnum type, int count,
            Date anchor) throws Exception {
        Date date = at("2026-03-18 13:45");
        assertEquals(at(start), CalendarUtils.getBoundary(date, type, count, anchor, BoundaryType.StartBoundary));
        assertEquals(at(end), CalendarUtils.getBoundary(date, type, count, anchor, BoundaryType.EndBoundary));
    }

    @Test
    public void calendarBoundaries() throws Exception {
        // Without an anchor, calendar edges (2026-03-18 is a Wednesday; US weeks start on Sunday).
        assertBoundaries("2026-03-18 13:00", "2026-03-18 14:00", IntervalTypeEnum.Hourly, 1, null);
        assertBoundaries("2026-03-18 00:00", "2026-03-19 00:00", IntervalTypeEnum.Daily, 1, null);
        assertBoundaries("2026-03-15 00:00", "2026-03-22 00:00", IntervalTypeEnum.Weekly, 1, null);
        assertBoundaries("2026-03-01 00:00", "2026-04-01 00:00", IntervalTypeEnum.Monthly, 1, null);
        // With an anchor, intervals of count units phased from it, before or after the date.
        assertBoundaries("2026-03-18 12:30", "2026-03-18 14:30", IntervalTypeEnum.Hourly, 2, at("2026-03-18 20:30"));
        assertBoundaries("2026-03-16 06:00", "2026-03-26 06:00", IntervalTypeEnum.Daily, 10, at("2026-03-06 06:00"));
        assertBoundaries("2026-03-12 09:00", "2026-03-19 09:00", IntervalTypeEnum.Weekly, 1, at("2026-01-01 09:00"));
        assertBoundaries("2026-02-28 05:00", "2026-03-31 05:00", IntervalTypeEnum.Monthly, 1, at("2026-01-31 05:00"));
        // An unknown interval leaves the date as it is.
        assertBoundaries("2026-03-18 13:45", "2026-03-18 13:45", IntervalTypeEnum.Unknown, 1, null);
    }

    @Test
    public void byteAmountsInEachUnit() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("512 KB", DataFormatter.formatBytes(context, 512L << 10));
        assertEquals("1.5 MB", DataFormatter.formatBytes(context, 3L << 19));
        assertEquals("2 GB", DataFormatter.formatBytes(context, 2L << 30));
        assertEquals("1.25 TB", DataFormatter.formatBytes(context, 5L << 38));
        assertEquals("2048", DataFormatter.format(context, 2L << 30, DataFormatter.Mebibyte, false));
        assertSame(DataFormatter.Kibibyte, DataFormatter.forBytes(100));
        assertEquals(100L << 10, DataFormatter.parse("100", DataFormatter.Kibibyte));
        assertEquals(3L << 19, DataFormatter.parse("1,5", DataFormatter.Mebibyte));
        assertEquals(5L << 29, DataFormatter.parseBytes(" 2.5 ", DataFormatter.Gibibyte));
        assertEquals(1L << 40, DataFormatter.parse("1", DataFormatter.Tebibyte));
        try {
            DataFormatter.parse("lots", DataFormatter.Mebibyte);
            fail("a parse of text that is not a number must throw");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void planConfigParcels() throws Exception {
        PlanConfig plan = new PlanConfig();
        plan.setPlanId(7);
        MobileSubscriber subscriber = new MobileSubscriber();
        subscriber.setHashedImsi("abc");
        plan.setSubscriber(subscriber);
        plan.setPlanMode(PlanModeTypeEnum.Roaming);
        plan.setUsageCategory(UsageCategoryEnum.Data);
        plan.setBytesUsed(2L << 30);
        plan.setBytesAllowed(100L << 20);
        plan.setStartDate(at("2026-03-01 00:00"));
        plan.setEndDate(at("2026-03-05 00:00"));
        plan.setIntervalType(IntervalTypeEnum.Weekly);
        plan.setIntervalCount(2);
        plan.setRecurring(true);
        plan.setActive(true);
        Parcel parcel = Parcel.obtain();
        plan.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PlanConfig copy = PlanConfig.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(7, copy.getPlanId());
        assertEquals("abc", copy.getSubscriber().getHashedImsi());
        assertSame(PlanModeTypeEnum.Roaming, copy.getPlanMode());
        assertEquals(2L << 30, copy.getBytesUsed());
        assertEquals(100L << 20, copy.getBytesAllowed());
        assertEquals(at("2026-03-05 00:00"), copy.getEndDate());
        assertSame(IntervalTypeEnum.Weekly, copy.getIntervalType());
        assertEquals(2, copy.getIntervalCount());
        assertEquals(true, copy.isRecurring() && copy.isActive() && !copy.isEnabled());
    }
}
