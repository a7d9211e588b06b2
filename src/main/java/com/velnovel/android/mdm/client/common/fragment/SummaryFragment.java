/*
 * Shows a data-usage summary for one plan period: bytes used, remaining, forecast and used today,
 * a daily budget, a progress bar, and a row of date bubbles for cycle start, now and cycle end.
 * The two factory methods put the series and flags into the argument bundle. onViewCreated reads
 * them back, builds either the plan layout (progress bar plus days-left row) or the WiFi layout
 * (days-left row pinned to the bottom), binds the views, and calls populate when a series exists.
 * populate derives every figure and the plan status from the series, then sets texts, colors and
 * visibility; for WiFi it draws a pie of WiFi against mobile and roaming usage. setSeries and
 * updateSeries replace the data later, write it back into the arguments and repopulate once
 * attached, while bubble placement waits for the width that setValue receives.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.data.PlanStatus;
import com.velnovel.android.mdm.client.common.data.SummarySeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IntListener;
import com.velnovel.android.mdm.client.common.interfaces.PlanModeListener;
import com.velnovel.android.mdm.client.common.view.DateBubbleLineView;
import com.velnovel.android.mdm.client.common.view.PieChartDrawable;
import com.velnovel.android.mdm.client.common.view2.LocalizedDateFormat;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.BoundaryType;
import com.velnovel.android.mdm.common.util.CalendarUtils;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.wifidata.view.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as the IntListener of the date bubble line found in populate, taking the value passed to
 * setValue as the line width.
 */
public class SummaryFragment extends BaseFragment implements IntListener
{
    /**
     * Builds the variant for a mobile or roaming plan: the series goes under summarySeries and
     * isWiFi is false, so onViewCreated builds the plan layout with the progress bar.
     */
    public static SummaryFragment newInstance(SummarySeries summarySeries)
    {
        SummaryFragment summaryFragment = new SummaryFragment();
        Bundle args = new Bundle();
        args.putParcelable("summarySeries", summarySeries);
        args.putBoolean("isWiFi", false);
        summaryFragment.setArguments(args);

        return summaryFragment;
    }

    /**
     * Builds the WiFi variant from a list of series, each of which must be a SummarySeries because
     * it is cast without a check. Only the Wifi series is stored whole; from the Mobile and
     * Roaming series just the used byte count is kept for the pie chart. When a mode appears
     * twice, the later element overwrites the earlier one. A null list stores only the two flags,
     * so the view starts invisible.
     */
    public static SummaryFragment newWifiInstance(List<IUsageSeries> summarySeries, boolean isMobileAligned)
    {
        SummaryFragment summaryFragment = new SummaryFragment();
        Bundle args = new Bundle();
        args.putBoolean("isAlignedToMobile", isMobileAligned);
        args.putBoolean("isWiFi", true);
        if (summarySeries != null)
        {
            for (IUsageSeries series : summarySeries)
            {
                SummarySeries summary = (SummarySeries)series;
                switch (series.getMode())
                {
                    case Wifi: args.putParcelable("summarySeries", summary); break;
                    case Mobile: args.putLong("mobileUsage", summary.getUsed()); break;
                    case Roaming: args.putLong("roamingUsage", summary.getUsed()); break;
                }
            }
        }
        summaryFragment.setArguments(args);

        return summaryFragment;
    }
    /**
     * The series on screen; restored from the arguments in onViewCreated and replaced by setSeries
     * or updateSeries.
     */
    SummarySeries                                    series;
    /**
     * Bytes used by the mobile and roaming series, read only by the WiFi pie chart and its
     * percentage.
     */
    private long mobileUsage;

    private long roamingUsage;
    private boolean                             isAlignedToMobile;
    private LinearLayout                                    planContainer;
    private RelativeLayout                                  wifiContainer;
    private View                                            daysLeftView;
    private TextView                                        currentUsage;
    private TextView                                        currentUsageUnits;
    private TextView                                        cycleUsageDescription;
    private LinearLayout                                    remainingContainer;
    private TextView                                        remainingUsage;
    private TextView                                        remainingUsageUnits;
    private TextView                                        remainingUsageDescription;
    private TextView                                        daysLeft;
    private LinearLayout                                    forecastContainer;
    private TextView                                        forecastUsage;
    private TextView                                        forecastUsageUnits;
    private TextView                                        todaysUsage;
    private TextView                                        todaysUsageUnits;
    private TextView                                        todaysUsageDescription;
    private TextView                                        forecastUsageDescription;
    private LinearLayout                                    dailyBudgetContainer;
    private TextView                                        dailyBudget;
    private TextView                                        dailyBudgetUnits;
    private TextView                                        dailyBudgetDescription;
    private LinearLayout                                    daysLeftContainer;
    private TextView                                        monthStartText;
    private TextView                                        monthEndText;
    private TextView                                        leftBubble;
    private TextView                                        currentBubble;
    private TextView                                        rightBubble;
    private TextView configureButton;
    private TextView daysLeftSpecialText;
    /**
     * Share of the cycle still left (timeLeft over cycle length); updateDateBubbles sizes the
     * spacer from it.
     */
    private float timeFraction;
    /**
     * Together with overageFraction this splits the progress bar: the two add up to 1 once usage
     * passes the limit, otherwise overage is 0.
     */
    private float usageFraction;
    private float overageFraction;
    private Date                                            cycleEnd;
    private Date                                            cycleStart;
    /**
     * Milliseconds left in the cycle when set in populate, then replaced by the rounded count of
     * minutes, hours or days shown in the bubble.
     */
    private long timeLeft;
    private long todayUsage;
    private long                                            remainingBytes;
    private long                                            forecastBytes;
    private long usedBytes;
    private List<Integer>  pieColors;
    LinearLayout topContainer;

    GestureDetector gestureDetector;
    PlanModeListener listener;
    private LinearLayout unlimitedContainer;
    /**
     * Theme attribute for the progress bar and configure button color; Mobile has its own, and
     * every other mode gets the roaming one.
     */
    private int progressColorAttr;
    /**
     * Width stored by setValue; it stays 0 until then, which keeps updateDateBubbles idle.
     */
    private int lineWidth;
    /**
     * Pixel size of one bubble, chosen on each updateDateBubbles call by whether any bubble text
     * is longer than two characters.
     */
    private int bubbleSize;
    /**
     * Width of the days-left label captured in setValue, used to centre the label under the
     * current bubble.
     */
    private int daysLeftWidth;

    /**
     * Result of the status checks in populate; selects the per-status branch of its switch.
     */
    private PlanStatus planStatus;

    private View rootView;
    private View progressBar;
    static Point touchDownPoint;
    static Point lastTouchPoint;
    private View progressBarAmount;
    private View progressBarOverage;
    private LinearLayout progressContainer;
    private View wifiView;
    private ImageView wifiImage;
    private TextView wifiText;
    private PieChartDrawable pieChart;
    private boolean isUnlimited;
    /**
     * Limit read from the first config's getBytesUsed; -1 is treated as unlimited by the status
     * checks and the layout.
     */
    private long planLimit;
    private Resources resources;
    private LayoutInflater inflater;

    /**
     * Only inflates the root layout and caches the resources, the inflater and the three pie
     * colors; all view lookup waits for onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.resources = getResources();
        this.inflater = inflater;
        this.pieColors = new ArrayList<Integer>();
        // Colors are added in the same order as the pie values built in populate: WiFi first, then
        // the slices for mobile and roaming.
        this.pieColors.add(getThemeColor(R.attr.summary_pie_chart_wifi));
        this.pieColors.add(getThemeColor(R.attr.summary_pie_chart_other1));
        this.pieColors.add(getThemeColor(R.attr.summary_pie_chart_other2));
        this.pieColors = pieColors;
        this.rootView = inflater.inflate(R.layout.summary, container, false);
        return rootView;
    }

    /**
     * Restores the series from the arguments, both on first creation and after recreation. isWiFi is
     * always taken from the arguments, so it survives recreation only because setSeries and
     * updateSeries write it there.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.series = (SummarySeries)getArguments().getParcelable("summarySeries");
        // Mobile and roaming usage and the alignment flag are read only for a WiFi series.
        if (series != null && series.getMode() == PlanModeTypeEnum.Wifi)
        {
            mobileUsage = getArguments().getLong("mobileUsage");
            roamingUsage = getArguments().getLong("roamingUsage");
            isAlignedToMobile = getArguments().getBoolean("isAlignedToMobile");
        }
        boolean isWiFi = getArguments().getBoolean("isWiFi");

        // The WiFi layout gets the days-left row pinned to the bottom of the wifi container and no
        // progress bar, so progressBar stays null and the progress views below are not looked up.
        // Without a series the container stays invisible until populate shows it.
        if (isWiFi)
        {
            wifiContainer = (RelativeLayout) rootView.findViewById(R.id.wifi);
            daysLeftView = inflater.inflate(R.layout.summary_days_left, wifiContainer, false);
            LinearLayout wifiDaysLeft = (LinearLayout)daysLeftView.findViewById(R.id.days_left_container);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            wifiDaysLeft.setLayoutParams(params);
            wifiContainer.addView(daysLeftView);
            if (series == null)
            {
                wifiContainer.setVisibility(View.INVISIBLE);
            }
            else
            {
                wifiContainer.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Plan layout: progress bar above the days-left row. populate relies on planContainer,
            // progressBar and the progress views found here for any non-WiFi series.
            planContainer = (LinearLayout) rootView.findViewById(R.id.plan);
            progressBar = inflater.inflate(R.layout.summary_progress_bar, planContainer, false);
            daysLeftView = inflater.inflate(R.layout.summary_days_left, planContainer, false);
            planContainer.addView(progressBar);
            planContainer.addView(daysLeftView);

            if (series == null)
            {
                planContainer.setVisibility(View.INVISIBLE);
            }
            else
            {
                planContainer.setVisibility(View.VISIBLE);
            }
        }
        // Both variants share these views in the root layout; the bubble and days-left views come
        // from daysLeftView, which each branch inflated.
        currentUsage = (TextView)rootView.findViewById(R.id.currentUsage);
        currentUsageUnits = (TextView)rootView.findViewById(R.id.currentUsageUnits);
        cycleUsageDescription = (TextView)rootView.findViewById(R.id.cycleUsageDescription);
        remainingContainer = (LinearLayout)rootView.findViewById(R.id.remainingUsageContainer);
        remainingUsage = (TextView)rootView.findViewById(R.id.remainingUsage);
        remainingUsageUnits = (TextView)rootView.findViewById(R.id.remainingUsageUnits);
        remainingUsageDescription = (TextView)rootView.findViewById(R.id.remainingUsageDescription);
        configureButton = (TextView)rootView.findViewById(R.id.configure_button);

        // Only the plan layout has a progress bar.
        if (progressBar != null)
        {
            unlimitedContainer = (LinearLayout)progressBar.findViewById(R.id.unlimitedContainer);
            progressContainer = (LinearLayout)progressBar.findViewById(R.id.progressContainer);
            progressBarAmount = progressBar.findViewById(R.id.progress_bar_amount);
            progressBarOverage = progressBar.findViewById(R.id.progress_bar_amount_overage);
        }

        daysLeftContainer = (LinearLayout)daysLeftView.findViewById(R.id.days_left_container);
        daysLeft = (TextView)daysLeftView.findViewById(R.id.days_left);
        daysLeftSpecialText = (TextView)daysLeftView.findViewById(R.id.days_left_special_case);
        leftBubble = (TextView)daysLeftView.findViewById(R.id.left_bubble);
        monthStartText = (TextView)daysLeftView.findViewById(R.id.date_month_start);
        currentBubble = (TextView)daysLeftView.findViewById(R.id.current_date_bubble);
        rightBubble = (TextView)daysLeftView.findViewById(R.id.right_bubble);
        monthEndText = (TextView)daysLeftView.findViewById(R.id.date_month_end);

        forecastContainer = (LinearLayout)rootView.findViewById(R.id.forecastUsageContainer);
        forecastUsage = (TextView)rootView.findViewById(R.id.forecastUsage);
        forecastUsageUnits = (TextView)rootView.findViewById(R.id.forecastUsageUnits);
        forecastUsageDescription = (TextView)rootView.findViewById(R.id.forecastUsageDescription);

        todaysUsage = (TextView)rootView.findViewById(R.id.todaysUsage);
        todaysUsageUnits = (TextView)rootView.findViewById(R.id.todaysUsageUnits);
        todaysUsageDescription = (TextView)rootView.findViewById(R.id.todaysUsageDescription);

        dailyBudgetContainer = (LinearLayout)rootView.findViewById(R.id.dailyBudgetContainer);
        dailyBudget = (TextView)rootView.findViewById(R.id.dailyBudget);
        dailyBudgetUnits = (TextView)rootView.findViewById(R.id.dailyBudgetUnits);
        dailyBudgetDescription = (TextView)rootView.findViewById(R.id.dailyBudgetDescription);

        // Without a series the views stay empty; populate runs later from setSeries or
        // updateSeries.
        if (series != null)
        {
            populate();
        }
    }

    /**
     * The activity becomes the listener when it implements PlanModeListener; otherwise listener is
     * null, so any code using it must allow for null.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            listener = (PlanModeListener)activity;
        }
        catch (final ClassCastException e)
        {
            this.listener = null;
        }
    }

    /**
     * Formats the byte count and splits the text at spaces, showing the first part as the number
     * and the second as the unit. The formatted text must contain a space, or reading parts[1]
     * throws.
     */
    private void setUsageText(long amount, TextView usage, TextView units)
    {
        String usageText = DataFormatter.formatBytes(getActivity(), amount);
        String[] parts = usageText.split(" ");
        usage.setText(parts[0]);
        units.setText(parts[1]);
    }

    /**
     * Recomputes every figure from series and rewrites texts, colors and visibility. It can run
     * many times on the same views, so the plan branch first resets everything to the on-track
     * look and the status switch then changes only what differs.
     */
    private void populate()
    {
        if (series.getMode() == PlanModeTypeEnum.Mobile)
        {
            progressColorAttr = R.attr.summary_progress_bar_mobile;
        }
        else
        {
            progressColorAttr = R.attr.summary_progress_bar_roaming;
        }
        configureButton.setTextColor(getThemeColor(progressColorAttr));

        // A new gesture detector and touch listener are attached to the top container on every
        // call, replacing the previous ones.
        gestureDetector = new GestureDetector(new SummaryGestureListener(this));
        topContainer = (LinearLayout)rootView.findViewById(R.id.top_container);
        topContainer.setOnTouchListener(new SummaryTouchListener(this));

        // Only the first config drives the limit, the status and the recurring checks.
        PlanConfig planConfig = series.getFirstConfig();
        planLimit = planConfig.getBytesUsed();
        // Unlimited needs a -1 limit, an active config and a non-WiFi plan mode; an inactive
        // config is handled as Unconfigured whatever its limit.
        isUnlimited = planLimit == -1 && planConfig.isActive() && planConfig.getPlanMode() != PlanModeTypeEnum.Wifi;
        usedBytes = series.getUsed();

        // Negative when usage is over the limit; for InOverage it is flipped further down so the
        // overage amount shows.
        remainingBytes = planLimit - usedBytes;
        // Forecast adds the series' weighted ratio multiplied by the remaining duration to the
        // bytes used so far.
        forecastBytes = (long)(usedBytes + (series.getDuration() * series.computeWeightedRatio()));
        timeLeft = series.getDuration();
        cycleStart = series.getStartBoundary();
        // One millisecond before the end boundary, so an end boundary at the very start of a day
        // is shown as the previous day, the cycle's last one.
        cycleEnd = new Date(series.getEndBoundary().getTime() - 1);
        todayUsage = series.getSecondary();
        long timeTotal = series.getEndBoundary().getTime() - series.getStartBoundary().getTime();
        // Share of the cycle remaining, e.g. 5 days left of 20 gives 0.25.
        timeFraction = ((float)timeLeft) / timeTotal;
        float usedRatio = ((float)series.getUsed()) / planLimit;
        // Past the limit, the bar is rescaled so that all used bytes fill its width: 1.5 GB
        // against 1 GB gives usedRatio 1.5, usageFraction 0.667 and overageFraction 0.333.
        if (usedRatio > 1)
        {
            usageFraction = 1.0f / usedRatio;
            overageFraction = 1.0f - usageFraction;
        }
        else
        {
            usageFraction = usedRatio;
            overageFraction = 0;
        }
        // The checks run in order and each later match overrides the earlier ones, so precedence
        // is Expired, then NotStarted, then InOverage, then OverForecast, else OnTrack. A -1 limit
        // never triggers the two usage checks.
        if (series.getFirstConfig().isActive())
        {
            planStatus = PlanStatus.OnTrack;
            if (forecastBytes > planLimit && planLimit != -1)
            {
                planStatus = PlanStatus.OverForecast;
            }
            if (series.getUsed() > planLimit && planLimit != -1)
            {
                planStatus = PlanStatus.InOverage;
            }
            // A config end date still in the future marks the plan as not started; the NotStarted
            // branch below counts down to that same date.
            if (series.getFirstConfig().getEndDate().after(new Date()))
            {
                planStatus = PlanStatus.NotStarted;
            }
            // Only non-recurring configs can expire.
            if (CalendarUtils.getExpiryDate(series.getFirstConfig()).before(new Date()) && !series.getFirstConfig().isRecurring())
            {
                planStatus = PlanStatus.Expired;
            }
        }
        else
        {
            planStatus = PlanStatus.Unconfigured;
        }

        setUsageText(usedBytes, currentUsage, currentUsageUnits);
        todaysUsageDescription.setText(resources.getString(R.string.Summary_Usage_UsedToday));
        setUsageText(todayUsage, todaysUsage, todaysUsageUnits);

        //determine the correct day numbers for the days left graphic
        monthStartText.setText(LocalizedDateFormat.getDateFormat("MMM").format(cycleStart).toUpperCase());
        leftBubble.setText(LocalizedDateFormat.getDateFormat("d").format(cycleStart));
        monthEndText.setText(LocalizedDateFormat.getDateFormat("MMM").format(cycleEnd).toUpperCase());
        rightBubble.setText(LocalizedDateFormat.getDateFormat("d").format(cycleEnd));
        //determine the correct time left text to be displayed
        int timeLeftResource = R.string.Summary_Plan_PluralDaysLeft;
        // Thresholds: up to 1 minute shows a fixed 1 with the single-minute text; up to 90 minutes
        // counts minutes; up to 24 hours counts hours; anything longer keeps the plural-days text.
        if (timeLeft <= 60000L)
        {
            timeLeftResource =  R.string.Summary_Plan_SingleMinuteLeft;
            currentBubble.setText(String.valueOf(1));
        }
        else
        {
            long unitsOver ;
            if (timeLeft <= 5400000L)
            {
                unitsOver = 60000L ;
                timeLeftResource = R.string.Summary_Plan_PluralMinutesLeft;
            }
            else if (timeLeft <= 86400000L)
            {
                unitsOver = 3600000L;
                timeLeftResource = R.string.Summary_Plan_PluralHoursLeft;
            }
            else
            {
                unitsOver = 86400000L;
            }

            // round the time left up to whole units
            timeLeft = (timeLeft + unitsOver - 1) / unitsOver;
            // After rounding up, 61 minutes (3,660,000 ms) shows 61 and 2.5 days (216,000,000 ms)
            // shows 3; from here timeLeft holds those units, not milliseconds.
            currentBubble.setText(String.valueOf(timeLeft));
        }
        daysLeft.setText(resources.getString(timeLeftResource));
        // Has effect only once setValue has stored a width; the listener is registered just below,
        // and setValue then repositions the bubbles.
        updateDateBubbles();
        DateBubbleLineView dateBubbleLine = (DateBubbleLineView)daysLeftView.findViewById(R.id.date_bubble_line);
        dateBubbleLine.setListener(this);

        forecastUsageDescription.setText(resources.getString(R.string.Summary_Usage_Forecast));
        setUsageText(forecastBytes, forecastUsage, forecastUsageUnits);
        // Plan branch, used for mobile and roaming series.
        if (series.getMode() != PlanModeTypeEnum.Wifi )
        {
            planContainer.setVisibility(View.VISIBLE);
            View spacer1 = rootView.findViewById(R.id.spacer_one);
            View spacer2 = rootView.findViewById(R.id.spacer_two);
            // A -1 limit lets the plan container fill its parent, hides both spacers and gives the
            // progress bar weight 1 so it takes the leftover space. A real limit wraps content and
            // resets the amount bar before setProgressBar gives it its weight.
            if (series.getFirstConfig().getBytesUsed() == -1)
            {
                planContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                spacer1.setVisibility(View.GONE);
                spacer2.setVisibility(View.GONE);
                progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
            }
            else
            {
                planContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                progressBarAmount.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                spacer1.setVisibility(View.VISIBLE);
                spacer2.setVisibility(View.VISIBLE);
            }
            // Flipping the negative remainder shows how far usage is over the limit.
            if (planStatus == PlanStatus.InOverage)
            {
                remainingBytes *= -1;
            }
            setUsageText(remainingBytes, remainingUsage, remainingUsageUnits);

            //determine the daily budget
            final Date startDate = series.getStartDate();
            // The budget spreads what was left at the start of today over the rest of the cycle.
            // premiumStart and premiumEnd clamp the daily boundary returned for startDate, and
            // that boundary plus one day, to the series bounds. premiumSpan divides that slice by
            // the time from premiumStart to the end of the remaining duration.
            Date premiumStartDate = CalendarUtils.getIntervalBoundary(startDate, IntervalTypeEnum.Daily, 1, null, BoundaryType.StartBoundary);
            long premiumStart = Math.max(premiumStartDate.getTime(), series.getStartBoundary().getTime());
            long premiumEnd = Math.min(premiumStartDate.getTime() + 86400000L, series.getEndBoundary().getTime());
            float premiumSpan = (float) (premiumEnd - premiumStart) / (startDate.getTime() - premiumStart + series.getDuration());
            // Example: limit 10,000 MB, used 3,000 MB, 200 MB today and premiumSpan 0.1 give
            // (10,000 − 2,800) × 0.1 − 200 = 520 MB left for today; with 900 MB used today it is
            // 790 − 900 = −110.
            long adjustedBudget = (long)((float) (planLimit - (usedBytes - todayUsage)) * premiumSpan) - todayUsage;

            // A negative budget means today's share is spent; the amount is shown as a magnitude
            // in both cases, so −110 appears as 110 in warning colors.
            if (adjustedBudget < 0)
            {
                dailyBudgetDescription.setText(resources.getString(R.string.Summary_BudgetExceeded));
                dailyBudgetDescription.setTextColor(getThemeColor(R.attr.data_warning));
                dailyBudget.setTextColor(getThemeColor(R.attr.data_warning));
                dailyBudgetUnits.setTextColor(getThemeColor(R.attr.data_warning));
            }
            else
            {
                dailyBudgetDescription.setText(resources.getString(R.string.Summary_BudgetRemaining));
                dailyBudgetDescription.setTextColor(getThemeColor(R.attr.text_auxiliary));
                dailyBudget.setTextColor(getThemeColor(R.attr.text_color));
                dailyBudgetUnits.setTextColor(getThemeColor(R.attr.text_color));
            }
            setUsageText(Math.abs(adjustedBudget), dailyBudget, dailyBudgetUnits);

            // Reset to the on-track state before the status switch.
            setProgressBar(progressBarAmount, getThemeColor(progressColorAttr), usageFraction);
            progressContainer.setVisibility(View.VISIBLE);
            daysLeftContainer.setVisibility(View.VISIBLE);
            remainingContainer.setVisibility(View.VISIBLE);
            forecastContainer.setVisibility(View.VISIBLE);
            dailyBudgetContainer.setVisibility(View.VISIBLE);
            currentBubble.setVisibility(View.VISIBLE);
            daysLeft.setVisibility(View.VISIBLE);
            configureButton.setVisibility(View.GONE);
            daysLeftSpecialText.setVisibility(View.GONE);
            // The overage bar is hidden by default and shown only for InOverage.
            if (progressBarOverage != null)
            {
                progressBarOverage.setVisibility(View.GONE);
            }
            unlimitedContainer.setVisibility(View.GONE);
            setForecastColor(getThemeColor(R.attr.data_on_track));
            setRemainingColor(getThemeColor(R.attr.data_on_track));
            remainingUsageDescription.setTextColor(getThemeColor(R.attr.text_auxiliary));
            forecastUsageDescription.setTextColor(getThemeColor(R.attr.text_auxiliary));
            daysLeft.setTextColor(getThemeColor(R.attr.summary_days_remaining));

            // Unlimited plans swap the bar, the remaining amount and the budget for the unlimited
            // icon, tinted with the text color.
            if (isUnlimited)
            {
                dailyBudgetContainer.setVisibility(View.GONE);
                progressContainer.setVisibility(View.GONE);
                remainingContainer.setVisibility(View.GONE);
                unlimitedContainer.setVisibility(View.VISIBLE);
                ((ImageView)progressBar.findViewById(R.id.unlimitedIcon)).setColorFilter(getThemeColor(R.attr.text_color));
            }
            switch (planStatus)
            {
                // NotStarted and Expired hide the current bubble, the days-left label, the
                // remaining amount and the budget, and rewrite the month labels and bubble dates.
                case NotStarted:
                case Expired:
                    updateDateBubbles();
                    currentBubble.setVisibility(View.INVISIBLE);
                    daysLeft.setVisibility(View.GONE);
                    if (planStatus == PlanStatus.NotStarted)
                    {
                        //calculate days, hours, and minutes till plan start
                        Date endDate = series.getFirstConfig().getEndDate();
                        // Each count is truncated and then increased by 1. So 30 hours left gives
                        // days 2 and hours 31 and picks the days text; 2 hours gives hours 3 and
                        // minutes 121 and picks hours; 30 minutes gives hours 1 and minutes 31 and
                        // picks minutes.
                        Date currentDate = new Date();
                        Calendar endCalendar = Calendar.getInstance();
                        endCalendar.setTime(endDate);
                        Calendar currentCalendar = Calendar.getInstance();
                        currentCalendar.setTime(currentDate);
                        long timeDiff = endCalendar.getTimeInMillis() - currentCalendar.getTimeInMillis();
                        int days = (int)(timeDiff / 86400000L) + 1;
                        int hours = (int)(timeDiff / 3600000L) + 1;
                        int minutes = (int)(timeDiff / 60000L) + 1;
                        String daysTill;
                        if (hours >= 24)
                        {
                            // The one-day text appears when 23 to 24 hours remain, where hours
                            // reaches 24 but days is still 1.
                            daysTill = (days == 1) ? resources.getString(R.string.Summary_Plan_OneDayTillPlanStart)
                                    : String.format(resources.getString(R.string.Summary_Plan_DaysTillPlanStart), days);
                        }
                        else if (minutes >= 90)
                        {
                            daysTill = (hours == 1) ? resources.getString(R.string.Summary_Plan_OneHourTillPlanStart)
                                    : String.format(resources.getString(R.string.Summary_Plan_HoursTillPlanStart), hours);
                        }
                        else
                        {
                            daysTill = (minutes == 1) ? resources.getString(R.string.Summary_Plan_OneMinuteTillPlanStart)
                                    : String.format(resources.getString(R.string.Summary_Plan_MinutesTillPlanStart), minutes);
                        }

                        daysLeftSpecialText.setText(daysTill);
                        daysLeftSpecialText.setVisibility(View.VISIBLE);
                        daysLeftSpecialText.setTextColor(getThemeColor(R.attr.data_on_track));
                    }
                    else if (planStatus == PlanStatus.Expired)
                    {
                        // Both labels get the expired text in the overage color, but the days-left
                        // label stays hidden from above, so only the special text is visible.
                        daysLeft.setText(resources.getString(R.string.Summary_Plan_Expired));
                        daysLeft.setTextColor(getThemeColor(R.attr.data_overage));
                        daysLeftSpecialText.setVisibility(View.VISIBLE);
                        daysLeftSpecialText.setText(resources.getString(R.string.Summary_Plan_Expired));
                        daysLeftSpecialText.setTextColor(getThemeColor(R.attr.data_overage));
                    }
                    monthStartText.setText(LocalizedDateFormat.getDateFormat("MMM").format(cycleStart).toUpperCase());
                    leftBubble.setText(LocalizedDateFormat.getDateFormat("d").format(cycleStart));
                    monthEndText.setText(LocalizedDateFormat.getDateFormat("MMM").format(cycleEnd).toUpperCase());
                    rightBubble.setText(LocalizedDateFormat.getDateFormat("d").format(cycleEnd));
                    remainingContainer.setVisibility(View.GONE);
                    dailyBudgetContainer.setVisibility(View.GONE);
                    cycleUsageDescription.setText(resources.getString(R.string.Summary_Usage_UsedThisCycle));
                    break;
                // An inactive config shows only the usage figures and the configure button.
                case Unconfigured:
                    progressContainer.setVisibility(View.GONE);
                    remainingContainer.setVisibility(View.GONE);
                    dailyBudgetContainer.setVisibility(View.GONE);
                    daysLeftContainer.setVisibility(View.GONE);
                    configureButton.setVisibility(View.VISIBLE);
                    cycleUsageDescription.setText(resources.getString(R.string.Summary_Usage_UsedThisMonth));
                    break;
                // Recurring configs are described as a cycle, one-off configs as a period.
                case OnTrack:
                    remainingUsageDescription.setText(resources.getString(R.string.Summary_PlanRemainingAmount));
                    if (!series.getFirstConfig().isRecurring())
                    {
                        cycleUsageDescription.setText(resources.getString(R.string.Summary_Usage_UsedThisPeriod));
                    }
                    else
                    {
                        cycleUsageDescription.setText(resources.getString(R.string.Summary_Usage_UsedThisCycle));
                    }
                    break;
                // Over the forecast, only the forecast figures and their caption turn to the
                // warning color.
                case OverForecast:
                    if (!series.getFirstConfig().isRecurring())
                    {
                        cycleUsageDescription.setText(resources.getString(R.string.Summary_Usage_UsedThisPeriod));
                    }
                    else
                    {
                        cycleUsageDescription.setText(resources.getString(R.string.Summary_Usage_UsedThisCycle));
                    }
                    remainingUsageDescription.setText(resources.getString(R.string.Summary_PlanRemainingAmount));
                    setForecastColor(getThemeColor(R.attr.data_warning));
                    forecastUsageDescription.setTextColor(getThemeColor(R.attr.data_warning));
                    break;
                // In overage the bar is split into the used part in the mode color and the overage
                // part in the overage color, weighted by usageFraction and overageFraction.
                case InOverage:
                    if (!series.getFirstConfig().isRecurring())
                    {
                        cycleUsageDescription.setText(resources.getString(R.string.Summary_Usage_UsedThisPeriod));
                    }
                    else
                    {
                        cycleUsageDescription.setText(resources.getString(R.string.Summary_Usage_UsedThisCycle));
                    }
                    remainingUsageDescription.setText(resources.getString(R.string.Summary_Usage_Overage));
                    setRemainingColor(getThemeColor(R.attr.data_overage));
                    setForecastColor(getThemeColor(R.attr.data_overage));
                    remainingUsageDescription.setTextColor(getThemeColor(R.attr.data_overage));
                    forecastUsageDescription.setTextColor(getThemeColor(R.attr.data_overage));
                    progressBarOverage.setVisibility(View.VISIBLE);
                    int mode =  (series.getMode() == PlanModeTypeEnum.Mobile) ? R.attr.summary_progress_bar_mobile
                            : R.attr.summary_progress_bar_roaming;
                    setProgressBar(progressBarAmount, getThemeColor(mode), usageFraction);
                    setProgressBar(progressBarOverage, getThemeColor(R.attr.data_overage), overageFraction);
                    break;
            }
        }
        else
        {
            // WiFi branch: no remaining amount, budget or progress bar; the caption depends on
            // isAlignedToMobile.
            wifiContainer.setVisibility(View.VISIBLE);
            if (isAlignedToMobile)
            {
                cycleUsageDescription.setText(resources.getString(R.string.Summary_Usage_UsedThisCycle));
            }
            else
            {
                cycleUsageDescription.setText(resources.getString(R.string.Summary_Usage_UsedThisMonth));
            }
            remainingContainer.setVisibility(View.GONE);
            dailyBudgetContainer.setVisibility(View.GONE);
            // The WiFi pie view is inflated and added once, then reused on later populate calls.
            if (wifiView == null)
            {
                RelativeLayout wifi = (RelativeLayout) rootView.findViewById(R.id.wifi);
                wifiView = inflater.inflate(R.layout.summary_wifi, wifi, false);
                wifiImage = (ImageView)wifiView.findViewById(R.id.imageView);
                wifiText = (TextView)wifiView.findViewById(R.id.wifi_text);
                wifi.setVisibility(View.VISIBLE);
                wifi.addView(wifiView);
            }

            // Values follow the pieColors order: WiFi, mobile, roaming.
            List<Double> values = new ArrayList<Double>();
            values.add((double) series.getUsed());
            values.add((double) mobileUsage);
            values.add((double) roamingUsage);
            // WiFi share of all three, e.g. 2 GB WiFi with 1 GB mobile and 1 GB roaming gives 0.5,
            // shown as 50%. The percentage is truncated; with all three at zero the float division
            // gives NaN, which the int cast turns into 0%.
            float fraction = (float) series.getUsed() / (series.getUsed() + mobileUsage + roamingUsage);
            pieChart = new PieChartDrawable();
            pieChart.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.summary_pie_chart_stroke_width));
            pieChart.setBorderColor(getThemeColor(R.attr.app_background));
            pieChart.setColors(pieColors);
            String fractionString = String.valueOf((int) (fraction * 100)) + "%";
            wifiImage.setImageDrawable(pieChart);
            String wifiTitle = resources.getString(R.string.Title_WiFi);
            // Title and percentage go on two lines, the title in the auxiliary color and the
            // percentage in the main text color.
            SpannableString descriptionText = new SpannableString(wifiTitle + "\n" + fractionString);
            descriptionText.setSpan(new ForegroundColorSpan(getThemeColor(R.attr.text_auxiliary)), 0, wifiTitle.length(), 0);
            descriptionText.setSpan(new ForegroundColorSpan(getThemeColor(R.attr.text_color)), wifiTitle.length(),  descriptionText.length(), 0);
            wifiText.setText(descriptionText);
            wifiImage.setImageDrawable(pieChart );
            pieChart.setValues(values);
            // When rotateTo reports a nonzero angle, the start angle is set to -90 and the image
            // is asked to redraw the drawable.
            double angle = pieChart.rotateTo(0);
            ImageView image = wifiImage;
            if (angle != 0.0 )
            {
                pieChart.setStartAngle(-90);
                image.invalidateDrawable(pieChart);
            }
        }
    }

    /**
     * Applies the given color to the forecast number and unit; callers pass the warning and
     * overage colors as well as the on-track one.
     */
    private void setForecastColor(int dataOnTrack)
    {
        forecastUsageUnits.setTextColor(dataOnTrack);
        forecastUsage.setTextColor(dataOnTrack);
    }

    private void setRemainingColor(int dataOnTrack)
    {
        remainingUsage.setTextColor(dataOnTrack);
        remainingUsageUnits.setTextColor(dataOnTrack);

    }

    /**
     * Sizes a bar segment by layout weight: zero width with weight 100 × amount, so amounts 0.667
     * and 0.333 give weights 66.7 and 33.3 and share the row in that ratio.
     */
    private static void setProgressBar(View progress, int color, float amount)
    {
        progress.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 100 * amount));
        progress.setBackgroundColor(color);
    }

    /**
     * Picks bubble size and backgrounds, sizes the spacer from the time fraction, and aligns the
     * days-left label under the current bubble. Does nothing while lineWidth is 0.
     */
    private void updateDateBubbles()
    {
        if (lineWidth > 0)
        {
            int bubbleResource ;
            // Any bubble text longer than two characters, such as a three-digit count, switches
            // all three bubbles to the large background and size.
            if (leftBubble.length() > 2 || rightBubble.length() > 2 || currentBubble.length() > 2)
            {
                int bubbleSelected ;
                switch (series.getMode())
                {
                    case Mobile:
                        bubbleSelected = R.attr.mobile_custom_date_circle_selected_large;
                        break;
                    case Roaming:
                        bubbleSelected = R.attr.roaming_custom_date_circle_selected_large;
                        break;
                    case Wifi: default:
                        bubbleSelected = R.attr.wifi_custom_date_circle_selected_large;
                        break;
                }
                // The large plain bubble is a drawable resource, read with getDrawable; the small
                // one in the other branch is a theme attribute, read with getThemeDrawable.
                bubbleResource = R.drawable.custom_date_circle_large;
                bubbleSize = resources.getDimensionPixelSize(R.dimen.date_bubble_circle_size_large);
                // setBackground exists from Jelly Bean on; older releases need
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN)
                {
                    leftBubble.setBackground(resources.getDrawable(bubbleResource));
                    currentBubble.setBackground(getThemeDrawable(bubbleSelected));
                    rightBubble.setBackground(resources.getDrawable(bubbleResource));
                }
                else
                {
                    leftBubble.setBackgroundDrawable(resources.getDrawable(bubbleResource));
                    currentBubble.setBackgroundDrawable(getThemeDrawable(bubbleSelected));
                    rightBubble.setBackgroundDrawable(resources.getDrawable(bubbleResource));
                }
            }
            else
            {
                int bubbleSelected;
                switch (series.getMode())
                {
                    case Mobile:
                        bubbleSelected = R.attr.mobile_custom_date_circle_selected;
                        break;
                    case Roaming:
                        bubbleSelected = R.attr.roaming_custom_date_circle_selected;
                        break;
                    case Wifi: default:
                        bubbleSelected = R.attr.wifi_custom_date_circle_selected;
                        break;
                }
                bubbleResource = R.attr.custom_date_circle;
                bubbleSize = resources.getDimensionPixelSize(R.dimen.date_bubble_circle_size);
                if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN)
                {
                    leftBubble.setBackground(getThemeDrawable(bubbleResource));
                    rightBubble.setBackground(getThemeDrawable(bubbleResource));
                    currentBubble.setBackground(getThemeDrawable(bubbleSelected));
                }
                else
                {
                    series.getMode().ordinal();
                    leftBubble.setBackgroundDrawable(getThemeDrawable(bubbleResource));
                    currentBubble.setBackgroundDrawable(getThemeDrawable(bubbleSelected));
                    rightBubble.setBackgroundDrawable(getThemeDrawable(bubbleResource));
                }
            }
            View spacer = daysLeftView.findViewById(R.id.date_bubble_spacer);
            int bubbleLineSize = lineWidth + bubbleSize;
            // Spacer width grows with the elapsed part of the cycle and is clamped to keep two
            // bubble sizes at each end. A line width of 300 and a bubble of 40 give 340:
            // timeFraction 0.25 gives 255, which is kept; 0 gives 340, cut to 260; 0.95 gives 17,
            // raised to 80.
            int spacerWidth = (int) (bubbleLineSize * (1.0F - timeFraction));
            if (spacerWidth < bubbleSize * 2)
            {
                spacerWidth = bubbleSize * 2;
            }
            else if (spacerWidth > bubbleLineSize - bubbleSize * 2)
            {
                spacerWidth = bubbleLineSize - bubbleSize * 2;
            }
            // Default placement: the label below the current bubble, aligned to its left edge.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.current_date_bubble);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.current_date_bubble);
            daysLeft.setLayoutParams(params);

            // leftPosition is the margin that centres the label under the bubble; a 100 px label
            // and 40 px bubble give −30. With spacer 255 and total 340, the first test (40 + 255 −
            // 340 = −45 above −30?) and the second (−215 above −30?) both fail, so the label is
            // centred. A 140 px label gives −50, and −45 > −50 aligns it to the parent's right.
            int leftPosition = (int) ((daysLeftWidth - bubbleSize) * -0.5);
            int daysLeftLeftPosition = (spacerWidth - bubbleSize) * -1;
            if (bubbleSize + spacerWidth - bubbleLineSize > leftPosition)
            {
                params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.current_date_bubble);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                daysLeft.setLayoutParams(params);
            }
            else if (daysLeftLeftPosition > leftPosition)
            {
                ViewGroup.MarginLayoutParams daysLeftParams = (ViewGroup.MarginLayoutParams) daysLeft.getLayoutParams();
                daysLeftParams.setMargins(-bubbleSize, 0, 0, 0);
            }
            else
            {
                ViewGroup.MarginLayoutParams daysLeftParams = (ViewGroup.MarginLayoutParams) daysLeft.getLayoutParams();
                daysLeftParams.setMargins(leftPosition, 0, 0, 0);
            }
            ViewGroup.MarginLayoutParams lineParams = (ViewGroup.MarginLayoutParams) ((DateBubbleLineView)daysLeftView.findViewById(R.id.date_bubble_line)).getLayoutParams();
            lineParams.setMargins(0, bubbleSize / 2, 0, 0);
            RelativeLayout.LayoutParams spacerLayoutParams = new RelativeLayout.LayoutParams(spacerWidth, 0);
            spacerLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT);
            spacer.setLayoutParams(spacerLayoutParams);
        }
    }



    /**
     * Shows a mobile or roaming series. Writing it and isWiFi false into the arguments lets
     * onViewCreated restore it after recreation; populate runs here only while the fragment is
     * added, otherwise onViewCreated calls it.
     */
    public final void setSeries(SummarySeries series)
    {
        this.series = series;
        getArguments().putParcelable("summarySeries", series);
        getArguments().putBoolean("isWiFi", false);
        if (isAdded())
        {
            populate();
        }
    }

    /**
     * WiFi counterpart of setSeries. Each element is cast to SummarySeries. Only a Wifi element
     * replaces the shown series, so a list without one keeps the previous series, while Mobile and
     * Roaming elements update the pie's byte counts. All values go back into the arguments for
     * recreation.
     */
    public final void updateSeries(List<IUsageSeries> series, boolean isMobileAligned)
    {
        this.isAlignedToMobile = isMobileAligned;
        for (IUsageSeries aSeries : series)
        {
            SummarySeries summarySeries = (SummarySeries) aSeries;
            switch (aSeries.getMode())
            {
                case Mobile: this.mobileUsage = summarySeries.getUsed(); break;
                case Roaming: this.roamingUsage = summarySeries.getUsed(); break;
                case Wifi: this.series = summarySeries; break;
            }
        }
        getArguments().putParcelable("summarySeries", this.series);
        getArguments().putLong("mobileUsage", mobileUsage);
        getArguments().putLong("roamingUsage", roamingUsage);
        getArguments().putBoolean("isAlignedToMobile", isAlignedToMobile);
        getArguments().putBoolean("isWiFi", true);
        if (isAdded())
        {
            populate();
        }
    }
    /**
     * Callback registered on the date bubble line in populate: stores the value as the line width
     * and the days-left label's current width, then repositions the bubbles.
     */
    @Override
    public final void setValue(int value)
    {
        this.lineWidth = value;
        this.daysLeftWidth = daysLeft.getWidth();
        updateDateBubbles();
    }
}
