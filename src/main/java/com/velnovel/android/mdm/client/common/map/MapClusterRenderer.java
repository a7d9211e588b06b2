/*
 * Renders each map cluster as a plan-colored icon whose size grows with the cluster's total usage
 * bytes. The constructor builds one tinted full-size bitmap and one 50% copy per plan. Each
 * clustering pass calls onBeforeClusterRendered, which places the cluster's total on a log scale
 * between the range's min and max and maps it to 50–100% of the base icon size. Scaled bitmaps are
 * cached per plan, keyed by their pixel size. Camera changes push the visible bounds into the
 * shared ZoomLogRange, which limits what the next pass clusters and the min and max it reports.
 */
package com.velnovel.android.mdm.client.common.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.velnovel.android.mdm.client.common.data.MapPlanItem;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.wifidata.view.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This class renders clusters of {@link MapPlanItem}s as icons
 * colored by plan type and sized by their aggregate usage.
 */
public final class MapClusterRenderer extends DefaultClusterRenderer<MapPlanItem> implements com.google.android.gms.maps.GoogleMap.OnCameraChangeListener {

    /******************************************************************************
     * Types
     ******************************************************************************/
    /**
     * This simple class holds a width and height pair.
     */
    private final class ImageSize {
        
    	/**
    	 * Plain value holder; equals and hashCode compare both dimensions, so a fresh instance
    	 * works as a lookup key into the bitmap caches.
    	 */
    	public ImageSize (final int width, final int height) {
    		this.width = width;
    		this.height = height;
		}
        
    	public final int getWidth() { return width; }
    	public final int getHeight() { return height; }
    
    	/* (non-Javadoc)
    	 * @see java.lang.Object#equals(java.lang.Object) */
		@Override
		public final boolean equals(Object obj) {
			boolean crEqual = false;
			if(obj != null && obj instanceof ImageSize) {
				ImageSize cr = (ImageSize)obj;
				if(this.width == cr.width && this.height == cr.height) {
					crEqual = true;
				}
			}
			return crEqual;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode() */
		@Override
		public final int hashCode() {
			// Mixes both dimensions so sizes such as 30x45 and 45x30 usually land in different
			// buckets.
			return this.width * 32713 + this.height;
		}

		//******************************************************************************
        //* Members
        //******************************************************************************
        private int width, height;
    }
    
    /******************************************************************************
     * Members
     ******************************************************************************/
    private ImageSize baseSize;
    private com.google.android.gms.maps.GoogleMap map;
    private Resources resources;
    private MapRegionDelegate host;
    private ZoomLogRange zoomRange;
    /**
     * For each plan, the rendered icons keyed by pixel size; it starts with the base and 50%
     * sizes, and onBeforeClusterRendered adds other sizes as they are first needed.
     */
    private Map<PlanModeTypeEnum, Map<ImageSize, Bitmap>> bitmapsByPlan;
    
    /******************************************************************************
     * Constructors
     ******************************************************************************/
    public MapClusterRenderer(MapRegionDelegate host, 
    						  com.google.android.gms.maps.GoogleMap map, 
    						  ClusterManager<MapPlanItem> clusterManager,
    						  ZoomLogRange zoomRange) {
        // The host supplies the context both to the parent renderer and for resource and
        // theme-color lookups below.
        super(host.getContext(), map, clusterManager);
        this.host = host;
        this.resources = this.host.getContext().getResources();
        this.zoomRange = zoomRange;
        this.map = map;
        
        // switch off the inherited renderer flag
        this.animate = false;
        
        // prep the icons
        this.bitmapsByPlan = new HashMap<>();
        // Every plan value needs a drawable here, or construction fails in the default branch.
        for(PlanModeTypeEnum plan : PlanModeTypeEnum.values()) {
        	final Map<ImageSize, Bitmap> bitmaps = new HashMap<>();
        	Drawable drawable;
        	switch(plan) {
        		case Roaming:
        			drawable = this.resources.getDrawable(R.drawable.roaming_location_indicator);
        			break;
        		case Mobile:
        			drawable = this.resources.getDrawable(R.drawable.mobile_location_indicator);
        			break;
        		case Wifi:
        			drawable = this.resources.getDrawable(R.drawable.wifi_location_indicator);
        			break;
        		default:
        			throw new UnsupportedOperationException(
        					String.format(
        							"Unknown plan type [%s]", plan.name()));
        	}
        	
        	// resolve the color for the plan type
        	int colorFilter = 0;
        	// Picks the theme color for the plan; with mul 0xff000000 the lighting filter zeroes
        	// the RGB and adds this color, keeping the drawable's alpha, so the icon's shape is
        	// filled with a single color.
        	switch(plan) {
	    		case Roaming:        			
	    			colorFilter = ListRowFactory.resolveThemeColor(this.host.getContext(), R.attr.roaming);
	    			break;
	    		case Mobile:
	    			colorFilter = ListRowFactory.resolveThemeColor(this.host.getContext(), R.attr.mobile);
	    			break;
	    		case Wifi:
	    			colorFilter = ListRowFactory.resolveThemeColor(this.host.getContext(), R.attr.wifi);
	    			break;
        	}
        	// colorize the icon
        	drawable.setColorFilter(new LightingColorFilter(0xff000000, colorFilter));
        	
        	// create bitmaps for each in canvas
    		final Bitmap icon = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
    												drawable.getIntrinsicHeight(),
    												Bitmap.Config.ARGB_8888);
    		// Draws the tinted drawable at its intrinsic size into a bitmap, which becomes the
    		// 100% icon.
    		final Canvas canvas = new Canvas(icon);
    		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    		drawable.draw(canvas);
    		// add the bitmap to the base size map for the plan
            baseSize = new ImageSize(icon.getWidth(), icon.getHeight());
            // baseSize must be set just above, because sizeForPercent scales from it; with a 40x60
            // icon this gives 20x30.
            final ImageSize scaledSize = sizeForPercent(50);
            final Bitmap scaledIcon = Bitmap.createScaledBitmap(
        			icon, 
        			scaledSize.getWidth(), 
        			scaledSize.getHeight(), 
        			false);
            // Caches both sizes so the smallest and largest icons need no scaling later.
            bitmaps.put(baseSize, icon);
            bitmaps.put(scaledSize, scaledIcon);
        	this.bitmapsByPlan.put(plan, bitmaps);
        }
    }
    
    /******************************************************************************
     * {@link com.google.android.gms.maps.GoogleMap.OnCameraChangeListener} Implementation
     ******************************************************************************/
    /* (non-Javadoc)
     * @see com.google.android.gms.maps.GoogleMap.OnCameraChangeListener#onCameraChange(com.google.android.gms.maps.model.CameraPosition) */
	@Override
	public final void onCameraChange(CameraPosition c) {
		// Passes the currently visible bounds to the range, which only clusters items inside them
		// on its next pass.
		this.zoomRange.setVisibleBounds(this.map.getProjection().getVisibleRegion().latLngBounds);
	}
    
    /******************************************************************************
     * Overrides
     ******************************************************************************/
    /* (non-Javadoc)
     * @see com.google.maps.android.clustering.view.DefaultClusterRenderer#onBeforeClusterItemRendered() */
    @Override
    protected final void onBeforeClusterItemRendered() {
    	// Never expected to run, because shouldRenderAsCluster always returns true, so even single
    	// items are drawn through onBeforeClusterRendered.
    	throw new UnsupportedOperationException("there should only be clusters!");
    }

    /* (non-Javadoc)
     * @see com.google.maps.android.clustering.view.DefaultClusterRenderer#onBeforeClusterRendered(com.google.maps.android.clustering.Cluster, com.google.android.gms.maps.model.MarkerOptions) */
    @Override
    protected final void onBeforeClusterRendered(Cluster<MapPlanItem> cluster, MarkerOptions out) {
    	// calculate the aggregate usage
    	long aggregate = 0;
    	// Sums total bytes over every item of the cluster; this sum sets both the icon size and
    	// the title.
    	for(MapPlanItem i : cluster.getItems()) {
    		aggregate += i.getUsageStat().getTotalBytes();
    	}
    	// clamp the aggregate value in the log range for the allocation
    	final double value = Math.log10(aggregate);
    	// The min and max are the log10 totals of the clusters from the latest pass, kept by the
    	// range object.
    	final double min = this.zoomRange.getMinLog();
    	final double max = this.zoomRange.getMaxLog();
    	double percent;
    	// determine valid percentages
    	if(!Double.isNaN(min) && !Double.isNaN(max) && !Double.isNaN(value)) {
    		// A total below the current minimum, or a range that is not increasing, falls through
    		// to full size; a zero total gives a log of negative infinity, which is not NaN, fails
    		// the value >= min test and also gets 100%.
    		if(max > min && value >= min) {
    			final double range = max - min;
    			if(range > 0) {
    				final double percentage = (value - min) / range;
        	    	percent = 100.0f * percentage;
    			}
    			else {
    				percent = 100; // min is max
    			}
    		}
    		else {
    			percent = 100;
    		}
    	}
    	else {
    		percent = 100;
    	}
    	
    	// clamp point to be within the 50-100% range
    	percent = 50 + (0.50 * percent);
    	// Rounds and clamps, so a total above the maximum, which gives more than 100%, still
    	// yields 100.
    	final int clampedPercent = Math.max(50, Math.min(100, (int)Math.round(percent)));
    	
        if(cluster.getSize() > 1) {
        	out.title(String.format("%s", DataFormatter.format(this.host.getContext(), aggregate)));
        }
        else {
        	out.title(String.format("%s", DataFormatter.format(this.host.getContext(), aggregate)));
        }

        // look up bitmap and size for the cluster
        final PlanModeTypeEnum plan = MapClusterRenderer.getDominantPlan(cluster);
        // All plans share one baseSize, taken from the last plan's drawable in the constructor.
        final Map<ImageSize, Bitmap> bitmaps = this.bitmapsByPlan.get(plan);
        // For 75% and a 40x60 base this gives 30x45, after truncating toward zero.
        final ImageSize size = this.sizeForPercent(clampedPercent);
        if(size.getWidth() == 0 || size.getHeight() == 0) {
        	String.format("Percentage [%d], Width [%d], Height [%d]",
        			clampedPercent,
        			this.baseSize.getWidth(),
        			this.baseSize.getHeight());
        }
        // On a miss, scales the plan's base bitmap and stores it, so each size is built once per
        // plan.
        Bitmap resized = bitmaps.get(size);
        if(resized == null) {
        	resized = Bitmap.createScaledBitmap(
        			bitmaps.get(this.baseSize), 
        			size.getWidth(), 
        			size.getHeight(), 
        			false);
        	bitmaps.put(size, resized);
        }
        
        // set the icon, the plan name and the plan-specific value
        out.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(resized));
        // The snippet carries the plan name of the first item.
        out.snippet(MapClusterRenderer.getDominantPlan(cluster).name());
        // Tilts Roaming and Mobile icons by one degree and leaves Wifi upright.
        switch(MapClusterRenderer.getDominantPlan(cluster)) {
        	case Roaming:
        	case Mobile:
        		out.rotation(1.0f);
        		break;
        	case Wifi:
        		out.rotation(0.0f);
        		break;
        }        
    }

    /* (non-Javadoc)
     * @see com.google.maps.android.clustering.view.DefaultClusterRenderer#shouldRenderAsCluster(com.google.maps.android.clustering.Cluster) */
    @Override
    protected final boolean shouldRenderAsCluster(Cluster cluster) {
        // Always true, so every cluster, including one-item clusters, gets the sized plan icon.
        return true;
    }
    
    /******************************************************************************
     * Private Methods
     ******************************************************************************/
    
    /**
     * Gets the plan of a cluster
     * @param cluster The cluster to get the plan for
     * @return The {@link PlanModeTypeEnum} of the first item in {@code cluster}
     */
    private static PlanModeTypeEnum getDominantPlan(Cluster<MapPlanItem> cluster) {
    	// Uses only the first item; clusters from MapMarkerCollection are built per plan, so their
    	// items share one plan mode. An empty cluster would make next() throw.
    	MapPlanItem item = cluster.getItems().iterator().next();
    	return item.getPlanMode();
    }

    /**
     * Gets a {@link ImageSize} associated with the provided percentage
     * 
     * @param percent The percentage to get a {@link ImageSize} for
     * @return An {@link ImageSize} which represents a icon of the given
     * size as a percentage of the {@link MapClusterRenderer#baseSize}.
     */
    private ImageSize sizeForPercent(int percent) {
    	// Scales both dimensions by percent/100 and truncates, so 50% of a 41-pixel width gives
    	// 20.
    	return new ImageSize((int)((((float)percent) / 100.0f) * this.baseSize.getWidth()), 
    						 (int)((((float)percent) / 100.0f) * this.baseSize.getHeight()));
    }
}
