package com.velnovel.android.mdm.client.common.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class handles adding and removing {@link MapItem}s
 * to the internal cluster model, as well as clustering those
 * {@link MapItem}s per plan based upon the visible bounds and
 * current zoom level.
 */
public final class MapMarkerCollection<T extends MapItem> implements Algorithm, ZoomLogRange {

    /******************************************************************************
     * Constants
     ******************************************************************************/
	/**
	 * Projection used to map item positions to points
	 * for the quad trees.
	 */
    private static final SphericalMercatorProjection grid = new SphericalMercatorProjection(1);

    /******************************************************************************
     * Members
     ******************************************************************************/
	private long minSum = Long.MAX_VALUE, maxSum = Long.MIN_VALUE;
	/**
	 * Stays null until setVisibleBounds is called, and clusterList returns no clusters while it is
	 * null.
	 */
	private LatLngBounds visibleBounds;
    /**
     * Both maps always hold the same plan keys, and every access to either is guarded by the lock
     * on treesByPlan.
     */
    private final HashMap<PlanModeTypeEnum, List<ClusterEntry<T>>> itemsByPlan = new HashMap<>();
    private final HashMap<PlanModeTypeEnum, PointQuadTree<ClusterEntry<T>>> treesByPlan = new HashMap<>();

    /******************************************************************************
     * Constructors
     ******************************************************************************/
    public MapMarkerCollection() {
    	// empty
    }

    /******************************************************************************
     * {@link com.google.maps.android.clustering.algo.Algorithm} Implementation
     ******************************************************************************/
    /* (non-Javadoc)
     * @see com.google.maps.android.clustering.algo.Algorithm#addItem(com.google.maps.android.clustering.ClusterItem) */
	@Override
	public final void addItem(ClusterItem item) {
		// The argument must be a MapItem; anything else fails with ClassCastException when the
		// plan mode is read.
		this.addItem((T)item);
	}

	/**
	 * This method adds each item of the {@link Collection} of {@link ClusterItem}s,
	 * grouped by {@link MapItem#getPlanMode()}.
	 * 
	 * @see com.google.maps.android.clustering.algo.Algorithm#addItems(java.util.Collection)
	 */
	@Override
	public final void addItems(Collection items) {
		for(T item : (Collection<T>)items) {
			this.addItem(item);
		}
	}

	/* (non-Javadoc)
	 * @see com.google.maps.android.clustering.algo.Algorithm#clearItems() */
	@Override
	public final void clearItems() {
		// Clears the items only; the min and max totals keep their last values until the next
		// clustering pass.
		synchronized(this.treesByPlan) {
			this.itemsByPlan.clear();
			this.treesByPlan.clear();
		}
	}

	/* (non-Javadoc)
	 * @see com.google.maps.android.clustering.algo.Algorithm#getClusters(double) */
	@Override
	public final Set<? extends Cluster<T>> getClusters(double zoom) {
		// create cluster size based on the tile size
		final double size = 30 / (Math.pow(2, zoom) * 256);
		// collect the clusters of every plan and reset the log range
		final Set<Cluster<T>> clusterUnion = new HashSet<>();
		// Each pass rebuilds the range from its own clusters. With no clusters it stays at MAX and
		// MIN, which getMaxLog turns into NaN.
		this.minSum = Long.MAX_VALUE;
		this.maxSum = Long.MIN_VALUE;
		synchronized(this.treesByPlan) {
			// Plans are clustered apart, so one spot can show one cluster per plan, and clusters
			// of different plans never merge.
			for(PlanModeTypeEnum plan : this.itemsByPlan.keySet()) {
				List<ClusterEntry<T>> planItems = this.itemsByPlan.get(plan);
				PointQuadTree<ClusterEntry<T>> planTree = this.treesByPlan.get(plan);
				if(planItems != null && planTree != null) {
					// size is 30 / (2^zoom * 256) of the projected world, a 30-pixel square at
					// that zoom; e.g. about 0.117 at zoom 0 and 0.000114 at zoom 10.
					clusterUnion.addAll(this.clusterList(planItems, planTree, size));
				}
			}
		}
		return clusterUnion;
	}

	/* (non-Javadoc)
	 * @see com.google.maps.android.clustering.algo.Algorithm#getItems() */
	@Override
	public final Collection<T> getItems() {
		// Returns a new list on every call, built under the lock.
		final List<T> items = new ArrayList<>();
		synchronized(this.treesByPlan) {
			for(List<ClusterEntry<T>> value : this.itemsByPlan.values()) {
				for(ClusterEntry<T> entry : value) {
					items.add(entry.item);
				}
			}
		}
		return items;
	}

	/******************************************************************************
     * {@link ZoomLogRange} Implementation
     ******************************************************************************/
	/* (non-Javadoc)
	 * @see com.velnovel.android.mdm.client.common.map.ZoomLogRange#getMinLog() */
	@Override
	public final double getMinLog() {
		// log10(Long.MAX_VALUE) is about 18.96, which is what this returns when no pass has found
		// a cluster.
		return Math.log10(this.minSum);
	}	

	/* (non-Javadoc)
	 * @see com.velnovel.android.mdm.client.common.map.ZoomLogRange#getMaxLog() */
	@Override
	public final double getMaxLog() {
		// Long.MIN_VALUE is negative, so this returns NaN when no pass has found a cluster, and
		// the renderer then draws full-size icons.
		return Math.log10(this.maxSum);
	}

	/* (non-Javadoc)
	 * @see com.velnovel.android.mdm.client.common.map.ZoomLogRange#setVisibleBounds(com.google.android.gms.maps.model.LatLngBounds) */
	@Override
	public final void setVisibleBounds(LatLngBounds bounds) {
		this.visibleBounds = bounds;
	}

	/******************************************************************************
	 * Private Methods
	 ******************************************************************************/
	/**
	 * Adds an item to the list and quad tree of its plan,
	 * creating them when needed.
	 * @param item The item to add
	 */
	private void addItem(T item) {
		final PlanModeTypeEnum plan = item.getPlanMode();
		// The entry, with its projected point, is built outside the lock and only once per item.
		final ClusterEntry<T> entry = new ClusterEntry<>(item);
		synchronized(this.treesByPlan) {
			List<ClusterEntry<T>> planItems = this.itemsByPlan.get(plan);
			if(planItems == null) {
				planItems = new ArrayList<>();
				this.itemsByPlan.put(plan, planItems);
			}
			planItems.add(entry);
			PointQuadTree<ClusterEntry<T>> planTree = this.treesByPlan.get(plan);
			if(planTree == null) {
				planTree = new PointQuadTree<>(0, 1, 0, 1);
				this.treesByPlan.put(plan, planTree);
			}
			planTree.add(entry);
		}
	}

	/**
	 * This method groups the visible items of one plan into
	 * clusters, using the plan's quad tree to find the
	 * neighbours of each item not yet clustered.
	 * 
	 * @param items The items of the plan
	 * @param tree The quad tree of the plan
	 * @param zoom The span of the search area around each item
	 * @return The clusters of the visible items of the plan
	 */
	@SuppressWarnings("unchecked")
	private Set<? extends Cluster<T>> clusterList(
			List<ClusterEntry<T>> items, 
			PointQuadTree<ClusterEntry<T>> tree, 
			double zoom) {
		// create unique sets of clusters for the plan
		final Set<ClusterEntry<T>> visitedTiles = new HashSet<>();
		final Set<Cluster<T>> subset = new HashSet<>();
		if(this.visibleBounds == null) {
			return subset;
		}
		for(ClusterEntry<T> item : items) {
			// Only unvisited items inside the visible bounds start a cluster. Neighbours pulled in
			// by the search may lie outside those bounds.
			if(!visitedTiles.contains(item) && this.visibleBounds.contains(item.getPosition())) {
				StaticCluster<T> cluster = 
						new StaticCluster<>(item.getPosition());
				Point searchBounds = item.getPoint();
				// The search box spans zoom in each axis, centred on the seed's projected point,
				// so the seed itself is found.
				double halfZoom = zoom / 2;
				Bounds search = 
						new Bounds(
								searchBounds.x - halfZoom, searchBounds.x + halfZoom, 
							searchBounds.y - halfZoom, searchBounds.y + halfZoom);
				Collection<ClusterEntry<T>> inBucket = tree.search(search);
				for(ClusterEntry<T> clusterItem : inBucket) {
					// Each item joins at most one cluster per pass, and the seed, not yet visited,
					// always joins its own.
					if(!visitedTiles.contains(clusterItem)) {
						cluster.add(clusterItem.item);
						visitedTiles.add(clusterItem);
					}
				}
				subset.add(cluster);
				// Must run inside the pass so the log range matches the clusters being returned.
				this.updateLogRange(cluster);
			}
		}
		return subset;
	}
	
	/**
	 * This method updates the low/high usage totals
	 * used to scale the cluster icons.
	 * @param cluster The cluster whose usage total updates
	 * the min/max totals.
	 */
	private void updateLogRange(StaticCluster<T> cluster) {
		long sum = 0;
		for(T item : cluster.getItems()) {
			sum += item.getUsageStat().getTotalBytes();
		}
		// Compares raw totals; the log is taken only when the renderer reads getMinLog and
		// getMaxLog.
		this.minSum = sum < this.minSum ? sum : this.minSum;
		this.maxSum = sum > this.maxSum ? sum : this.maxSum;
	}

    /******************************************************************************
     * External Types
     ******************************************************************************/
    /**
     * Cluster entry that wraps a single item together with
     * its position and its projected point.
     */
    private static final class ClusterEntry<T extends ClusterItem> implements Cluster<T>, PointQuadTree.Item {
        private final T item;
        private final LatLng position;
        private final Point bounds;
        /**
         * A single-item set, matching getSize() returning 1.
         */
        private Set<T> items;

        private ClusterEntry(T item) {
            this.item = item;
            position = item.getPosition();
            bounds = grid.toPoint(position);
            items = Collections.singleton(this.item);
        }

		/* (non-Javadoc)
		 * @see com.google.maps.android.clustering.Cluster#getItems() */
		@Override
		public final Collection getItems() {
			return this.items;
		}

		/* (non-Javadoc)
		 * @see com.google.maps.android.clustering.Cluster#getSize() */
		@Override
		public final int getSize() {
			return 1;
		}

		/* (non-Javadoc)
		 * @see com.google.maps.android.quadtree.PointQuadTree.Item#getPoint() */
		@Override
		public final Point getPoint() {
			return this.bounds;
		}

		/* (non-Javadoc)
		 * @see com.google.maps.android.clustering.Cluster#getPosition() */
		@Override
		public final LatLng getPosition() {
			return position;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object) */
		@Override
		public final boolean equals(Object o) {
			// Equal items count as one entry, so duplicates share one place in visitedTiles and
			// join only one cluster.
			return o instanceof ClusterEntry && this.item.equals(((ClusterEntry<?>) o).item);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode() */
		@Override
		public final int hashCode() {
			return this.item.hashCode();
		}
    }
}
