/*
 * Stand-in for android-maps-utils' DefaultClusterRenderer, whose served class needs the real
 * GoogleMap: on each clustering it replaces the markers on the map with one per cluster (or one per
 * item of a cluster it does not render as a cluster), built through the hooks below. It does not
 * animate.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    /** Whether marker changes animate. */
    protected boolean animate = true;
    private final GoogleMap map;
    private final ClusterManager<T> clusterManager;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
        this.clusterManager = clusterManager;
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 4;
    }

    /** Without the item and marker options it is given in the served class: the shrunk code lost them. */
    protected void onBeforeClusterItemRendered() {
    }

    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        clusterManager.getMarkerCollection().clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions markerOptions = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, markerOptions);
                clusterManager.getMarkerCollection().add(map.addMarker(markerOptions));
            } else {
                for (T item : cluster.getItems()) {
                    onBeforeClusterItemRendered();
                    clusterManager.getMarkerCollection().add(map.addMarker(new MarkerOptions().position(item.getPosition())));
                }
            }
        }
    }
}
