/*
 * Carries a string payload, a response type and a long timestamp between processes. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so both must change
 * together.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class TimestampResponse implements Parcelable {
    private String payload;
    private TimestampResponseTypeEnum responseType;
    private long timestamp;

    public final String getPayload() {
        return payload;
    }

    public final void setPayload(String payload) {
        this.payload = payload;
    }

    public final void setResponseType(TimestampResponseTypeEnum responseType) {
        this.responseType = responseType;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public static final Parcelable.Creator<TimestampResponse> CREATOR = new Parcelable.Creator() {

        public final Object createFromParcel(Parcel in) {
            return new TimestampResponse(in);
        }

        public final Object[] newArray(int size) {
            return new TimestampResponse[size];
        }
    };

    /**
     * Leaves payload and type null and timestamp 0 until the setters run.
     */
    public TimestampResponse() {
    }

    public TimestampResponse(Parcel in) {
        payload = in.readString();
        // writeParcelable stores the class name with the value, so a null type round-trips as null
        // and a set one is rebuilt by its own Creator.
        responseType = in.readParcelable(UsageResponseTypeEnum.class.getClassLoader());
        timestamp = in.readLong();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(payload);
        out.writeParcelable(responseType, flags);
        out.writeLong(timestamp);
    }
}
