/* Stand-in for Google Play services maps' UiSettings: the stand-in map draws no controls. */
package com.google.android.gms.maps;

public final class UiSettings {
    /** A control setting whose argument the shrunk code lost; there are no controls to set. */
    public void a() {
    }
}
