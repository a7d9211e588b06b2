/*
 * Builds a row of legend buttons, one for each usage series supplied by a UsageSeriesListener,
 * coloured by plan mode and optionally showing the series total with a compact unit. The listener
 * comes from the host activity in onAttach, which throws if the activity does not implement it,
 * and setListener can replace it. refreshLegend rebuilds the whole row on every call and does
 * nothing until the fragment is visible. Tapping a button hands its series back through the
 * listener's addSeries unless setSelectable(false) was called. The showUsage flag is read from the
 * creation arguments and kept across saved state.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.PlanModeResources;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.UsageSeriesListener;
import com.velnovel.android.mdm.client.common.view.AutoSizeTextView;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.wifidata.view.R;

/**
 * A fragment that shows a list of graphable series
 */
public class LegendFragment extends BaseFragment
{
	/**
	 * Kept from onCreateView so refreshLegend can inflate rows later; parentGroup only supplies
	 * layout parameters, since rows are inflated unattached.
	 */
	private LayoutInflater inflater;
	private ViewGroup parentGroup;

	private LinearLayout container;
	private boolean showUsage; //Whether to show the usage amount and units
	private boolean selectable = true; //Whether legend buttons can be clicked

	private UsageSeriesListener listener;

	private View rootView;

	/**
	 * Creates a new instance of the fragment
	 */
	public static LegendFragment newInstance(final boolean showUsage)
	{
		LegendFragment fragment = new LegendFragment();

		Bundle args = new Bundle();
		// The same "ShowUsage" key is used for the arguments and the saved instance state.
		args.putBoolean("ShowUsage", showUsage);

		fragment.setArguments(args);

		return fragment;
	}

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
		Bundle args = getArguments();

		this.inflater = inflater;
		parentGroup = container;

		rootView = inflater.inflate(R.layout.legend_selector_container, container, false);
		this.container = (LinearLayout) rootView.findViewById(R.id.root);

		// A fragment created without newInstance has no arguments, so usage is hidden by default.
		if (args == null)
		{
			showUsage = false;
		}
		else
		{
			showUsage = args.getBoolean("ShowUsage", false);
		}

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

		// After re-creation the saved flag overrides the arguments; the legend is rebuilt only
		// when the value changed, and refreshLegend still needs the fragment to be visible.
		if (savedInstanceState != null)
		{
			boolean previous = showUsage;
			showUsage = savedInstanceState.getBoolean("ShowUsage", false);

			if (showUsage != previous)
			{
				refreshLegend();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(final Bundle state)
	{
		super.onSaveInstanceState(state);

		state.putBoolean("ShowUsage", showUsage);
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

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try
		{
			listener = (UsageSeriesListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(
				activity.toString() + " must implement interface");
		}
	}

	/**
	 * Sets the listener
	 */
	public final void setListener(final UsageSeriesListener newListener)
	{
		listener = newListener;
	}

	/**
	 * Forces the fragment to refresh its contents to update any legend text
	 */
	@SuppressLint("NewApi")
	public final void refreshLegend()
	{
		// Nothing is built until a listener with series exists and the fragment is visible, so a
		// caller must call this again once those conditions hold.
		if (listener != null && listener.getSeries() != null && isVisible())
		{
			getResources();

			// Old rows are removed first, so repeated calls do not add duplicate buttons.
			container.removeAllViews();

			//Iterate over all graphable series added
			for (final IUsageSeries one : listener.getSeries())
			{
				View child = inflater.inflate(R.layout.legend_selector, parentGroup, false);

				final PlanModeTypeEnum pmtet = one.getMode();

				//Get colors for the containers
				int highlightColor;
				int fillColor;
				// Mobile and Roaming have their own colours; every other mode, Wifi included, uses
				// the wifi colours.
				switch (pmtet)
				{
					case Mobile:
						highlightColor = getThemeColor(R.attr.mobile);
						fillColor = getThemeColor(R.attr.legend_plan_type_fill_color_mobile);
						break;
					case Roaming:
						highlightColor = getThemeColor(R.attr.roaming);
						fillColor = getThemeColor(R.attr.legend_plan_type_fill_color_roaming);
						break;
					default:
						highlightColor = getThemeColor(R.attr.wifi);
						fillColor = getThemeColor(R.attr.legend_plan_type_fill_color_wifi);
						break;
				}

				final String title = PlanModeResources.getModeTitle(getActivity(), pmtet);
				final Drawable planIcon = PlanModeResources.getModeDrawable(getActivity(), pmtet);

				LinearLayout valueContainer = (LinearLayout) child.findViewById(R.id.usage_container);

				//Get a reference to all text fields in the graph legend and usage container
				TextView amount = (TextView) child.findViewById(R.id.amount_used);
				TextView unit = (TextView) child.findViewById(R.id.unit);

				LinearLayout selectorContainer = (LinearLayout) child
						.findViewById(R.id.selector_container);
				AutoSizeTextView legendText = (AutoSizeTextView) child
						.findViewById(R.id.legend_text);
				ImageView legendIcon = (ImageView) child.findViewById(R.id.legend_icon);
				View fillBackground = child.findViewById(R.id.view_highlight);
				View internalView = child.findViewById(R.id.view_highlight_full_top_fill);

				//Show/hide value container
				valueContainer.setVisibility(showUsage ? View.VISIBLE : View.GONE);

				container.addView(child);
				// The click is attached to the inner selector container, not the whole row.
				// selectable is read at click time, so setSelectable also affects rows that are
				// already built.
				selectorContainer.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						if (selectable)
						{
							listener.addSeries(one);
						}
					}
				});

				//Determine what concise unit to use
				final DataFormatter unitType = DataFormatter.fromBytes(one.getTotal());

				//Get the unit
				unit.setText(DataFormatter.unitLabel(getActivity(), unitType));
				//Get the amount
				if (unitType == DataFormatter.Gibibyte || unitType == DataFormatter.Tebibyte)
				{
					String number =
							DataFormatter.formatAmount(
								getActivity(),
								one.getTotal(),
								unitType,
								false);
					// Commas become dots so amounts formatted with a comma decimal still parse.
					// Values of 100 or more are rounded half up to a whole number, so 123.6 shows
					// as 124 while 99.5 stays as formatted.
					Float num = Float.valueOf(number.replace(",", "."));

					if (num >= 100)
					{
						number = String.valueOf((int) (num + 0.5));
					}

					amount.setText(number);
				}
				else
				{
					amount.setText(DataFormatter.formatAmount(
						getActivity(),
						one.getTotal(),
						unitType,
						false));
				}

				//Set the text
				legendText.setText(title);

				//Set the color based on whether selected or not
				if (one.isEnabled())
				{
					// The amount and unit take the plan colour from colorForSeries, which reads
					// the mode of the series' first config rather than getMode.
					amount.setTextColor(colorForSeries(one));
					unit.setTextColor(colorForSeries(one));
					legendText.setTextColor(getThemeColor(R.attr.legend_button_selected));
					fillBackground.setBackgroundColor(highlightColor);
					internalView.setBackgroundColor(fillColor);
					legendIcon.setImageDrawable(tintDrawable(
						planIcon,
						getThemeColor(R.attr.legend_button_selected)));
				}
				else
				{
					// Disabled series are drawn in the theme's disabled colours but keep their
					// click handler.
					amount.setTextColor(getThemeColor(R.attr.text_disabled));
					unit.setTextColor(getThemeColor(R.attr.text_disabled));
					legendText.setTextColor(getThemeColor(R.attr.text_disabled));
					fillBackground.setBackgroundColor(getThemeColor(R.attr.legend_button_background));
					internalView.setBackgroundColor(getThemeColor(R.attr.legend_button_background));
					legendIcon
							.setImageDrawable(tintDrawable(planIcon, getThemeColor(R.attr.disabled)));
				}
			}
		}
	}

	/**
	 * Determines whether clicks are allowed
	 */
	public final void setSelectable(final boolean isSelectable)
	{
		selectable = isSelectable;
	}

	/**
	 * Determines the color for this series based on the mode
	 */
	private int colorForSeries(final IUsageSeries series)
	{
		// A mode outside the three cases leaves attr at 0, and that is the value passed to
		// getThemeColor.
		int attr = 0;

		switch (series.getFirstConfig().getPlanMode())
		{
			case Mobile:
				attr = R.attr.mobile;
				break;
			case Roaming:
				attr = R.attr.roaming;
				break;
			case Wifi:
				attr = R.attr.wifi;
				break;
			default:
				break;
		}

		return getThemeColor(attr);
	}

	/**
	 * Tints a drawable
	 */
	private static Drawable tintDrawable(final Drawable base, final int color)
	{
		// A black multiplier zeroes the source RGB and the add term supplies the colour, so every
		// pixel takes that colour while alpha is kept. The passed drawable is changed in place and
		// then returned.
		base.setColorFilter(new LightingColorFilter(0xFF000000, color));

		return base;
	}
}
