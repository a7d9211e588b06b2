/* Stand-in for android-maps-utils' ClusterItem, under the shrunk name the code calls. */
package com.google.maps.android.a;

import com.google.android.gms.maps.model.LatLng;

public interface b_2 {
    /** getPosition. */
    LatLng a();
}
