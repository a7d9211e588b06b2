package com.velnovel.android.mdm.client.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.velnovel.android.mdm.client.common.data.MapSeries;
import com.velnovel.android.mdm.client.common.data.UsageStat;
import com.velnovel.android.mdm.client.common.fragment.MapDisabledFragment;
import com.velnovel.android.mdm.client.common.fragment.MapDisabledGoogleServicesFragment;
import com.velnovel.android.mdm.client.common.fragment.MapFragment;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.client.common.map.MapRegionDelegate;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.wifidata.view.R;

import java.util.Arrays;

/**
 * Shows where data was used in the displayed range: the usage of each plan in clusters of markers
 * on a map, or a message in its place when location-based usage is off or Play services are not
 * available.
 */
public class MapsActivity extends DrawerActivity implements MapRegionDelegate
{
	private Fragment fragment;

	public MapsActivity()
	{
		super(R.string.Title_Map, R.drawable.maps, true, true, R.layout.phone_layout_map, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		showDateHeader 	 = true;
		showLegend 		 = true;
		hasPlanSelector  = true;
		hasProgressBar 	 = true;
		// The range starts at the earliest usage recorded with a location.
		useLastTimestamp = true;

		// Without Play services the map cannot run, and restoreState then leaves this message in
		// place.
		if (!isPlayServicesAvailable())
			show(MapDisabledGoogleServicesFragment.newInstance());
	}

	@Override
	protected void restoreState()
	{
		// The engine setting is only readable once the services are bound.
		if (isPlayServicesAvailable())
		{
			boolean enabled = getIntPreference("map_location", 1) == 1;
			// The fragment is replaced only when the wanted kind differs from the one shown, so a
			// resume does not rebuild the map.
			if (enabled ? !(fragment instanceof MapFragment) : !(fragment instanceof MapDisabledFragment))
				show(enabled ? MapFragment.newInstance() : MapDisabledFragment.newInstance());
		}
		super.restoreState();
	}

	private void show(Fragment shown)
	{
		fragment = shown;
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, shown).commit();
		// The replace runs at once, so the new fragment is in place before later calls such as
		// computeTotals look at it.
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	protected final IUsageSeries createUsageSeries(PlanConfig plan)
	{
		return new MapSeries(plan);
	}

	/** Requests the usage of the plan by location (the regional request). */
	@Override
	protected final void requestUsage(PlanConfig plan)
	{
		// The request id maps back to its plan, and processUsageResponse removes the entry when
		// the answer arrives.
		pendingRequests.put(startUsageSummary(getStartDate().getTime(), getEndDate().getTime(), Arrays.asList(plan), usageCategory), plan);
	}

	@Override
	public final void onUsageTotal(UsageResponse response)
	{
		handleUsageResponse(response);
	}

	@Override
	protected final void processUsageResponse(PlanConfig plan, UsageResponse response)
	{
		IUsageSeries series = getOrCreateSeries(plan);
		if (response.getLocationUsages() != null)
		{
			for (Usage usage : response.getLocationUsages())
				series.addStat(new UsageStat(usage));
		}
		// The answered request is dropped before onRequestsChanged, so that call sees it gone.
		pendingRequests.remove(response.getResponseId());
		onRequestsChanged();
	}

	@Override
	protected final void computeTotals()
	{
		super.computeTotals();
		if (fragment instanceof MapFragment)
		{
			MapFragment mapFragment = (MapFragment) fragment;
			// The second argument tells the map whether there is any located usage to zoom to.
			mapFragment.setUsageSeries(getSeries(), getVisibleBounds() != null);
			mapFragment.showMap();
		}
		setLoading(false);
	}

	/**
	 * The bounds of the usage of the visible series, which the map zooms to fit.
	 * @return the smallest bounds holding every located usage of the visible series, or null if there is none
	 */
	@Override
	public final LatLngBounds getVisibleBounds()
	{
		// The edges start inverted, so the first point sets all four. With no point they would be
		// invalid, which is what found guards. For example, points (10, 20) and (12, 18) give
		// south 10, north 12, west 18 and east 20.
		double south = 90, west = 180, north = -90, east = -180;
		boolean found = false;
		for (IUsageSeries series : getSeries())
		{
			if (!series.isEnabled())
				continue;
			for (IUsageStat stat : series.getStats())
			{
				LatLng point = stat.getLocation().getLatLng();
				south = Math.min(south, point.latitude);
				north = Math.max(north, point.latitude);
				west = Math.min(west, point.longitude);
				east = Math.max(east, point.longitude);
				found = true;
			}
		}
		return found ? new LatLngBounds(new LatLng(south, west), new LatLng(north, east)) : null;
	}

	@Override
	public final Context getContext()
	{
		return this;
	}
}
