/*
 * Stand-in for Google Play services location's LocationListener (shrunk name): a() gets each fix.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface e {
    void a(Location location);
}
