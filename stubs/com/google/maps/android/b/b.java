/* android-maps-utils' geometry Point under the shrunk name the code calls, with its x and y as a and b. */
package com.google.maps.android.b;

import com.google.maps.android.geometry.Point;

public class b extends Point {
    public final double a;
    public final double b;

    public b(double x, double y) {
        super(x, y);
        this.a = x;
        this.b = y;
    }
}
