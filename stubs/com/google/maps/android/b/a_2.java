/* android-maps-utils' geometry Bounds under the shrunk name the code calls; the served class does the work. */
package com.google.maps.android.b;

import com.google.maps.android.geometry.Bounds;

public class a_2 extends Bounds {
    public a_2(double minX, double maxX, double minY, double maxY) {
        super(minX, maxX, minY, maxY);
    }
}
