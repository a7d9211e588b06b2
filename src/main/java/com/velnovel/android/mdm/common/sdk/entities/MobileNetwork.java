package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The mobile network a usage was recorded on.
 */
public class MobileNetwork implements Parcelable, Serializable {
    private int id;
    private String mcc;
    private String mnc;

    public MobileNetwork() {
    }

    public MobileNetwork(Parcel in) {
        // Fields are read in writeToParcel's order: id, mcc, mnc. Changing one order without the
        // other mixes up the fields.
        id = in.readInt();
        mcc = in.readString();
        mnc = in.readString();
    }

    /** Sets the network's row id. */
    public final void setId(int id) {
        this.id = id;
    }

    /** Same as {@link #setId}. */
    public final void setNetworkId(int id) {
        setId(id);
    }

    /** Sets the three-digit Mobile Country Code. */
    public final void setMcc(String mcc) {
        this.mcc = mcc;
    }

    /** Sets the three-digit Mobile Network Code. */
    public final void setMnc(String mnc) {
        this.mnc = mnc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(mcc);
        out.writeString(mnc);
    }

    public static final Parcelable.Creator<MobileNetwork> CREATOR = new Parcelable.Creator<MobileNetwork>() {
        public MobileNetwork createFromParcel(Parcel in) {
            return new MobileNetwork(in);
        }

        public MobileNetwork[] newArray(int size) {
            return new MobileNetwork[size];
        }
    };
}
