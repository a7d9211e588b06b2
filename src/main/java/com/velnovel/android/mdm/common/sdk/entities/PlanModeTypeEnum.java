/*
 * Plan modes that cross processes as their ordinal int; PlanConfig.isSameCycle never matches a
 * plan whose mode is Wifi.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/*
 * Describes modes that dictate the plan type
 */
public enum PlanModeTypeEnum implements Parcelable, Serializable {
    /**
     * Parcels carry the ordinal, so reordering or inserting constants changes what existing
     * parcels decode to.
     */
    Mobile, Roaming, Wifi;

    public static final Parcelable.Creator<PlanModeTypeEnum> CREATOR = new Parcelable.Creator() {

        public final Object createFromParcel(Parcel parcel) {
            // A stored int outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            return PlanModeTypeEnum.values()[parcel.readInt()];
        }

        public final Object[] newArray(int size) {
            return new PlanModeTypeEnum[size];
        }
    };

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(ordinal());
    }
}
