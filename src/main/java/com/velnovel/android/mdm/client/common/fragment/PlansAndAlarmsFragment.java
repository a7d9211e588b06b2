/*
 * Builds a three-section list for mobile, roaming and Wi-Fi data plans and keeps the summaries in
 * its rows current. onCreateView inflates the layout hidden and saves the inflater, which
 * onActivityCreated then uses to build rows with ListRowFactory, fill the three containers and
 * wire row clicks to the PlanModeCallbacks host stored by onAttach. onResume ties the roaming and
 * Wi-Fi display checkboxes to setPlanModeEnabled. The host pushes state in through
 * showPlanSummary, showAlarmSummary, setPlanCycleText and refreshCheckBox, and calls show to
 * reveal the list.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.interfaces.PlanModeCallbacks;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.velnovel.android.mdm.client.common.view2.LocalizedDateFormat;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.wifidata.view.R;

import java.util.Calendar;
import java.util.List;

public class PlansAndAlarmsFragment extends BaseFragment {
	private View rootView;
	private LinearLayout planContainerOne;
	private LinearLayout planContainerTwo;
	private LinearLayout planContainerThree;
	/**
	 * Saved by onCreateView because onActivityCreated builds its rows with it.
	 */
	private LayoutInflater inflater;
	private View mobileDataHeader;
	private View roamingHeader;
	private View wifiHeader;

	/**
	 * Rows are kept as fields so the summary methods can later find their title and description
	 * views.
	 */
	private View mobilePlanRow;
	private View mobileAlarmsRow;
	private View roamingPlanRow;
	private View roamingAlarmsRow;
	private View roamingDisplayRow;
	private View planCycleRow;
	private View wifiAlarmsRow;
	private View wifiDisplayRow;

	private TextView planCycleText;
	/**
	 * Loaded on the first monthly summary and reused by later calls.
	 */
	private TypedArray dayOrdinals;
	private Context context;
	private Resources resources;
	PlanModeCallbacks listener;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = this.inflater.inflate(R.layout.plans, container, false);
		// The list stays invisible until the host calls show.
		rootView.setVisibility(View.INVISIBLE);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get a reference to our context and resources
		context = getActivity();
		resources = getResources();

		planContainerOne = (LinearLayout)rootView.findViewById(R.id.plan_container_one);
		planContainerTwo = (LinearLayout)rootView.findViewById(R.id.plan_container_two);
		planContainerThree = (LinearLayout)rootView.findViewById(R.id.plan_container_three);

		mobileDataHeader = ListRowFactory.createHeaderRow(context, R.string.PlansAndAlarms_Header_MobileDataPlan, inflater);
		mobilePlanRow = ListRowFactory.createTextRow(context, R.string.PlansAndAlarms_PlanType, R.string.PlanConfigScreen_ChoosePlanSettings, inflater);
		mobileAlarmsRow = ListRowFactory.createTextRow(context, R.string.PlansAndAlarms_Alarms, R.string.PlansAndAlarms_Alarms_Description, inflater);

		roamingHeader = ListRowFactory.createHeaderRow(context, R.string.PlansAndAlarms_Header_RoamingDataPlan, inflater);
		roamingPlanRow = ListRowFactory.createTextRow(context, R.string.PlansAndAlarms_PlanType, R.string.PlanConfigScreen_ChoosePlanSettings, inflater);
		roamingAlarmsRow = ListRowFactory.createTextRow(context, R.string.PlansAndAlarms_Alarms, R.string.PlansAndAlarms_Alarms_Description, inflater);
		roamingDisplayRow = ListRowFactory.createCheckboxRow(context, R.string.PlansAndAlarms_Caption_DisplayInWidget, inflater);

		wifiHeader = ListRowFactory.createHeaderRow(context, R.string.Title_WiFi, inflater);
		planCycleRow = ListRowFactory.createTextRow(context, R.string.AlignmentCaption, R.string.PlansAndAlarms_Caption_PlanCycle, inflater);
		// The cycle row's description view is kept so that setPlanCycleText can replace its text.
		planCycleText = (TextView)planCycleRow.findViewById(R.id.description);
		wifiAlarmsRow = ListRowFactory.createTextRow(context, R.string.PlansAndAlarms_Alarms, R.string.PlansAndAlarms_Alarms_Description, inflater);
		wifiDisplayRow = ListRowFactory.createCheckboxRow(context, R.string.PlansAndAlarms_Caption_DisplayInWidget, inflater);

		// add rows to plan segment one
		planContainerOne.removeAllViews();
		// Each container is emptied first, so a repeated onActivityCreated rebuilds its rows
		// instead of adding a second set.
		planContainerOne.addView(mobileDataHeader);
		planContainerOne.addView(mobilePlanRow);
		planContainerOne.addView(mobileAlarmsRow);
		// add rows to plan segment two
		planContainerTwo.removeAllViews();
		planContainerTwo.addView(roamingHeader);
		planContainerTwo.addView(roamingPlanRow);
		planContainerTwo.addView(roamingAlarmsRow);
		planContainerTwo.addView(roamingDisplayRow);
		// add rows to plan segment three
		planContainerThree.removeAllViews();
		planContainerThree.addView(wifiHeader);
		planContainerThree.addView(planCycleRow);
		planContainerThree.addView(wifiAlarmsRow);
		planContainerThree.addView(wifiDisplayRow);

		// hide the last divider
		ListRowFactory.hideDivider(wifiDisplayRow);

		// Plan rows call selectPlanMode for their mode and alarm rows call deselectPlanMode. The
		// Wi-Fi section has no plan row; its cycle row calls refresh instead.
		mobilePlanRow.setOnClickListener(new View.OnClickListener () {
			@Override public void onClick(View view) {
				listener.selectPlanMode(PlanModeTypeEnum.Mobile);
			}
		});
		mobileAlarmsRow.setOnClickListener(new View.OnClickListener () { 
			@Override public void onClick(View view) { 
				listener.deselectPlanMode(PlanModeTypeEnum.Mobile);
			}
		});
		roamingPlanRow.setOnClickListener(new View.OnClickListener () {
			@Override public void onClick(View view) {
				listener.selectPlanMode(PlanModeTypeEnum.Roaming);
			}
		});
		roamingAlarmsRow.setOnClickListener(new View.OnClickListener () { 
			@Override public void onClick(View view) { 
				listener.deselectPlanMode(PlanModeTypeEnum.Roaming);
			}
		});
		planCycleRow.setOnClickListener( new View.OnClickListener ()
		{
			@Override public void onClick( View view )
			{
				listener.refresh();
			}
		} );
		wifiAlarmsRow.setOnClickListener( new View.OnClickListener ()
		{
			@Override
			public void onClick( View view )
			{
				listener.deselectPlanMode( PlanModeTypeEnum.Wifi );
			}
		} );
	}

	/**
	 * The listeners are set again on every resume, and each setOnClickListener or
	 * setOnCheckedChangeListener call replaces the previous one.
	 */
	@Override public void onResume() {
		super.onResume();
		bindCheckBox(PlanModeTypeEnum.Roaming);
		bindCheckBox(PlanModeTypeEnum.Wifi);
	}

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement PlanModeCallbacks, or this cast throws
		// ClassCastException.
		listener = (PlanModeCallbacks)activity;
	}

	private CheckBox findCheckBox(PlanModeTypeEnum planMode) {
		// Any mode other than Roaming, Mobile included, resolves to the Wi-Fi display row.
		View row = (planMode == PlanModeTypeEnum.Roaming) ? roamingDisplayRow : wifiDisplayRow;
		return (CheckBox)row.findViewById(R.id.checkbox);
	}

	/**
	 * Sets the box from isPlanModeEnabled. If the state changes after bindCheckBox has run, the
	 * change listener sends the same value back to setPlanModeEnabled.
	 */
	public final void refreshCheckBox(PlanModeTypeEnum planMode) {
		CheckBox checkBox = findCheckBox(planMode);
		checkBox.setChecked(listener.isPlanModeEnabled(planMode));
	}

	private void bindCheckBox(final PlanModeTypeEnum planMode) {
		final CheckBox checkBox = findCheckBox(planMode);

		// Only Roaming and Wifi get a row click listener; for any other mode only the change
		// listener is set, and it is set on the Wi-Fi box.
		if(planMode == PlanModeTypeEnum.Roaming) {
			roamingDisplayRow.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Tapping anywhere on the row flips the box, which then fires the change
					// listener below.
					checkBox.setChecked(!checkBox.isChecked());
				}
			});
		} else if(planMode == PlanModeTypeEnum.Wifi) {
			wifiDisplayRow.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					checkBox.setChecked(!checkBox.isChecked());
				}
			});
		}

		// Every change, whether from the row, the box itself or refreshCheckBox, is sent to
		// setPlanModeEnabled.
		checkBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				listener.setPlanModeEnabled(planMode, isChecked);
			}
		});
	}
    
	public final void setPlanCycleText( final String planCycleString )
	{
		// This needs onActivityCreated to have run first, because planCycleText is assigned there.
		this.planCycleText.setText( planCycleString );
	}
    
	/**
	 * Writes a renewal caption and the used amount into the plan row for the config's mode. Only
	 * Mobile and Roaming have plan rows.
	 */
	public final void showPlanSummary( final PlanConfig planConfig )
	{
		// derive the row from the plan mode
		View row = null;
		PlanModeTypeEnum planMode = planConfig.getPlanMode();
		switch (planMode) {
		case Mobile:
			row = mobilePlanRow;
			break;
		case Roaming:
			row = roamingPlanRow;
			break;
		}

		// get the day of the week of the end date
		String day = LocalizedDateFormat.getDateFormat("EEEE").format(planConfig.getEndDate());

		// try and read the description TextView from the row
		TextView textView = (TextView)row.findViewById(R.id.description);
		// format the summary
		StringBuilder sb = new StringBuilder();

		// An inactive plan leaves the builder empty, so the choose-settings caption is shown
		// instead.
		if (planConfig.isActive())
		{
			if (planConfig.isRecurring())
			{
				// Any interval type other than Daily, Weekly or Monthly adds no caption, only the
				// separator and amount below.
				switch (planConfig.getIntervalType())
				{
					case Daily:
					{
						// An interval of more than one day uses the multiple-days text; a
						// single day shows the plain daily caption.
						if (planConfig.getIntervalCount() > 1)
						{
							sb.append(String.format(resources.getString(R.string.PlansAndAlarms_Caption_Renewal_MultipleDays), planConfig.getIntervalCount()));
						}
						else
						{
							sb.append(resources.getString(R.string.PlansAndAlarms_Caption_Renewal_Daily));
						}
					}
					break;
					case Weekly:
					{
						// The weekday name of the end date, from the EEEE pattern, fills the
						// weekly caption.
						sb.append(String.format(resources.getString(R.string.PlansAndAlarms_Caption_Renewal_Weekly), day));
					}
					break;
					case Monthly:
					{
						// Calendar.getInstance uses the default time zone, so the day of the month
						// is taken in local time.
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(planConfig.getEndDate());

						String dateFormat = resources.getString(R.string.PlansAndAlarms_Caption_Renewal_Monthly);
						// determine the ordinal for the day
						// get the ordinal resource id from the ordinal array
						if (dayOrdinals == null)
						{ dayOrdinals = getResources().obtainTypedArray(R.array.day_of_month_ordinals); }
						// The day is clamped to 1..31 and then made zero-based, so the 15th reads
						// entry 14 of the ordinal array.
						int dayOrdinalPos = calendar.get(Calendar.DAY_OF_MONTH);
						dayOrdinalPos = Math.max(1, Math.min(31, dayOrdinalPos));
						dayOrdinalPos -= 1;
						// get ordinal string based on day of month
						String dayOrdinalSuffix = dayOrdinals.getString(dayOrdinalPos);
						sb.append(String.format(dateFormat, dayOrdinalSuffix));
					}
					break;
				}
			}
			else
			{
				// PrePaid Plan (non-recurring)
				sb.append(String.format(resources.getString(R.string.PlansAndAlarms_Caption_PrePaid_MultipleDays), planConfig.getIntervalCount()));
			}

			// The separator follows the interval text of every active plan, recurring or not.
			sb.append(", ");

			// A bytesUsed of -1 shows the unlimited caption instead of a formatted amount.
			if (planConfig.getBytesUsed() == -1)
			{ sb.append(resources.getString(R.string.PlanConfigScreen_Unlimited)); }
			else
			{ sb.append(DataFormatter.formatBytes(getActivity(), planConfig.getBytesUsed())); }
		}


		// The builder is empty only for an inactive plan, because an active one always gets at
		// least the separator.
		if (sb.length() > 0) {
			textView.setText(sb);
		} else {
			textView.setText(getResources().getString(R.string.PlanConfigScreen_ChoosePlanSettings));
		}
	}

	/**
	 * Lists the limits of the enabled rules in the mode's alarm row and greys the row out when
	 * enabled is false.
	 */
	public final void showAlarmSummary(PlanModeTypeEnum planMode, List<AlertRule> alertRules, boolean enabled) {
		// derive the row from the plan mode
		View row = null;

		switch (planMode)
		{
			case Mobile:
			{
				row = mobileAlarmsRow;
			}
			break;
			case Roaming:
			{
				row = roamingAlarmsRow;
			}
			break;
			case Wifi:
			{
				row = wifiAlarmsRow;
			}
			break;
		}

		// try to locate the TextView for the row
		TextView titleView = (TextView)row.findViewById(R.id.title);
		TextView descriptionView = (TextView)row.findViewById(R.id.description);

		// format the summary
		StringBuilder sb = new StringBuilder();
		// iterate through the enabled alert rules
		for (AlertRule alertRule : alertRules)
		{
			// if this alert rule is enabled then display it's limit
			if (alertRule.isEnabled())
			{
				// The separator goes before every limit except the first, so two enabled rules
				// give "A, B".
				if (sb.length() > 0) { sb.append(", "); }
				sb.append(DataFormatter.formatBytes(getActivity(), alertRule.getLimitBytes()));
			}
		}


		// Only the first rule's plan decides whether the plan is active. An empty list never
		// reaches get(0): sb is then empty, and && skips the call.
		if (sb.length() > 0 && alertRules.get(0).getPlanConfig().isActive()) {
			descriptionView.setText(sb.toString());
		} else {
			descriptionView.setText(getResources().getString(R.string.PlansAndAlarms_Alarms_Description));
		}

		// determine if the plan mode is enabled or not
		if (enabled) {
			// A disabled row does not react to clicks, and both texts take the disabled theme
			// colour.
			row.setEnabled(true);
			titleView.setTextColor(getThemeColor(R.attr.text_color));
			descriptionView.setTextColor(getThemeColor(R.attr.text_auxiliary));
		} else {
			row.setEnabled(false);
			titleView.setTextColor(getThemeColor(R.attr.disabled));
			descriptionView.setTextColor(getThemeColor(R.attr.disabled));
		}
	}

	/**
	 * Renders the fragment visible.
	 */
	public final void show() {
		rootView.setVisibility(View.VISIBLE);
	}
}
