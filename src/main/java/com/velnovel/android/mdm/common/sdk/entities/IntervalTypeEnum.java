/*
 * Lists the interval types and sends each over a parcel as its ordinal int. Unknown sits at index
 * 0.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Represents possible interval types supported by the system
 */
public enum IntervalTypeEnum implements Parcelable, Serializable {
    /**
     * Unknown interval (internal only)
     */
    Unknown,

    /**
     * Hourly interval
     */
    Hourly,

    /**
     * Daily interval
     */
    Daily,

    /**
     * Weekly interval
     */
    Weekly,

    /**
     * Monthly interval
     */
    Monthly;

    public static final Parcelable.Creator<IntervalTypeEnum> CREATOR = new Parcelable.Creator<IntervalTypeEnum>() {
        public IntervalTypeEnum createFromParcel(Parcel in) {
            // Decodes by ordinal, so an int written as 2 reads back as Daily. Adding or moving
            // constants shifts every later index. An int outside 0–4 throws instead of falling
            // back to Unknown.
            return IntervalTypeEnum.values()[in.readInt()];
        }

        public IntervalTypeEnum[] newArray(int size) {
            return new IntervalTypeEnum[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes only the ordinal, which is what createFromParcel expects.
        parcel.writeInt(this.ordinal());
    }
}
