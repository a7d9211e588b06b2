/*
 * Keeps three usage entries, fills them from UsageLoader and writes them into a RemoteViews. The
 * constructor creates three PlanState entries, indexed 0, 1 and 2 for mobile, roaming and WiFi.
 * refreshPlans overwrites their usage, cycle and plan fields, and updateWidget renders an array of
 * them: it passes the mobile and roaming rows to updatePlanViews and writes the WiFi row itself.
 * Alerts are set through setAlert and cleared through clearAlert, clearAllAlerts and stopAlerting.
 * Two one-shot flags are read and reset by consumeDataChanged and consumeAlertPending. Call
 * refreshPlans before updateWidget, because rendering reads each entry's cycle, which starts null.
 */
package com.velnovel.android.mdm.plan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.velnovel.android.mdm.config.StateCodes;
import com.velnovel.android.mdm.interval.IntervalUtils;
import com.velnovel.android.mdm.usage.UsageLoader;
import com.velnovel.android.mdm.general.GlobalFunctions;
import com.velnovel.android.mdm.general.NetworkState;
import com.velnovel.android.mdm.general.UiConstants;

/**
 * Holds mutable state with no locking, and the inner PlanState objects are shared with callers
 * through getPlans, so a caller that changes an entry changes what the next render shows.
 */
public final class UsageWidgetData {

    /* Immediately useful data items */
    private PlanState[] plans;
    private Intent pendingIntent = null;
    /**
     * True from the first setAlert until clearAllAlerts or stopAlerting, and reported by
     * isAlerting. clearAlert leaves it unchanged, even when it clears the only exceeded entry.
     */
    private boolean alerting = false;

    /**
     * Set only by setAlert. consumeDataChanged returns it and resets it, so each change is
     * reported once.
     */
    private boolean dataChanged = false;
    /**
     * Raised in updatePlanViews when an entry is first drawn with usage above its limit.
     * consumeAlertPending returns it and resets it, so one crossing yields one report until the
     * entry drops back under its limit.
     */
    private boolean alertPending = false;

    /**
     * Builds the three entries up front, so every index 0 to 2 is non-null from the start. Each
     * entry begins with zero usage, a zero limit and a null cycle until refreshPlans fills it.
     */
    @SuppressWarnings("synthetic-access")
    public UsageWidgetData() {
        this.pendingIntent = null;
        // The slot order here must match the index-to-type mapping in refreshPlans and the
        // NetworkType ordinals that updateWidget uses to index its data array.
        this.plans = new PlanState[3]; // MOBILE, ROAMING, WIFI
        for (int x = 0; x < this.plans.length; ++x) {
            this.plans[x] = new PlanState();
        }
    }

    /**
     * Returns the live array, not a copy. Passing it back into updateWidget renders exactly the
     * state that refreshPlans and the alert methods maintain.
     */
    public final PlanState[] getPlans() {
        return this.plans;
    }

    /**
     * Marks one entry as over its usage threshold and stores the message that is shown in its text
     * row. plan takes the ids 1, 3 and 5, which select slots 0, 1 and 2. For example, setAlert(3,
     * msg) marks plans[1].
     */
    public final void setAlert(final int plan, final String message) {
        int offset = 0;
        if (plan == 1) {
            offset = 0;
        } else if (plan == 3) {
            offset = 1;
        } else if (plan == 5) {
            offset = 2;
        } else {
            // Any other id is ignored without changing a flag, so an unknown id raises neither
            // alerting nor dataChanged.
            return;
        }

        plans[offset].alertExceeded = true;
        plans[offset].alertMessage = message;
        // planName is dropped whenever an alert is set. Nothing in this class sets it again.
        plans[offset].planName = null;
        this.alerting = true;
        this.dataChanged = true;
    }

    /**
     * Clears the exceeded flag on all three entries and the global alerting flag. The stored
     * alertMessage and the dataChanged flag are left as they are, and the message is shown again
     * only after another setAlert.
     */
    public final void clearAllAlerts() {
        for (int x = 0; x < 3; ++x) {
            this.plans[x].alertExceeded = false;
        }
        this.alerting = false;
    }

    /**
     * Clears the exceeded flag on the single entry selected by the same 1/3/5 id mapping as
     * setAlert. Other ids are ignored.
     */
    public final void clearAlert(final int plan) {
        // Nested conditional mapping: 5 gives 2, 3 gives 1, 1 gives 0, and anything else gives -1.
        // The range check that follows therefore only ever rejects -1.
        final int offset = (plan == 5 ? 2 : (plan == 3 ? 1 : (plan == 1 ? 0 : -1)));

        if (offset < 0 || offset >= 3) {
            return;
        }

        String debug = "alert.clear() for index: " + Integer.toString(offset) + ", and planId: " + Integer.toString(plan);
        this.plans[offset].alertExceeded = false;
    }

    /**
     * Drops only the global alerting flag. The per-entry exceeded flags and messages stay, so the
     * rows keep showing the threshold text.
     */
    public final void stopAlerting() {
        this.alerting = false;
    }

    /**
     * Reloads every entry from UsageLoader in slot order, through the content resolver of c.
     * Returns false if a load throws NullPointerException. In that case the earlier slots are
     * already updated and the later ones keep their old values. wifiIsOverLimit replaces whatever
     * over-limit flag the loader gave the WiFi slot.
     */
    public final boolean refreshPlans(final Context c, final boolean wifiIsOverLimit) {
        for (int index = 0; index < 3; index++) {
            // Slot 0 is MOBILE, slot 1 is ROAMING and every other index is WIFI. This matches the
            // comment in the constructor.
            final UiConstants.NetworkType type = (index == 0 ? UiConstants.NetworkType.MOBILE
                    : (index == 1 ? UiConstants.NetworkType.ROAMING : UiConstants.NetworkType.WIFI));

            UsageLoader u;
            // Only NullPointerException is caught and logged. Any other exception from the load
            // leaves the method.
            try {
                u = UsageLoader.load(c.getContentResolver(), type);
            } catch (NullPointerException e) {
                Log.e("MainData", "NullPointerException: " + e.getMessage());
                return false;
            }
            this.plans[index].usedBytes = u.totalUsed;
            this.plans[index].cycle = u.usageRange;
            // With a billing period, limitBytes, timeBased, overLimit and notStarted are copied
            // from getStartMillis, isUnlimited, hasPlanType and startsOnToday. updatePlanViews
            // later branches on these four fields.
            if (u.billingPeriod != null) {
                this.plans[index].limitBytes = u.billingPeriod.getStartMillis();
                this.plans[index].timeBased = u.billingPeriod.isUnlimited();
                this.plans[index].overLimit = u.billingPeriod.hasPlanType();
                this.plans[index].notStarted = u.billingPeriod.startsOnToday();
            } else {
                // The -1 limit with timeBased false is the pair that updatePlanViews tests as
                // hasQuota to show the no-plan layout. overLimit and notStarted are not reset on
                // this path, so they keep the values from the last refresh that had a billing
                // period.
                this.plans[index].limitBytes = -1; // No billing period == Running with no plan
                this.plans[index].timeBased = false;
            }

            // The WiFi entry takes its over-limit flag from the caller
            if (type == UiConstants.NetworkType.WIFI) {
                this.plans[index].overLimit = wifiIsOverLimit;
            }
        }
        return true;
    }

    /**
     * Fills views from data and returns the same RemoteViews. roamingEnabled and wifiEnabled act
     * as switches where only 1 means on. data is read by NetworkType ordinal, so MOBILE, ROAMING
     * and WIFI must have ordinals 0, 1 and 2. It may also raise alertPending and change each
     * rendered entry's alertShown through updatePlanViews.
     */
    public final RemoteViews updateWidget(final Context mContext, RemoteViews views, final PlanState[] data, final int roamingEnabled,
            final int wifiEnabled) {
        // If either argument is null, only the logging happens, and the incoming views, which may
        // be null, go back unchanged.
        if (views == null || data == null) {
            if (views == null) {
                Log.e("MainData", "Views is null");
            }
            if (data == null) {
                Log.e("MainData", "Data is null");
            }
            return views;
        }

        // ====== BEGIN GET VIEW IDs! ========
        int homeLabelView;
        int roamLabelView;
        int wifiLabelView;

        int homeBarLayoutView;
        int roamBarLayoutView;
        int wifiBarLayoutView;

        int spacer12View;
        int spacer23View;
        int spacer34View;
        int spacer45View;

        int textSpacer12View;
        int textSpacer23View;
        int textSpacer34View;
        int textSpacer45View;

        int homeTextView;

        int homeProgressView;
        int homeProgressWrapperView;
        int homeProgressSecondaryView;
        int homeProgressSecondaryWrapperView;
        int homeProgressWarnView;
        int homeProgressWarnWrapperView;
        int homeProgressOverView;
        int homeProgressOverWrapperView;

        int homeImgNoPlanView;
        int homeImgNoDataView;

        int roamTextView;

        int roamProgressView;
        int roamProgressWrapperView;
        int roamProgressSecondaryView;
        int roamProgressSecondaryWrapperView;
        int roamProgressWarnView;
        int roamProgressWarnWrapperView;
        int roamProgressOverView;
        int roamProgressOverWrapperView;

        int roamImgNoPlanView;
        int roamImgNoDataView;

        int wifiTextView;

        // Every view id is looked up by resource name on each call, so a renamed id in the layout
        // resources has to be renamed here as well.
        homeLabelView = IntervalUtils.getResourceId(mContext, "home_label", "id");
        roamLabelView = IntervalUtils.getResourceId(mContext, "roam_label", "id");
        wifiLabelView = IntervalUtils.getResourceId(mContext, "wifi_label", "id");

        homeBarLayoutView = IntervalUtils.getResourceId(mContext, "home_bar", "id");
        roamBarLayoutView = IntervalUtils.getResourceId(mContext, "roam_bar", "id");
        wifiBarLayoutView = IntervalUtils.getResourceId(mContext, "wifi_bar", "id");

        spacer12View = IntervalUtils.getResourceId(mContext, "bar_space_mobile", "id");
        spacer23View = IntervalUtils.getResourceId(mContext, "bar_space_mobile_roam", "id");
        spacer34View = IntervalUtils.getResourceId(mContext, "bar_space_roam_wifi", "id");
        spacer45View = IntervalUtils.getResourceId(mContext, "bar_space_wifi", "id");

        textSpacer12View = IntervalUtils.getResourceId(mContext, "text_space_mobile", "id");
        textSpacer23View = IntervalUtils.getResourceId(mContext, "text_space_mobile_roam", "id");
        textSpacer34View = IntervalUtils.getResourceId(mContext, "text_space_roam_wifi", "id");
        textSpacer45View = IntervalUtils.getResourceId(mContext, "text_space_wifi", "id");

        homeTextView = IntervalUtils.getResourceId(mContext, "home_text_data", "id");

        homeProgressView = IntervalUtils.getResourceId(mContext, "home_progress", "id");
        homeProgressWrapperView = IntervalUtils.getResourceId(mContext, "home_progress_wrapper", "id");
        homeProgressSecondaryView = IntervalUtils.getResourceId(mContext, "home_progress_secondary", "id");
        homeProgressSecondaryWrapperView = IntervalUtils.getResourceId(mContext, "home_progress_secondary_wrapper", "id");
        homeProgressWarnView = IntervalUtils.getResourceId(mContext, "home_progress_warn", "id");
        homeProgressWarnWrapperView = IntervalUtils.getResourceId(mContext, "home_progress_warn_wrapper", "id");
        homeProgressOverView = IntervalUtils.getResourceId(mContext, "home_progress_over", "id");
        homeProgressOverWrapperView = IntervalUtils.getResourceId(mContext, "home_progress_over_wrapper", "id");

        homeImgNoPlanView = IntervalUtils.getResourceId(mContext, "home_img_no_plan", "id");
        homeImgNoDataView = IntervalUtils.getResourceId(mContext, "home_img_no_data", "id");

        roamTextView = IntervalUtils.getResourceId(mContext, "roaming_text_data", "id");

        roamProgressView = IntervalUtils.getResourceId(mContext, "roam_progress", "id");
        roamProgressWrapperView = IntervalUtils.getResourceId(mContext, "roam_progress_wrapper", "id");
        roamProgressSecondaryView = IntervalUtils.getResourceId(mContext, "roam_progress_secondary", "id");
        roamProgressSecondaryWrapperView = IntervalUtils.getResourceId(mContext, "roam_progress_secondary_wrapper", "id");
        roamProgressWarnView = IntervalUtils.getResourceId(mContext, "roam_progress_warn", "id");
        roamProgressWarnWrapperView = IntervalUtils.getResourceId(mContext, "roam_progress_warn_wrapper", "id");
        roamProgressOverView = IntervalUtils.getResourceId(mContext, "roam_progress_over", "id");
        roamProgressOverWrapperView = IntervalUtils.getResourceId(mContext, "roam_progress_over_wrapper", "id");

        roamImgNoPlanView = IntervalUtils.getResourceId(mContext, "roaming_img_no_plan", "id");
        roamImgNoDataView = IntervalUtils.getResourceId(mContext, "roaming_img_no_data", "id");

        wifiTextView = IntervalUtils.getResourceId(mContext, "wifi_text_data", "id");

        // ======= END GET VIEW IDS! =======

        final int roaming = (roamingEnabled == 1 ? View.VISIBLE : View.GONE);
        // Any value other than 1, including values other than 0, hides the roaming or WiFi label
        // and bar.
        final int wifi = (wifiEnabled == 1 ? View.VISIBLE : View.GONE);

        // On SDK level 8 and below, the label colour is read once and cached in
        // StateCodes.widgetTextColor. A negative value means it has not been read yet or no usable
        // colour came back, so it is tried again on the next update.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            if (StateCodes.widgetTextColor < 0) {
                if ((StateCodes.widgetTextColor = GlobalFunctions.getTextColor(mContext)) >= 0) {
                    views.setTextColor(homeLabelView, StateCodes.widgetTextColor);
                    views.setTextColor(roamLabelView, StateCodes.widgetTextColor);
                    views.setTextColor(wifiLabelView, StateCodes.widgetTextColor);
                }
            }
        }

        // The mobile label and bar are always shown. The roaming and WiFi ones follow the switch
        // values worked out above.
        views.setViewVisibility(homeLabelView, View.VISIBLE);
        views.setViewVisibility(roamLabelView, roaming);
        views.setViewVisibility(wifiLabelView, wifi);
        views.setViewVisibility(homeBarLayoutView, View.VISIBLE);
        views.setViewVisibility(roamBarLayoutView, roaming);
        views.setViewVisibility(wifiBarLayoutView, wifi);

        /* SHOW THE HIDDEN BITS! */
        if (roamingEnabled == 1 && wifiEnabled == 1) {
            // The four branches form a table. Spacers 1-2 are always visible, 2-3 need roaming,
            // 4-5 need WiFi, and 3-4 is shown if either roaming or WiFi is on. A switch value
            // other than 0 or 1 matches no branch and leaves every spacer as it was.
            views.setViewVisibility(spacer12View, View.VISIBLE);
            // Set Spacer States
            views.setViewVisibility(spacer23View, View.VISIBLE);
            views.setViewVisibility(spacer34View, View.VISIBLE);
            views.setViewVisibility(spacer45View, View.VISIBLE);
            // Set Text Spacer States
            views.setViewVisibility(textSpacer12View, View.VISIBLE);
            views.setViewVisibility(textSpacer23View, View.VISIBLE);
            views.setViewVisibility(textSpacer34View, View.VISIBLE);
            views.setViewVisibility(textSpacer45View, View.VISIBLE);
        } else if (roamingEnabled == 1 && wifiEnabled == 0) {
            // first spacer
            views.setViewVisibility(spacer12View, View.VISIBLE);
            // Set Spacer States
            views.setViewVisibility(spacer23View, View.VISIBLE);
            views.setViewVisibility(spacer34View, View.VISIBLE);
            views.setViewVisibility(spacer45View, View.GONE);
            // Set Text Spacer States
            views.setViewVisibility(textSpacer12View, View.VISIBLE);
            views.setViewVisibility(textSpacer23View, View.VISIBLE);
            views.setViewVisibility(textSpacer34View, View.VISIBLE);
            views.setViewVisibility(textSpacer45View, View.GONE);
        } else if (roamingEnabled == 0 && wifiEnabled == 0) {
            // first spacer
            views.setViewVisibility(spacer12View, View.VISIBLE);
            // Set Spacer States
            views.setViewVisibility(spacer23View, View.VISIBLE);
            views.setViewVisibility(spacer34View, View.GONE);
            views.setViewVisibility(spacer45View, View.GONE);
            // Set Text Spacer States
            views.setViewVisibility(textSpacer12View, View.VISIBLE);
            views.setViewVisibility(textSpacer23View, View.VISIBLE);
            views.setViewVisibility(textSpacer34View, View.GONE);
            views.setViewVisibility(textSpacer45View, View.GONE);
        } else if (roamingEnabled == 0 && wifiEnabled == 1) {
            // first spacer
            views.setViewVisibility(spacer12View, View.VISIBLE);
            // Set Spacer States
            views.setViewVisibility(spacer23View, View.GONE);
            views.setViewVisibility(spacer34View, View.VISIBLE);
            views.setViewVisibility(spacer45View, View.VISIBLE);
            // Set Text Spacer States
            views.setViewVisibility(textSpacer12View, View.VISIBLE);
            views.setViewVisibility(textSpacer23View, View.GONE);
            views.setViewVisibility(textSpacer34View, View.VISIBLE);
            views.setViewVisibility(textSpacer45View, View.VISIBLE);
        }

        // Black alone marks the mobile row's no-data icon, and black together with red marks the
        // roaming row's. The two rows therefore never both get the icon from one call.
        boolean showBlackMonthlyDataWarning = false;
        boolean showRedNoPlanWarning = false;

        /* Determine whether to show the black or red warning strings */
        if (Settings.Secure.getInt(mContext.getContentResolver(), "mobile_data", 1) != 1) {
            // With the "mobile_data" setting off (it defaults to 1 when absent): when roaming and
            // roamingEnabled is 1, the roaming row gets the icon; when not roaming, the mobile row
            // does; when roaming with roamingEnabled not 1, neither row does.
            if (NetworkState.isRoaming(mContext)) {
                if (1 == roamingEnabled) {
                    showBlackMonthlyDataWarning = true;
                    showRedNoPlanWarning = true;
                }
            } else {
                showBlackMonthlyDataWarning = true;
                showRedNoPlanWarning = false;
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            // Below Gingerbread, with mobile data on, the roaming row still gets the icon if
            // roamingEnabled is 1, the "data_roaming" setting is off and the device is roaming.
            if (1 == roamingEnabled) {
                if (Settings.Secure.getInt(mContext.getContentResolver(), "data_roaming", 1) != 1) {
                    if (NetworkState.isRoaming(mContext)) {
                        showBlackMonthlyDataWarning = true;
                        showRedNoPlanWarning = true;
                    }
                }
            }
        }

        /* THIS UPDATES THE HOME VIEWS! */
        this.updatePlanViews(mContext, views, data[UiConstants.NetworkType.MOBILE.ordinal()], homeTextView, homeProgressView, homeProgressWrapperView, homeProgressSecondaryView, homeProgressSecondaryWrapperView,
                homeProgressWarnView, homeProgressWarnWrapperView, homeProgressOverWrapperView, homeImgNoPlanView, homeImgNoDataView, showBlackMonthlyDataWarning && (!showRedNoPlanWarning));

        /* THIS UPDATES THE ROAM VIEWS! */
        if (roamingEnabled == 1) {
            // The roaming row is drawn only when its switch is exactly 1, so its entry's
            // alertShown and any alertPending change only then.
            this.updatePlanViews(mContext, views, data[UiConstants.NetworkType.ROAMING.ordinal()], roamTextView, roamProgressView, roamProgressWrapperView, roamProgressSecondaryView, roamProgressSecondaryWrapperView,
                    roamProgressWarnView, roamProgressWarnWrapperView, roamProgressOverWrapperView, roamImgNoPlanView, roamImgNoDataView, showBlackMonthlyDataWarning && showRedNoPlanWarning);
        }

        /* THIS UPDATES THE WIFI VIEWS! */
        if (wifiEnabled == 1) {
            // The WiFi row never goes through updatePlanViews, so it has no bars or icons, and it
            // never changes alertShown or alertPending.
            PlanState plan = data[UiConstants.NetworkType.WIFI.ordinal()];

            // Picks the text in priority order. An exceeded alert shows the threshold string and
            // message. Otherwise overLimit, which for this slot comes from refreshPlans'
            // wifiIsOverLimit, selects the used-this-month string over the used-this-cycle string.
            views.setTextViewText(
                    wifiTextView,
                    (plan.alertExceeded ? String.format("%s: %s",
                            IntervalUtils.getStringResource(mContext, "Notification_UsageThresholdExceeded", null), plan.alertMessage) : plan.overLimit ? String.format("%s %s",
                            GlobalFunctions.formatBytes(mContext, plan.usedBytes),
                            IntervalUtils.getStringResource(mContext, "Summary_Usage_UsedThisMonth", null)) : String.format("%s %s", GlobalFunctions
                            .formatBytes(mContext, plan.usedBytes), IntervalUtils.getStringResource(mContext, "Summary_Usage_UsedThisCycle", null))));
        }

        return views;
    }

    /**
     * Reports whether any of this object's own entries is flagged as having an over-limit alert
     * shown. It reads plans, not an array passed to updateWidget.
     */
    public final boolean hasShownAlert() {
        for (int index = 0; index < plans.length; ++index) {
            if (plans[index].alertShown) {
                return true;
            }
        }
        return false;
    }

    public final boolean isAlerting() {
        return alerting;
    }

    /**
     * Read-and-reset, so a second call without a setAlert in between returns false.
     */
    public final boolean consumeDataChanged() {
        boolean changed = this.dataChanged;
        this.dataChanged = false;
        return changed;
    }

    /**
     * Read-and-reset, so one over-limit crossing is reported to only one caller.
     */
    public final boolean consumeAlertPending() {
        boolean pending = this.alertPending;
        this.alertPending = false;
        return pending;
    }

    public final Intent getIntent() {
        return this.pendingIntent;
    }

    /**
     * Draws one row: the no-plan and no-data icons, the summary text and one of three bar layouts
     * (normal, warning or over-limit). It is picked by whether the entry has no plan, is time
     * based, or has a byte limit. Along the way it updates plan.alertShown and may raise
     * alertPending.
     */
    private void updatePlanViews(final Context mContext, RemoteViews views, final PlanState plan, final int textView, final int progress,
            final int progressWrapper, final int progressSecondary, final int progressSecondaryWrapper, final int progressWarn,
            final int progressWarnWrapper, final int progressOverWrapper, final int imgNoPlan, final int imgNoDataNoPlan, final boolean shouldShowNoDataWarning) {

        // True only for the no-billing-period pair set by refreshPlans (limit -1 and not time
        // based). In that case the row shows the no-plan icon and a plain usage figure.
        final boolean hasQuota = plan.limitBytes == -1 && !plan.timeBased;
        // When the no-data warning applies, the no-plan icon is hidden in favour of the no-data
        // icon.
        if (shouldShowNoDataWarning) {
            setViewVisible(views, imgNoPlan, false);
            setViewVisible(views, imgNoDataNoPlan, true);

            // The icon's text turns black when a byte-limited plan is already above its limit, for
            // example 1,200 used against a limit of 1,000. In every other case it is red.
            if (!hasQuota && plan.usedBytes > plan.limitBytes && !plan.timeBased) {
                views.setTextColor(imgNoDataNoPlan, Color.BLACK);
            } else {
                views.setTextColor(imgNoDataNoPlan, Color.RED);
            }
        } else {
            setViewVisible(views, imgNoDataNoPlan, false);
            setViewVisible(views, imgNoPlan, hasQuota);
        }

        // An active threshold alert replaces the computed summary text on every path below.
        String alertSummary = null;
        if (plan.alertExceeded) {
            alertSummary = String.format("%s: %s", IntervalUtils.getStringResource(mContext, "Notification_UsageThresholdExceeded", null),
                    plan.alertMessage);
        }

        // No-plan layout: the text shows usage only, the normal pair of bars is shown, and the
        // primary bar is given progress 1000 against a maximum of 100 while the secondary bar is
        // set to 0.
        if (hasQuota) {
            String used = alertSummary == null ? String.format("%s %s", GlobalFunctions.formatBytes(mContext, plan.usedBytes),
                    IntervalUtils.getStringResource(mContext, "Summary_Usage_UsedThisMonth", null)) : alertSummary;

            // Display no plan message (Display mode)
            views.setTextViewText(textView, used);

            // Hide ability for progress bar (Display mode)
            views.setViewVisibility(progressWarnWrapper, View.GONE);
            views.setViewVisibility(progressOverWrapper, View.GONE);
            views.setViewVisibility(progressWrapper, View.VISIBLE);
            views.setViewVisibility(progressSecondaryWrapper, View.VISIBLE);

            views.setProgressBar(progress, 100, 1000, false);
            views.setProgressBar(progressSecondary, 100, 0, false);
            // Resetting here means a later move into an over-limit byte plan raises alertPending
            // again.
            plan.alertShown = false;
        } else if (plan.timeBased) {
            // Time-based plans show usage plus time remaining. The bars are fixed at 100 and 0
            // rather than computed from usage.
            long used = plan.usedBytes;
            PlanTimeData times = plan.cycle;
            boolean notStarted = plan.notStarted;

            String status = null;

            // A plan that has not started is worded by formatPlanSummary. Otherwise the
            // time-remaining ladder below applies.
            if (alertSummary == null) {
                if (notStarted) {
                    status = formatPlanSummary(mContext, times, used);
                } else {
                    // Ladder: unitsSecond above 24 picks a day string with dayCount. Otherwise
                    // daysRight up to 90 picks a minute string, and larger values pick the hour
                    // string with unitsSecond. For example, unitsSecond 30 with dayCount 2 gives
                    // NDaysLeft with 2, and unitsSecond 5 with daysRight 45 gives NMinutesLeft
                    // with 45.
                    if (times.unitsSecond > 24) {
                        if (times.dayCount == 1) {
                            // The inner format joins two resource strings with ", ". The joined
                            // text is then the format for the formatted byte count and, in the N
                            // variants, the extra number.
                            status = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_1DayLeft", null)),
                                    GlobalFunctions.formatBytes(mContext, used));
                        } else {
                            status = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_NDaysLeft", null)),
                                    GlobalFunctions.formatBytes(mContext, used), times.dayCount);
                        }
                    } else if (times.daysRight <= 90) {
                        // daysRight of exactly 0 is worded as expired. A negative value falls
                        // through to the N-minutes string.
                        if (times.daysRight == 1) {
                            status = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_1MinuteLeft", null)),
                                    GlobalFunctions.formatBytes(mContext, used));
                        } else if (times.daysRight == 0) {
                            status = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_Expired", null)),
                                    GlobalFunctions.formatBytes(mContext, used));
                        } else {
                            status = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_NMinutesLeft", null)),
                                    GlobalFunctions.formatBytes(mContext, used), times.daysRight);
                        }
                    } else {
                        status = String.format(String.format("%s, %s",
                                IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                IntervalUtils.getStringResource(mContext, "Summary_Plan_NHoursLeft", null)),
                                GlobalFunctions.formatBytes(mContext, used), times.unitsSecond);
                    }
                }
            } else {
                status = alertSummary;
            }

            views.setTextViewText(textView, status);

            // Hide ability for progress bar (Display mode)
            views.setViewVisibility(progressWarnWrapper, View.GONE);
            views.setViewVisibility(progressOverWrapper, View.GONE);
            views.setViewVisibility(progressWrapper, View.VISIBLE);
            views.setViewVisibility(progressSecondaryWrapper, View.VISIBLE);

            views.setProgressBar(progress, 100, 100, false);
            views.setProgressBar(progressSecondary, 100, 0, false);
            plan.alertShown = false;
        } else {
            // Byte-limited plan. Without an alert, the text is chosen in order: not started, over
            // the limit (showing the overage), or within the limit (showing usage). The bars are
            // then drawn from the same usage and limit.
            if (alertSummary == null) {
                boolean timeBased = plan.timeBased;
                boolean notStarted = plan.notStarted;
                long used = plan.usedBytes;
                long limit = plan.limitBytes;
                PlanTimeData times = plan.cycle;

                if (timeBased) {
                    String usedStr = GlobalFunctions.formatBytes(mContext, used);
                    alertSummary = String.format(IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null), usedStr);
                } else if (notStarted) {
                    // A plan that has not started uses the start-countdown wording in preference
                    // to any overage check.
                    alertSummary = formatPlanSummary(mContext, times, used);
                } else if (used > limit) {
                    // The overage is what is shown. For example, 1,200 used against a limit of
                    // 1,000 shows 200.
                    long over = used - limit;
                    if (times.unitsSecond > 24) {
                        if (times.dayCount == 1) {
                            alertSummary = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanOverage", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_1DayLeft", null)),
                                    GlobalFunctions.formatBytes(mContext, over));
                        } else {
                            alertSummary = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanOverage", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_NDaysLeft", null)),
                                    GlobalFunctions.formatBytes(mContext, over), times.dayCount);
                        }
                    } else if (times.daysRight <= 90) {
                        if (times.daysRight == 1) {
                            alertSummary = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanOverage", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_1MinuteLeft", null)),
                                    GlobalFunctions.formatBytes(mContext, over));
                        } else if (times.daysRight <= 0) {
                            // Unlike the within-limit ladder, any daysRight at or below 0 counts
                            // as expired here. The text then shows the total used, not the
                            // overage.
                            alertSummary = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_Expired", null)),
                                    GlobalFunctions.formatBytes(mContext, used));
                        } else {
                            alertSummary = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanOverage", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_NMinutesLeft", null)),
                                    GlobalFunctions.formatBytes(mContext, over), times.daysRight);
                        }
                    } else {
                        alertSummary = String.format(String.format("%s, %s",
                                IntervalUtils.getStringResource(mContext, "Summary_PlanOverage", null),
                                IntervalUtils.getStringResource(mContext, "Summary_Plan_NHoursLeft", null)),
                                GlobalFunctions.formatBytes(mContext, over), times.unitsSecond);
                    }
                } else {
                    // Same ladder as the time-based branch, with usage rather than overage as the
                    // byte figure.
                    if (times.unitsSecond > 24) {
                        if (times.dayCount == 1) {
                            alertSummary = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_1DayLeft", null)),
                                    GlobalFunctions.formatBytes(mContext, used));
                        } else {
                            alertSummary = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_NDaysLeft", null)),
                                    GlobalFunctions.formatBytes(mContext, used), times.dayCount);
                        }
                    } else if (times.daysRight <= 90) {
                        if (times.daysRight == 1) {
                            alertSummary = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_1MinuteLeft", null)),
                                    GlobalFunctions.formatBytes(mContext, used));
                        } else if (times.daysRight == 0) {
                            alertSummary = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_Expired", null)),
                                    GlobalFunctions.formatBytes(mContext, used));
                        } else {
                            alertSummary = String.format(String.format("%s, %s",
                                    IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                    IntervalUtils.getStringResource(mContext, "Summary_Plan_NMinutesLeft", null)),
                                    GlobalFunctions.formatBytes(mContext, used), times.daysRight);
                        }
                    } else {
                        alertSummary = String.format(String.format("%s, %s",
                                IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                IntervalUtils.getStringResource(mContext, "Summary_Plan_NHoursLeft", null)),
                                GlobalFunctions.formatBytes(mContext, used), times.unitsSecond);
                    }
                }
            }

            // Whichever summary was chosen is written before the bars, so the text appears even
            // when the over-limit layout hides the normal bars.
            views.setTextViewText(textView, alertSummary);

            // Check the amount used this period (Update mode)
            if (plan.usedBytes > plan.limitBytes && !plan.timeBased) {
                // alertShown turns one over-limit run into a single alertPending raise. The reset
                // in the else branch re-arms it once usage is back within the limit.
                if (!plan.alertShown) {
                    plan.alertShown = true;
                    alertPending = true;
                }

                views.setViewVisibility(progressOverWrapper, View.VISIBLE);
                views.setViewVisibility(progressWrapper, View.GONE);
                views.setViewVisibility(progressSecondaryWrapper, View.GONE);
                views.setViewVisibility(progressWarnWrapper, View.GONE);
            } else {
                // Within the limit the bars show usage against the limit and elapsed cycle time,
                // and the warning layout replaces them when the usage rate outpaces the plan.
                plan.alertShown = false;

                // Draw the timeline view (and differentiate between ONGOING and OVERLIMIT)
                int timePercent;
                int usePercent;

                // A zero limit avoids dividing by it: time shows full, and usage shows 0 or 100
                // depending on whether anything was used.
                if (plan.limitBytes == 0) {
                    timePercent = 100;
                    usePercent = plan.usedBytes == 0 ? 0 : 100;
                } else {
                    // Compute percentages to use
                    timePercent = (int) (((double) plan.cycle.unitsFirst / (double) plan.cycle.nextStart) * 100 + .5);
                    // Both percentages round half up by adding .5 before truncating. For example,
                    // 305 of 1,000 gives 30.5 + .5, which is 31, and unitsFirst 10 of nextStart 30
                    // gives 33.3 + .5, which is 33.
                    usePercent = (int) (((double) plan.usedBytes / (double) plan.limitBytes) * 100 + .5);
                }

                // Rates per cycle unit. A limit of 1,000 over nextStart 30 gives about 33.3, and
                // 500 used over unitsFirst 10 gives 50, which is ahead of plan. A zero unitsFirst
                // gives Infinity, or NaN when nothing was used.
                double bandwidthPlan = ((double) plan.limitBytes) / ((double) plan.cycle.nextStart);
                double bandwidthActual = ((double) plan.usedBytes) / ((double) plan.cycle.unitsFirst);

                // Double.compare ranks NaN above every value, so the NaN case also counts as
                // ahead. The warning bar needs overLimit as well, otherwise the normal bars are
                // drawn.
                if (Double.compare(bandwidthActual, bandwidthPlan) > 0 && plan.overLimit) {
                    views.setViewVisibility(progressWrapper, View.GONE);
                    views.setViewVisibility(progressSecondaryWrapper, View.GONE);
                    views.setViewVisibility(progressOverWrapper, View.GONE);
                    views.setViewVisibility(progressWarnWrapper, View.VISIBLE);
                    views.setProgressBar(progressWarn, 100, usePercent, false);
                } else {
                    views.setViewVisibility(progressWarnWrapper, View.GONE);
                    views.setViewVisibility(progressOverWrapper, View.GONE);
                    views.setViewVisibility(progressWrapper, View.VISIBLE);
                    views.setViewVisibility(progressSecondaryWrapper, View.VISIBLE);

                    views.setProgressBar(progress, 100, usePercent, false);
                    views.setProgressBar(progressSecondary, 100, timePercent, false);
                }
            }
        }
    }

    /**
     * Maps a boolean onto VISIBLE or GONE. GONE means a hidden icon takes no space in the row.
     */
    private static void setViewVisible(RemoteViews views, int view, boolean visible) {
        views.setViewVisibility(view, visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the text for a plan that has not started, using the same three-step ladder as the
     * other summaries but with the countdown strings, which have no expired case.
     */
    private static String formatPlanSummary(Context mContext, PlanTimeData times, long used) {

        int days;
        int hoursLeftDays;
        int minutesLeft;
        // A negative daysLeft switches to countdown values derived by negating and adding one. For
        // example, endIndex -2, unitsFirst -30 and daysLeft -1800 give days 3, hours 31 and
        // minutes 1801.
        if (times.daysLeft < 0) {
            // show time/amount left BEFORE plan starts
            days = (times.endIndex * -1) + 1;
            // Although named for hours, this value drives the first rung of the ladder: above 24
            // picks the day wording.
            hoursLeftDays = (times.unitsFirst * -1) + 1;
            minutesLeft = (times.daysLeft * -1) + 1;
        } else {
            days = times.dayCount;
            hoursLeftDays = times.unitsSecond;
            minutesLeft = times.daysRight;
        }

        String status;
        // Continuing the example, hours 31 is above 24 and days is 3, so the DaysTillPlanStart
        // string receives 3.
        if (hoursLeftDays > 24) {
            if (days == 1) {
                status = String.format(
                        String.format("%s, %s", IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                IntervalUtils.getStringResource(mContext, "Summary_Plan_OneDayTillPlanStart", null)),
                        GlobalFunctions.formatBytes(mContext, used));
            } else {
                status = String.format(
                        String.format("%s, %s", IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                IntervalUtils.getStringResource(mContext, "Summary_Plan_DaysTillPlanStart", null)),
                        GlobalFunctions.formatBytes(mContext, used), days);
            }
        } else if (minutesLeft <= 90) {
            // Values of 90 or less take a minute string, with 1 getting its own singular wording.
            // Zero and negatives take the plural string.
            if (minutesLeft == 1) {
                status = String.format(
                        String.format("%s, %s", IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                IntervalUtils.getStringResource(mContext, "Summary_Plan_OneMinuteTillPlanStart", null)),
                        GlobalFunctions.formatBytes(mContext, used));
            } else {
                status = String.format(
                        String.format("%s, %s", IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                                IntervalUtils.getStringResource(mContext, "Summary_Plan_MinutesTillPlanStart", null)),
                        GlobalFunctions.formatBytes(mContext, used), minutesLeft);
            }
        } else {
            // The hour string receives hoursLeftDays, which at this rung is 24 or less.
            status = String.format(
                    String.format("%s, %s", IntervalUtils.getStringResource(mContext, "Summary_PlanUsedAmount", null),
                            IntervalUtils.getStringResource(mContext, "Summary_Plan_HoursTillPlanStart", null)),
                    GlobalFunctions.formatBytes(mContext, used), hoursLeftDays);
        }
        return status;
    }

    /**
     * Per-slot state written by refreshPlans and the alert methods and read by the renderers. As a
     * non-static inner class, it can only be created through an owning UsageWidgetData.
     */
    public final class PlanState {
        public String alertMessage;
        public String planName;

        public long usedBytes;
        /**
         * -1 marks an entry without a billing period. 0 is handled as a special case by the
         * percentage code, and otherwise the value is compared directly with usedBytes.
         */
        public long limitBytes;
        /**
         * Null until refreshPlans runs. Its fields drive every time-remaining string and the time
         * and rate bars.
         */
        public PlanTimeData cycle;

        public boolean timeBased;
        public boolean alertExceeded = false;
        /**
         * Maintained by updatePlanViews: set on the first over-limit render and cleared by any
         * render that is not over the limit. hasShownAlert reads it.
         */
        public boolean alertShown = false;
        /**
         * For mobile and roaming it comes from the billing period's hasPlanType, and for WiFi from
         * refreshPlans' argument. It gates the warning bar and selects the WiFi text.
         */
        public boolean overLimit = false;

        /**
         * Selects the start-countdown wording in updatePlanViews. It is copied only when a billing
         * period exists.
         */
        public boolean notStarted = false;
    }
}
