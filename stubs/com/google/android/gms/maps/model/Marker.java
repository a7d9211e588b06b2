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

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.showInfoWindow(null);
        }
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public void remove() {
        hideInfoWindow();
        map.markers.remove(this);
    }

    /** The icon's width in pixels, 0 without an icon. */
    public int getWidth() {
        return options.icon == null ? 0 : options.icon.bitmap.getWidth();
    }

    public int getHeight() {
        return options.icon == null ? 0 : options.icon.bitmap.getHeight();
    }
}
