package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The usage category.
 */
public enum UsageCategoryEnum implements Parcelable, Serializable {

    /**
     * Data usage category.
     */
    Data,

    /**
     * Voice usage category.
     */
    Voice,

    /**
     * SMS usage category.
     */
    Sms,

    /**
     * MMS usage category.
     */
    Mms,

    /**
     * Message usage category.
     */
    Message,

    /**
     * FaceTime usage category.
     */
    FaceTime;

    /**
     * Creator for parcelable.
     */
    public static final Parcelable.Creator<UsageCategoryEnum> CREATOR = new Parcelable.Creator() {

        /**
         * Creates usage category enum from specified parcel.
         */
        public final Object createFromParcel(Parcel parcel) {
            // The int is the ordinal written by writeToParcel; a value outside the constants
            // throws ArrayIndexOutOfBoundsException.
            return values()[parcel.readInt()];
        }

        /**
         * Creates a new array of usage category enums.
         */
        public final Object[] newArray(int size) {
            return new UsageCategoryEnum[size];
        }
    };

    /**
     * Describes the contents.
     */
    public final int describeContents() {
        return 0; // nothing special required
    }

    /**
     * Writes parcelable object.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        // Ordinal encoding ties parcels to constant order, so new categories belong after
        // FaceTime.
        parcel.writeInt(ordinal());
    }
}
