package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Locale;

/**
 * Location entity object encapsulating a particular point on the globe and related information
 */
public class Location implements Parcelable, Serializable {
    /**
     * Latitude of this location, multiplied by 1e6
     */
    private int latitudeE6;

    /**
     * Longitude of this location, multiplied by 1e6
     */
    private int longitudeE6;

    /**
     * Accuracy of this location
     */
    private int accuracy;

    /**
     * Default empty constructor
     */
    public Location() {

    }

    /**
     * Constructor to parcelize
     *
     * @param in parcel to unpack
     */
    public Location(Parcel in) {
        // Reads latitude, longitude and accuracy in the same order writeToParcel writes them.
        latitudeE6 = in.readInt();
        longitudeE6 = in.readInt();
        accuracy = in.readInt();
    }

    /**
     * Parcelable creator field
     */
    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator() {
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * Sets the latitude (multiplied by 1e6) of this location
     *
     * @param latitudeE6 to set
     */
    public final void setLatitudeE6(int latitudeE6) {
        this.latitudeE6 = latitudeE6;
    }

    /**
     * Sets the longitude (multiplied by 1e6) of this location
     *
     * @param longitudeE6 to set
     */
    public final void setLongitudeE6(int longitudeE6) {
        this.longitudeE6 = longitudeE6;
    }

    /**
     * Sets the horizontal accuracy of this location
     *
     * @param accuracy to set
     */
    public final void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Retrieves the latitude / longitude as a LatLng object
     *
     * @return LatLng value
     */
    public final LatLng getLatLng() {
        // For example, latitudeE6 -33868820 gives -33.86882 degrees.
        return new LatLng(this.latitudeE6 / 1e6, this.longitudeE6 / 1e6);
    }

    /**
     * Forms the coordinate string as "latitudeE6/longitudeE6"
     *
     * @return coordinate string representation
     */
    public final String getCoordinateString() {
        // Uses the raw E6 integers, such as "49282730/-123120740"; the default locale can change
        // the digit characters.
        return String.format(Locale.getDefault(), "%d/%d", this.latitudeE6, this.longitudeE6);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.latitudeE6);
        parcel.writeInt(this.longitudeE6);
        parcel.writeInt(this.accuracy);
    }
}
