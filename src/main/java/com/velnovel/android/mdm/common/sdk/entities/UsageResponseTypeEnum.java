/*
 * Tags what a usage response payload holds and parcels it as its ordinal, so the six constants
 * decode by position from 0 (Empty) to 5 (LocationUsage).
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * Describes the type of information within a data response payload
 */
public enum UsageResponseTypeEnum implements Parcelable {
    /**
     * Reordering or inserting constants changes how existing parcels decode.
     */
    Empty, TotalUsage, RawUsage, CombinedUsage, ApplicationUsage, LocationUsage;

    public static final Parcelable.Creator<UsageResponseTypeEnum> CREATOR = new Parcelable.Creator() {

        public final Object createFromParcel(Parcel parcel) {
            return UsageResponseTypeEnum.values()[parcel.readInt()];
        }

        public final Object[] newArray(int size) {
            return new UsageResponseTypeEnum[size];
        }
    };

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(ordinal());
    }
}
