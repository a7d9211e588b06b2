/* Stand-in for android-maps-utils' clustering Algorithm, under the shrunk name the code calls. */
package com.google.maps.android.a.a;

import com.google.maps.android.a.b_2;

import java.util.Collection;
import java.util.Set;

public interface a_2<T extends b_2> {
    /** addItem. */
    void a(T item);

    /** addItems. */
    void a(Collection<T> items);

    /** clearItems. */
    void a();

    /** getClusters. */
    Set<? extends com.google.maps.android.a.a_2<T>> a(double zoom);

    /** getItems. */
    Collection<T> b();
}
