/*
 * Hosts a BarChartDrawable inside the graph layout's ImageView and forwards range, series and
 * refresh calls to it. The drawable is created in onViewCreated from the hosting activity, so
 * every public method here may only be called after that, while graphView is non-null.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnovel.android.mdm.client.common.activity.GraphActivity;
import com.velnovel.android.mdm.client.common.data.BarGraphSeries;
import com.velnovel.android.mdm.client.common.view.BarChartDrawable;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.wifidata.view.R;

import java.util.Date;

/**
 * Hosts the bar chart
 */
public class GraphFragment extends BaseFragment
{
	private BarChartDrawable graphView;

	private View rootView;
	private ImageView graphImage;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(
		final LayoutInflater inflater,
		final ViewGroup container,
		final Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.graph, container, false);

		return rootView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onViewCreated(android.view.View,
	 * android.os.Bundle)
	 */
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		graphImage = (ImageView) rootView.findViewById(R.id.graph);
		// The host activity must be a GraphActivity; any other host makes this cast throw
		// ClassCastException.
		graphView = new BarChartDrawable((GraphActivity) getActivity());
		graphImage.setImageDrawable(graphView);
	}

	/**
	 * Changes the date range
	 */
	public final void setDateRange(
		final Date startDate,
		final Date endDate,
		final IntervalTypeEnum intervalType,
		final Date beginningOfFirstInterval)
	{
		// Passes the range through unchanged; the drawable decides how the interval type and the
		// first interval's start are applied.
		graphView.setRange(startDate, endDate, intervalType, beginningOfFirstInterval);
	}

	/**
	 * Refreshes the view
	 */
	public final void refreshGraph()
	{
		// refreshGraph maps to reset, whereas redraw maps to clearCache; the two are separate
		// operations on the drawable.
		graphView.reset();
	}

	/**
	 * Set data
	 */
	public final void setSeries(final BarGraphSeries graphSeries)
	{
		graphView.addSeries(graphSeries);
	}

	public final void redraw()
	{
		graphView.clearCache();
	}
}
