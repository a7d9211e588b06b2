package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * MobileSubscriber entity representing mobile subscription properties
 */
public class MobileSubscriber implements Parcelable, Serializable {
    /**
     * A value of 0 makes equals compare hashed IMSIs instead; invalidate sets it to -1.
     */
    private int subscriptionId;

    /**
     * MCC associated with this subscriber
     */
    private String mcc;
    /**
     * MNC associated with this subscriber
     */
    private String mnc;

    /**
     * Hashed IMSI associated w/ this subscriber
     */
    private String hashedImsi;
    /**
     * Hashed phone number associated w/ this subscriber
     */
    private String hashedPhoneNumber;


    /**
     * Constructor
     */
    public MobileSubscriber() {
        // Placeholder "-1" strings keep the fields non-null for toString and equals on a new
        // instance.
        mcc = "-1";
        mnc = "-1";
        hashedImsi = "-1";
        hashedPhoneNumber = "-1";
    }

    /**
     * Constructor to parcelize
     *
     * @param in parcel to unpack
     */
    public MobileSubscriber(Parcel in) {
        subscriptionId = in.readInt();
        mcc = in.readString();
        mnc = in.readString();
        hashedImsi = in.readString();
        hashedPhoneNumber = in.readString();
    }

    @Override
    public String toString() {
        return String.format("%s: MCC = %s,  MNC = %s, hashedIMSI = %s, hashedPhoneNumber = %s", this.getClass().getSimpleName(), this.mcc, this.mnc, this.hashedImsi, this.hashedPhoneNumber);
    }

    /**
     * Invalidates the subscriber object by flipping the subscriptionid
     */
    public final void invalidate() {
        // After this, equals compares by id unless the other side's id is 0, so it matches only
        // another subscriber whose id is -1.
        subscriptionId = -1;
    }

    /**
     * Updates the Mobile Country Code associated w/ this subscriber
     *
     * @param mcc to set
     */
    public final void setMcc(final String mcc) {
        this.mcc = mcc;
    }

    /**
     * Sets the Mobile Network Code associated w/ this subscriber
     *
     * @param mnc to set
     */
    public final void setMnc(final String mnc) {
        this.mnc = mnc;
    }

    /**
     * Gets the hashed IMSI associated w/ this subscriber
     *
     * @return hashed IMSI
     */
    public final String getHashedImsi() {
        return this.hashedImsi;
    }

    /**
     * Sets the hashed IMSI associated w/ this subscriber
     *
     * @param hashedImsi to set
     */
    public final void setHashedImsi(final String hashedImsi) {
        this.hashedImsi = hashedImsi;
    }

    /**
     * Sets the hashed phone number associated w/ this subscriber
     *
     * @param hashedPhoneNumber to set
     */
    public final void setHashedPhoneNumber(final String hashedPhoneNumber) {
        this.hashedPhoneNumber = hashedPhoneNumber;
    }

    // ---------------------------------------------------------------------------------
    // IParcelable implementation
    // ---------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(subscriptionId);
        parcel.writeString(mcc);
        parcel.writeString(mnc);
        parcel.writeString(hashedImsi);
        parcel.writeString(hashedPhoneNumber);
    }

    public static final Creator<MobileSubscriber> CREATOR = new Creator<MobileSubscriber>() {
        @Override
        public MobileSubscriber createFromParcel(Parcel in) {
            return new MobileSubscriber(in);
        }

        @Override
        public MobileSubscriber[] newArray(int size) {
            return new MobileSubscriber[size];
        }
    };

    /**
     * Performs equality evaluation
     *
     * @param o - object to compare equality to
     *
     * @return if either subscription id is 0, whether the hashed IMSIs match; otherwise whether the subscription ids match
     */
    @Override
    public boolean equals(Object o) {
        // hashCode is not overridden, so equal objects may still hash differently in hash-based
        // collections.
        boolean retVal = false;
        if (o != null && o instanceof MobileSubscriber) {
            MobileSubscriber rhs = (MobileSubscriber) o;
            // When either side's id is 0, hashed IMSIs decide. A null hashedImsi here throws
            // NullPointerException.
            if (subscriptionId == 0 || rhs.subscriptionId == 0) {
                retVal = hashedImsi.equals(rhs.hashedImsi);
            } else {
                retVal = (subscriptionId == rhs.subscriptionId);
            }
        }

        return retVal;
    }
}
