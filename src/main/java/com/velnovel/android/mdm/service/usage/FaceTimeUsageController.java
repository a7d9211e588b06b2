/*
 * Collects FaceTime call durations from the service's content provider and returns them as Usage
 * records keyed by interval start time. fetchFaceTimeUsage picks realtime or billing-period mode,
 * runs one provider query for the given plans plus at most one generic query, then hands all the
 * cursors to a grouping method that merges rows per UID and closes each cursor. Billing-period
 * mode gives a single key holding one Usage per UID, while realtime mode gives one key per
 * interval start with one Usage per UID inside it. buildUsage turns the first row for each UID
 * into a Usage, and later rows only add their duration.
 */
package com.velnovel.android.mdm.service.usage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Location;
import com.velnovel.android.mdm.common.sdk.entities.MobileNetwork;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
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
import java.util.Set;

public final class FaceTimeUsageController extends CursorUtils {

    /**
     * Fetch the FaceTime usage for the given thresholds
     * 
     * @param applicationContext
     *            The interface to global information about the application
     *            environment
     * @param startDate
     *            The start date of the fetch
     * @param endDate
     *            The end date of the fetch
     * @param planConfigs
     *            The plan configs for which to fetch FaceTime usage
     * @param intervalType
     *            The interval type
     * @param numberOfIntervals
     *            The number of intervals
     * @param subscriptionDate
     *            The subscription date
     * @return A map from interval start time to the usage in that interval
     */
    public static HashMap<Long, List<Usage>> fetchFaceTimeUsage(
            Context applicationContext,
            long startDate,
            long endDate,
            List<PlanConfig> planConfigs,
            IntervalTypeEnum intervalType,
            int numberOfIntervals,
            Date subscriptionDate) {
        // Realtime mode applies only without a subscription date and when the range is not exactly
        // numberOfIntervals intervals. A Daily range of exactly 86,400,000 ms with one interval
        // therefore goes to groupUsageByDate instead.
        boolean isRealtime = subscriptionDate == null
                && !spansInterval(startDate, endDate, intervalType,
                        numberOfIntervals);
        Cursor fetchBillingUsageCursor = null;
        ContentResolver resolver = applicationContext.getContentResolver();
        List<Cursor> usageCursors = new ArrayList<Cursor>();

        /*
         * Get the app name from the application resources
         */
        refreshAppName(applicationContext);
        // The first query carries every plan ID, and an empty planConfigs switches it to the
        // generic endpoint. A failed query comes back as null and is skipped during grouping; the
        // name refresh above has to come first because buildUsage reads the cached OS Services
        // name.
        fetchBillingUsageCursor = queryFaceTimeCursor(resolver, startDate,
                endDate, isRealtime, planConfigs);
        usageCursors.add(fetchBillingUsageCursor);

        // Adds a generic query with no plan IDs when a Wi-Fi plan is disabled. The break keeps
        // this to one extra cursor even when several such plans exist, and its rows merge by UID
        // with those of the first query.
        for (PlanConfig config : planConfigs) {
            if ((config.getPlanMode() == PlanModeTypeEnum.Wifi) && !config.isEnabled()) {
                Cursor fetchUsageCursor = queryFaceTimeCursor(resolver,
                        startDate, endDate, isRealtime,
                        new ArrayList<PlanConfig>());
                usageCursors.add(fetchUsageCursor);
                break;
            }
        }
        HashMap<Long, List<Usage>> intervalUsageMap = null;
        if (isRealtime) {
            intervalUsageMap = groupUsageByInterval(
                    usageCursors, planConfigs, intervalType, numberOfIntervals,
                    subscriptionDate);
        } else {
            // Without a subscription date, the start of the interval that contains startDate
            // becomes the single map key.
            Date subDate = subscriptionDate;
            if (null == subDate) {
                subDate = CalendarUtils.getIntervalBoundary(new Date(startDate),
                        intervalType, numberOfIntervals, subscriptionDate,
                        BoundaryType.StartBoundary);
            }
            intervalUsageMap = groupUsageByDate(usageCursors, subDate, planConfigs);
        }

        return intervalUsageMap;
    }

    /**
     * The selection arguments are, in order, the UTC start and end strings, "true" or "false" for
     * realtime, then each plan ID; with no plans there are only three, and the generic URI is
     * used. Any exception from the query is logged and null is returned, so callers must accept a
     * null cursor.
     */
    private static Cursor queryFaceTimeCursor(ContentResolver resolver,
            long startDate, long endDate, boolean isRealtime,
            List<PlanConfig> planConfigs) {
        Cursor cursor = null;
        List<String> parameterList = new ArrayList<String>();
        parameterList.add(formatUtcDate(startDate));
        parameterList.add(formatUtcDate(endDate));
        parameterList.add(String.valueOf(isRealtime));
        for (PlanConfig planConfig : planConfigs) {
            parameterList.add(String.valueOf(planConfig.getPlanId()));
        }
        String[] args = parameterList.toArray(new String[parameterList.size()]);
        try {
            cursor = resolver
                    .query(Uri
                            .parse(planConfigs.size() > 0 ? "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/fetch_raw_facetime"
                                    : "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/fetch_raw_facetime_generic"),
                            null, null, args, null);
        } catch (Exception ex) {
            Log.e("FaceTimeController", ex.toString());
        }
        return cursor;
    }

    /**
     * Merges every row of every cursor into one Usage per UID, with synthetic UIDs already
     * collapsed by readUid, and files the whole list under subscriptionDate's milliseconds. For
     * example, two rows for one UID with 30 and 45 seconds give a single Usage of 75 seconds. Null
     * or empty cursors add nothing, which still leaves one key with an empty list.
     */
    private static HashMap<Long, List<Usage>> groupUsageByDate(
            List<Cursor> billingCycleCursors, Date subscriptionDate,
            List<PlanConfig> planConfigs) {
        HashMap<Long, List<Usage>> intervalUsageMap = new HashMap<Long, List<Usage>>();
        // The LinkedHashMap keeps UIDs in the order they were first seen across the cursors.
        Map<Integer, Usage> uidUsageMap = new LinkedHashMap<Integer, Usage>();
        List<Usage> usageList = new ArrayList<Usage>();
        for (Cursor fetchBillingUsageCursor : billingCycleCursors) {
            // The try/finally closes each cursor even if a row throws, because this method owns
            // the cursors once they are passed in.
            try {
                if (fetchBillingUsageCursor != null
                        && fetchBillingUsageCursor.moveToFirst()) {
                    Map<String, Integer> columnIndexes = columnIndexMap(fetchBillingUsageCursor);
                    int uidColumnIndex = columnIndexes.get("uid");
                    int durationColumnIndex = columnIndexes.get("duration");

                    do {
                        int uid = CursorUtils.readUid(fetchBillingUsageCursor,
                                uidColumnIndex);

                        // The first row for a UID builds the Usage with its own duration. Later
                        // rows only add their duration, so plan, network and app details all come
                        // from that first row.
                        Usage usageItem = uidUsageMap.get(uid);
                        if (usageItem == null) {
                            usageItem = buildUsage(fetchBillingUsageCursor,
                                    columnIndexes, subscriptionDate, planConfigs);
                            uidUsageMap.put(uid, usageItem);
                        } else {
                            usageItem.addDurationSeconds(fetchBillingUsageCursor
                                    .getLong(durationColumnIndex));
                        }
                    } while (fetchBillingUsageCursor.moveToNext());
                }
            } finally {
                if (fetchBillingUsageCursor != null) {
                    fetchBillingUsageCursor.close();
                }
            }
        }

        for (Map.Entry<Integer, Usage> data : uidUsageMap.entrySet()) {
            usageList.add(data.getValue());
        }

        intervalUsageMap.put(subscriptionDate.getTime(), usageList);
        return intervalUsageMap;
    }

    /**
     * Buckets rows by the start of their interval, which CalendarUtils computes from each row's
     * starttime, then by UID within each bucket, summing durations as groupUsageByDate does. Each
     * Usage is dated at its bucket start, not at its own start time. The output keys follow the
     * iteration order of the intermediate HashMap, not time order.
     */
    private static HashMap<Long, List<Usage>> groupUsageByInterval(
            List<Cursor> cursorList,
            List<PlanConfig> planConfigs,
            IntervalTypeEnum intervalType,
            int numberOfIntervals,
            Date subscriptionDate) {
        HashMap<Long, List<Usage>> intervalUsageMap = new LinkedHashMap<Long, List<Usage>>();
        Map<Long, Map<Integer, Usage>> intervalUsage = new HashMap<Long, Map<Integer, Usage>>();

        for (Cursor fetchUsageCursor : cursorList) {
            try {
                if (fetchUsageCursor != null && fetchUsageCursor.moveToFirst()) {
                    Map<String, Integer> columnIndexes = columnIndexMap(fetchUsageCursor);
                    int startTimeColumnIndex = columnIndexes.get("starttime");
                    int uidColumnIndex = columnIndexes.get("uid");
                    int durationColumnIndex = columnIndexes.get("duration");
                    Date lastStartTimeUtcDate = null;
                    Date previousLastStartTimeUtcDate = null;

                    do {

                        // starttime is read as epoch milliseconds, unlike the date strings sent as
                        // query arguments.
                        lastStartTimeUtcDate = new Date(fetchUsageCursor
                                .getLong(startTimeColumnIndex));
                        if (lastStartTimeUtcDate != previousLastStartTimeUtcDate) {
                            lastStartTimeUtcDate = CalendarUtils.getIntervalBoundary(
                                    lastStartTimeUtcDate,
                                    intervalType,
                                    numberOfIntervals,
                                    subscriptionDate, BoundaryType.StartBoundary);

                            previousLastStartTimeUtcDate = lastStartTimeUtcDate;
                        }
                        // The per-interval UID map is created on first use, so only intervals that
                        // hold at least one row appear in the result.
                        Map<Integer, Usage> uidDayUsage = intervalUsage
                                .get(lastStartTimeUtcDate.getTime());
                        if (uidDayUsage == null) {
                            uidDayUsage = new HashMap<Integer, Usage>();
                            intervalUsage.put(
                                    lastStartTimeUtcDate.getTime(), uidDayUsage);
                        }

                        /*
                         * Read the UID and adjust it if this is mobile apps
                         */
                        int uid = CursorUtils.readUid(fetchUsageCursor,
                                uidColumnIndex);

                        Usage usageItem = uidDayUsage.get(uid);
                        if (usageItem == null) {
                            usageItem = buildUsage(fetchUsageCursor,
                                    columnIndexes, lastStartTimeUtcDate,
                                    planConfigs);
                            uidDayUsage.put(uid, usageItem);
                        } else {
                            usageItem.addDurationSeconds(fetchUsageCursor
                                    .getLong(durationColumnIndex));
                        }
                    } while (fetchUsageCursor.moveToNext());
                }
            } finally {
                if (fetchUsageCursor != null) {
                    fetchUsageCursor.close();
                }
            }
        }

        // Flattens each interval's UID map into a list stored under the same key.
        Set<Map.Entry<Long, Map<Integer, Usage>>> dayUsageArray = intervalUsage
                .entrySet();
        for (Map.Entry<Long, Map<Integer, Usage>> dayUsageItem : dayUsageArray) {
            Long key = dayUsageItem.getKey();
            List<Usage> usageList = new ArrayList<Usage>();
            for (Map.Entry<Integer, Usage> usage : dayUsageItem.getValue()
                    .entrySet()) {
                Usage usageItem = usage.getValue();
                usageList.add(usageItem);
            }
            intervalUsageMap.put(key, usageList);
        }
        return intervalUsageMap;
    }

    /**
     * Returns null if any step throws, for instance when a needed column is missing, its index
     * lookup gives null and the unboxing fails.
     */
    private static Usage buildUsage(Cursor cursor,
            Map<String, Integer> columnIndexes, Date usageWindowStart,
            List<PlanConfig> planConfigs) {
        Usage usage = new Usage();
        try {
            MobileNetwork network = null;
            // Network details are attached only when a network_id column exists and is non-null.
            // MCC and MNC are zero-padded to three digits, so 1 becomes "001".
            if (columnIndexes.containsKey("network_id")
                    && !cursor.isNull(columnIndexes.get("network_id"))) {
                network = new MobileNetwork();
                network.setId(cursor.getInt(columnIndexes.get("network_id")));
                network.setMcc(String.format("%03d",
                        cursor.getInt(columnIndexes.get("mcc"))));
                network.setMnc(String.format("%03d",
                        cursor.getInt(columnIndexes.get("mnc"))));
            }
            AppVersion appVersion = buildAppVersion(cursor, columnIndexes);
            // -1 marks a plan_id column that is absent or null.
            int planId = -1;
            if (columnIndexes.containsKey("plan_id")
                    && !cursor.isNull(columnIndexes.get("plan_id"))) {
                planId = cursor.getInt(columnIndexes.get("plan_id"));
            }
            usage.setMobileNetwork(network);
            usage.setAppVersion(appVersion);
            PlanConfig planConfig = null;
            // A known plan ID picks the config with that ID, or leaves it null when none matches.
            // Without an ID the first config is used, which throws on an empty list and so yields
            // a null Usage.
            if (planId != -1) {
                for (PlanConfig config : planConfigs) {
                    if (config.getPlanId() == planId) {
                        planConfig = config;
                        break;
                    }
                }
            } else {
                planConfig = planConfigs.get(0);
            }
            usage.setPlanConfig(planConfig);
            usage.setLocation((Location) null);
            // FaceTime records carry only a duration: bytes are zero and no location is set.
            usage.setBytesUsed(0L);
            usage.setDurationSeconds(cursor.getLong(columnIndexes.get("duration")));
            usage.setUsageCategory(UsageCategoryEnum.FaceTime);
            // When a window start is given, the Usage is dated at it; only a null window falls
            // back to the row's own starttime.
            if (usageWindowStart == null) {
                usage.setDate(new Date(cursor.getLong(columnIndexes.get("starttime"))));
            } else {
                usage.setDate(usageWindowStart);
            }
        } catch (Exception ex) {
            usage = null;
        }
        return usage;
    }
}
