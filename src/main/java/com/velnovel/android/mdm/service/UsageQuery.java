package com.velnovel.android.mdm.service;

import com.velnovel.android.mdm.common.sdk.entities.GeoRegion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MdmDate;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;

import java.util.List;

/**
 * Interface defining usage-related queries to the service.
 */
public interface UsageQuery {
    /**
     * Gets usage for the specified plans and time interval.
     *
     * @param end            the UTC timestamp of the end of the interval.
     * @param start          the UTC timestamp of the start of the interval.
     * @param plans          the plans to get usage for.
     * @param isBucketed     true to get combined usage, false to get usage per application.
     * @param intervalType   the granularity with which to get usage data.
     * @param numberOfPeriod the number of usage periods to fetch data for.
     * @param periodStartDay the date at which the usage periods start.
     */
    UsageResponse getUsage(long end, long start, List<PlanConfig> plans, boolean isBucketed, IntervalTypeEnum intervalType, int numberOfPeriod,
            MdmDate periodStartDay);

    /**
     * Gets usage for the specified plans and time interval, grouped by application.
     *
     * @param end            the UTC timestamp of the end of the interval.
     * @param start          the UTC timestamp of the start of the interval.
     * @param plans          the plans to get usage for.
     * @param intervalType   the granularity with which to get usage data.
     * @param numberOfPeriod the number of usage periods to fetch data for.
     * @param periodStartDay the date at which the usage periods start.
     */
    UsageResponse getAppUsage(long end, long start, List<PlanConfig> plans, IntervalTypeEnum intervalType, int numberOfPeriod, MdmDate periodStartDay);

    /**
     * Gets usage for the specified region and time interval.
     *
     * @param end                       the UTC timestamp of the end of the interval.
     * @param start                     the UTC timestamp of the start of the interval.
     * @param region                    the geo-region to get usage for.
     * @param plans                     the plans to get usage for.
     * @param getUsageForAllSubscribers true to get usage for all subscribers, false otherwise.
     */
    UsageResponse getLocationUsage(long end, long start, GeoRegion region, List<PlanConfig> plans, boolean getUsageForAllSubscribers);
}
