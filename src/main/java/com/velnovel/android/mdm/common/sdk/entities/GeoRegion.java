package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Entity object representing geographic region specified by bounds
 */
public class GeoRegion implements Parcelable {
    /**
     * Bounds that define this region
     */
    private LatLngBounds bounds;

    /**
     * Default empty constructor
     */
    public GeoRegion() {

    }

    /**
     * Constructor to parcelize
     *
     * @param in parcel to unpack
     */
    public GeoRegion(Parcel in) {
        // Restores the LatLngBounds written by writeToParcel; a null written there comes back as
        // null.
        this.bounds = in.readParcelable(GeoRegion.class.getClassLoader());
    }

    /**
     * Indicates whether or not the point falls within the bounds; always true when no bounds are set
     *
     * @param latitudeE6  to test
     * @param longitudeE6 to test
     *
     * @return true if inside region; otherwise, false
     */
    public final boolean containsPoint(int latitudeE6, int longitudeE6) {
        // E6 integers are converted to degrees, for example 49282730 gives 49.28273.
        LatLng locationToTest = new LatLng(latitudeE6 / 1e6, longitudeE6 / 1e6);
        return (this.bounds == null) || this.bounds.contains(locationToTest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.bounds, i);
    }

    /**
     * Parcelable creator field
     */
    public static final Parcelable.Creator<GeoRegion> CREATOR = new Parcelable.Creator() {
        public GeoRegion createFromParcel(Parcel in) {
            return new GeoRegion(in);
        }

        public GeoRegion[] newArray(int size) {
            return new GeoRegion[size];
        }
    };
}
