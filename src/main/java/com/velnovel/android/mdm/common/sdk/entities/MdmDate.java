/*
 * Makes java.util.Date parcelable by writing its epoch-millisecond time as one long and restoring
 * it on read. Instances come from fromDate or from a parcel.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Helper class to make a java Date parcelable
 */
public class MdmDate extends Date implements Parcelable {
    public static final Parcelable.Creator<MdmDate> CREATOR = new Parcelable.Creator<MdmDate>() {
        public MdmDate createFromParcel(Parcel in) {
            return new MdmDate(in);
        }

        public MdmDate[] newArray(int size) {
            return new MdmDate[size];
        }
    };

    /**
     * Returns null for a null input. Otherwise it builds a new MdmDate from getTime(), so later
     * changes to the source Date do not affect the result.
     */
    public static MdmDate fromDate(Date date) {
        MdmDate result;

        if (date == null) {
            result = null;
        } else {
            result = new MdmDate(date.getTime());
        }

        return result;
    }

    /**
     * Private, so code outside the class builds instances through fromDate.
     */
    private MdmDate(long time) {
        super(time);
    }

    public MdmDate(Parcel in) {
        // super() first sets the current time, which the parcel's long then replaces.
        super();
        this.setTime(in.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.getTime());
    }
}
