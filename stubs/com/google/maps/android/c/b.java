/* android-maps-utils' SphericalMercatorProjection under the shrunk name the code calls; the served class does the work. */
package com.google.maps.android.c;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

public class b extends SphericalMercatorProjection {
    public b(double worldWidth) {
        super(worldWidth);
    }

    /** toPoint. */
    public com.google.maps.android.b.b a(LatLng latLng) {
        Point point = toPoint(latLng);
        return new com.google.maps.android.b.b(point.x, point.y);
    }
}
