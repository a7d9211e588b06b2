/*
 * Stand-in for Google Play services maps' LatLngBounds, which no registry serves in a form this
 * build can use: a box from its south-west to its north-east corner, which may cross the 180th
 * meridian.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LatLngBounds implements Parcelable {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // No check that south lies below north; the library throws IllegalArgumentException for
        // that.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        if (southwest.longitude <= northeast.longitude) {
            return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
        }
        return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(southwest, flags);
        out.writeParcelable(northeast, flags);
    }

    public static final Parcelable.Creator<LatLngBounds> CREATOR = new Parcelable.Creator<LatLngBounds>() {
        public LatLngBounds createFromParcel(Parcel in) {
            return new LatLngBounds(in.<LatLng>readParcelable(LatLng.class.getClassLoader()),
                    in.<LatLng>readParcelable(LatLng.class.getClassLoader()));
        }

        public LatLngBounds[] newArray(int size) {
            return new LatLngBounds[size];
        }
    };
}
