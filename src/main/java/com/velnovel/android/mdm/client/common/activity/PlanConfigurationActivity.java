package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;

import com.velnovel.android.mdm.client.common.application.MyDataManagerApplication;
import com.velnovel.android.mdm.client.common.application.Screen;
import com.velnovel.android.mdm.client.common.data.ValueObject;
import com.velnovel.android.mdm.client.common.dialog.AbstractBaseDialogFragment;
import com.velnovel.android.mdm.client.common.dialog.ClearPlanConfirmationDialog;
import com.velnovel.android.mdm.client.common.dialog.DatePickerDialog;
import com.velnovel.android.mdm.client.common.dialog.DateRenewalPickerDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.dialog.HourPickerDialog;
import com.velnovel.android.mdm.client.common.dialog.PlanValidationDialog;
import com.velnovel.android.mdm.client.common.fragment.PlanConfigurationFragment;
import com.velnovel.android.mdm.client.common.interfaces.PlanSettingsListener;
import com.velnovel.android.mdm.client.common.view2.LocalizedDateFormat;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.util.BoundaryType;
import com.wifidata.view.R;

import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Sets up the plan of one plan mode, given by the "planType" extra. The plan is stored through the
 * service when the user leaves with valid settings; otherwise PlanValidationDialog asks first.
 */
public class PlanConfigurationActivity extends DrawerActivity implements PlanSettingsListener {
	private PlanConfigurationFragment planFragment;
	private PlanModeTypeEnum planType;
	private PlanConfig planConfig;
	private boolean screenSelected;
	private Screen selectedScreen = Screen.Unknown;

	public PlanConfigurationActivity() {
		super(R.string.PlansAndAlarms_PlanType, R.drawable.plans_alarms, true,
				false, R.layout.phone_layout_empty, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showDateHeader = false;
		showLegend = false;
		hasPlanSelector = false;
		hasProgressBar = false;
		hasPlanData = false;
		useTotals = false;

		// The opener must pass planType, because getExtras() is null without extras and this line
		// then throws.
		planType = (PlanModeTypeEnum) getIntent().getExtras().get("planType");

		planFragment = new PlanConfigurationFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, planFragment).commit();
	}

	@Override
	protected final boolean shouldRefresh() {
		return false;
	}

	@Override
	protected final ValueObject createDataRequest() {
		return null;
	}

	@Override
	protected final void loadData() {
		// The stored plan is read once; later loads keep the user's edits.
		if (isServiceConnected() && planConfig == null) {
			// This takes the first plan of the mode, so the list for the mode must not be empty.
			planConfig = getPlanConfigsByMode(planType).get(0);
			planFragment.setPlanConfig(planConfig);
			refreshPlans();
		}
		setLoading(false);
	}

	@Override
	public void onBackPressed() {
		// Screen.Unknown means there is no screen to go on to, so Back proceeds only once the plan
		// is stored.
		if (storePlan(Screen.Unknown)) {
			super.onBackPressed();
		}
	}

	@Override
	public void navigateTo(Screen screen) {
		if (storePlan(screen)) {
			super.navigateTo(screen);
		}
	}

	/**
	 * Stores a changed plan when its settings are valid. Invalid settings open
	 * PlanValidationDialog, which may leave for the given screen without storing.
	 *
	 * @return true when the screen may be left
	 */
	private boolean storePlan(Screen screen) {
		// False means the settings are invalid. The dialog then decides whether to leave, so the
		// screen stays open for now.
		if (!planFragment.saveSettings()) {
			showDialog(PlanValidationDialog.newInstance(screen));
			return false;
		}
		if (planFragment.isModified()) {
			savePlanConfig(planConfig);
			planFragment.setModified(false);
			// Once a plan is stored, the mobile plan is marked as set and the app as ready.
			storeBooleanPreference("GaMobilePlanState", true);
			MyDataManagerApplication.getInstance().setReady(true);
		}
		return true;
	}

	private void showDialog(AbstractBaseDialogFragment newDialog) {
		// Only one dialog is shown at a time; a request made while another is showing is dropped.
		if (isDialogDismissed()) {
			dialog = newDialog;
			dialog.show(getSupportFragmentManager(), "dialog");
		}
	}

	public final void setScreenSelected(boolean screenSelected) {
		this.screenSelected = screenSelected;
	}

	public final void setSelectedScreen(Screen screen) {
		selectedScreen = screen;
	}

	/**
	 * Leaving from PlanValidationDialog goes on to the screen chosen in the drawer, if any.
	 */
	@Override
	public void finish() {
		// The flag is cleared before navigating, so a later finish does not open the chosen screen
		// again.
		super.finish();
		if (screenSelected) {
			screenSelected = false;
			super.navigateTo(selectedScreen);
		}
	}

	@Override
	public void showFragment(DialogType dialogType, Bundle args) {
		super.showFragment(dialogType, args);
		if (dialogType == DialogType.ClearPlanConfirmationDialog) {
			// The service resets the stored plan; the form stays open for a new one.
			updatePlanConfig(planConfig);
			planFragment.clearPlan();
		}
	}

	@Override
	public final void clearPlans() {
		showDialog(ClearPlanConfirmationDialog.newInstance());
	}

	@Override
	public final void setDate(Date date) {
		showDialog(HourPickerDialog.newInstance(date));
	}

	@Override
	public final void setDateChecked(Date date, boolean tapped) {
		// A plan with no start date yet opens the picker on today.
		showDialog(DatePickerDialog.newInstance(date == null ? new Date() : date, tapped));
	}

	@Override
	public final void refreshPlans() {
		// The data already used is counted from the start of the plan's current cycle, once the
		// plan has a start date.
		if (isServiceConnected() && planConfig != null && planConfig.getEndDate() != null) {
			Date now = new Date();
			Date cycleStart = planConfig.getCycleBoundary(now, BoundaryType.StartBoundary);
			planFragment.setUsageOffset(getUsageTotal(cycleStart.getTime(), now.getTime(),
					Arrays.asList(planConfig), UsageCategoryEnum.Data));
		}
	}

	@Override
	public final PlanModeTypeEnum getPlanMode() {
		return planType;
	}

	@Override
	public final void setPosition(int position) {
		showDialog(DateRenewalPickerDialog.newInstance(position));
	}

	@Override
	public final void setStartDate(Calendar startTime) {
		planFragment.setStartDay(startTime);
		refreshPlans();
	}

	@Override
	public final void setEndDate(Calendar endTime) {
		planFragment.setStartDay(endTime);
		refreshPlans();
	}

	/**
	 * @param day the start hour chosen in HourPickerDialog, 1 to 24
	 */
	@Override
	public final void setDayOfMonth(int day) {
		planFragment.setStartHour(day);
		refreshPlans();
	}

	/**
	 * The labels of the hours 1 to 24 (24 is midnight), as HourPickerDialog reads them.
	 */
	@Override
	public final List<String> getLabels() {
		Format hourFormat = LocalizedDateFormat.getDateFormat("ha");
		Calendar calendar = Calendar.getInstance();
		List<String> labels = new ArrayList<String>();
		for (int hour = 1; hour <= 24; hour++) {
			// hour % 24 maps 24 to 0, so the last label is midnight; for example 13 gives "1PM"
			// and 24 gives "12AM". Only the hour is set, which is enough because "ha" shows
			// nothing finer.
			calendar.set(Calendar.HOUR_OF_DAY, hour % 24);
			labels.add(hourFormat.format(calendar.getTime()));
		}
		return labels;
	}

	@Override
	public final void setSelection(int position) {
		planFragment.selectInterval(position);
	}

	/**
	 * The interval labels in PlanConfigurationFragment.selectInterval's order: day, week, 30
	 * days, month.
	 */
	@Override
	public final String[] getItems() {
		return getResources().getStringArray(R.array.PlanConfigScreen_Intervals);
	}
}
