package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;

import com.velnovel.android.mdm.client.common.data.ValueObject;
import com.velnovel.android.mdm.client.common.fragment.WifiAlignmentFragment;
import com.velnovel.android.mdm.client.common.interfaces.AlignmentListener;
import com.wifidata.view.R;

/**
 * Lets the user count Wi-Fi use by calendar month or by the mobile plan's cycle, kept in the
 * engine setting wifi_alignment as "mobile" or "calender".
 */
public class WifiAlignmentActivity extends DrawerActivity implements AlignmentListener {
	private WifiAlignmentFragment alignmentFragment;

	public WifiAlignmentActivity() {
		super(R.string.AlignmentCaption, R.drawable.plans_alarms, true,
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

		alignmentFragment = new WifiAlignmentFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, alignmentFragment).commit();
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
			// Any stored value other than "mobile", including the default "calender", means the
			// calendar month.
			alignmentFragment.setAligned(queryString("wifi_alignment", "calender").equals("mobile"));
		}
		setLoading(false);
	}

	@Override
	public final void setPlanCycleChecked(boolean planCycleChecked) {
		// The fragment reports on every pause; without the service the choice cannot be stored.
		if (isServiceConnected()) {
			// "calender" is the stored spelling, and it must match the value loadData compares
			// against.
			updateSetting("wifi_alignment", planCycleChecked ? "mobile" : "calender");
		}
	}
}
