/*
 * Shows a status text between left and right arrow buttons, all driven by a ControlCallbacks
 * listener set from outside. The views are found in onViewCreated and the listener arrives through
 * setNavigationListener, and both paths call refresh, so whichever happens second fills in the
 * text and arrows. refresh checks the listener and each view for null, so it does nothing harmful
 * when called before either is ready. Arrow clicks go back to the same listener: the left arrow
 * starts tracking and the right arrow stops it.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.interfaces.ControlCallbacks;
import com.wifidata.view.R;

/**
 * Fragment that shows the date and the navigation buttons
 */
public class DateHeaderFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Stays null until setNavigationListener is called, because onAttach does not set it; until
	 * then clicks are ignored and refresh does nothing.
	 */
	private ControlCallbacks listener;

	private TextView dateText;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private View rootView;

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
		rootView = inflater.inflate(R.layout.date_header, container, false);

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

		// Views are looked up on the root built in onCreateView, which is the same view passed in
		// here.
		dateText = (TextView) rootView.findViewById(R.id.date);

		leftArrow = (ImageView) rootView.findViewById(R.id.arrow_left);
		rightArrow = (ImageView) rootView.findViewById(R.id.arrow_right);

		// SRC_ATOP paints the theme colour only over the arrow's opaque pixels, so the icon shape
		// is kept.
		leftArrow.setColorFilter(
			getThemeColor(R.attr.header_arrow_icon_color),
			PorterDuff.Mode.SRC_ATOP);
		rightArrow.setColorFilter(
			getThemeColor(R.attr.header_arrow_icon_color),
			PorterDuff.Mode.SRC_ATOP);

		leftArrow.setOnClickListener(this);
		rightArrow.setOnClickListener(this);

		// Covers the case where the listener was set before the views existed, when refresh had to
		// skip every view.
		refresh();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View view)
	{
		if (listener != null)
		{
			// Any view other than the two arrows is ignored.
			if (view == rightArrow)
			{
				listener.stopTracking();
			}
			else if (view == leftArrow)
			{
				listener.startTracking();
			}
		}
	}

	/**
	 * Sets the navigation listeners
	 * 
	 * @param navigationListener
	 */
	public final void setNavigationListener(final ControlCallbacks navigationListener)
	{
		listener = navigationListener;
		// Takes effect at once if the views already exist; otherwise onViewCreated refreshes
		// later.
		refresh();
	}

	/**
	 * Refreshes this fragment from the listener
	 */
	public final void refresh()
	{
		if (listener != null)
		{
			String statusText = listener.getStatusText();
			if (dateText != null)
			{
				dateText.setText(statusText);
			}

			// An arrow is shown and clickable only while its condition holds; INVISIBLE rather
			// than GONE keeps the arrow's layout space when it is hidden.
			boolean canGoBack = listener.isTracking();
			if (leftArrow != null)
			{
				leftArrow.setEnabled(canGoBack);
				if (canGoBack)
				{
					leftArrow.setVisibility(View.VISIBLE);
				}
				else
				{
					leftArrow.setVisibility(View.INVISIBLE);
				}
			}

			boolean canGoForward = listener.canGoForward();
			if (rightArrow != null)
			{
				rightArrow.setEnabled(canGoForward);
				if (canGoForward)
				{
					rightArrow.setVisibility(View.VISIBLE);
				}
				else
				{
					rightArrow.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
