/* Stand-in for Google Play services maps' VisibleRegion: the bounds a map shows. */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    /** latLngBounds. */
    public final LatLngBounds e;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.e = latLngBounds;
    }
}
