package com.velnovel.android.mdm.client.common.map;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Provides the context and the currently visible
 * region of the map.
 */
public interface MapRegionDelegate {
    LatLngBounds getVisibleBounds();
    /**
     * The renderer loads drawables and theme colours through it.
     */
    Context getContext();
}
