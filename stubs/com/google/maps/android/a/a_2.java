/* Stand-in for android-maps-utils' Cluster, under the shrunk name the code calls. */
package com.google.maps.android.a;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface a_2<T extends b_2> {
    /** getPosition. */
    LatLng a();

    /** getItems. */
    Collection<T> b();

    /** getSize. */
    int c();
}
