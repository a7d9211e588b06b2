/* Stand-in for Google Play services maps' BitmapDescriptorFactory, under the shrunk name the code calls. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class b {
    private b() {
    }

    /** fromBitmap. */
    public static BitmapDescriptor a(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
