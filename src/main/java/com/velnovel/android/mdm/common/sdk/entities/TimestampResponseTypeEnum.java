/*
 * Tags what a TimestampResponse holds and parcels it as its ordinal, so the constants decode by
 * position: 0 is Empty, 1 is EarliestUsageDate.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * Describes the type of information within a timestamp response.
 */
public enum TimestampResponseTypeEnum implements Parcelable {
    Empty, EarliestUsageDate;

    public static final Parcelable.Creator<TimestampResponseTypeEnum> CREATOR = new Parcelable.Creator() {

        public final Object createFromParcel(Parcel parcel) {
            // Any stored int other than 0 or 1 throws ArrayIndexOutOfBoundsException.
            return TimestampResponseTypeEnum.values()[parcel.readInt()];
        }

        public final Object[] newArray(int size) {
            return new TimestampResponseTypeEnum[size];
        }
    };

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(ordinal());
    }
}
