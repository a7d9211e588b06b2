package com.velnovel.android.mdm.service;

import com.velnovel.android.mdm.common.sdk.entities.BucketedAppUsage;
import com.velnovel.android.mdm.common.sdk.entities.BucketedUsage;
import com.velnovel.android.mdm.common.sdk.entities.GeoRegion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MdmDate;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.mdm.service.usage.FaceTimeUsageController;
import com.velnovel.android.mdm.service.usage.UsageController;

import java.util.HashMap;
import java.util.List;

/**
 * Answers usage queries with data read through the service host.
 */
public final class UsageProvider implements UsageQuery {

    /**
     * The service host giving access to the context.
     */
    private ServiceHost host;

    /**
     * Constructor.
     *
     * @param service Reference to the service's host.
     */
    public UsageProvider(ServiceHost service) {
        host = service;
    }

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
    @Override
    public final UsageResponse getUsage(long end, long start, List<PlanConfig> plans, boolean isBucketed,
            IntervalTypeEnum intervalType, int numberOfPeriod, MdmDate periodStartDay) {
        UsageResponse response = new UsageResponse();
        // The response type set here tells the caller which of the combined or application usage
        // fields is filled; only one of them is set per call.
        if (isBucketed) {
            BucketedUsage bucketed = new BucketedUsage();
            response.setResponseType(UsageResponseTypeEnum.CombinedUsage);
            // Combined usage is read straight through the content resolver and returns one Usage
            // per bucket key.
            HashMap<Long, Usage> usageMap = UsageController.getUsageMapByInterval(host.getContext().getContentResolver(),
                    end, start, plans, intervalType, numberOfPeriod, periodStartDay);
            // The bucket start is the first key the map's iterator yields, which for a HashMap is
            // not guaranteed to be the smallest timestamp; an empty result gives a start of 0.
            bucketed.setBucketStart(usageMap.size() > 0 ? usageMap.keySet().iterator().next() : 0L);
            bucketed.setInterval(intervalType);
            // The count echoes the requested number of periods, not the number of buckets actually
            // returned, so the two can differ when some periods have no data.
            bucketed.setCount(numberOfPeriod);
            bucketed.setUsageByBucket(usageMap);
            response.setCombinedUsage(bucketed);
        } else {
            BucketedAppUsage bucketed = new BucketedAppUsage();
            response.setResponseType(UsageResponseTypeEnum.ApplicationUsage);
            // Per-application usage needs the full context rather than just the resolver, and
            // returns a list of Usage entries per bucket key.
            HashMap<Long, List<Usage>> usageListsByInterval = UsageController.getUsageListsByInterval(host.getContext(),
                    end, start, plans, intervalType, numberOfPeriod, periodStartDay);
            bucketed.setBucketStart(usageListsByInterval.size() > 0 ? usageListsByInterval.keySet().iterator().next() : 0L);
            bucketed.setInterval(intervalType);
            bucketed.setCount(numberOfPeriod);
            bucketed.setUsagesByBucket(usageListsByInterval);
            response.setApplicationUsage(bucketed);
        }
        return response;
    }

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
    @Override
    public final UsageResponse getAppUsage(long end, long start, List<PlanConfig> plans, IntervalTypeEnum intervalType, int numberOfPeriod, MdmDate periodStartDay) {
        UsageResponse response = new UsageResponse();
        BucketedAppUsage bucketed = new BucketedAppUsage();
        response.setResponseType(UsageResponseTypeEnum.ApplicationUsage);
        // Unlike getUsage with isBucketed false, this path reads through the FaceTime controller,
        // yet still reports the result as application usage.
        HashMap<Long, List<Usage>> faceTimeUsageLists = FaceTimeUsageController.fetchFaceTimeUsage(host.getContext(),
                end, start, plans, intervalType, numberOfPeriod, periodStartDay);
        // As in getUsage, the start is whichever key the HashMap iterates first, or 0 when nothing
        // was found.
        bucketed.setBucketStart(faceTimeUsageLists.size() > 0 ? faceTimeUsageLists.keySet().iterator().next() : 0L);
        bucketed.setInterval(intervalType);
        bucketed.setCount(numberOfPeriod);
        bucketed.setUsagesByBucket(faceTimeUsageLists);
        response.setApplicationUsage(bucketed);
        return response;
    }

    /**
     * Gets usage for the specified region and time interval.
     *
     * @param end                       the UTC timestamp of the end of the interval.
     * @param start                     the UTC timestamp of the start of the interval.
     * @param region                    the geo-region to get usage for.
     * @param plans                     the plans to get usage for.
     * @param getUsageForAllSubscribers true to get usage for all subscribers, false otherwise.
     */
    @Override
    public final UsageResponse getLocationUsage(long end, long start, GeoRegion region, List<PlanConfig> plans, boolean getUsageForAllSubscribers) {
        UsageResponse response = new UsageResponse();
        response.setResponseType(UsageResponseTypeEnum.LocationUsage);
        // Region usage is not bucketed, so no interval, count or bucket start is set on this
        // response.
        response.setLocationUsages(UsageController.getRegionUsages(host.getContext().getContentResolver(), end, start, region, plans,
                getUsageForAllSubscribers));
        return response;
    }
}
