/*
 * Shows usage stats on a Google map and groups nearby points into clusters through a
 * MapClusterManager, with a MapMarkerCollection as the clustering algorithm and a
 * MapClusterRenderer. onAttach takes the region delegate from the activity. onViewCreated finds
 * the map fragment and gesture layout in the activity and wires them together. setUsageSeries
 * later turns the enabled series into map items and reclusters them. The root starts invisible and
 * appears only after showMap. If the map is unavailable, the clustering objects stay null, so
 * setUsageSeries must not be called then.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.velnovel.android.mdm.client.common.data.MapSeries;
import com.velnovel.android.mdm.client.common.data.MapPlanItem;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.client.common.map.MapGestureInterceptorLayout;
import com.velnovel.android.mdm.client.common.map.MapRegionDelegate;
import com.velnovel.android.mdm.client.common.map.MapClusterManager;
import com.velnovel.android.mdm.client.common.map.MapMarkerCollection;
import com.velnovel.android.mdm.client.common.map.MapClusterRenderer;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.wifidata.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that shows graphs of items
 */
public class MapFragment extends BaseFragment implements
        ClusterManager.OnClusterClickListener<MapPlanItem>,
        ClusterManager.OnClusterInfoWindowClickListener<MapPlanItem>,
        ClusterManager.OnClusterItemClickListener<MapPlanItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<MapPlanItem> {

    private View rootView;

    private GoogleMap map;

    private FragmentActivity activity;

    private MapRegionDelegate regionDelegate;

    private List<MapPlanItem> mapPlanItems;
    private MapMarkerCollection<MapPlanItem> markerCollection;
    private MapClusterManager<MapPlanItem> clusterManager;
    private MapClusterRenderer clusterRenderer;

    private MapGestureInterceptorLayout gestureLayout;
    /**
     * The marker whose info window was last opened; both the marker click handler and
     * setUsageSeries read and clear it.
     */
    Marker selectedMarker;

    private LayoutInflater inflater;

    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        this.inflater = inflater;

        rootView = this.inflater.inflate(R.layout.map, container, false);
        // Stays hidden until showMap is called.
        rootView.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = getActivity();

        // The gesture layout and the map fragment are looked up in the activity rather than in
        // rootView, so the activity's layout must contain both.
        gestureLayout =
                (MapGestureInterceptorLayout) activity.findViewById(R.id.map_root_layout);

        SupportMapFragment mapFragment =
                (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(
                        R.id.map);

        // getMap returns null when the map is not ready, and in that case none of the setup below
        // runs.
        map = mapFragment.getMap();

        if (map != null) {
            map.clear();

            map.getUiSettings().a();

            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(final Marker marker) {
                    // Each info window inflates a fresh view, with the same padding on the text
                    // used as its bottom margin.
                    View innerView = null;

                    innerView =
                            inflater.inflate(R.layout.map_marker_title, null);

                    TextView text =
                            (TextView) innerView.findViewById(R.id.text_view);

                    int padding =
                            getResources().getDimensionPixelSize(
                                    R.dimen.map_marker_text_padding);

                    text.setPadding(padding, padding, padding, padding);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, padding);

                    text.setLayoutParams(params);

                    text.setText(marker.getTitle());

                    // The marker's snippet is compared to the plan mode names ignoring case;
                    // any other value keeps the layout's background.
                    if (marker.getSnippet().equalsIgnoreCase(PlanModeTypeEnum.Mobile.name())) {
                        text.setBackgroundColor(getThemeColor(R.attr.mobile));
                    } else if (marker.getSnippet().equalsIgnoreCase(
                            PlanModeTypeEnum.Wifi.name())) {
                        text.setBackgroundColor(getThemeColor(R.attr.wifi));
                    } else if (marker.getSnippet().equalsIgnoreCase(
                            PlanModeTypeEnum.Roaming.name())) {
                        text.setBackgroundColor(getThemeColor(R.attr.roaming));
                    }

                    innerView.setEnabled(false);

                    return innerView;
                }

                @Override
                public View getInfoContents(final Marker marker) {
                    // The map uses this only when getInfoWindow returns null, which the adapter
                    // above never does.
                    return null;
                }
            });
            mapPlanItems = new ArrayList<MapPlanItem>();

            clusterManager =
                    new MapClusterManager<MapPlanItem>(activity, map, gestureLayout);

            gestureLayout.setClusterManager(clusterManager);

            // The cluster manager receives camera and marker events so it can recluster on camera
            // changes and route clicks; the casts require MapClusterManager to implement these
            // listener interfaces.
            map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) clusterManager);
            map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) clusterManager);

            // Registers this fragment for all four cluster and item click events.
            clusterManager.setOnClusterClickListener((ClusterManager.OnClusterClickListener) this);
            clusterManager.setOnClusterInfoWindowClickListener((ClusterManager.OnClusterInfoWindowClickListener) this);
            clusterManager.setOnClusterItemClickListener((ClusterManager.OnClusterItemClickListener) this);
            clusterManager.setOnClusterItemInfoWindowClickListener((ClusterManager.OnClusterItemInfoWindowClickListener) this);

            markerCollection = new MapMarkerCollection<MapPlanItem>();

            // regionDelegate is still null here if the activity does not implement
            // MapRegionDelegate, because onAttach only logs that case.
            clusterRenderer =
                    new MapClusterRenderer(regionDelegate, map,
                            clusterManager, markerCollection);

            clusterManager.setRenderer(clusterRenderer);
            // One marker collection serves both as the renderer's store and as the clustering
            // algorithm.
            clusterManager.setAlgorithm(markerCollection);

            selectedMarker = null;
            clusterManager.getMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(final Marker marker) {
                    // Tapping the open marker again closes its window and clears the selection;
                    // tapping a different marker closes the old window before opening the new one.
                    // Returning true consumes every click, so the map's default click behaviour is
                    // skipped.
                    if ((selectedMarker != null) && selectedMarker.isInfoWindowShown()) {
                        selectedMarker.hideInfoWindow();
                        if (selectedMarker.equals(marker)) {
                            selectedMarker = null;
                            return true;
                        }
                    }

                    marker.showInfoWindow();

                    // Keep track of the marker that was last shown
                    selectedMarker = marker;

                    return true;
                }
            });

        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        try {
            // A missing interface only logs a warning and leaves regionDelegate null; the
            // zoomToFit path in setUsageSeries then relies on it.
            regionDelegate = (MapRegionDelegate) activity;
        } catch (ClassCastException ex) {
            Log.w("MapFragment",
                    "Underlying activity should implement IRegionDelegate interface");
        }

    }

    /*
     * Sets the usage series. zoomToFit controls if we zoom to make sure all
     * points are visible on the map.
     */
    public final void setUsageSeries(final List<IUsageSeries> s, final boolean zoomToFit) {
        // Each call replaces every item. Disabled series are skipped, and each stat of an enabled
        // series becomes one item tagged with that series' mode; for example, enabled series with
        // 3 and 2 stats give 5 items. Every element must be a MapSeries, or the cast throws.
        mapPlanItems.clear();
        clusterManager.clearItems();

        for (IUsageSeries series : s) {
            MapSeries currentMapSeries =
                    (MapSeries) series;
            if (currentMapSeries.isEnabled() == false) {
                continue;
            }
            for (IUsageStat usageStat : currentMapSeries.getStats()) {
                MapPlanItem mapPlanItem =
                        new MapPlanItem(usageStat, currentMapSeries.getMode());
                mapPlanItems.add(mapPlanItem);
            }
        }

        for (MapPlanItem mapPlanItem : mapPlanItems) {
            clusterManager.addItem(mapPlanItem);
        }

        // The camera is fitted to the delegate's visible bounds, with map_padding pixels of
        // margin, rather than to the items just added.
        if (zoomToFit) {

            CameraUpdate cu;
            int padding =
                    getActivity().getResources().getDimensionPixelSize(
                            R.dimen.map_padding);
            cu = CameraUpdateFactory.newLatLngBounds(regionDelegate.getVisibleBounds(), padding);
            map.moveCamera(cu);
        }

        // Clustering runs after any camera move, so the groups match the current zoom.
        clusterManager.cluster();

        // An info window left open from before may belong to a marker that reclustering replaced,
        // so it is closed and the selection is cleared.
        if ((selectedMarker != null) && selectedMarker.isInfoWindowShown()) {
            selectedMarker.hideInfoWindow();
            selectedMarker = null;
        }
    }

    /**
     * Null before onViewCreated, or when the map fragment returned no map.
     */
    public final GoogleMap getMap() {
        return map;
    }

    /**
     * Does nothing before onCreateView has created the root.
     */
    public final void showMap() {
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
    }

}
