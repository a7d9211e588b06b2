/*
 * Summary series for one plan cycle. It tracks primary and secondary byte totals and paired
 * interval/value samples. The constructor fixes a start date and an allowance offset from the
 * first plan config. getUsed and getTotal add that offset to the primary total,
 * computeWeightedRatio combines the samples, and the boundary and duration methods ask the first
 * config for the cycle around the start date. Every field is parcelled after the base series state
 * and read back in the same order.
 */
package com.velnovel.android.mdm.client.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.util.BoundaryType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SummarySeries extends UsageSeries implements Parcelable {

    private long primaryTotal = 0;
    private long secondaryTotal = 0;
    private long offset;
    private long baseline = 0;
    private Date startDate;
    private List<Long> intervals;
    private List<Long> values;

    public SummarySeries(PlanConfig planConfig, Date startDate)
    {
        super(planConfig);
        // The start date becomes the later of the given date and the plan's end date.
        this.startDate = new Date(Math.max(startDate.getTime(), planConfig.getEndDate().getTime()));        
        // This must run after startDate is set, because the allowance is looked up for the
        // adjusted date.
        offset = getFirstConfig().getAllowanceForDate(this.startDate);
        intervals = new ArrayList<Long>();
        values = new ArrayList<Long>();
    }

    public SummarySeries(Parcel in) {
        super(in);
        intervals = new ArrayList<Long>();
        values = new ArrayList<Long>();
        primaryTotal = in.readLong();
        secondaryTotal = in.readLong();
        baseline = in.readLong();
        long startDateTime = in.readLong();
        this.startDate = startDateTime != -1 ? new Date(startDateTime) : null;
        offset = in.readLong();
        in.readList(intervals, Long.class.getClassLoader());
        in.readList(values, Long.class.getClassLoader());
    }

    @Override
    public final long getTotal() {
        return getUsed();
    }

    public final long getUsed() {
        // The offset is added to the primary total and the sum is floored at zero. For example,
        // primary 300 with offset 200 gives 500, and primary 300 with offset -500 gives 0.
        return Math.max(0, primaryTotal + offset);
    }

    public final void addPrimary(long bytes) {
        primaryTotal += bytes;
    }

    public final long getSecondary() {
        return secondaryTotal;
    }

    public final void addSecondary(long bytes) {
        secondaryTotal += bytes;
    }

    public final Date getStartDate() {
        return startDate;
    }

    public final void addInterval(long duration) {
        intervals.add(duration);
    }

    public final void addValue(long value) {
        values.add(value);
    }

    /**
     * Intervals and values are paired by index, so values needs at least as many entries as
     * intervals. A pair with zero or negative duration adds nothing. A 12-hour interval (43200000
     * ms) with value 86400 is raised to one day and adds 86400/86400000 = 0.001.
     */
    public final double computeWeightedRatio() {
        double result = 0;
        for (int i = 0; i < intervals.size(); i++) {
            long duration = intervals.get(i);
            long value = values.get(i);
            if (duration > 0) {
                // Intervals shorter than one day count as a full day
                if (duration < 86400000L) {
                    duration = 86400000L;
                }
                result += (double)value / duration;
            }
        }
        return result;
    }

    public final long getDuration() {
        // The cycle length is capped by the config interval and floored at zero. For example, a
        // 30-day interval with the end boundary 10 days after startDate gives 10 days, and a start
        // past the end boundary gives 0.
        return Math.max(0, Math.min(getFirstConfig().getIntervalMillis(), getEndBoundary().getTime() - startDate.getTime()));
    }

    public final Date getStartBoundary() {
        return getBoundary(BoundaryType.StartBoundary);
    }

    public final Date getEndBoundary() {
        return getBoundary(BoundaryType.EndBoundary);
    }

    private Date getBoundary(BoundaryType boundaryType) {
        return getFirstConfig().getCycleBoundary(startDate, boundaryType);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);        
        dest.writeLong(primaryTotal);
        dest.writeLong(secondaryTotal);
        dest.writeLong(baseline);
        // -1 stands for a null start date, and the Parcel constructor turns it back into null.
        dest.writeLong(startDate != null ? startDate.getTime() : -1);
        dest.writeLong(offset);
        dest.writeList(intervals);
        dest.writeList(values);
    }

    /* Parcelable interface implementation */
    public static final Parcelable.Creator<SummarySeries> CREATOR = new Parcelable.Creator<SummarySeries>() {
        public SummarySeries createFromParcel(Parcel in) {
            return new SummarySeries(in);
        }

        public SummarySeries[] newArray(int size) {
            return new SummarySeries[size];
        }
    };

}
