/* Stand-in for Google Play services maps' Marker: a marker on the stand-in GoogleMap. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    public final MarkerOptions options;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    /** getTitle. */
    public String c() {
        return options.title;
    }

    /** getSnippet. */
    public String d() {
        return options.snippet;
    }

    /** showInfoWindow. */
    public void e() {
        map.showInfoWindow(this);
    }

    /** hideInfoWindow. */
    public void f() {
        if (g()) {
            map.showInfoWindow(null);
        }
    }

    /** isInfoWindowShown. */
    public boolean g() {
        return map.getInfoWindowMarker() == this;
    }

    public void remove() {
        f();
        map.markers.remove(this);
    }

    /** The icon's width in pixels, 0 without an icon. */
    public int getWidth() {
        // Iconless markers get zero size; the library draws a default pin.
        return options.icon == null ? 0 : options.icon.bitmap.getWidth();
    }

    public int getHeight() {
        return options.icon == null ? 0 : options.icon.bitmap.getHeight();
    }
}
