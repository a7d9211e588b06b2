/*
 * Static helpers shared by the usage controllers that read provider cursors. They map column names
 * to indexes, convert between epoch milliseconds and "yyyy-MM-dd HH:mm:ss" UTC strings, test
 * whether a time range is exactly a whole number of intervals, and turn a cursor row into an
 * AppVersion. Synthetic UIDs are folded into one fixed UID and one OS Services app so that their
 * rows aggregate together. The localized OS Services name sits in static fields guarded by the
 * class lock, and refreshAppName must run before buildAppVersion for that name to follow the
 * current locale; otherwise the literal fallback is used.
 */
package com.velnovel.android.mdm.service.usage;

import android.content.Context;
import android.database.Cursor;

import com.velnovel.android.mdm.common.sdk.entities.App;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.config.MediaAppLists;
import com.velnovel.android.mdm.interval.IntervalUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Abstract class to provide utility methods for transforming cursors into
 * AppVersion objects
 * 
 */
public abstract class CursorUtils {
    /**
     * The default locale-specific app name for the OS Services bucket
     */
    private static String defaultAppName;

    /**
     * The locale for which we currently have the app name for os services
     */
    private static String cachedLocale;

    /**
     * Copies the varargs into a fresh String array, the form that the content provider queries
     * take for their selection arguments.
     */
    protected static String[] arrayOf(String... values) {
        List<String> list = new ArrayList<String>();
        for (String value : values) {
            list.add(value);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Builds the name-to-index lookup once per cursor so row loops can fetch columns by name
     * without calling getColumnIndex again. A name absent from the cursor has no entry, so get
     * returns null for it.
     */
    protected static Map<String, Integer> columnIndexMap(Cursor cursor) {
        Map<String, Integer> columnIndexes = new HashMap<String, Integer>();
        String[] columnNames = cursor.getColumnNames();
        for (String columnName : columnNames) {
            columnIndexes.put(columnName, cursor.getColumnIndex(columnName));
        }
        return columnIndexes;
    }

    /**
     * A null input yields null, but a string that fails to parse yields the current time instead
     * of an exception. Parsing in UTC matches the strings that formatUtcDate writes.
     */
    protected static Date parseUtcDate(String dateString) {
        Date date = null;
        if (dateString != null) {
            try {
                TimeZone tz = TimeZone.getTimeZone("UTC");
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                        Locale.getDefault());
                df.setTimeZone(tz);
                date = df.parse(dateString);
            } catch (ParseException ex) {
                /*
                 * There was a parsing exception. Just set the date to now.
                 */
                date = new Date();
            }
        }
        return date;
    }

    /**
     * Renders epoch milliseconds in UTC with the same pattern that parseUtcDate reads, producing
     * the date strings sent as query arguments.
     */
    protected static String formatUtcDate(long date) {
        Date d = new Date(date);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(d);
    }

    /**
     * True only when end minus start equals the exact length of numberOfIntervals intervals. For
     * example, Hourly with 2 needs 7,200,000 ms and Daily with 1 needs 86,400,000 ms; any other
     * difference returns false.
     */
    protected static boolean spansInterval(long start, long end,
            IntervalTypeEnum intervalType, int numberOfIntervals) {
        /*
         * Calculate the interval based on our interval type
         */
        long intervalLength = 0;
        switch (intervalType) {
            case Hourly: {
                intervalLength = 60 * 60 * 1000L * numberOfIntervals;
                break;
            }
            case Daily: {
                intervalLength = 24 * 60 * 60 * 1000L * numberOfIntervals;
                break;
            }
            case Weekly: {
                intervalLength = 7 * 24 * 60 * 60 * 1000L * numberOfIntervals;
                break;
            }
            case Monthly: {
                // The calendar advances one month per iteration, so each interval adds the length
                // of its own month. For example, two intervals starting in January count January's
                // days plus February's.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(start);
                long numDays = 0;
                for (int intervalCount = 0; intervalCount < numberOfIntervals; intervalCount++) {
                    numDays += calendar
                            .getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendar.add(Calendar.MONTH, 1);
                }
                // numDays is a long, so the product is computed in long arithmetic; 31 days gives
                // 2,678,400,000 ms, which is beyond the int range.
                intervalLength = numDays * 24 * 60 * 60 * 1000;
                break;
            }
        }

        /*
         * If the interval length matches the difference between the start and
         * end time, then we can say it spans the interval.
         */
        return (end - start) == intervalLength;
    }

    /**
     * All synthetic UIDs come back as one fixed UID, so grouping by the returned value merges them
     * into the single bucket whose app buildAppVersion describes.
     */
    protected static int readUid(Cursor cursor, int uidIndex) {
        int uid = cursor.getInt(uidIndex);
        return MediaAppLists.isSyntheticUid(uid) ? 21004
                : uid;
    }

    /**
     * Reloads only when nothing is cached or the default locale string differs from the one last
     * loaded, trying two resource names in turn before the literal name. It shares the class lock
     * with currentAppName, so a reader never sees the name and locale half-updated.
     */
    protected static synchronized void refreshAppName(Context context) {
        final String currentLocale = Locale.getDefault().toString();
        if (defaultAppName == null || !currentLocale.equals(cachedLocale)) {
            defaultAppName = IntervalUtils.getStringResource(context,
                    "AppName_OSServices", null);
            if (defaultAppName == null) {
                defaultAppName = IntervalUtils.getStringResource(context,
                        "os_services",
                        null);
                if (defaultAppName == null) {
                    defaultAppName = "OS Services";
                }
            }
            cachedLocale = currentLocale;
        }
    }

    /**
     * Gives the literal name when refreshAppName has never run.
     */
    private static synchronized String currentAppName() {
        return defaultAppName == null ? "OS Services" : defaultAppName;
    }

    /**
     * Takes the uid, package and name from the row's own columns, except that a synthetic uid gets
     * the fixed UID, the literal package name and the cached localized name. The version always
     * comes from the app_version column.
     */
    protected static AppVersion buildAppVersion(Cursor cursor,
            Map<String, Integer> columnIndexes) {
        AppVersion appVersion = new AppVersion();
        App app = new App();

        int uid = cursor.getInt(columnIndexes.get("uid"));
        if (MediaAppLists.isSyntheticUid(uid)) {
            app.setUid(21004);
            app.setPackageName("OS Services");
            app.setName(currentAppName());

        } else {
            app.setUid(uid);
            app.setPackageName(cursor.getString(columnIndexes.get("app_package")));
            app.setName(cursor.getString(columnIndexes.get("app_name")));
        }
        appVersion.setApp(app);
        appVersion.setVersion(cursor.getString(columnIndexes.get("app_version")));
        return appVersion;
    }

}
