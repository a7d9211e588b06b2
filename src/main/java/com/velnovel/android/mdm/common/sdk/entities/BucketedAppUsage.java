package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * Entity object representing per-app usage information for multiple successive buckets over time
 */
public class BucketedAppUsage implements Parcelable, Serializable {
    /**
     * Map of usages by the bucket interval
     */
    private HashMap<Long, List<Usage>> usagesByBucket;

    /**
     * Bucket interval type
     */
    private IntervalTypeEnum interval;

    /**
     * Millisecond epoch of the bucket start time
     */
    private long bucketStart;

    /**
     * Number of buckets included in this response going back in time
     */
    private int count;

    /**
     * Default empty constructor
     */
    public BucketedAppUsage() {
        // A new instance starts with Unknown and an empty map, never with nulls.
        interval = IntervalTypeEnum.Unknown;
        usagesByBucket = new HashMap<Long, List<Usage>>();
    }

    /**
     * Constructor to parcelize
     *
     * @param in parcel to unpack
     */
    public BucketedAppUsage(Parcel in) {
        setBucketStart(in.readLong());
        setInterval((IntervalTypeEnum) in.readParcelable(IntervalTypeEnum.class.getClassLoader()));
        setCount(in.readInt());
        // Cast without checking; readHashMap restores the keys and values that writeMap wrote,
        // using Usage's loader for the list elements.
        setUsagesByBucket((HashMap<Long, List<Usage>>) in.readHashMap(Usage.class.getClassLoader()));
    }

    // ---------------------------------------------------------------------------------
    // Mutator Methods
    // ---------------------------------------------------------------------------------

    /**
     * Sets the bucketStart on the BucketedAppUsage object
     *
     * @param bucketStart to set
     */
    public final void setBucketStart(long bucketStart) {
        this.bucketStart = bucketStart;
    }

    /**
     * Sets the interval on the BucketedAppUsage object
     *
     * @param interval to set
     */
    public final void setInterval(IntervalTypeEnum interval) {
        this.interval = interval;
    }

    /**
     * Sets the count on the BucketedAppUsage object
     *
     * @param count to set
     */
    public final void setCount(int count) {
        this.count = count;
    }

    /**
     * Gets the mapping between bucket start time and usage object
     *
     * @return map of usages by bucket
     */
    public final HashMap<Long, List<Usage>> getUsagesByBucket() {
        // Returns the live map, so changes through it alter this object.
        return this.usagesByBucket;
    }

    /**
     * Sets the usagesByBucket objects
     *
     * @param usageByBucket to set
     */
    public final void setUsagesByBucket(HashMap<Long, List<Usage>> usageByBucket) {
        this.usagesByBucket = usageByBucket;
    }


    // ---------------------------------------------------------------------------------
    // IParcelable Implementation
    // ---------------------------------------------------------------------------------

    /**
     * Parcelable creator field
     */
    public static final Parcelable.Creator<BucketedAppUsage> CREATOR = new Parcelable.Creator() {
        public BucketedAppUsage createFromParcel(Parcel in) {
            return new BucketedAppUsage(in);
        }

        public BucketedAppUsage[] newArray(int size) {
            return new BucketedAppUsage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order is bucketStart, interval, count, then the map; the Parcel constructor reads in
        // that order.
        parcel.writeLong(this.bucketStart);
        parcel.writeParcelable(this.interval, flags);
        parcel.writeInt(this.count);
        parcel.writeMap(getUsagesByBucket());
    }
}
