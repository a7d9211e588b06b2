/*
 * Shows plan and alarm summaries for each plan mode in a PlansAndAlarmsFragment and answers that
 * fragment's plan-mode callbacks. Once the service is connected, loadData fills the fragment from
 * the first plan config of each mode and then clears the loading state. Selecting a mode opens the
 * plan configuration screen for it. Deselecting a mode opens its alarms if its plan is active, and
 * otherwise shows a PlanModeDialog. A mode's enabled flag is kept as a "1"/"0" string preference,
 * and changing it cancels all outstanding requests.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.velnovel.android.mdm.client.common.data.ValueObject;
import com.velnovel.android.mdm.client.common.dialog.PlanModeDialog;
import com.velnovel.android.mdm.client.common.fragment.PlansAndAlarmsFragment;
import com.velnovel.android.mdm.client.common.interfaces.PlanModeCallbacks;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.wifidata.view.R;

import java.util.List;

/**
 * Plans and Alarms view
 */
public class PlansAndAlarmsActivity extends DrawerActivity implements PlanModeCallbacks
{
    /**
     * Static so the constructor can pass them to super(), where instance fields cannot yet be
     * read.
     */
    private static boolean showHomeUp = true;
    private static boolean showTitle = true;
    private PlansAndAlarmsFragment planFragment;

    public PlansAndAlarmsActivity()
    {
        super(R.string.Title_PlansAndAlarms, R.drawable.plans_alarms, showHomeUp, showTitle, R.layout.phone_layout_list_view, true);
        hasProgressBar = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A new fragment is made on every onCreate; loadData writes into it, so onCreate must run
        // before loadData.
        planFragment = new PlansAndAlarmsFragment();
        addFragment(planFragment);
    }

    @Override
    protected final void loadData()
    {
        if (isServiceConnected())
        {
            // Any stored value other than "mobile", the "calender" default included, selects the
            // calendar subtitle.
            int alignmentId = getPreference("wifi_alignment", "calender").equals("mobile") ? R.string.WiFiAlignment_PlanCycle_Subtitle : R.string.WiFiAlignment_Calendar_Subtitle;
            planFragment.setPlanCycleText(getResources().getString(alignmentId));

            // Traced per mode: Wifi gets no plan summary; every mode with at least one config gets
            // an alarm summary; every mode except Mobile gets its check box refreshed.
            for (PlanModeTypeEnum planType : PlanModeTypeEnum.values())
            {
                if (planType != PlanModeTypeEnum.Wifi)
                {
                    // Only the first config of a mode is summarised, and an empty list skips the
                    // summary.
                    List<PlanConfig> ruleConfigs1 = getPlanConfigsByMode(planType);
                    if (ruleConfigs1.isEmpty() == false)
                    {
                        PlanConfig planConfig1 = ruleConfigs1.get(0);
                        planFragment.showPlanSummary(planConfig1);
                    }
                }

                // The list is fetched again here so that Wifi, which skipped the block above, also
                // gets an alarm summary.
                List<PlanConfig> ruleConfigs2 = getPlanConfigsByMode(planType);
                if (ruleConfigs2.isEmpty() == false)
                {
                    PlanConfig planConfig2 = ruleConfigs2.get(0);
                    List<AlertRule> ruleList = getAlertRules(planConfig2);
                    planFragment.showAlarmSummary(planType, ruleList, planConfig2.isActive());
                }

                if (planType != PlanModeTypeEnum.Mobile)
                {
                    planFragment.refreshCheckBox(planType);
                }
            }

            planFragment.show();
        }
        // Runs even without a service connection, so the progress indicator always stops.
        setLoading(false);
    }

    @Override
    protected final ValueObject createDataRequest() { return null; }

    @Override
    public final void selectPlanMode(PlanModeTypeEnum planType)
    {
        Intent intent = new Intent(this, PlanConfigurationActivity.class);
        Bundle attributes = new Bundle();
        // The mode goes in as a Parcelable under "planType", the same key that
        // SummaryActivity.setPlanMode uses for this screen.
        attributes.putParcelable("planType", planType);
        intent.putExtras(attributes);
        startActivity(intent);
    }

    @Override
    public final void deselectPlanMode(PlanModeTypeEnum planType)
    {
        // Assumes the mode has at least one config: on an empty list get(0) throws.
        PlanConfig planConfig = getPlanConfigsByMode(planType).get(0);
        if (planConfig.isActive())
        {
            openAlarms(planType);
        }
        else
        {
            // A new dialog is created only when isDialogDismissed reports true; it is kept in the
            // inherited dialog field.
            if (isDialogDismissed())
            {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                dialog = PlanModeDialog.newInstance(planType);
                dialog.show(ft, "dialog");
            }
        }
    }

    private static String getCheckBoxKey(PlanModeTypeEnum planType)
    {
        // Roaming has its own key, and every other mode, Mobile included, shares the wifi key.
        return planType == PlanModeTypeEnum.Roaming ? "roam_check_box_state" : "wifi_check_box_state";
    }

    @Override
    public final boolean isPlanModeEnabled(PlanModeTypeEnum planType) { return getPreference(getCheckBoxKey(planType), "0").equals("1"); }

    @Override
    public final void setPlanModeEnabled(PlanModeTypeEnum planType, boolean isEnabled)
    {
        putPreference(getCheckBoxKey(planType), isEnabled ? "1" : "0");
        // The new value is stored before outstanding requests are cancelled.
        cancelAllRequests();
    }

    @Override
    public final void refresh()
    {
        // Refresh opens the WiFi alignment screen instead of reloading this one.
        startActivity(new Intent(this, WifiAlignmentActivity.class));
    }
}
