package com.velnovel.android.mdm.engine.record;

/**
 * Describes a bandwidth measurement.
 */
public final class CounterRecord {
	
	/** the start cursor */
	public String startKey = "-1";
	
	/** the end cursor */
	public String endKey = "-1";
	
    /** the millisecond start time. */
    public long startTime = 0;

    /** the millisecond end time. */
    public long endTime = 0;

    /** the unit code for the period. */
    public int intervalType = 0;

    /** the number of units per interval. */
    public int intervalLength = 0;

    /** the number of samples captured for this interval. */
    public int sampleCount = 0;

    /** the total number of bytes for this interval. */
    public long totalBytes = 0;

    /** the number of used bytes for this interval. */
    public long usedBytes = 0;

    /** the rank, if ranked. */
    public int rank = -1;
}
