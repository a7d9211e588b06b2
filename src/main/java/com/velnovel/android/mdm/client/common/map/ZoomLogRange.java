package com.velnovel.android.mdm.client.common.map;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * This interface is used to keep track of the
 * current visible map bounds and the log range
 * of the usage totals of the visible clusters.
 */
public interface ZoomLogRange {
    /**
     * Gets the minimum log value of the cluster usage totals
     * @return The base 10 logarithm of the smallest total
     */
    double getMinLog();

    /**
     * Gets the maximum log value of the cluster usage totals
     * @return The base 10 logarithm of the largest total
     */
    double getMaxLog();

    /**
     * Sets the visible bounds of the map, which limit the
     * items taken into account on the next clustering pass.
     * @param bounds The bounds representing the currently
     * visible map portion.
     */
    void setVisibleBounds(LatLngBounds bounds);
}
