/*
 * Holds the start, end and reset dates, category, active flag, interval type and a kind number of
 * one usage interval, as a value compared field by field. equals treats the three dates as
 * nullable and compares them with Date.equals, while category and interval type are compared with
 * equals directly. hashCode returns a constant, so hash-based collections keep every instance in
 * one bucket.
 */
package com.velnovel.android.mdm.client.common.data;

import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;

import java.util.Date;

public final class UsageInterval extends ValueObject {
    /* Member data
    ============================================================================================= */
    private Date startDate;
    
    private Date endDate;
    
    private UsageCategoryEnum category;
    
    private boolean active;
    
    private IntervalTypeEnum intervalType;
    
    /**
     * The constructor always sets this to 1, and equals still compares it.
     */
    private int kind;
    
    private Date resetDate;
    /*=============================================================================================
    End member data
    ============================================================================================*/

    public UsageInterval(Date startDate, Date endDate,
            UsageCategoryEnum category, boolean active,
            IntervalTypeEnum intervalType, Date resetDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.category = category;
        this.active = active;
        this.intervalType = intervalType;
        this.kind = 1;
        this.resetDate = resetDate;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o != null && o instanceof UsageInterval) {
            UsageInterval other = (UsageInterval) o;
            // Each nullable date matches when both sides are null or both hold equal instants.
            boolean datesEqual = ((this.startDate != null) ? this.startDate.equals(other.startDate) : other.startDate == null) &&
                    ((this.endDate != null) ? this.endDate.equals(other.endDate) : other.endDate == null);
            boolean resetDatesEqual = (this.resetDate != null) ? this.resetDate.equals(other.resetDate) : other.resetDate == null;
            equal = datesEqual &&
                    this.category.equals(other.category) &&
                    this.active == other.active &&
                    this.intervalType.equals(other.intervalType) &&
                    this.kind == other.kind &&
                    resetDatesEqual;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // A constant hash meets the equals contract for any field values, since equal objects
        // always share it.
        return 0;
    }
}
