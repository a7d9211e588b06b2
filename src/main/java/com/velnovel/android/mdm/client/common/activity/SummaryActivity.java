/*
 * Shows each plan's cycle, today and forecast usage as pages of a ViewPager. For each plan config,
 * requestUsage sends three requests: earliest usage date, cycle total and today's total. Each
 * request key is stored with its config in pendingRequests and with its kind in pendingPeriods,
 * and responses are routed by that key into the plan's SummarySeries. The earliest-date timestamp
 * triggers a fourth request, the forecast, over at least seven days. computeTotals builds the
 * pager once three series exist, schedules a reload 30 seconds later while connected, shows a
 * one-time tip dialog and launches any pending survey intent.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.util.TypedValue;

import com.velnovel.android.mdm.client.common.AvenirFont;
import com.velnovel.android.mdm.client.common.FontLoader;
import com.velnovel.android.mdm.client.common.adapter.SummaryPagerAdapter;
import com.velnovel.android.mdm.client.common.data.SummarySeries;
import com.velnovel.android.mdm.client.common.data.ValueObject;
import com.velnovel.android.mdm.client.common.dialog.SummaryTipDialog;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.PlanModeListener;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.util.BoundaryType;
import com.velnovel.android.mdm.common.util.CalendarUtils;
import com.velnovel.android.mdm.common.util.SurveyIntents;
import com.wifidata.view.R;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Summary activity
 */
public class SummaryActivity extends DrawerActivity implements PlanModeListener
{
    /**
     * Static so the constructor can pass them to super() before instance fields exist.
     */
    private static boolean showHomeUp = true;
    private static boolean showTitle = true;
    /**
     * Read from the "survey_intent" extra in onCreate; computeTotals starts it once and then sets
     * it to null.
     */
    private Intent surveyIntent;
    private Handler handler;
    /**
     * Stops this instance from showing the tip dialog twice before the user answers it and the
     * viewed flag is written.
     */
    private boolean dialogShown;
    private SummaryPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private PagerTabStrip pagerTabStrip;
    private boolean showFooter;

    public SummaryActivity()
    {
        super(R.string.Title_Summary, R.drawable.summary, showHomeUp, showTitle, R.layout.phone_layout_view_pager, false);
        showDateHeader = false;
        showLegend = false;
        showFooter = false;
        hasPlanSelector = false;
        hasProgressBar = true;
        hasPlanData = false;
        // Kept alongside pendingRequests with the same keys, recording which period each
        // outstanding request is for.
        pendingPeriods = new HashMap<String, SummaryPeriod>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null)
        {
            // The extra is cast to Intent, so a value of another type would throw
            // ClassCastException.
            surveyIntent = (Intent) getIntent().getExtras().get("survey_intent");
        }

        getPlanInterval();

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_header);
        pagerTabStrip.setTabIndicatorColor(getThemeColor(R.attr.app_background));
        // No full-width underline under the tabs.
        pagerTabStrip.setDrawFullUnderline(false);
        pagerTabStrip.setTextColor(getThemeColor(R.attr.summary_heading_disabled));
        // Theme pager strip and text.
        for (int i=0; i<pagerTabStrip.getChildCount(); i++)
        {
            View child = pagerTabStrip.getChildAt(i);
            if (child instanceof TextView)
            {
                TextView textView = (TextView) child;
                textView.setPadding(0, (int) getResources().getDimension(R.dimen.summary_interface_selector_margin), 0, 0);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.summary_tab_text_size));
                textView.setTypeface(FontLoader.getTypeface(this, AvenirFont.AvenirBold));
            }
        }
        // Created on the UI thread, so refreshRunnable runs on it too.
        handler = new Handler();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (handler != null)
        {
            // Drops the scheduled reload so nothing reloads while paused; the next computeTotals
            // schedules it again.
            handler.removeCallbacks(refreshRunnable);
        }

        // Save last viewed page.
        SharedPreferences.Editor editor = getSharedPreferences("mdm_preferences", MODE_PRIVATE).edit();
        if (viewPager != null)
        {
            // The page index is saved only when the pager exists; computeTotals reads it back when
            // it first builds the adapter.
            editor.putInt("SummaryLastPageViewed", viewPager.getCurrentItem());
            editor.commit();
        }
    }

    @Override
    protected final IUsageSeries createUsageSeries(PlanConfig planConfig) { return new SummarySeries(planConfig, lastLoadTime); }

    @Override
    protected final void cancelPendingRequests()
    {
        super.cancelPendingRequests();
        // Clears the period map along with the base cleanup so the two maps keep the same keys.
        pendingPeriods.clear();
    }

    @Override
    protected final ValueObject createDataRequest() { return null; }

//region 2nd level requests
    private enum SummaryPeriod
    {
        Cycle,          // This is a request for Cycle to date data traffic
        Today,          // This is a request for Today to date data traffic
        EarliestDate,   // This is a request to determine the earliest available date for data traffic
        Forecast        // This is a request to forecast cycle-to-date traffic at the end of cycle
    }

    private Map<String, SummaryPeriod> pendingPeriods;

    @Override
    protected final void requestUsage(PlanConfig planConfig)
    {
        String key;
        Date startDate;
        Date endDate;

        // Request the earliest usage date, the cycle total and today's total
        key = startPlanRequest(Arrays.asList(planConfig));
        pendingRequests.put(key, planConfig);
        pendingPeriods.put(key, SummaryPeriod.EarliestDate);

        // Get cycle total for period
        startDate = planConfig.getCycleBoundary(lastLoadTime, BoundaryType.StartBoundary);
        endDate = planConfig.getCycleBoundary(lastLoadTime, BoundaryType.EndBoundary);
        key = startUsageDetail(startDate.getTime(), endDate.getTime(), Arrays.asList(planConfig), UsageCategoryEnum.Data);
        pendingRequests.put(key, planConfig);
        pendingPeriods.put(key, SummaryPeriod.Cycle);

        // Get day total for period
        startDate = CalendarUtils.getIntervalBoundary(lastLoadTime, IntervalTypeEnum.Daily, 1, null, BoundaryType.StartBoundary);
        endDate = CalendarUtils.getIntervalBoundary(lastLoadTime, IntervalTypeEnum.Daily, 1, null, BoundaryType.EndBoundary);
        key = startUsageDetail(startDate.getTime(), endDate.getTime(), Arrays.asList(planConfig), UsageCategoryEnum.Data);
        pendingRequests.put(key, planConfig);
        pendingPeriods.put(key, SummaryPeriod.Today);
    }

    @Override
    protected final void processUsageResponse(PlanConfig config, UsageResponse response)
    {
        SummarySeries series;
        String payload;
        SummaryPeriod requestType;

        payload = response.getResponseId();
        // A key with no period, for example one cleared by cancelPendingRequests, adds nothing to
        // the series, but its entries are still removed below.
        requestType = pendingPeriods.get(payload);
        if (requestType != null)
        {
            series = (SummarySeries) getOrCreateSeries(config);
            switch (requestType)
            {
                case Cycle:
                    // Cycle fills the primary value, Today the secondary and Forecast the value;
                    // the EarliestDate case does nothing here because that result is handled in
                    // onTimestampReceived.
                    series.addPrimary(response.getTimestamp());
                    break;

                case Today:
                    series.addSecondary(response.getTimestamp());
                    break;

                case Forecast:
                    series.addValue(response.getTimestamp());
                    break;

                case EarliestDate:
            }
        }
        // The key is removed from both maps before onRequestsChanged runs, so that call sees only
        // requests still outstanding.
        pendingRequests.remove(payload);
        pendingPeriods.remove(payload);
        onRequestsChanged();
    }

    private Runnable refreshRunnable = new Runnable()
    {
        @Override
        public final void run() { setLoading(true); }
    };

    private Runnable spareRefreshRunnable = new Runnable()
    {
        @Override
        public final void run() { setLoading(true); }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
        if (pagerAdapter != null)
        {
            // Tells the adapter to redraw its pages when the screen returns.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected final void computeTotals()
    {
        // The survey intent is started at most once, because it is nulled right after.
        if (surveyIntent != null)
        {
            startActivity(surveyIntent);
            SurveyIntents.launch(getApplicationContext(), 18);
            surveyIntent = null;
        }

        if (isServiceConnected())
        {
            // Removing before posting leaves one reload pending: calls at 0s and at 10s give a
            // single reload at 40s.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 30000);

            // Show the tip dialog until it has been viewed.
            SharedPreferences preferences = getSharedPreferences("mdm_preferences", MODE_PRIVATE);
            // The stored flag is set only through onCancel or onDone; setCancelable(false) leaves
            // those buttons as the only way out.
            if (preferences.getBoolean("summary_dialog_viewed", false) == false && dialogShown == false)
            {
                dialogShown = true;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                SummaryTipDialog dialog = new SummaryTipDialog();
                dialog.setCancelable(false);
                dialog.show(ft, "dialog");
            }

            // The aligned layout is only used while a mobile or roaming plan is in cycle
            boolean isAligned = getPreference("wifi_alignment", "").equals("mobile");
            if (isAligned)
            {
                boolean inCycleMobile = false;
                boolean inCycleRoaming = false;
                // If two series share a mode, the last one seen decides.
                for (IUsageSeries series : getSeries())
                {
                    if (series.getMode() == PlanModeTypeEnum.Mobile)
                    {
                        inCycleMobile = series.getFirstConfig().isInCycle();
                    }
                    else if (series.getMode() == PlanModeTypeEnum.Roaming)
                    {
                        inCycleRoaming = series.getFirstConfig().isInCycle();
                    }
                }
                isAligned = inCycleMobile || inCycleRoaming;
            }

            // The adapter is built once, only when exactly three series exist; later calls only
            // update it. The saved page is restored at that moment.
            if (pagerAdapter == null && getSeries().size() == 3)
            {
                pagerAdapter = new SummaryPagerAdapter(this, getSupportFragmentManager(), getSeries(), isAligned);
                pagerAdapter.setViewPager(viewPager);
                viewPager.setAdapter(pagerAdapter);

                // Restores last state of pager.
                SharedPreferences pagerPreferences = getSharedPreferences("mdm_preferences", MODE_PRIVATE);
                int pageToShow = pagerPreferences.getInt("SummaryLastPageViewed", 0);
                viewPager.setCurrentItem(pageToShow);
            }
            if (getSeries() == null)
            {
                viewPager.setVisibility(View.INVISIBLE);
            }
            else
            {
                viewPager.setVisibility(View.VISIBLE);
            }
            if (pagerAdapter != null)
            {
                // On every call the pages get the current series and alignment.
                pagerAdapter.updateFragments(getSeries(), isAligned);
            }
        }
        // Runs whether or not the service is connected, so loading always ends.
        setLoading(false);
    }
//endregion

    @Override
    public final void onUsageReceived(UsageResponse response)
    {
        String payload = response.getResponseId();
        // Responses whose key is not in pendingRequests are dropped.
        if (pendingRequests.containsKey(payload) == false)
        {
            String.format("Request [%s] no longer required", payload);
        }
        else
        {
            processUsageResponse(pendingRequests.get(response.getResponseId()), response);
        }
    }

//region 2nd level requests
    @Override
    public final void onTimestampReceived(TimestampResponse response)
    {
        PlanConfig planConfig;
        long duration = 0;
        long earliestDate;
        long end;
        Date startDate;
        String payload = response.getPayload();
        if (pendingRequests.containsKey(payload) == false)
        {
            String.format("Request [%s] no longer required", payload);
        }
        else
        {
            planConfig = pendingRequests.get(response.getPayload());
            payload = response.getPayload();
            SummarySeries summarySeries = (SummarySeries) getOrCreateSeries(planConfig);
            earliestDate = response.getTimestamp();
            // A timestamp of 0 is treated as no data: no forecast is requested and duration stays
            // 0.
            if (earliestDate != 0L)
            {
                // There is valid data so send request for forecast
                end = CalendarUtils.getIntervalBoundary(lastLoadTime, IntervalTypeEnum.Hourly, 1, null, BoundaryType.EndBoundary).getTime();

                // Use at least seven days of usage, starting no earlier than the earliest available data
                long lastCycleDuration = Math.max(604800000L, getEndDate().getTime() - lastLoadTime.getTime());
                startDate = new Date(Math.max(earliestDate, end - lastCycleDuration));
                // Rounding down to the start of the day can make the window slightly longer than
                // computed above.
                startDate = CalendarUtils.getIntervalBoundary(startDate, IntervalTypeEnum.Daily, 1, null, BoundaryType.StartBoundary);

                String requestKey = startUsageDetail(startDate.getTime(), end, Arrays.asList(planConfig), UsageCategoryEnum.Data);
                pendingRequests.put(requestKey, planConfig);
                pendingPeriods.put(requestKey, SummaryPeriod.Forecast);
                // The duration covers exactly the span of the forecast request just sent.
                duration = end - startDate.getTime();
            }
            if (duration > 0)
            {
                summarySeries.addInterval(duration);
            }

            // Cleanup
            pendingRequests.remove(payload);
            pendingPeriods.remove(payload);
            onRequestsChanged();
        }
    }
//endregion

//region PlanMode Callbacks & Next Button Click Listener
    @Override
    public final void setPlanMode(PlanModeTypeEnum planModeType)
    {
        // Wifi opens the alignment screen only with a connected service; other modes open plan
        // configuration without that check.
        if (planModeType == PlanModeTypeEnum.Wifi)
        {
            startActivityIfAllowed(WifiAlignmentActivity.class);
        }
        else
        {
            Bundle bundle = new Bundle();
            bundle.putParcelable("planType", planModeType);
            startActivityWith(PlanConfigurationActivity.class, bundle);
        }
    }

    @Override
    public final void onCancel()
    {
        // Both dialog buttons mark the tip as viewed; cancel also opens Plans and Alarms when the
        // service is connected.
        markSummaryDialogViewed();
        startActivityIfAllowed(PlansAndAlarmsActivity.class);
    }

    private void startActivityIfAllowed(Class<? extends Activity> clazz)
    {
        if (isServiceConnected())
        {
            startActivityWith(clazz, null);
        }
    }

    private void startActivityWith(Class<? extends Activity> clazz, Bundle extras)
    {
        Intent intent = new Intent(this, clazz);
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        // With CLEAR_TOP, an existing instance of the target in the task has the activities above
        // it removed instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public final void onDone()
    {
        markSummaryDialogViewed();
    }

    private void markSummaryDialogViewed()
    {
        SharedPreferences.Editor editor = getSharedPreferences("mdm_preferences", MODE_PRIVATE).edit();
        editor.putBoolean("summary_dialog_viewed", true);
        // commit writes synchronously, so the flag is stored before the next computeTotals reads
        // it.
        editor.commit();
    }
//endregion
}
