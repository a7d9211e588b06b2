package com.velnovel.android.mdm.client.common.map;

import android.content.Context;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

/**
 * This class reclusters its items on camera changes,
 * unless a gesture is still in progress.
 */
public final class MapClusterManager<T extends ClusterItem> extends ClusterManager<T> {

    /******************************************************************************
     * Members
     ******************************************************************************/
	private GestureStateSource gestureSource;
    
    /******************************************************************************
     * Constructors
     ******************************************************************************/
    public MapClusterManager(Context context, com.google.android.gms.maps.GoogleMap map, GestureStateSource gestureSource) {
        super(context, map);
        this.gestureSource = gestureSource;
    }
    
    /******************************************************************************
     * Overrides
     ******************************************************************************/
    /* (non-Javadoc)
     * @see com.google.maps.android.clustering.ClusterManager#onCameraChange(com.google.android.gms.maps.model.CameraPosition) */
    @Override
    public final void onCameraChange(CameraPosition position) {
    	// passCameraChangeToRenderer(position) runs on every camera change, even during a gesture;
    	// only cluster() below depends on the gesture state.
    	this.passCameraChangeToRenderer(position);
    	boolean render = false;
    	// With no gesture source, cluster() is never called here.
    	if(this.gestureSource != null) {
    		GestureState gesture = this.gestureSource.getGestureState();
    		switch(gesture) {
    			// Skipped while a finger is still down, so a drag or pinch does not trigger it
    			// midway.
    			case InProgress:
    				render = false;
    				break;
    			case Ended:
    			case Unknown:
    			default:
    				render = true;
    				break;
    		}
    		if(render) {
    			this.cluster();
    		}
    	}
    }
}
