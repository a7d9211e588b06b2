/*
 * Stand-in for android-maps-utils' ClusterManager, whose served class needs the real GoogleMap: it
 * keeps the items in its algorithm and, on each clustering, has its renderer put the algorithm's
 * clusters for the map's zoom on the map, at once rather than in a background task. The map's marker
 * clicks go to its marker collection's listener.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {
    /** The four click listeners, without their methods: none of them is called here. */
    public interface OnClusterClickListener<T extends ClusterItem> {
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
    }

    /** MarkerManager.Collection: the markers the renderer put on the map, and who hears their clicks. */
    public static final class MarkerCollection {
        private final List<Marker> markers = new ArrayList<>();
        private GoogleMap.OnMarkerClickListener listener;

        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            this.listener = listener;
        }

        public void add(Marker marker) {
            markers.add(marker);
        }

        public void clear() {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }
    }

    private final GoogleMap map;
    private final MarkerCollection markers = new MarkerCollection();
    private Algorithm<T> algorithm;
    private DefaultClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        passCameraChangeToRenderer(position);
        cluster();
    }

    /** Hands the camera change on to the renderer, if it listens for one. */
    public void passCameraChangeToRenderer(CameraPosition position) {
        if (renderer instanceof GoogleMap.OnCameraChangeListener) {
            ((GoogleMap.OnCameraChangeListener) renderer).onCameraChange(position);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return markers.markers.contains(marker) && markers.listener != null && markers.listener.onMarkerClick(marker);
    }

    /** The four click listeners: every marker here is clicked through the marker collection (getMarkerCollection()), so none is called. */
    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setAlgorithm(Algorithm<T> algorithm) {
        this.algorithm = algorithm;
    }

    public MarkerCollection getMarkerCollection() {
        return markers;
    }

    public void clearItems() {
        algorithm.clearItems();
    }

    public void addItem(T item) {
        algorithm.addItem(item);
    }

    public void cluster() {
        renderer.onClustersChanged(algorithm.getClusters(map.getCameraPosition().zoom));
    }
}
