/*
 * Stand-in for android-maps-utils' clustering Algorithm, under its real name but without the served
 * interface's removeItem, which nothing calls and the map's algorithm does not implement.
 */
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.Set;

public interface Algorithm<T extends ClusterItem> {
    void addItem(T item);

    void addItems(Collection<T> items);

    void clearItems();

    Set<? extends Cluster<T>> getClusters(double zoom);

    Collection<T> getItems();
}
