/*
 * Holds one usage record tying bytes and seconds of use to a plan, location, app version, mobile
 * network, date, sequence number and category. Callers either set totals or build them up with
 * addBytesUsed and addDurationSeconds; the record then crosses processes through its Parcel
 * constructor and writeToParcel, which must keep the same field order. Nested objects go through
 * writeParcelable, so each one may be null.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class Usage implements Parcelable, Serializable {
    /**
     * The setter stores the given PlanConfig reference as is, so later changes to that object show
     * through this record.
     */
    private PlanConfig planConfig;
    private Location location;
    private AppVersion appVersion;
    private MobileNetwork mobileNetwork;
    private Date date;
    private int sequenceNumber;
    private UsageCategoryEnum usageCategory;
    private long bytesUsed;
    private long durationSeconds;

    public final void setPlanConfig(PlanConfig planConfig) {
        this.planConfig = planConfig;
    }

    public final Location getLocation() {
        return location;
    }

    public final void setLocation(Location location) {
        this.location = location;
    }

    public final AppVersion getAppVersion() {
        return appVersion;
    }

    public final void setAppVersion(AppVersion appVersion) {
        this.appVersion = appVersion;
    }

    public final void setMobileNetwork(MobileNetwork mobileNetwork) {
        this.mobileNetwork = mobileNetwork;
    }

    public final Date getDate() {
        return date;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public final void setUsageCategory(UsageCategoryEnum usageCategory) {
        this.usageCategory = usageCategory;
    }

    public final long getBytesUsed() {
        return bytesUsed;
    }

    public final void setBytesUsed(long bytesUsed) {
        this.bytesUsed = bytesUsed;
    }

    /**
     * Adds to the running total; a negative argument lowers it, and long addition wraps past
     * Long.MAX_VALUE.
     */
    public final void addBytesUsed(long bytesUsedToAdd) {
        this.bytesUsed += bytesUsedToAdd;
    }

    public final long getDurationSeconds() {
        return durationSeconds;
    }

    public final void setDurationSeconds(long durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    /**
     * Same accumulation for seconds, for example 30 then 45 leaves durationSeconds at 75.
     */
    public final void addDurationSeconds(long durationSecondsToAdd) {
        this.durationSeconds += durationSecondsToAdd;
    }

    public static final Parcelable.Creator<Usage> CREATOR = new Parcelable.Creator() {

        public final Object createFromParcel(Parcel in) {
            return new Usage(in);
        }

        public final Object[] newArray(int size) {
            return new Usage[size];
        }
    };

    public Usage() {
    }

    // constructor/writer/creator for parcelable
    public Usage(Parcel in) {
        // Each nested value is read with its class's loader so the stored class name can be
        // resolved; the order here mirrors writeToParcel field for field.
        planConfig = in.readParcelable(PlanConfig.class.getClassLoader());
        location = in.readParcelable(Location.class.getClassLoader());
        appVersion = in.readParcelable(AppVersion.class.getClassLoader());
        mobileNetwork = in.readParcelable(MobileNetwork.class.getClassLoader());
        // The date travels as epoch milliseconds with no null marker, so a read always yields a
        // Date and writeToParcel needs date set or throws NullPointerException.
        date = new Date(in.readLong());
        sequenceNumber = in.readInt();
        usageCategory = in.readParcelable(UsageCategoryEnum.class.getClassLoader());
        bytesUsed = in.readLong();
        durationSeconds = in.readLong();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(planConfig, flags);
        out.writeParcelable(location, flags);
        out.writeParcelable(appVersion, flags);
        out.writeParcelable(mobileNetwork, flags);
        out.writeLong(date.getTime());
        out.writeInt(sequenceNumber);
        out.writeParcelable(usageCategory, flags);
        out.writeLong(bytesUsed);
        out.writeLong(durationSeconds);
    }
}
