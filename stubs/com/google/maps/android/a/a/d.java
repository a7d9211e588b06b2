/* Stand-in for android-maps-utils' StaticCluster, under the shrunk name the code calls: items at one position. */
package com.google.maps.android.a.a;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.a.b_2;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class d<T extends b_2> implements com.google.maps.android.a.a_2<T> {
    private final LatLng position;
    private final Set<T> items = new LinkedHashSet<>();

    public d(LatLng position) {
        this.position = position;
    }

    /** add. */
    public boolean a(T item) {
        return items.add(item);
    }

    @Override
    public LatLng a() {
        return position;
    }

    @Override
    public Collection<T> b() {
        return items;
    }

    @Override
    public int c() {
        return items.size();
    }
}
