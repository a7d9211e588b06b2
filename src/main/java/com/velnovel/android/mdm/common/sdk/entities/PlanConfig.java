package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.common.util.BoundaryType;
import com.velnovel.android.mdm.common.util.CalendarUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * A data plan configuration.
 */
public class PlanConfig implements Parcelable, Serializable {    
    
    // members
    private int planId;
    private MobileSubscriber subscriber;
    private PlanModeTypeEnum planMode;
    private UsageCategoryEnum usageCategory;
    private long bytesUsed;        
    private long bytesAllowed;    
    private Date startDate;
    private IntervalTypeEnum intervalType;
    private int intervalCount;        
    private boolean recurring;
    private Date endDate;    
    private boolean active;    
    private boolean enabled;
    private boolean roamingAllowed;

    /**
     * Gets the id of the plan configuration.
     */
    public final int getPlanId() {
        return planId;
    }

    /**
     * Sets the id of the plan configuration.
     */
    public final void setPlanId(int planId) {
        this.planId = planId;
    }

    /**
     * Gets the mobile subscriber.
     */
    public final MobileSubscriber getSubscriber() {
        return subscriber;
    }

    /**
     * Sets the mobile subscriber.
     */
    public final void setSubscriber(MobileSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    /**
     * Gets the plan mode associated with the plan configuration.
     */
    public final PlanModeTypeEnum getPlanMode() {
        return planMode;
    }

    /**
     * Sets the plan mode associated with the plan configuration.
     */
    public final void setPlanMode(PlanModeTypeEnum planMode) {
        this.planMode = planMode;
    }

    /**
     * Gets the usage category.
     */
    public final UsageCategoryEnum getUsageCategory() {
        return usageCategory;
    }

    /**
     * Sets the usage category.
     */
    public final void setUsageCategory(UsageCategoryEnum usageCategory) {
        this.usageCategory = usageCategory;
    }

    /**
     * Gets bytes used for the active plan configuration cycle.
     */
    public final long getBytesUsed() {
        return bytesUsed;
    }

    /**
     * Sets bytes used for the active plan configuration cycle.
     */
    public final void setBytesUsed(long bytesUsed) {
        this.bytesUsed = bytesUsed;
    }

    /**
     * Gets bytes allowed for the active plan configuration cycle.
     */
    public final long getBytesAllowed() {
        return bytesAllowed;
    }

    /**
     * Sets bytes allowed for the active plan configuration cycle.
     */
    public final void setBytesAllowed(long bytesAllowed) {
        this.bytesAllowed = bytesAllowed;
    }

    /**
     * Gets the datetime of the cycle start date.
     */
    public final Date getStartDate() {
        return startDate;
    }

    /**
     * Sets the datetime of the cycle start date.
     */
    public final void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Gets the interval type.
     */
    public final IntervalTypeEnum getIntervalType() {
        return intervalType;
    }

    /**
     * Sets the interval type.
     */
    public final void setIntervalType(IntervalTypeEnum intervalType) {
        this.intervalType = intervalType;
    }

    /**
     * Gets the interval count number.
     */
    public final int getIntervalCount() {
        return intervalCount;
    }

    /**
     * Sets the interval count number.
     */
    public final void setIntervalCount(int intervalCount) {
        this.intervalCount = intervalCount;
    }

    /**
     * Gets the isRecurring flag.
     */
    public final boolean isRecurring() {
        return recurring;
    }

    /**
     * Sets the isRecurring flag.
     */
    public final void setRecurring(boolean isRecurring) {
        this.recurring = isRecurring;
    }

    /**
     * Gets the datetime of ending boundary of the cycle.
     */
    public final Date getEndDate() {
        return endDate;
    }

    /**
     * Sets the datetime of ending boundary of the cycle.
     */
    public final void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Gets the isActive flag.
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * Sets the isActive flag.
     */
    public final void setActive(boolean isActive) {
        this.active = isActive;
    }

    /**
     * Gets the enabled flag.
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the enabled flag.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sets whether the plan's usage may be counted while roaming.
     */
    public final void setRoamingAllowed(boolean roamingAllowed) {
        this.roamingAllowed = roamingAllowed;
    }

    // constructor/writer/creator for parcelable
    public static final Parcelable.Creator<PlanConfig> CREATOR = new Parcelable.Creator() {

        /**
         * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
         */
        public final Object createFromParcel(Parcel in) {
            return new PlanConfig(in);
        }

        /**
         * @see android.os.Parcelable.Creator#newArray(int)
         */
        public final Object[] newArray(int size) {
            return new PlanConfig[size];
        }
    };

    public PlanConfig() {
    }

    public PlanConfig(Parcel in) {        
        // Fields are read in exactly the order writeToParcel writes them. Adding, removing or
        // reordering a field means changing both methods together.
        planId = in.readInt();
        subscriber = in.readParcelable(MobileSubscriber.class.getClassLoader());
        planMode = in.readParcelable(PlanModeTypeEnum.class.getClassLoader());
        usageCategory = in.readParcelable(UsageCategoryEnum.class.getClassLoader());
        bytesUsed = in.readLong();
        bytesAllowed = in.readLong();
        long start = in.readLong();
        startDate = start == Long.MIN_VALUE ? null : new Date(start);
        intervalType = in.readParcelable(IntervalTypeEnum.class.getClassLoader());
        intervalCount = in.readInt();
        // Booleans travel as single bytes, 1 for true and 0 for false. Any other byte reads as
        // false.
        recurring = in.readByte() == 1;
        long end = in.readLong();
        endDate = end == Long.MIN_VALUE ? null : new Date(end);
        active = in.readByte() == 1;
        enabled = in.readByte() == 1;        
    }

    /**
     * @see android.os.Parcelable#describeContents()
     */
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in the Parcel constructor.
        out.writeInt(planId);
        out.writeParcelable(subscriber, flags);
        out.writeParcelable(planMode, flags);
        out.writeParcelable(usageCategory, flags);
        out.writeLong(bytesUsed);
        out.writeLong(bytesAllowed);
        // Long.MIN_VALUE marks a null date, and the reader maps it back to null. A real date at
        // that exact instant would therefore come back as null.
        out.writeLong(startDate == null ? Long.MIN_VALUE : startDate.getTime());
        out.writeParcelable(intervalType, flags);
        out.writeInt(intervalCount);
        out.writeByte((byte) (recurring ? 1 : 0));
        out.writeLong(endDate == null ? Long.MIN_VALUE : endDate.getTime());
        out.writeByte((byte) (active ? 1 : 0));
        out.writeByte((byte) (enabled ? 1 : 0));
    }    

    public final boolean isSameCycle(PlanConfig planConfig) {
        // This stays false unless both plans are active and agree on recurrence, interval type and
        // interval count. It also stays false when either plan is in Wifi mode.
        boolean returnVal = false;

        // check for null, active, and type matches
        if (planConfig != null && this.active && planConfig.isActive() && this.recurring == planConfig.recurring
                && this.intervalType == planConfig.intervalType && this.intervalCount == planConfig.intervalCount
                && this.planMode != PlanModeTypeEnum.Wifi && planConfig.planMode != PlanModeTypeEnum.Wifi) {

            // check for cycle end dates aligning
            Date toDate = new Date();
            Date compareToEndDate = toDate, thisCycleEndDate = toDate;
            // Recurring plans are compared by the start boundary of their cycles at the current
            // time. Non-recurring plans are compared by their normalized end dates.
            if (recurring) {
                compareToEndDate = CalendarUtils.cycleBoundary(toDate, this.intervalType, this.intervalCount,
                        this.endDate, BoundaryType.StartBoundary);
                thisCycleEndDate = CalendarUtils.cycleBoundary(toDate, planConfig.getIntervalType(),
                        planConfig.getIntervalCount(), planConfig.getEndDate(), BoundaryType.StartBoundary);
            } else {
                compareToEndDate = CalendarUtils.normalize(this.endDate);
                thisCycleEndDate = CalendarUtils.normalize(planConfig.getEndDate());
            }
            // Boundaries must match to the millisecond to count as the same cycle.
            returnVal = compareToEndDate.getTime() == thisCycleEndDate.getTime();
        }
        return returnVal;
    }

    /**
     * Gets the cycle's start or end datetime boundary.
     * 
     * @param toDate
     *            The date in which will be used to calculate the beginning & ending boundaries.
     * @param boundaryType
     *            Specifies the beginning or ending boundary.
     */
    public final Date getCycleBoundary(Date toDate, BoundaryType boundaryType) {
        // initialize default values
        IntervalTypeEnum useIntervalType = IntervalTypeEnum.Monthly;
        // An inactive plan falls back to one monthly interval with no end date, anchored at
        // toDate.
        int useIntervalCount = 1;
        Date useEndDate = null;
        Date useToDate = toDate;

        // apply properties for given context
        if (active) {            
            // An active plan must have a non-null end date, because the check below calls after on
            // it.
            useIntervalType = this.intervalType;
            useIntervalCount = this.intervalCount;
            useEndDate = this.endDate;
                        
            // if the end date lies after the given date, or the plan is not recurring,
            // the boundary is calculated from the end date itself.
            if (useEndDate.after(toDate) || !recurring) {
                useToDate = useEndDate;
            }
        }

        return CalendarUtils.cycleBoundary(useToDate, useIntervalType, useIntervalCount, useEndDate, boundaryType);
    }

    /**
     * Specifies if the current date lies within the plan's cycle.
     * 
     * @return true if the current datetime is in range of the current allowance cycle
     */
    public final boolean isInCycle() {
        boolean returnVal = false;
        if (this.active) {
            Date now = new Date();

            if (recurring) {
                // A recurring plan counts as in cycle from its end date onward, with no upper
                // limit. An active plan needs a non-null end date here.
                returnVal = now.getTime() >= endDate.getTime();
            } else {
                Date endCycleBoundary = null;

                if (!recurring && active) {
                    endCycleBoundary = CalendarUtils.cycleBoundary(endDate, intervalType, intervalCount, endDate,
                            BoundaryType.EndBoundary);
                }

                // A non-recurring plan is in cycle over a half-open range. The range starts at its
                // end date and stops just before the end boundary of the cycle that begins there.
                returnVal = now.getTime() >= endDate.getTime() && now.getTime() < endCycleBoundary.getTime();
            }
        }

        return returnVal;
    }

    /**
     * Gets the allowance applied to the date range based on usageDate's cycle.
     * 
     * @param usageDate
     *            The date to base the cycle range query against.
     */
    public final long getAllowanceForDate(Date usageDate) {
        long returnVal = 0;

        if (startDate != null && active) {
            // A null usageDate means the current time.
            Date toDate = (usageDate == null) ? new Date() : usageDate;
            Date fromDate = startDate;
            Date fromCycleBoundaryDate = getCycleBoundary(toDate, BoundaryType.StartBoundary);
            Date fromDateCycleBoundaryDate = getCycleBoundary(fromDate, BoundaryType.StartBoundary);
            // The allowance applies only when usageDate falls in the same cycle as startDate. Any
            // other cycle returns 0, as do an inactive plan and a missing start date.
            if (fromCycleBoundaryDate.getTime() == fromDateCycleBoundaryDate.getTime()) {
                returnVal = this.bytesAllowed;
            }
        }

        return returnVal;
    }

    /**
     * Gets the interval milliseconds.
     */
    public final long getIntervalMillis() {
        long result = intervalCount;
        // A null interval type throws NullPointerException here. A type with no case below leaves
        // the raw count unmultiplied.
        switch (intervalType) {
        case Hourly:
            // One hour is 3,600,000 ms, so an interval count of 2 gives 7,200,000.
            result *= (1000L /* sec */* 60L /* min */* 60 /* hour */);
            break;
        case Daily:
            result *= (1000L /* sec */* 60 /* min */* 60 /* hour */* 24 /* day */);
            break;
        case Weekly:
            result *= (1000L /* sec */* 60 /* min */* 60 /* hour */* 24 /* day */* 7 /* week */);
            break;
        case Monthly:
            // A month is counted as 31 days, so one Monthly interval is 2,678,400,000 ms. That is
            // above the int maximum of 2,147,483,647, so the leading 1000L keeps the constant in
            // long arithmetic.
            result *= (1000L /* sec */* 60L /* min */* 60 /* hour */* 24 /* day */* 31 /* month */);
            break;            
        }
        return result;
    }    
}
