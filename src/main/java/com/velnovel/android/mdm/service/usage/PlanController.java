package com.velnovel.android.mdm.service.usage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Provides the means to fetch, update and reset plans.
 */
public final class PlanController
    extends CursorUtils
{
    /**
     * Get the subscriber for the given subscriber id.
     * @param context
     * @param subscriberId
     * @return The subscriber.
     */
    public static MobileSubscriber getSubscriber(Context context, String subscriberId)
    {
        MobileSubscriber subscriber = null;
        List<PlanConfig> plans = fetchPlans(context.getContentResolver(), subscriberId);
        // The subscriber is taken from the first non-obsolete, readable plan. The result is null
        // when there are no such plans.
        if (!plans.isEmpty())
        {
            subscriber = plans.get(0).getSubscriber();
        }
        return subscriber;
    }

    /**
     * Gets the plan config for the given network type and wifi router (for wifi).
     * 
     * @param context Context used to get the content resolver.
     * @param subscriberId The subscriber ID.
     * @param isRoaming True if roaming allowed.
     * @param type The network type.
     * @param isWaveConnection True if wave connection.
     * @param isWaveEnabled True if wave enabled.
     */
    public static PlanConfig getPlanConfig(Context context, String subscriberId, boolean isRoaming, int type, boolean isWaveConnection, boolean isWaveEnabled)
    {
        PlanConfig config = null;

        // When isRoaming is false, no lookup happens and the result is always null.
        if (isRoaming)
        {
            List<PlanConfig> plans = fetchPlans(context.getContentResolver(), subscriberId);
            PlanModeTypeEnum mode;
            switch (type)
            {
            // Type 0 maps to Roaming only for a wave connection, and to Mobile otherwise. Type 1
            // is Wifi. Any other type logs a warning and returns null.
            case 0:
                mode = isWaveConnection ? PlanModeTypeEnum.Roaming : PlanModeTypeEnum.Mobile;
                break;
            case 1:
                mode = PlanModeTypeEnum.Wifi;
                break;
            default:
                mode = null;
                Log.w("PlanController", String.format("Unexpected network type [%d]", type));
                break;
            }

            if (mode != null)
            {
                // The first plan whose mode matches wins. For Wifi, the plan's wave-enabled flag
                // must also match. The result is null if nothing matches.
                for (PlanConfig plan : plans)
                {
                    PlanConfig candidate = null;
                    if (plan.getPlanMode() == mode)
                    {
                        switch (plan.getPlanMode())
                        {
                        // For mobile and roaming use the first candidate, otherwise
                        // verify the wave-enabled state.
                        case Mobile:
                        case Roaming:
                            candidate = plan;
                            break;
                        case Wifi:
                            if (plan.isEnabled() == isWaveEnabled)
                            {
                                candidate = plan;
                            }
                            break;
                        }
                    }
    
                    if (candidate != null)
                    {
                        config = candidate;
                        break;
                    }
                }
            }
        }

        return config;
    }

    /**
     * Gets the plans for a given SIM.
     * 
     * @param resolver The content resolver.
     * @param subscriberId The SIM Subscriber Id (IMSI).
     */
    public static List<PlanConfig> getPlans(ContentResolver resolver, String subscriberId)
    {
        return fetchPlans(resolver, subscriberId);
    }

    /**
     * Whether the user has set up a mobile or roaming plan for a given SIM; the Wi-Fi plan reads
     * as set up from the start, so it does not count.
     * 
     * @param resolver The content resolver.
     * @param subscriberId The SIM Subscriber Id (IMSI).
     */
    public static boolean hasUserPlan(ContentResolver resolver, String subscriberId)
    {
        for (PlanConfig plan : fetchPlans(resolver, subscriberId)) {
            if (plan.isActive() && plan.getPlanMode() != PlanModeTypeEnum.Wifi) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the plans for a given SIM, filtered by mode type.
     * 
     * @param resolver The content resolver.
     * @param modeType The type of plan.
     * @param subscriberId The SIM Subscriber Id (IMSI).
     */
    public static List<PlanConfig> getPlansByMode(ContentResolver resolver, PlanModeTypeEnum modeType, String subscriberId)
    {
        List<PlanConfig> plansByMode = new ArrayList<PlanConfig>();

        // This keeps the provider order, and the result is empty when nothing matches or the fetch
        // fails.
        List<PlanConfig> plans = fetchPlans(resolver, subscriberId);
        for (PlanConfig plan : plans)
        {
            if (plan.getPlanMode() == modeType)
            {
                plansByMode.add(plan);
            }
        }

        return plansByMode;

    }

    /**
     * Updates an existing plan.
     * 
     * @param contentResolver The content resolver.
     * @param plan The plan settings to update.
     */
    public static boolean updatePlan(ContentResolver contentResolver, PlanConfig plan)
    {
        boolean success = false;

        // The recurring code stays -1 for non-recurring plans. buildPlan reads -1 back as
        // non-recurring.
        int intervalType = -1;
        if (plan.isRecurring())
        {
            // Usage frequency
            switch (plan.getIntervalType())
            {
            case Hourly:
                intervalType = 1;
                break;
            case Daily:
                intervalType = 2;
                break;
            case Weekly:
                intervalType = 3;
                break;
            case Monthly:
                intervalType = 4;
                break;
            }
        }

        // Monthly and Unknown have no case here, so they keep -1 hours. buildPlan reads type 4
        // with -1 hours as Monthly. Example: Weekly with a count of 2 gives 2 * 24 * 7 = 336
        // hours.
        int intervalHours = -1;
        switch (plan.getIntervalType())
        {
        case Hourly:
            intervalHours = plan.getIntervalCount();
            break;
        case Daily:
            intervalHours = plan.getIntervalCount() * 24;
            break;
        case Weekly:
            intervalHours = plan.getIntervalCount() * 24 * 7;
            break;
        }

        // The argument order is positional and must match what the update_plan endpoint expects.
        // Both dates are sent as UTC strings, and a null used date or start date throws here,
        // before the query runs.
        final String[] args = arrayOf(
            String.valueOf(plan.getPlanId()),
            String.valueOf(plan.getBytesUsed()),
            String.valueOf(plan.getBytesAllowed()),
            formatUtcDate(plan.getStartDate().getTime()),
            formatUtcDate(plan.getEndDate().getTime()),
            String.valueOf(intervalType),
            String.valueOf(intervalHours));

        Cursor cursor = null;
        try
        {
            cursor = contentResolver.query(Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/update_plan"), null, null, args, null);
            // Success only means the query call did not throw. The returned cursor is never
            // inspected.
            success = true;
        }
        catch (Exception e)
        {
            Log.e("PlanController", e.toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            // These steps run in finally, so even after a failed update the plan is marked
            // user-configured and its triggered alerts are reset.
            plan.setActive(true);
            AlertController.resetTriggeredAlerts(contentResolver, plan);
        }

        return success;
    }

    /**
     * Resets the plan's usage counter.
     * 
     * @param contentResolver The content resolver.
     * @param plan The plan to reset.
     * @return The plan that was reset or null on error.
     */
    public static PlanConfig resetPlan(ContentResolver contentResolver, PlanConfig plan)
    {
        PlanConfig resetPlan = null;

        final Date now = new Date();

        // Last day of the current month
        final Calendar monthAway = Calendar.getInstance();
        monthAway.setTime(now);
        // Only the day field changes, so the time of day stays the same as now. For example, any
        // time in February 2024 becomes the 29th at that same time.
        monthAway.set(Calendar.DAY_OF_MONTH, monthAway.getActualMaximum(Calendar.DAY_OF_MONTH));
        final Date niceMonthAway = monthAway.getTime();

        // Throw out old values
        final String[] args = arrayOf(
            String.valueOf(plan.getPlanId()),
            String.valueOf(-1),
            String.valueOf(0),
            formatUtcDate(now.getTime()),
            formatUtcDate(now.getTime()),
            String.valueOf(0),
            String.valueOf(-1),
            formatUtcDate(niceMonthAway.getTime()));

        Cursor cursor = null;
        try
        {
            cursor = contentResolver.query(Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/reset_plan"), null, null, args, null);

            // An empty or null cursor leaves resetPlan null and skips the alert updates. The
            // finally block still runs.
            if (cursor != null && cursor.moveToFirst())
            {
                Map<String, Integer> colMap = columnIndexMap(cursor);

                // The update took place, so build the plan
                boolean obsolete = Boolean.parseBoolean(cursor.getString(colMap.get("obsolete")));
                // An obsolete row still updates its alerts. Only the returned plan is left null.
                if (!obsolete)
                {
                    resetPlan = buildPlan(cursor, colMap);
                }

                // Update everything with the new initial value
                List<AlertRule> alerts = AlertController.getAlerts(contentResolver, plan);
                for (AlertRule alert : alerts)
                {
                    AlertController.updateAlert(contentResolver, alert);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("PlanController", e.toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            // This runs even when the reset failed. The plan is marked as not user-configured and
            // its triggered alerts are cleared in every case.
            plan.setActive(false);
            AlertController.resetTriggeredAlerts(contentResolver, plan);
        }

        return resetPlan;
    }

    /**
     * Build a single plan.
     * 
     * @param cursor The cursor positioned at the plan row.
     * @param colMap The column indexes of the cursor.
     */
    private static PlanConfig buildPlan(Cursor cursor, Map<String, Integer> colMap)
    {
        PlanConfig record = new PlanConfig();

        try
        {
            MobileSubscriber subscriber = new MobileSubscriber();
            // MCC and MNC are zero-padded to three digits, so an MNC of 5 becomes "005". A
            // two-digit MNC cannot be told apart from a three-digit one after this.
            subscriber.invalidate();
            subscriber.setMcc(String.format("%03d", cursor.getInt(colMap.get("sim_mcc"))));
            subscriber.setMnc(String.format("%03d", cursor.getInt(colMap.get("sim_mnc"))));
            subscriber.setHashedImsi(cursor.getString(colMap.get("subscriber_id")));
            subscriber.setHashedPhoneNumber(cursor.getString(colMap.get("phone_number")));
    
            record.setPlanId(cursor.getInt(colMap.get("plan_id")));
            record.setSubscriber(subscriber);
    
            String netType = cursor.getString(colMap.get("net_type"));
            boolean roamAllowed = Boolean.parseBoolean(cursor.getString(colMap.get("roam_allowed")));
            // A "mobile" net type (case-insensitive) becomes Roaming when roam_allowed is true,
            // otherwise Mobile; every other net type becomes Wifi. getPlanConfig depends on this
            // mapping when it matches modes.
            PlanModeTypeEnum modeType = netType.compareToIgnoreCase("mobile") == 0 ? roamAllowed ? PlanModeTypeEnum.Roaming : PlanModeTypeEnum.Mobile : PlanModeTypeEnum.Wifi;
            record.setPlanMode(modeType);
    
            record.setBytesUsed(cursor.getLong(colMap.get("data_limit")));
            record.setBytesAllowed(cursor.getLong(colMap.get("offset")));
            record.setStartDate(parseUtcDate(cursor.getString(colMap.get("data_limit_used_date"))));
            record.setActive(!Boolean.parseBoolean(cursor.getString(colMap.get("system_added"))));
    
            // A stored interval_type of -1 is the only value that means non-recurring.
            record.setRecurring(cursor.getInt(colMap.get("interval_type")) != -1);
    
            int dbIntervalType = cursor.getInt(colMap.get("interval_type"));
            int dbIntervalHours = cursor.getInt(colMap.get("interval_hours"));
    
            IntervalTypeEnum intervalType = IntervalTypeEnum.Unknown;
            // The stored interval_type is mapped back to an IntervalTypeEnum. Code 4 with
            // interval_hours of -1 is Monthly, and code 4 with any other hours value is read as
            // Daily. Both -1 and 2 give Daily, and codes not listed stay Unknown.
            switch (dbIntervalType)
            {
            case -1:
                intervalType = IntervalTypeEnum.Daily;
                break;
            case 0:
                intervalType = IntervalTypeEnum.Monthly;
                break;
            case 1:
                intervalType = IntervalTypeEnum.Hourly;
                break;
            case 2:
                intervalType = IntervalTypeEnum.Daily;
                break;
            case 3:
                intervalType = IntervalTypeEnum.Weekly;
                break;
            case 4:
                intervalType = dbIntervalHours == -1 ? IntervalTypeEnum.Monthly : IntervalTypeEnum.Daily;
                break;
            }
            record.setIntervalType(intervalType);
    
            int intervalCount = cursor.getInt(colMap.get("interval_type"));
            int intervalHours = cursor.getInt(colMap.get("interval_hours"));
    
            // This switch is keyed on interval_type, not on a count column, and it turns the
            // stored hours back into a count of the chosen unit. For example, type 3 with 336
            // hours gives 336 / (24 * 7) = 2 weeks. Type 2 with 36 hours truncates to 1 day. Types
            // 0, 4 with -1 hours, and unknown types all fall back to a count of 1.
            switch (intervalCount)
            {
            case -1:
                intervalHours /= 24;
                break;
            case 0:
                intervalHours = 1;
                break;
            case 1:
                break;
            case 2:
                intervalHours /= 24;
                break;
            case 3:
                intervalHours /= 24 * 7;
                break;
            case 4:
                if (intervalHours == -1)
                {
                    intervalHours = 1;
                }
                else
                {
                    intervalHours /= 24;
                }
                break;
            default:
                intervalHours = 1;
            }
            record.setIntervalCount(intervalHours);
    
            record.setEndDate(parseUtcDate(cursor.getString(colMap.get("start_date"))));
    
            // Every plan built here is tagged as a Data plan.
            record.setUsageCategory(UsageCategoryEnum.Data);
            record.setRoamingAllowed(Boolean.parseBoolean(cursor.getString(colMap.get("roam_allowed"))));
        }
        catch (Exception e)
        {
            record = null;
        }

        return record;
    }

    /**
     * Fetch the plans for the given mobile subscriber id.
     * @param resolver The content resolver.
     * @param subscriberId The SIM Subscriber Id (IMSI).
     * @return List of plans for a mobile subscriber.
     */
    private static List<PlanConfig> fetchPlans(ContentResolver resolver, String subscriberId)
    {
        List<PlanConfig> records = new ArrayList<PlanConfig>();

        List<String> queryArgs = new ArrayList<String>();
        queryArgs.add(subscriberId);
        final String[] args = queryArgs.toArray(new String[queryArgs.size()]);

        Cursor cursor = null;
        try
        {
            cursor = resolver.query(Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/fetch_plan/all"), null, null, args, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    Map<String, Integer> colMap = columnIndexMap(cursor);

                    do
                    {
                        // Obsolete rows are skipped, and rows that buildPlan could not read are
                        // dropped without logging.
                        boolean obsolete = Boolean.parseBoolean(cursor.getString(colMap.get("obsolete")));
                        if (!obsolete)
                        {
                            PlanConfig newPlan = buildPlan(cursor, colMap);
                            if (newPlan != null)
                            {
                                records.add(newPlan);
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }
            }

        }
        catch (Exception e)
        {
            // On error, the plans collected so far are still returned, so the list can be partial
            // or empty but is never null.
            Log.e("PlanController", e.toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return records;
    }
}
