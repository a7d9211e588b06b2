/*
 * Shows per-app data usage either as a list or as a pie chart, with both the choice and the pie's
 * usage category kept in preferences. Both fragments are added hidden in onCreate, and
 * restoreState shows one of them through setPieChartMode. loadData turns off paging and legend
 * selection. computeTotals then merges the enabled series' stats by package name, hands the sorted
 * result to whichever fragment is showing, and turns interaction back on.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velnovel.android.mdm.client.common.data.AppSeries;
import com.velnovel.android.mdm.client.common.data.UsageStat;
import com.velnovel.android.mdm.client.common.fragment.AppsListFragment;
import com.velnovel.android.mdm.client.common.fragment.AppsPieFragment;
import com.velnovel.android.mdm.client.common.interfaces.CategoryListener;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.wifidata.view.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsActivity extends DrawerActivity implements CategoryListener {
	private AppsListFragment appsListFragment;
    private AppsPieFragment pieFragment;

	/**
	 * Read by the constructor and passed to DrawerActivity; because they are static, a change
	 * applies to every AppsActivity created afterwards.
	 */
	private static boolean drawerEnabled = true;
	private static boolean actionBarEnabled = true;

	private List<IUsageStat> usageStats;
	private UsageCategoryEnum selectedCategory;
	private boolean showPieChart;

	private long maxUsage;
	private long totalAppUsage;
	private boolean dataLoaded;

	public AppsActivity() {
		super(R.string.Title_Apps, R.drawable.apps, drawerEnabled,
				actionBarEnabled, R.layout.phone_layout_standard, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        showDateHeader = true;
        showLegend = true;
        hasPlanSelector = true;
		orientationChanged = true;
		hasProgressBar = true;
		hasPlanData = false;
		useTotals = false;

		dataLoaded = false;
        // The flag UsageViewBaseActivity hands the legend as showUsage, so Apps shows its amounts.
        legendSelectable = true;
		usageCategory = UsageCategoryEnum.Data;

        // add list and pie fragments
        appsListFragment = new AppsListFragment();
        pieFragment = new AppsPieFragment();

        addFragment(appsListFragment);
        addFragment(pieFragment);
        // Both start hidden, and restoreState decides which one becomes visible.
        hideFragment(appsListFragment);
        hideFragment(pieFragment);

        pieFragment.setCategoryListener(this);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

        // Runs only when the activity is being recreated, such as on a configuration change,
        // rather than closed.
        if (!isFinishing()) {
            storeOrientationStartDate();
        }
	}

	@Override
	public final void setCategory(UsageCategoryEnum category) {
		// A selection made while loading is dropped rather than queued.
		if (!isLoading()) {
			selectedCategory = category;
			usageCategory = category;
			putPreference("Usage Category", selectedCategory.toString());

			setLoading(true);
		}
	}

	@Override
	public final UsageCategoryEnum getCategory() {
		return UsageCategoryEnum.valueOf(getPreference("Usage Category",
				UsageCategoryEnum.Data.toString()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The icon button is consumed here with no further action.
		case R.id.apps_icon_button:
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		updateAppsIcon(showPieChart, dataLoaded);

		return true;
	}

	private void setPieChartMode(boolean customText) {
		// The preference is written only when the mode changes, but the icon and the fragments are
		// still updated.
		if (showPieChart != customText) {
			showPieChart = customText;
			putBooleanPreference("Show Apps as Pie Chart", showPieChart);
		}

		updateAppsIcon(showPieChart, dataLoaded);

		// Show/hide the pie fragment
		if (showPieChart != pieFragment.isVisible()) {
			if (showPieChart) {
				showFragment(pieFragment);
				// Pie mode uses the chosen category, while list mode always falls back to Data;
				// createUsageSeries then uses that category for new series.
				usageCategory = selectedCategory;
			} else {
                hideFragment(pieFragment);
			}
		}

		// Show/hide the apps list fragment
		if (showPieChart == appsListFragment.isVisible()) {
			if (showPieChart) {
				hideFragment(appsListFragment);
			} else {
                showFragment(appsListFragment);
                usageCategory = UsageCategoryEnum.Data;
			}
		}
	}

    @Override
	protected final void getUsageSeriesMap() {
		if (!isLoading()) {
			// Toggles between list and pie and reloads, unless a load is already running.
			setPieChartMode(!showPieChart);
			reloadData();
		}
	}

	@Override
	protected final void restoreState() {
		selectedCategory = getCategory();
		// Defaults to the list when no preference is stored.
		setPieChartMode(getBooleanPreference("Show Apps as Pie Chart", false));

		super.restoreState();
	}

	private void setInteractionEnabled(boolean enabled) {
        pieFragment.setPagingEnabled(enabled);
        getLegendFragment().setSelectable(enabled);
	}

    @Override
	protected final void loadData() {
		// Paging and legend selection stay off until computeTotals turns them back on.
		setInteractionEnabled(false);
		super.loadData();
	}

	@Override
	protected final IUsageSeries createUsageSeries(PlanConfig planConfig) {
		return new AppSeries(planConfig, usageCategory);
	}

	@Override
	protected final void computeTotals() {
		if (isServiceConnected()) {
			super.computeTotals();
			dataLoaded = true;
			updateAppsIcon(showPieChart, dataLoaded);

			getLegendFragment().refreshLegend();
			Map<String, IUsageStat> usageStatMap = new HashMap<String, IUsageStat>();

			totalAppUsage = 0L;
			maxUsage = 0L;

			UsageStat newStat;
			IUsageStat oldStat;
			for (IUsageSeries series : getSeries()) {
				if (series.isEnabled()) {
					for (IUsageStat stat : series.getStats()) {
						String key = stat.getApp().getPackageName();

						// Stats for the same package from several enabled series merge into one
						// entry: the first is stored as a UsageStat built from it, and later ones
						// add their download and upload bytes to that entry.
						oldStat = usageStatMap.get(key);

						// first run and no value to check against
						if (oldStat == null) {
							newStat = new UsageStat(stat);
							usageStatMap.put(key, newStat);
							oldStat = stat;
						} else {
							// update old stat
							oldStat.setDownloadBytes(oldStat.getDownloadBytes()
									+ stat.getDownloadBytes());
							oldStat.setUploadBytes(oldStat.getUploadBytes()
									+ stat.getUploadBytes());
						}

						// totalAppUsage sums each stat's own bytes, while maxUsage tracks the
						// largest merged total seen so far.
						totalAppUsage += stat.getTotalBytes();
						maxUsage = Math.max(maxUsage, oldStat.getTotalBytes());
					}
				}
			}

			usageStats = new ArrayList<IUsageStat>(usageStatMap.values());
			// Sorted in IUsageStat's natural order before being passed on.
			Collections.sort(usageStats);

			// Only the visible fragment receives the data, and only the list also gets maxUsage.
			if (!showPieChart) {
		        appsListFragment.setUsageStats(usageStats, totalAppUsage, maxUsage);
			}

			if (showPieChart) {
				pieFragment.showUsage(usageStats, totalAppUsage);
			}
		}

		// Loading is cleared and interaction re-enabled even when isServiceConnected() failed.
		setLoading(false);
		setInteractionEnabled(true);
	}

	@Override
	protected final boolean shouldRefresh() {
		return false;
	}

}
