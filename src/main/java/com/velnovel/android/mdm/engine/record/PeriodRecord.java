package com.velnovel.android.mdm.engine.record;

import com.velnovel.android.mdm.util.CalendarTime;

/**
 * A record for period information.
 */
public final class PeriodRecord {

    /** the type of period. */
    public int boundaryType;

    /** the period offset. */
    public int offset;

    /** the start time, if any. */
    public CalendarTime startRange;

    /** the end time. */
    public CalendarTime endRange;

    /** the label. */
    public String label;

    /** the uid of the app the period belongs to. */
    public int uid;
}
