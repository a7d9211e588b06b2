package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * RuleTypeEnum providing an enumeration of various Rule Types that exist 
 * Rules define what the system should look for to determine if a rule has been triggered
 */
public enum RuleTypeEnum implements Parcelable {
    /**
     * The ordinal is the parcel value, so reordering or inserting before the end changes what
     * already written parcels read back as.
     */
    AbsoluteThreshold, PercentageThreshold, CostThreshold, Location, Time, Availability;

    public static final Parcelable.Creator<RuleTypeEnum> CREATOR = new Parcelable.Creator() {

        public final Object createFromParcel(Parcel parcel) {
            return RuleTypeEnum.values()[parcel.readInt()];
        }

        public final Object[] newArray(int size) {
            return new RuleTypeEnum[size];
        }
    };

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(ordinal());
    }
}
