package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Entity object representing information for multiple successive buckets over time
 */
public class BucketedUsage implements Parcelable, Serializable {
    /**
     * Map of usages by the bucket interval
     */
    private HashMap<Long, Usage> usageByBucket;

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
     * Default empty contructor
     */
    public BucketedUsage() {
        // A new instance has bucket start 0, an Unknown interval and an empty map.
        bucketStart = 0;
        interval = IntervalTypeEnum.Unknown;
        usageByBucket = new HashMap<Long, Usage>();
    }

    /**
     * Constructor to parcelize
     *
     * @param in parcel to unpack
     */
    public BucketedUsage(Parcel in) {
        setBucketStart(in.readLong());
        setInterval((IntervalTypeEnum) in.readParcelable(IntervalTypeEnum.class.getClassLoader()));
        setCount(in.readInt());
        // Cast without checking; readHashMap builds the map that writeMap wrote, loading Usage
        // values with Usage's class loader.
        setUsageByBucket((HashMap<Long, Usage>) in.readHashMap(Usage.class.getClassLoader()));
    }

    // ---------------------------------------------------------------------------------
    // Mutator Methods
    // ---------------------------------------------------------------------------------

    /**
     * Sets the bucketStart on the BucketedUsage object
     *
     * @param bucketStart to set
     */
    public final void setBucketStart(long bucketStart) {
        this.bucketStart = bucketStart;
    }

    /**
     * Gets the mapping between bucket start time and usage object
     *
     * @return map of usages by bucket
     */
    public final HashMap<Long, Usage> getUsageByBucket() {
        // Returns the live map rather than a copy.
        return this.usageByBucket;
    }

    /**
     * Sets the usageByBucket object
     *
     * @param usageByBucket to set
     */
    public final void setUsageByBucket(HashMap<Long, Usage> usageByBucket) {
        this.usageByBucket = usageByBucket;
    }

    /**
     * Sets the interval on the BucketedUsage object
     *
     * @param interval to set
     */
    public final void setInterval(IntervalTypeEnum interval) {
        this.interval = interval;
    }

    /**
     * Sets the count on the BucketedUsage object
     *
     * @param count to set
     */
    public final void setCount(int count) {
        this.count = count;
    }

    // ---------------------------------------------------------------------------------
    // IParcelable Implementation
    // ---------------------------------------------------------------------------------

    /**
     * Parcelable creator field
     */
    public static final Parcelable.Creator<BucketedUsage> CREATOR = new Parcelable.Creator() {
        public BucketedUsage createFromParcel(Parcel in) {
            return new BucketedUsage(in);
        }

        public BucketedUsage[] newArray(int size) {
            return new BucketedUsage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order is bucketStart, interval, count, then the map; keep it in step with
        // BucketedUsage(Parcel).
        parcel.writeLong(this.bucketStart);
        parcel.writeParcelable(this.interval, flags);
        parcel.writeInt(this.count);
        parcel.writeMap(getUsageByBucket());
    }
}
