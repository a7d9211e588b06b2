package com.velnovel.android.mdm.service.usage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.GeoRegion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Location;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.util.BoundaryType;
import com.velnovel.android.mdm.common.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The UsageController queries the usage history content provider, builds {@link Usage}
 * entities from the returned rows, and structures them into datasets grouped by time
 * interval, uid or region.
 */
public final class UsageController extends CursorUtils {

    /**
     * Returns a {@link List} of {@link Usage} records, one per raw usage row, for the given date
     * range and {@link PlanConfig} plans. The Date field of each Usage is the row's start time.
     * @param contentResolver
     * @param start Start of the period
     * @param end End of the period
     * @param planConfigs
     * @return List of Usage objects for only the given time period and plans
     */
    public static List<Usage> getUsages(ContentResolver contentResolver, long start, long end,
            List<PlanConfig> planConfigs) {
        return queryUsageList(contentResolver, start, end, planConfigs);
    }

    /**
     * Returns Usage records grouped by the given interval
     * @param contentResolver
     * @param start long representing the Start date
     * @param end long representing the end date
     * @param planConfigs the {@link PlanConfig} plans to include
     * @param interval an {@link IntervalTypeEnum}
     * @param intervalCount a count of intervalType
     * @param cycleStart a starting date for a billing cycle
     * @return a map of {@link Usage} keyed by the interval's start time in milliseconds
     */
    public static HashMap<Long, Usage> getUsageMapByInterval(ContentResolver contentResolver, long start,
            long end, List<PlanConfig> planConfigs, IntervalTypeEnum interval, int intervalCount,
            Date cycleStart) {

        Cursor cursor = queryRawUsage(contentResolver, start, end, planConfigs);
        return mapUsageByInterval(cursor, planConfigs, interval, intervalCount, cycleStart);
    }

    /**
     * Returns a {@link HashMap} of lists of {@link Usage} grouped according to the specified time
     * interval.
     * @param context
     * @param start starting date in UTC milliseconds
     * @param end ending date in UTC milliseconds
     * @param planConfigs the {@link PlanConfig} plans to include
     * @param interval an {@link IntervalTypeEnum}
     * @param intervalCount a count of intervalType
     * @param cycleStart a starting date for a billing cycle
     * @return a HashMap of Lists of Usages, using time boundary (milliseconds) as keys.
     */
    public static HashMap<Long, List<Usage>> getUsageListsByInterval(Context context, long start, long end,
            List<PlanConfig> planConfigs, IntervalTypeEnum interval, int intervalCount,
            Date cycleStart) {

        HashMap<Long, List<Usage>> usageListsByDate;

        // Without a cycle start, a time range that does not fit a single interval
        // is grouped by time and uid
        boolean outsideOfInterval = ( cycleStart == null) && !spansInterval(start, end, interval,
                intervalCount);

        ContentResolver CR = context.getContentResolver();

        // App names are refreshed before querying, so Usage entries built here can pick up current
        // names.
        refreshAppName(context);

        // Fetch the raw usage for the requested range
        Cursor cursor = queryRawUsage(CR, start, end, planConfigs);

        if (outsideOfInterval) {
            // organize by time->uid
            usageListsByDate = groupUsageByIntervalAndUid(cursor, planConfigs, interval,
                    intervalCount, cycleStart);
        } else {

            // Without a cycle start, the single key is the start boundary of the interval holding
            // start; with one, cycleStart itself is the key.
            Date boundaryDate;
            if (cycleStart == null) {
                Date startDate = new Date(start);
                boundaryDate = CalendarUtils.getStartBoundary(startDate, interval,
                        intervalCount, cycleStart, BoundaryType.StartBoundary);
            } else {
                boundaryDate = cycleStart;
            }

            // organize by uid
            usageListsByDate = groupUsageByUid(cursor, boundaryDate, planConfigs);
        }

        return usageListsByDate;
    }

    /**
     * Returns a total of all the data usage for a given Date range and plan ids.
     * @param contentResolver
     * @param start
     * @param end
     * @param planConfigs
     * @return
     */
    public static long getTotalUsage(ContentResolver contentResolver, long start, long end,
            List<PlanConfig> planConfigs) {

        long totalUsage = 0;

        Cursor cursor = null;

        /* The provider expects an array of String args such that:
         * args[0] = start
         * args[1] = end
         * args[i+1] = plan_id (i = 1...planConfigs.size) */
        String[] where = buildQueryArgs(start, end, planConfigs);

        try {
            cursor = contentResolver.query(Uri.parse(
                    "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/fetch_total_usage"),
                    null, null, where, null);
            // Only a result of exactly one row is read; no row, several rows or a failed query all
            // leave the total at 0.
            if (cursor != null && cursor.getCount() == 1) {
                final Map<String, Integer> columnIndex = columnIndexMap(cursor);
                if (cursor.moveToFirst()) {
                    // Upload and download are added into one byte count.
                    int dataUpIndex = columnIndex.get("upload");
                    totalUsage += cursor.getLong(dataUpIndex);
                    int dataDownIndex = columnIndex.get("download");
                    totalUsage += cursor.getLong(dataDownIndex);
                }
            }
        } catch (Exception e) {
            Log.e("UsageController", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return totalUsage;
    }

    /**
     * Returns the time of the earliest usage for the given plans, or 0 if none was found
     * @param contentResolver
     * @param planConfigs the plans to include
     * @param locationOnly flag passed to the provider as the first argument
     * @return
     */
    public static long getEarliestUsageTime(ContentResolver contentResolver, List<PlanConfig> planConfigs,
            boolean locationOnly) {

        Date earliestTimeStamp = null;

        // This provider call takes the locationOnly flag first, then one plan id per entry, and no
        // date range.
        List<String> where = new ArrayList<String>();
        where.add(String.valueOf(locationOnly));
        for (PlanConfig planConfig : planConfigs) {
            where.add(String.valueOf(planConfig.getPlanId())); // Converts each Id to string
        }

        String[] args = where.toArray(new String[where.size()]);

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(Uri.parse(
                    "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/fetch_earliest_usage"),
                    null, null, args, null);
            if (cursor != null && cursor.getCount() == 1) {
                final Map<String, Integer> columnIndex = columnIndexMap(cursor);
                if (cursor.moveToFirst()) {
                    String earliest = cursor.getString(columnIndex.get("earliest"));
                    earliestTimeStamp = parseUtcDate(earliest);
                }
            }
        } catch (Exception e) {
            Log.e("UsageController", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returns 0 both when no row came back and when the earliest value could not be parsed.
        return earliestTimeStamp != null ? earliestTimeStamp.getTime() : 0L;
    }

    /**
     * Retrieves a list of usage for a region
     * @param contentResolver
     * @param start
     * @param end
     * @param region
     * @param planConfigs
     * @param ignoreUid
     * @return
     */
    public static List<Usage> getRegionUsages(ContentResolver contentResolver, long start, long end,
            GeoRegion region, List<PlanConfig> planConfigs, boolean ignoreUid) {

        // The location variant of the query is used because region matching needs the location_id,
        // latitude and longitude columns.
        Cursor cursor = queryUsageCursor(contentResolver, start, end, planConfigs, true);
        return collectRegionUsage(cursor, planConfigs, region, ignoreUid);
    }

    /* Build a String[] array of arguments. The underlying Content Provider functions expect these
     * as:
     * {<date1>, <date2>, <plan_id1>, <plan_id2>, ... , <plan_idN>} */
    private static String[] buildQueryArgs(long start, long end, List<PlanConfig> planConfigs) {
        // For example, plans 7 and 9 give {formatted start, formatted end, "7", "9"}; an empty
        // plan list leaves only the two dates.
        List<String> where = new ArrayList<String>();
        where.add(formatUtcDate(start));
        where.add(formatUtcDate(end));
        for (PlanConfig planConfig : planConfigs) {
            where.add(String.valueOf(planConfig.getPlanId())); // Converts each Id to string
        }
        String[] args = where.toArray(new String[where.size()]);
        return args;
    }

    /* Returns a Cursor containing the Raw Usage matching the query parameters given. */
    private static Cursor queryRawUsage(ContentResolver contentResolver, long start, long end,
            List<PlanConfig> planConfigs) {
        return queryUsageCursor(contentResolver, start, end, planConfigs, false);
    }

    /* Returns a Cursor containing Usage matching the query parameters given. */
    private static Cursor queryUsageCursor(ContentResolver contentResolver, long start, long end,
                List<PlanConfig> planTrafficObjList, boolean includeLocation) {

        Cursor cursor = null;

        String[] where = buildQueryArgs(start, end, planTrafficObjList);
        // Both queries take the same argument layout; only the location variant adds the location
        // columns.
        String whichQuery = includeLocation
                ? "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/fetch_raw_location_usage"
                : "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/fetch_raw_usage";

        // A failed query is logged and null is returned; every caller treats a null cursor as no
        // rows.
        try {
            cursor = contentResolver.query(Uri.parse(whichQuery), null, null, where, null);
        } catch (Exception e) {
            Log.e("UsageController", e.toString());
        }

        return cursor;
    }

    private static HashMap<Long, Usage> mapUsageByInterval(Cursor cursor,
            List<PlanConfig> planConfigs, IntervalTypeEnum interval, int intervalCount, Date cycleStart) {

        // A LinkedHashMap keeps buckets in the order they were first met while walking the cursor.
        HashMap<Long, Usage> usageMap = new LinkedHashMap<Long, Usage>();

        try {
            if (cursor != null && cursor.moveToFirst()) {

                final Map<String, Integer> columnIndex = columnIndexMap(cursor);

                int startTimeIndex = columnIndex.get("starttime");
                int dataDownIndex = columnIndex.get("download");
                int dataUpIndex = columnIndex.get("upload");

                // Interval types other than Hourly, Daily and Weekly leave this at 0, so the time
                // test always passes and only equality with the last boundary keeps a row in the
                // current bucket.
                long intervalMS = 0;
                switch (interval) {
                    case Hourly:
                        intervalMS = DateUtils.HOUR_IN_MILLIS * intervalCount;
                        break;
                    case Daily:
                        intervalMS = DateUtils.DAY_IN_MILLIS * intervalCount;
                        break;
                    case Weekly:
                        intervalMS = DateUtils.WEEK_IN_MILLIS * intervalCount;
                        break;
                    default:
                        break;
                }

                Date lastIntervalTimeBoundary = null;
                Date lastTimeBoundary = null;

                // Thread.interrupted() clears the interrupt flag, so the caller cannot see the
                // interruption afterwards; it only gets an emptied result.
                do {
                    // Check for and handle thread interruption
                    if (Thread.interrupted()) {
                        String.format("Thread %s INTERRUPTED", Thread.currentThread().getName());
                        // Clear the maps and lists we're currently working on and break out,
                        // preventing further processing
                        usageMap.clear();
                        break;
                    }

                    long currentTime = cursor.getLong(startTimeIndex);
                    Date currentDate = new Date(currentTime);
                    // Before the first bucket exists the reference time is 0, so the first row is
                    // compared with the epoch and starts a bucket whenever its start time is at
                    // least intervalMS.
                    long lastDateMS = lastTimeBoundary == null ? 0 : lastTimeBoundary.getTime();

                    long timeBucketCheck = currentDate.getTime() - lastDateMS;
                    // A row starts a new bucket only when it lies at least intervalMS past the
                    // last boundary and is not equal to it. For example, Hourly with intervalCount
                    // 2 gives 7,200,000 ms, so with a boundary at 10:00 a row at 11:30 (5,400,000
                    // ms later) stays in the 10:00 bucket, while a row at 12:00 starts a new one.
                    // Only the latest boundary is kept, so a row earlier than it gives a negative
                    // difference and is merged into that same bucket.
                    if (timeBucketCheck >= intervalMS && !currentDate.equals(lastTimeBoundary)) {
                        // Start a new bucket of time
                        lastTimeBoundary = CalendarUtils.getStartBoundary(currentDate, interval,
                                intervalCount, cycleStart, BoundaryType.StartBoundary);
                        lastIntervalTimeBoundary = lastTimeBoundary;
                    } else {
                        // Keeps the row in the bucket computed most recently, since
                        // lastTimeBoundary may have been set to a value that is not a bucket
                        // start.
                        lastTimeBoundary = lastIntervalTimeBoundary;
                    }

                    // Buckets are keyed by the boundary's time in milliseconds, which is also the
                    // date given to the Usage created for that bucket.
                    Usage existingUsage = usageMap.get(lastTimeBoundary.getTime());

                    if (existingUsage == null) {
                        existingUsage = createUsage(cursor, columnIndex, lastTimeBoundary,
                                planConfigs);
                        usageMap.put(lastTimeBoundary.getTime(), existingUsage);
                    } else {
                        existingUsage.addBytesUsed(cursor.getLong(dataDownIndex));
                        existingUsage.addDurationSeconds(cursor.getLong(dataUpIndex));
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed here in every case, so callers must not use it after passing it
            // in.
            if (cursor != null) {
                cursor.close();
            }
        }

        return usageMap;
    }

    /**
     * Groups the usage rows of the cursor by uid under a single time boundary.
     * @param cursor a Cursor over UsageHistory rows; it is closed before returning
     * @param cycleStart the time boundary used as key and as the date of each resulting Usage
     * @return a map holding the list of per-uid {@link Usage} under the boundary's time.
     */
    private static HashMap<Long, List<Usage>> groupUsageByUid(Cursor cursor, Date cycleStart,
            List<PlanConfig> planConfigs) {

        HashMap<Long, List<Usage>> usageGroupedByUid = new HashMap<Long, List<Usage>>();

        try {
            List<Usage> usageList = new ArrayList<Usage>();

            // An empty or null cursor yields an empty map with no key at all, not a key mapped to
            // an empty list.
            if (cursor != null && cursor.moveToFirst()) {

                // A LinkedHashMap keeps uids in the order their first row was read.
                Map<Integer, Usage> uidLookup = new LinkedHashMap<Integer, Usage>();

                final Map<String, Integer> columnIndex = columnIndexMap(cursor);

                int uidIndex = columnIndex.get("uid");
                int dataDownIndex = columnIndex.get("download");
                int dataUpIndex = columnIndex.get("upload");

                do {
                    // Check for and handle thread interruption
                    if (Thread.interrupted()) {
                        String.format("Thread %s INTERRUPTED", Thread.currentThread().getName());
                        // Clear the maps and lists we're currently working on and return,
                        // preventing further processing
                        usageGroupedByUid.clear();
                        return usageGroupedByUid;
                    }

                    // Rows of the same uid are summed into the Usage built from the first such
                    // row.
                    int uidKey = readUid(cursor, uidIndex);

                    Usage existingUsage = uidLookup.get(uidKey);

                    if (existingUsage == null) {
                        // Every Usage carries cycleStart as its date instead of its row's start
                        // time.
                        existingUsage = createUsage(cursor, columnIndex, cycleStart, planConfigs);
                        uidLookup.put(uidKey, existingUsage);
                    } else {
                        existingUsage.addBytesUsed(cursor.getLong(dataDownIndex));
                        existingUsage.addDurationSeconds(cursor.getLong(dataUpIndex));
                    }

                } while (cursor.moveToNext());

                // Load uidLookup map into the UsageList
                for (Map.Entry<Integer, Usage> entry : uidLookup.entrySet()){
                    usageList.add(entry.getValue());
                }

                // Place usageList into outer HashMap, grouped by single cycleStart
                usageGroupedByUid.put(cycleStart.getTime(), usageList);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return usageGroupedByUid;
    }

    private static HashMap<Long, List<Usage>> groupUsageByIntervalAndUid(Cursor cursor,
            List<PlanConfig> planConfigs, IntervalTypeEnum interval, int intervalCount, Date cycleStart) {

        HashMap<Long, List<Usage>> usagesByTimeAndUid = new LinkedHashMap<Long, List<Usage>>();

        try {
            // The intermediate map is a plain HashMap, so intervals reach the LinkedHashMap output
            // in hash order, not time order.
            Map<Long, Map<Integer, Usage>> usagesSortedByTimeAndUid = new HashMap<Long, Map<Integer, Usage>>();

            if (cursor != null && cursor.moveToFirst()) {

                final Map<String, Integer> columnIndex = columnIndexMap(cursor);

                int startTimeIndex = columnIndex.get("starttime");
                int uidIndex = columnIndex.get("uid");
                int dataDownIndex = columnIndex.get("download");
                int dataUpIndex = columnIndex.get("upload");

                Date lastIntervalTimeBoundary = null;
                Date lastTimeBoundary = null;

                do {
                    // Check for and handle thread interruption
                    if (Thread.interrupted()) {
                        String.format("Thread %s INTERRUPTED", Thread.currentThread().getName());
                        // Clear the maps and lists we're currently working on and break out,
                        // preventing further processing
                        usagesSortedByTimeAndUid.clear();
                        break;
                    }

                    long currentTime = cursor.getLong(startTimeIndex);
                    Date currentDate = new Date(currentTime);

                    // Checks the last timeboundary/time
                    if (currentDate != lastTimeBoundary) {
                        // Compute the bucket of time this row belongs to
                        lastIntervalTimeBoundary = CalendarUtils.getStartBoundary(currentDate,
                                interval, intervalCount, cycleStart, BoundaryType.StartBoundary);
                        lastTimeBoundary = currentDate;
                    } else {
                        lastTimeBoundary = currentDate;
                    }

                    // Every row is filed under the interval start computed for it, not under its
                    // own start time.
                    long timeBoundaryInMS = lastIntervalTimeBoundary.getTime();

                    // An interval's per-uid map is created lazily on its first row, so intervals
                    // without rows never appear.
                    Map<Integer, Usage> perUidMap = usagesSortedByTimeAndUid.get(timeBoundaryInMS);
                    if (perUidMap == null) {
                        perUidMap = new HashMap<Integer, Usage>();
                        usagesSortedByTimeAndUid.put(timeBoundaryInMS, perUidMap);
                    }

                    // Within one interval, rows of the same uid are summed into the Usage created
                    // from its first row.
                    int uidKey = readUid(cursor, uidIndex);

                    Usage existingUsage = perUidMap.get(uidKey);

                    if (existingUsage == null) {
                        existingUsage = createUsage(cursor, columnIndex, lastIntervalTimeBoundary,
                                planConfigs);
                        perUidMap.put(uidKey, existingUsage);
                    } else {
                        existingUsage.addBytesUsed(cursor.getLong(dataDownIndex));
                        existingUsage.addDurationSeconds(cursor.getLong(dataUpIndex));
                    }
                } while (cursor.moveToNext());

                // Load the per-interval uid maps into the output
                for (Map.Entry<Long, Map<Integer, Usage>> currentTimeBoundaryEntry : usagesSortedByTimeAndUid.entrySet()) {
                    // Collect this interval's per-uid usages into a list
                    Map<Integer, Usage> perUidLookup = currentTimeBoundaryEntry.getValue();
                    List<Usage> usageListPerInterval = new ArrayList<Usage>();

                    for (Map.Entry<Integer, Usage> currentPerUidEntry : perUidLookup.entrySet()) {
                        usageListPerInterval.add(currentPerUidEntry.getValue());
                    }
                    usagesByTimeAndUid.put(currentTimeBoundaryEntry.getKey(),
                            usageListPerInterval);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return usagesByTimeAndUid;
    }

    private static List<Usage> collectRegionUsage(Cursor cursor, List<PlanConfig> planConfigs,
            GeoRegion region, boolean ignoreUid) {

        // A null region means every located row is accepted, and region is then never
        // dereferenced.
        boolean matchAll = region == null;

        // Create a new structure to store usage data produced for the new region.
        Map<Long, Usage> newRegionUsage = new LinkedHashMap<Long, Usage>();

        List<Integer> outOfRegion = new ArrayList<Integer>();

        try {
            // If the query returned results, store them keyed by location and uid
            if (cursor != null && cursor.moveToFirst()) {

                final Map<String, Integer> columnIndex = columnIndexMap(cursor);

                int locationIdIndex = columnIndex.get("location_id");
                int uidIndex = columnIndex.get("uid");
                int latIndex = columnIndex.get("latitude");
                int lonIndex = columnIndex.get("longitude");
                int dataDownIndex = columnIndex.get("download");
                int dataUpIndex = columnIndex.get("upload");

                do {
                    // Check for and handle thread interruption
                    if (Thread.interrupted()) {
                        String.format("Thread %s INTERRUPTED", Thread.currentThread().getName());
                        // Clear the maps and lists we're currently working on and break out,
                        // preventing further processing
                        newRegionUsage.clear();
                        break;
                    }

                    // Read the Location key field. If the raw data point doesn't have one, we skip
                    // it.
                    int locationKey = cursor.getInt(locationIdIndex);
                    // Rows without a location (-1) are dropped before any key is built. The key
                    // then puts the uid in the high 32 bits and the location in the low 32 bits;
                    // masking stops a negative location from sign-extending over the uid bits. For
                    // example, uid 0x2711 and location 5 give 0x0000271100000005. With ignoreUid
                    // the uid is 0, so all uids at one location share a key.
                    if (locationKey == -1) {
                        continue;
                    }

                    // Read the Uid value
                    int uid = ignoreUid ? 0 : readUid(cursor, uidIndex);

                    // 64-bit key comprised of the location and uid as 2, 32-bit int values
                    long unique = (long) uid << 32
                            | ((long) locationKey & 0xFFFFFFFFL);

                    // For the above data point (location-key, uid), check if we already have a
                    // matching value in the output map.
                    Usage existingUsage = newRegionUsage.get(unique);

                    // If we do NOT have an existing usage for this (location-key, uid) value:
                    if (existingUsage == null) {
                        // Determine whether this entry's location is within the new region:
                        // This requires that we know whether this item intersects the region,
                        // in which case we include it.
                        boolean insideRegion = matchAll;
                        // A location found outside the region is remembered, so later rows for it
                        // skip the point test. That list is only consulted for keys not yet in the
                        // output map, and contains() scans it linearly.
                        if (!insideRegion && !outOfRegion.contains(locationKey)) {
                            // Latitude and longitude are read as integers, the same values stored
                            // as E6 coordinates on the Location.
                            insideRegion = region.containsPoint(cursor.getInt(latIndex),
                                    cursor.getInt(lonIndex));
                            if (!insideRegion) {
                                outOfRegion.add(locationKey);
                            }
                        }

                        // If we have determined that UsageHistory record is within region:
                        if (insideRegion) {
                            // Create a Usage from this row for this (location-key, uid) pair
                            existingUsage = createUsage(cursor, columnIndex, null, planConfigs);

                            // Finally, add this usage to the output mapped by resolved unique key
                            newRegionUsage.put(unique, existingUsage);
                            String.format("Key [%#016X]", unique);
                        }
                    } else {
                        // We already have a Usage record mapped to this (location-key, uid) value
                        existingUsage.addBytesUsed(cursor.getLong(dataDownIndex));
                        existingUsage.addDurationSeconds(cursor.getLong(dataUpIndex));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Values come out in the order each (location, uid) pair was first seen.
        return new ArrayList<Usage>(newRegionUsage.values());
    }

    /* Returns a List of Usage records resolved from the raw usage for the given
     * time/date range and matching given plans. */
    private static List<Usage> queryUsageList(ContentResolver contentResolver, long start, long end,
            List<PlanConfig> planConfigs) {

        List<Usage> usageList = new ArrayList<Usage>();

        Cursor cursor = null;

        String[] where = buildQueryArgs(start, end, planConfigs);

        try {
            cursor = contentResolver.query(
                    Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/fetch_raw_usage"),
                    null, null, where, null);
            // Each row becomes its own Usage dated by its start time, with no merging.
            if (cursor != null && cursor.moveToFirst()) {
                final Map<String, Integer> columnIndex = columnIndexMap(cursor);
                do {
                    // Check for and handle thread interruption
                    if (Thread.interrupted()) {
                        String.format("Thread %s INTERRUPTED", Thread.currentThread().getName());
                        // Clear the maps and lists we're currently working on and break out,
                        // preventing further processing
                        usageList.clear();
                        break;
                    }

                    // Rows that createUsage could not build come back as null and are skipped.
                    Usage usage = createUsage(cursor, columnIndex, null, planConfigs);
                    if (usage != null) {
                        usageList.add(usage);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("UsageController", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return usageList;
    }

    /* cycleStart If the cycle start date is NOT null, then *this* *date* will be used for the
     * time boundary value in the resultant data. */
    private static Usage createUsage(Cursor cursor, Map<String, Integer> columnIndex,
            Date cycleStart, List<PlanConfig> planConfigs) {

        Usage usage = new Usage();

        try {

            /* Collect the MobileNetwork data from the cursor */
            MobileNetwork mobileInfo = new MobileNetwork();
            // MCC and MNC are zero-padded to three digits, so 5 becomes "005".
            mobileInfo.setNetworkId(cursor.getInt(columnIndex.get("network_id")));
            mobileInfo.setMcc(String
                    .format("%03d", cursor.getInt(columnIndex.get("mcc"))));
            mobileInfo.setMnc(String
                    .format("%03d", cursor.getInt(columnIndex.get("mnc"))));

            /* Collect the AppVersion data from the cursor */
            AppVersion appVersion = buildAppVersion(cursor,columnIndex);

            /* Collect the Location data from the cursor */
            Location location = null;
            // Only the location query returns location_id, so Usage from raw queries has no
            // Location.
            if (columnIndex.containsKey("location_id")){
                location = new Location();
                location.setLatitudeE6(cursor.getInt(columnIndex.get("latitude")));
                location.setLongitudeE6(cursor.getInt(columnIndex.get("longitude")));
                location.setAccuracy(cursor.getInt(columnIndex.get("granularity")));
            }

            /* Apply data to Usage object */
            usage.setMobileNetwork(mobileInfo);
            usage.setAppVersion(appVersion);

            // Lookup planId associated with each UsageHistory entry
            int planId = cursor.getInt(columnIndex.get("plan_id"));
            // A plan id missing from planConfigs leaves the Usage with a null PlanConfig rather
            // than failing.
            PlanConfig planConfig = null;
            for (PlanConfig planCompare : planConfigs) {
                if (planCompare.getPlanId() == planId) {
                    planConfig = planCompare;
                    break;
                }
            }
            usage.setPlanConfig(planConfig);
            usage.setLocation(location);
            usage.setBytesUsed(cursor.getLong(columnIndex.get("download")));
            usage.setDurationSeconds(cursor.getLong(columnIndex.get("upload")));
            usage.setUsageCategory(UsageCategoryEnum.Data);
            usage.setSequenceNumber(cursor.getInt(columnIndex.get("offset")));
            // A null date argument keeps the row's own start time; otherwise every Usage built
            // with the same argument shares that date.
            if (cycleStart == null) {
                usage.setDate(new Date(cursor.getLong(columnIndex.get("starttime"))));
            } else {
                usage.setDate(cycleStart);
            }

        } catch (Exception e) {
            // Any failure while reading the row, such as a missing column, makes the whole Usage
            // null instead of partly filled.
            usage = null;
        }

        return usage;
    }
}
