/*
 * Stand-in for Google Play services maps' GoogleMap, a renderer that no registry serves in a form
 * this build can use (the shrunk code also names it com.google.android.gms.maps.c; its callers now
 * use this name). It draws no tiles: it keeps the camera and the markers it is given, works out the
 * visible region from the camera and its view's size (spherical Mercator, 256 dp tiles), shows a
 * marker's info window in its view, and turns a drag on its view into a camera move and a tap into
 * a marker click.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final SphericalMercatorProjection WORLD = new SphericalMercatorProjection(1);
    private static final float MAX_ZOOM = 21;

    final FrameLayout view;
    /** The markers on the map, in the order they were added. */
    public final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(Context context) {
        view = new FrameLayout(context) {
            private float downX, downY, lastX, lastY;
            private boolean dragged;

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        dragged = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        dragged |= Math.hypot(event.getX() - downX, event.getY() - downY)
                                > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                        Point target = WORLD.toPoint(camera.target);
                        double scale = scale(camera.zoom);
                        camera = new CameraPosition(WORLD.toLatLng(new Point(target.x - (event.getX() - lastX) / scale,
                                target.y - (event.getY() - lastY) / scale)), camera.zoom);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (dragged) {
                            cameraChanged();
                        } else {
                            tap(event.getX(), event.getY());
                        }
                        break;
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            }
        };
    }

    /** Removes every marker (taken as clear: the shrunk code's only no-argument call on a fresh map). */
    public void clear() {
        while (!markers.isEmpty()) {
            markers.get(0).remove();
        }
    }

    public UiSettings getUiSettings() {
        return new UiSettings();
    }

    public Projection getProjection() {
        double scale = scale(camera.zoom);
        Point target = WORLD.toPoint(camera.target);
        double halfWidth = Math.min(width() / 2.0 / scale, 0.4999999), halfHeight = height() / 2.0 / scale;
        return new Projection(new VisibleRegion(new LatLngBounds(
                WORLD.toLatLng(new Point(target.x - halfWidth, target.y + halfHeight)),
                WORLD.toLatLng(new Point(target.x + halfWidth, target.y - halfHeight)))));
    }

    /** A camera update fits its bounds, less the padding, into the view. */
    public void moveCamera(CameraUpdate update) {
        Point sw = WORLD.toPoint(update.bounds.southwest), ne = WORLD.toPoint(update.bounds.northeast);
        double spanX = ne.x >= sw.x ? ne.x - sw.x : ne.x + 1 - sw.x, spanY = sw.y - ne.y;
        double zoom = Math.min(Math.log((width() - 2 * update.padding) / (256 * density() * spanX)),
                Math.log((height() - 2 * update.padding) / (256 * density() * spanY))) / Math.log(2);
        camera = new CameraPosition(WORLD.toLatLng(new Point(sw.x + spanX / 2, ne.y + spanY / 2)),
                (float) Math.max(0, Math.min(MAX_ZOOM, zoom)));
        cameraChanged();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** Shows the info window of the marker in the map's view, in place of any other, or none for null. */
    public void showInfoWindow(Marker marker) {
        view.removeView(infoWindow);
        infoWindowMarker = marker;
        infoWindow = null;
        if (marker != null && infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow == null) {
                infoWindow = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (infoWindow != null) {
            view.addView(infoWindow);
        }
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    private void tap(float x, float y) {
        double scale = scale(camera.zoom);
        Point target = WORLD.toPoint(camera.target);
        // The topmost marker whose icon, anchored at the middle of its bottom edge, holds the point.
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point point = WORLD.toPoint(marker.getPosition());
            double left = (point.x - target.x) * scale + width() / 2.0 - marker.getWidth() / 2.0;
            double bottom = (point.y - target.y) * scale + height() / 2.0;
            if (x >= left && x <= left + marker.getWidth() && y <= bottom && y >= bottom - marker.getHeight()) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        showInfoWindow(null);
    }

    private void cameraChanged() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** Pixels across the world at the zoom. */
    private double scale(float zoom) {
        return 256 * density() * Math.pow(2, zoom);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private int width() {
        return Math.max(1, view.getWidth());
    }

    private int height() {
        return Math.max(1, view.getHeight());
    }
}
