/*
 * Stand-in for Google Play services maps' MarkerOptions: what a marker shows, set through the
 * setters the code calls.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public LatLng position;
    public String title;
    public String snippet;
    public BitmapDescriptor icon;
    public float rotation;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * The shrunk code's one float setter stands for rotation or alpha, which cannot be told apart;
     * taken as rotation, as alpha 0 would hide every Wi-Fi marker.
     */
    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }
}
