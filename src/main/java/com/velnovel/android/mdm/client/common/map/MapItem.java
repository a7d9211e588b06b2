package com.velnovel.android.mdm.client.common.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

/**
 * A clusterable map item that carries its plan mode
 * and the usage stat it represents.
 */
public interface MapItem extends ClusterItem {
    LatLng getLatLng();

    /**
     * The item's position for clustering is its location.
     */
    @Override
    default LatLng getPosition() {
        return getLatLng();
    }

    /**
     * Summed per cluster to size the cluster icon.
     */
    IUsageStat getUsageStat();
    /**
     * Chooses the item's list, quad tree and icon colour.
     */
    PlanModeTypeEnum getPlanMode();
}
