/*
 * Stand-in for android-maps-utils' DefaultClusterRenderer, under the shrunk name the code calls: on
 * each clustering it replaces the markers on the map with one per cluster (or one per item of a
 * cluster it does not render as a cluster), built through the hooks below. It does not animate.
 */
package com.google.maps.android.a.b;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.a.c;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

public class b<T extends ClusterItem> {
    /** Whether marker changes animate. */
    protected boolean a = true;
    private final GoogleMap map;
    private final c<T> clusterManager;

    public b(Context context, GoogleMap map, c<T> clusterManager) {
        this.map = map;
        this.clusterManager = clusterManager;
    }

    /** onBeforeClusterRendered. */
    protected void a(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    /** shouldRenderAsCluster. */
    protected boolean a(Cluster<T> cluster) {
        return cluster.getSize() > 4;
    }

    /** onBeforeClusterItemRendered, whose arguments the shrunk code lost. */
    protected void c() {
    }

    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        clusterManager.b().clear();
        for (Cluster<T> cluster : clusters) {
            if (a(cluster)) {
                MarkerOptions markerOptions = new MarkerOptions().position(cluster.getPosition());
                a(cluster, markerOptions);
                clusterManager.b().add(map.addMarker(markerOptions));
            } else {
                for (T item : cluster.getItems()) {
                    c();
                    clusterManager.b().add(map.addMarker(new MarkerOptions().position(item.getPosition())));
                }
            }
        }
    }
}
