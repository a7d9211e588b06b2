package com.velnovel.android.mdm.client.common.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.google.maps.android.clustering.ClusterManager;
import com.velnovel.android.mdm.client.common.data.MapPlanItem;

/**
 * This layout watches the touch events passed to its children
 * and reports the {@link GestureState} of the current gesture.
 */
public class MapGestureInterceptorLayout extends RelativeLayout implements GestureStateSource {

    /******************************************************************************
     * Members
     ******************************************************************************/
    private ClusterManager<MapPlanItem> clusterManager;
    /**
     * Starts as Unknown, which MapClusterManager treats like Ended, so camera changes before the
     * first touch still call cluster().
     */
    private GestureState gestureState = GestureState.Unknown;

    /******************************************************************************
     * Constructors
     ******************************************************************************/
    /* (non-Javadoc)
     * @see {@link View#View(android.content.Context)} */
    public MapGestureInterceptorLayout(Context context) {
        super(context);
    }

    /* (non-Javadoc)
     * @see {@link View#View(android.content.Context, android.util.AttributeSet)} */
    public MapGestureInterceptorLayout(Context context,
                                       AttributeSet attrs) {
        super(context, attrs);
    }

    /* (non-Javadoc)
     * @see {@link View#View(android.content.Context, android.util.AttributeSet, int)} */
    public MapGestureInterceptorLayout(Context context,
                                       AttributeSet attrs,
                                       int defStyle) {
        super(context, attrs, defStyle);
    }

    /******************************************************************************
     * Overrides
     ******************************************************************************/
    /* (non-Javadoc)
     * @see android.widget.RelativeLayout#onInterceptTouchEvent(android.view.MotionEvent) */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the first finger down and the last finger up change the state. Moves, extra
        // pointers and ACTION_CANCEL leave it as it is, so a cancelled gesture stays InProgress
        // until the next down or up.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.gestureState = GestureState.InProgress;
                break;
            case MotionEvent.ACTION_UP:
                this.gestureState = GestureState.Ended;
                break;
        }
        // Always false: the layout only observes, and every event still reaches the children as if
        // this method were absent.
        return false;
    }

    /******************************************************************************
     * {@link GestureStateSource} Implementation
     ******************************************************************************/
    /* (non-Javadoc)
     * @see com.velnovel.android.mdm.client.common.map.GestureStateSource#getGestureState() */
    @Override
    public final GestureState getGestureState() {
        // Read on each camera change by MapClusterManager to decide whether to call cluster().
        return this.gestureState;
    }

    /******************************************************************************
     * Public Methods
     ******************************************************************************/
    /**
     * Sets the cluster manager once it's created
     * @param clusterManager The cluster manager
     */
    public final void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }
}
