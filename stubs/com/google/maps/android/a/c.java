/*
 * Stand-in for android-maps-utils' ClusterManager, under the shrunk name the code calls: it keeps
 * the items in its algorithm and, on each clustering, has its renderer put the algorithm's clusters
 * for the map's zoom on the map, at once rather than in a background task. The map's marker clicks
 * go to its marker collection's listener.
 */
package com.google.maps.android.a;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;

import java.util.ArrayList;
import java.util.List;

public class c<T extends ClusterItem> implements GoogleMap.b, GoogleMap.OnMarkerClickListener {
    /** OnClusterClickListener; OnClusterInfoWindowClickListener; OnClusterItemClickListener; OnClusterItemInfoWindowClickListener. */
    public interface b<T extends ClusterItem> {
    }

    public interface c_2<T extends ClusterItem> {
    }

    public interface d<T extends ClusterItem> {
    }

    public interface e<T extends ClusterItem> {
    }

    /** MarkerManager.Collection: the markers the renderer put on the map, and who hears their clicks. */
    public static final class MarkerCollection {
        private final List<Marker> markers = new ArrayList<>();
        private GoogleMap.OnMarkerClickListener listener;

        /** setOnMarkerClickListener. */
        public void a(GoogleMap.OnMarkerClickListener listener) {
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
    private com.google.maps.android.a.b.b<T> renderer;

    public c(Context context, GoogleMap map) {
        this.map = map;
    }

    /** onCameraChange. */
    @Override
    public void a(CameraPosition position) {
        b(position);
        e();
    }

    /** Hands the camera change on to the renderer, if it listens for one. */
    public void b(CameraPosition position) {
        if (renderer instanceof GoogleMap.b) {
            ((GoogleMap.b) renderer).a(position);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return markers.markers.contains(marker) && markers.listener != null && markers.listener.onMarkerClick(marker);
    }

    /** The four click listeners: every marker here is clicked through the marker collection (b()), so none is called. */
    public void a(b<T> listener) {
    }

    public void a(c_2<T> listener) {
    }

    public void a(d<T> listener) {
    }

    public void a(e<T> listener) {
    }

    /** setRenderer. */
    public void a(com.google.maps.android.a.b.b<T> renderer) {
        this.renderer = renderer;
    }

    /** setAlgorithm. */
    public void a(Algorithm<T> algorithm) {
        this.algorithm = algorithm;
    }

    /** getMarkerCollection. */
    public MarkerCollection b() {
        return markers;
    }

    /** clearItems. */
    public void d() {
        algorithm.clearItems();
    }

    /** addItem. */
    public void a(T item) {
        algorithm.addItem(item);
    }

    /** cluster. */
    public void e() {
        renderer.onClustersChanged(algorithm.getClusters(map.getCameraPosition().zoom));
    }
}
