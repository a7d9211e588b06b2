/*
 * Shows the alarms for one plan type (Mobile, Roaming or Wifi), read from the "PlanType" saved
 * state or intent extra, and binds up to three alert rules of that plan to an alarms fragment.
 * loadData picks the rules by label from the first plan config of that mode. applyAlertRule saves
 * an edited rule, clears its alert state and records whether any alerts are on. planType must be
 * set before onPostCreate and loadData, which both read it.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.res.Resources;
import android.os.Bundle;

import com.velnovel.android.mdm.client.common.application.MyDataManagerApplication;
import com.velnovel.android.mdm.client.common.data.ValueObject;
import com.velnovel.android.mdm.client.common.fragment.AlarmsFragment;
import com.velnovel.android.mdm.client.common.interfaces.AlertRuleListener;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.wifidata.view.R;

import java.util.List;

public class AlarmsActivity extends DrawerActivity implements AlertRuleListener {
    private AlarmsFragment alarmsFragment;
	private PlanModeTypeEnum planType;

	private AlertRule firstAlertRule;
	private AlertRule secondAlertRule;
	private AlertRule thirdAlertRule;

	private Resources resources;

	public AlarmsActivity() {
		super(R.string.PlansAndAlarms_Alarms, R.drawable.plans_alarms, true,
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

		resources = getResources();

		// Saved state takes precedence; on first launch the plan type comes from the launching
		// intent's extras.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}

		if (savedInstanceState != null) {
			planType = (PlanModeTypeEnum) savedInstanceState.get("PlanType");
		}

        alarmsFragment = new AlarmsFragment();
        // add alarms fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, alarmsFragment).commit();

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The action bar title names the plan type, and other values leave the title unchanged.
		switch (planType) {
		case Mobile:
			getSupportActionBar().setTitle(
					resources
							.getString(R.string.PlansAndAlarms_MobileAlarms));
			break;

		case Roaming:
			getSupportActionBar().setTitle(
					resources
							.getString(R.string.PlansAndAlarms_RoamingAlarms));
			break;

		case Wifi:
			getSupportActionBar().setTitle(
					resources.getString(R.string.PlansAndAlarms_WiFiAlarms));
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same key onCreate reads, so the plan type survives recreation.
		outState.putParcelable("PlanType", planType);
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
		if (isServiceConnected()) {
			String label;
			String key;
			// Only the first plan config for this mode is read.
			List<AlertRule> alarms = getAlertRules(getPlanConfigsByMode(planType)
					.get(0));
			for (AlertRule alarmRule : alarms) {
				label = alarmRule.getLabel();
				// Slots map to labels "1", "2" and "3", or to "4", "5" and "6" for Roaming; for
				// example, a Roaming rule labelled "5" becomes secondAlertRule. Rules with other
				// labels are ignored, and a slot with no match keeps its earlier value.
				key = planType == PlanModeTypeEnum.Roaming ? "4" : "1";

				if (label.compareTo(key) == 0) {
					firstAlertRule = alarmRule;
					continue;
				}

				label = alarmRule.getLabel();
				key = planType == PlanModeTypeEnum.Roaming ? "5" : "2";

				if (label.compareTo(key) == 0) {
					secondAlertRule = alarmRule;
					continue;
				}

				label = alarmRule.getLabel();
				key = planType == PlanModeTypeEnum.Roaming ? "6" : "3";

				if (label.compareTo(key) == 0) {
					thirdAlertRule = alarmRule;
					continue;
				}
			}

			alarmsFragment.bindRules(firstAlertRule, secondAlertRule,
					thirdAlertRule);
			// Wifi plans still get their rules bound, but with alarms turned off.
			alarmsFragment.setAlarmsEnabled(planType != PlanModeTypeEnum.Wifi);
		}

		setLoading(false);
	}

	@Override
	public final void applyAlertRule(AlertRule rule) {
		// Store the edited rule through the service, then reset any raised alert for it.
		saveAlertRule(rule);

		markAlertState(rule, false);

		// clear alert state
		updateSetting(String.format("%s/%s/%s", rule.getPlanConfig()
				.getSubscriber().getHashedImsi(), rule.getPlanConfig()
				.getPlanMode().name(), rule.getLabel()), String.valueOf(0));

		boolean somethingsOn = false;

		MyDataManagerApplication app = MyDataManagerApplication.getInstance();

		// For a disabled rule, alerts count as on only if one of the stored rules is still
		// enabled, and the loop stops at the first one it finds.
		if (!rule.isEnabled()) {
			AlertRule otherRule;

			for (int i = 1; i <= 9; i++) {
				switch (i) {
				case 1:
					otherRule = firstAlertRule;
					break;
				case 2:
					otherRule = secondAlertRule;
					break;
				default:
					otherRule = thirdAlertRule;
					break;
				}

				if (otherRule.isEnabled()) {
					somethingsOn = true;
					break;
				}
			}

			// Store whether any alerts are turned on or off for Analytics
			storeBooleanPreference("GaAlertsState", somethingsOn);
			app.setEnabled(somethingsOn);
		} else {
			// Store whether any alerts are turned on or off for Analytics
			storeBooleanPreference("GaAlertsState", true);
			app.setEnabled(true);
		}
	}
}
