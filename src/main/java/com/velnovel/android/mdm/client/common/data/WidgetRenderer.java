/*
 * Fills a home screen widget's RemoteViews with usage rows for mobile, roaming and wifi, taking
 * each row's UsageRecord from an array indexed by NetworkType ordinal. populateViews shows or
 * hides rows and spacer views from two 0/1 flags. It then calls bindUsageRow for mobile and, when
 * enabled, roaming, while the wifi row only gets a text line. bindUsageRow builds the status text
 * from string resources looked up by name, formats sizes with formatBytes and switches the
 * progress containers. It writes wasOverage back into each record and sets overageShown and
 * overageSeen when a record newly goes over its limit.
 */
package com.velnovel.android.mdm.client.common.data;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.velnovel.android.mdm.general.UiConstants.NetworkType;
import com.velnovel.android.mdm.plan.PlanTimeData;
import com.velnovel.android.mdm.common.util.DataFormatter;

/**
 * Builds the home screen widget rows for mobile, roaming and wifi usage from an array of
 * UsageRecord values indexed by NetworkType ordinal.
 */
public final class WidgetRenderer
{
    /* Member data
    ============================================================================================= */
    private static String kibibyteFormat = null;
    /**
     * formatBytes reassigns the KiB, MiB, GiB and TiB formats, plus the GiB and TiB precise ones,
     * each time it formats a value in that range. Because they are static, every renderer shares
     * them, and they hold the unit labels from the last Context used.
     */
    private static String mebibyteFormat = null;
    private static String gibibyteFormat = null;
    private static String tebibyteFormat = null;
    private static String kibibytePreciseFormat = null;
    private static String mebibytePreciseFormat = null;
    private static String gibibytePreciseFormat = null;
    private static String tebibytePreciseFormat = null;
    
    private Intent lastIntent = null;
    
    /**
     * Cleared at the start of every populateViews call that has both views and records, and set by
     * bindUsageRow when a record newly enters overage. After a call it tells whether that call saw
     * a fresh overage.
     */
    private boolean overageShown = false;
    private boolean ready = false;
    private boolean pending = false;
    /**
     * Set at the same point as overageShown but cleared only by the constructor, so it stays true
     * once any call has seen a fresh overage.
     */
    private boolean overageSeen = false;
    
    private UsageRecord [] usageRecords;
    
    /*=============================================================================================
    End Member data
    ============================================================================================*/
	
	public WidgetRenderer() {
        this.overageShown = false;
        this.overageSeen = false;
        this.lastIntent = null;
        this.usageRecords = new UsageRecord[3];

        for ( int ixType = 0; ixType < 3; ixType++ ) {
            // UsageRecord is an inner, non-static class, so these records are created through this
            // renderer and each keeps a reference to it.
            this.usageRecords[ixType] = new UsageRecord();
        }
    }
	
    /*=============================================================================================
    Rendering the display of usage records values from a passed in array
    ============================================================================================*/
    public final RemoteViews populateViews(Context view, RemoteViews rv, UsageRecord[] usageRecords, int isMeteringRoaming, int isMeteringWifi) {
    	
        // rv is updated in place and returned as given, and view is the Context used for every
        // resource lookup. Each flag is expected to be 0 or 1. If rv or usageRecords is null, no
        // view is changed and the method only logs which one was missing.
        final int [] bars = new int[5];
    	final int [] texts = new int[4];
    	
        if ( rv != null && usageRecords != null) {
            this.overageShown = false;
            
            // Row visibility for roaming and wifi
            final int mobileLabel = getResourceId(view,"home_label");
            final int roamLabel = getResourceId(view,"roam_label");
            final int wifiLabel = getResourceId(view,"wifi_label");

            final int mobileProgress = getResourceId(view,"home_bar");
            final int roamProgress = getResourceId(view,"roam_bar");
            final int wifiProgress = getResourceId(view,"wifi_bar");
            
            // Spacer views between the rows, shown or hidden together with the rows around them.
            bars[0] = 
            		getResourceId(view, "bar_space_mobile");

            bars[1] = 
            		getResourceId(view, "bar_space_mobile_roam");

            bars[2] =
            		getResourceId(view, "bar_space_roam_wifi");

            bars[3] =
            		getResourceId(view, "bar_space_wifi");

            texts[0] = 
                    getResourceId(view, "text_space_mobile");

            texts[1] = 
                    getResourceId(view, "text_space_mobile_roam");

            texts[2] =
                    getResourceId(view, "text_space_roam_wifi");

            texts[3] =
                    getResourceId(view, "text_space_wifi");
            
            final int mobileTextId = getResourceId(view,"home_text_data");
            final int mobileProgressId = getResourceId(view,"home_progress");
            final int mobileProgressWrapperId = getResourceId(view,"home_progress_wrapper");
            final int mobileProgressSecondaryId = getResourceId(view,"home_progress_secondary");
            final int mobileProgressSecondaryWrapperId = getResourceId(view,"home_progress_secondary_wrapper");
            final int mobileProgressWarnId = getResourceId(view,"home_progress_warn");
            final int mobileProgressWarnWrapperId = getResourceId(view,"home_progress_warn_wrapper");
            final int mobileProgressOverId = getResourceId(view,"home_progress_over");
            final int mobileProgressOverWrapperId = getResourceId(view,"home_progress_over_wrapper");
            final int mobileNoPlanId = getResourceId(view,"home_img_no_plan");
            final int mobileNoDataId = getResourceId(view,"home_img_no_data");
            
            // Roaming ids mirror the mobile ones and reach bindUsageRow in the same argument
            // order, so another row type would need its own full set.
            final int roamTextId = getResourceId(view,"roaming_text_data");
            final int roamProgressId = getResourceId(view,"roam_progress");            
            final int roamProgressWrapperId = getResourceId(view,"roam_progress_wrapper");
            final int roamProgressSecondaryId = getResourceId(view,"roam_progress_secondary");
            final int roamProgressSecondaryWrapperId = getResourceId(view,"roam_progress_secondary_wrapper");
            final int roamProgressWarnId = getResourceId(view,"roam_progress_warn");
            final int roamProgressWarnWrapperId = getResourceId(view,"roam_progress_warn_wrapper");
            final int roamProgressOverId = getResourceId(view,"roam_progress_over");
            final int roamProgressOverWrapperId = getResourceId(view,"roam_progress_over_wrapper");
            final int roamNoPlanId = getResourceId(view,"roaming_img_no_plan");
            final int roamNoDataId = getResourceId(view,"roaming_img_no_data");
            
            // Wifi has only a text id here; its label and bar are shown or hidden above but never
            // given progress values.
            final int wifiTextId = getResourceId(view,"wifi_text_data");
            
            // Any flag value other than 1 hides that row's label and bar.
            final int roamVisibility = (isMeteringRoaming == 1) ? View.VISIBLE : View.GONE; 
            final int wifiVisibility = (isMeteringWifi == 1) ? View.VISIBLE : View.GONE; 
            
            // The mobile label and bar are shown on every call; only roaming and wifi depend on
            // the flags.
            rv.setViewVisibility(mobileLabel,View.VISIBLE);
            rv.setViewVisibility(roamLabel, roamVisibility);
            rv.setViewVisibility(wifiLabel, wifiVisibility);

            rv.setViewVisibility(mobileProgress, View.VISIBLE);
            rv.setViewVisibility(roamProgress, roamVisibility);
            rv.setViewVisibility(wifiProgress, wifiVisibility);
            
            // Both flags on shows every spacer; roaming only hides index 3; neither hides indexes
            // 2 and 3; wifi only hides index 1. Index 0 is visible in all four cases. A flag
            // outside 0 and 1 matches no branch, so the spacers keep whatever visibility the
            // RemoteViews already had.
            if ( isMeteringRoaming == 1 && isMeteringWifi == 1 ) {
                rv.setViewVisibility(bars[0], View.VISIBLE);
                rv.setViewVisibility(bars[1], View.VISIBLE);
                rv.setViewVisibility(bars[2], View.VISIBLE);
                rv.setViewVisibility(bars[3], View.VISIBLE);
                
                rv.setViewVisibility(texts[0], View.VISIBLE);
                rv.setViewVisibility(texts[1], View.VISIBLE);
                rv.setViewVisibility(texts[2], View.VISIBLE);
                rv.setViewVisibility(texts[3], View.VISIBLE);
            } else if ( isMeteringRoaming == 1 && isMeteringWifi == 0 ) {
                rv.setViewVisibility(bars[0], View.VISIBLE);
                rv.setViewVisibility(bars[1], View.VISIBLE);
                rv.setViewVisibility(bars[2], View.VISIBLE);
                rv.setViewVisibility(bars[3], View.GONE);
                
                rv.setViewVisibility(texts[0], View.VISIBLE);
                rv.setViewVisibility(texts[1], View.VISIBLE);
                rv.setViewVisibility(texts[2], View.VISIBLE);
                rv.setViewVisibility(texts[3], View.GONE);
            } else if ( isMeteringRoaming == 0 && isMeteringWifi == 0 ) {
                rv.setViewVisibility(bars[0], View.VISIBLE);
                rv.setViewVisibility(bars[1], View.VISIBLE);
                rv.setViewVisibility(bars[2], View.GONE);
                rv.setViewVisibility(bars[3], View.GONE);
                
                rv.setViewVisibility(texts[0], View.VISIBLE);
                rv.setViewVisibility(texts[1], View.VISIBLE);
                rv.setViewVisibility(texts[2], View.GONE);
                rv.setViewVisibility(texts[3], View.GONE);
            } else if ( isMeteringRoaming == 0 && isMeteringWifi == 1 ) {
                rv.setViewVisibility(bars[0], View.VISIBLE);
                rv.setViewVisibility(bars[1], View.GONE);
                rv.setViewVisibility(bars[2], View.VISIBLE);
                rv.setViewVisibility(bars[3], View.VISIBLE);
                
                rv.setViewVisibility(texts[0], View.VISIBLE);
                rv.setViewVisibility(texts[1], View.GONE);
                rv.setViewVisibility(texts[2], View.VISIBLE);
                rv.setViewVisibility(texts[3], View.VISIBLE);
            }

    		// /////////////////////////////////////////////////////////////////////////////
    		// MOBILE
    		// /////////////////////////////////////////////////////////////////////////////
    		
            bindUsageRow(view,
            		rv,
                    usageRecords[NetworkType.MOBILE.ordinal()],
                    mobileTextId,
                    mobileProgressId,
                    mobileProgressWrapperId,
                    mobileProgressSecondaryId,
                    mobileProgressSecondaryWrapperId,
                    mobileProgressWarnId,
                    mobileProgressWarnWrapperId,
                    mobileProgressOverWrapperId,
                    mobileNoPlanId,
                    mobileNoDataId);
    		
    		// /////////////////////////////////////////////////////////////////////////////
    		// ROAMING
    		// /////////////////////////////////////////////////////////////////////////////
    		
            if ( isMeteringRoaming == 1 ) {
                // The roaming record is read and updated only when its row is metered. With the
                // flag off its wasOverage stays as it was, and the hidden row keeps its previous
                // text.
                bindUsageRow(view,
                        rv,
                        usageRecords[NetworkType.ROAMING.ordinal()],
                        roamTextId,
                        roamProgressId,
                        roamProgressWrapperId,
                        roamProgressSecondaryId,
                        roamProgressSecondaryWrapperId,
                        roamProgressWarnId,
                        roamProgressWarnWrapperId,
                        roamProgressOverWrapperId,
                        roamNoPlanId,
                        roamNoDataId);
            }
            
            // /////////////////////////////////////////////////////////////////////////////
            // WIFI
            // /////////////////////////////////////////////////////////////////////////////
            
            // If we are not metering WIFI data then step over this part. 
            if ( isMeteringWifi == 1 ) {
            
                // The wifi record is read only for text. thresholdExceeded shows the threshold
                // label with the record's notificationText; otherwise monthly picks the this-month
                // suffix over the this-cycle one. No limit, plan or progress bar applies, and
                // wasOverage is left alone.
                UsageRecord wifiUsage = usageRecords[NetworkType.WIFI.ordinal()];

                String wifiText =
                        ( wifiUsage.thresholdExceeded ) ?
                            String.format(
                                    "%s: %s",
                                    getStringResource(view, "Notification_UsageThresholdExceeded"),
                                    wifiUsage.notificationText) :
                                        (   ( wifiUsage.monthly ) ?
                                                String.format(
                                                        "%s %s",
                                                        formatBytes(view, wifiUsage.bytesUsed),
                                                        getStringResource(view, "Summary_Usage_UsedThisMonth") ) : 
                                                String.format(
                                                        "%s %s",
                                                        formatBytes(view, wifiUsage.bytesUsed),
                                                        getStringResource(view, "Summary_Usage_UsedThisCycle")
                                                )
                                        );

                rv.setTextViewText(wifiTextId, wifiText );
            
            }
        }
        else {
            // rv itself is still returned below, so a null view set comes back as null.
            if (null == rv)
                Log.e("MainData", "Views is null");
            if (null == usageRecords)
                Log.e("MainData", "Data is null");
        }
        return rv;
    }

    /*=============================================================================================
    Private helper methods
    ============================================================================================*/
    /**
     * Binds a usage record (UsageRecord class) to the appropriate text, progress bar, and other
     * display elements for the record.
     * @param view the context used to look up resources
     * @param rvUpdate the RemoteViews to update
     * @param usageRecord a UsageRecord instance containing relevant usage data
     * @param textViewId the view id for the text display label
     * @param progressViewId the view id for the primary usage progress bar
     * @param progressWrapperViewId the view id for the container of the primary progress bar
     * @param progressSecondaryViewId the view id for the secondary information progress bar
     * @param progressSecondaryWrapperViewId the view id for the container of the secondary progress bar
     * @param progressWarnViewId the view id for the progress bar used when usage is ahead of the
     * expected pace for the plan period
     * @param progressWarnWrapperViewId the view id for the container of the warn information progress bar
     * @param progressOverWrapperViewId the view id for the container shown when the usage record
     * indicates the usage is in "overage"
     * @param noPlanViewId the view id for the image that is diplayed when there is no data plan.
     * @param noDataViewId the view id for the "no data" image, which is always hidden here.
     */
    private void bindUsageRow(
    		final Context view,
    		final RemoteViews rvUpdate,
    		final UsageRecord usageRecord,
    		final int textViewId,
    		final int progressViewId,
    		final int progressWrapperViewId,
    		final int progressSecondaryViewId,
    		final int progressSecondaryWrapperViewId,
    		final int progressWarnViewId,
    		final int progressWarnWrapperViewId,
    		final int progressOverWrapperViewId,
    		final int noPlanViewId,
    		final int noDataViewId) {
                
        // needsDataPlan is true when planLimit is not -1 or the record is planless. So planLimit
        // -1 with planless false is the only combination that takes the first branch below. The
        // other two branches handle planless records and records with a limit set, which may be 0.
        boolean needsDataPlan = (usageRecord.planLimit != -1) || usageRecord.planless;
        
        String notificationText = null;
        
        // The "no data" image is always hidden
        setRowVisible( rvUpdate, noDataViewId, false);
        // Only render "No Data Plan" if one hasn't been set.
        setRowVisible( rvUpdate, noPlanViewId, !needsDataPlan);
        
        // A raised threshold builds the text up front from the threshold label and the record's
        // notificationText. Every branch below keeps that text instead of computing its own,
        // though the progress containers are still updated.
        if (usageRecord.thresholdExceeded)
            notificationText = String.format(
                    "%s: %s",
                    getStringResource(view, "Notification_UsageThresholdExceeded"),
                    usageRecord.notificationText);
        
        // In the no-limit branch the text always uses the this-month suffix, even when monthly is
        // false. The primary and secondary containers stay visible while the warn and over
        // containers are hidden.
        if (!needsDataPlan) {
            final long usedAmount = usageRecord.bytesUsed;
            rvUpdate.setTextViewText(
            		textViewId,
                    (null != notificationText) ? notificationText :
                    String.format("%s %s", formatBytes(view, usedAmount), getStringResource(view, "Summary_Usage_UsedThisMonth")));
            rvUpdate.setViewVisibility(progressWarnWrapperViewId, View.GONE);
            rvUpdate.setViewVisibility(progressOverWrapperViewId, View.GONE);
            rvUpdate.setViewVisibility(progressSecondaryWrapperViewId, View.VISIBLE);
            rvUpdate.setViewVisibility(progressWrapperViewId, View.VISIBLE);
            // The no-limit row sets the primary bar and empties the secondary one whatever
            // bytesUsed is.
            rvUpdate.setProgressBar(progressViewId, 100, 1000, false);
            rvUpdate.setProgressBar(progressSecondaryViewId, 100, 000, false);
            // Clearing wasOverage here means that if this record later has a limit and is over it,
            // that overage is reported as new.
            usageRecord.wasOverage = false;
        }
        else if (usageRecord.planless) {
            
            final long usedAmount = usageRecord.bytesUsed;
            final PlanTimeData currentPlanPeriod = usageRecord.plan;
            // In the planless branch, notStarted routes to buildPlanStartText. Otherwise
            // unitsSecond above 24 picks the day strings with dayCount; else daysRight up to 90
            // picks the minute strings, where 0 means expired; else the hours string is used with
            // unitsSecond. For example, unitsSecond 10 and daysRight 45 give NMinutesLeft with 45,
            // and unitsSecond 30 with dayCount 2 give NDaysLeft with 2.
            boolean onPlanPeriod = !usageRecord.notStarted;
            
            // This guard has no braces, so it covers the whole if-else chain below, and a
            // threshold text set earlier skips all of it.
            if (null == notificationText)
                if (!onPlanPeriod) {
                    notificationText = buildPlanStartText(view, currentPlanPeriod, usedAmount);
                }
                else if (currentPlanPeriod.unitsSecond > 24) {
                    // The inner format joins two resource strings with a comma, and the result is
                    // used as the outer format. Their placeholders therefore take the formatted
                    // bytes first and then the count, if there is one; Formatter ignores extra
                    // arguments.
                    if (currentPlanPeriod.dayCount == 1)
                        notificationText = String.format(String.format("%s, %s",
                                getStringResource(view, "Summary_PlanUsedAmount"),
                                getStringResource(view, "Summary_Plan_1DayLeft")),
                                formatBytes(view, usedAmount));
                    else {
                        notificationText = String.format(String.format("%s, %s",
                                getStringResource(view, "Summary_PlanUsedAmount"),
                                getStringResource(view, "Summary_Plan_NDaysLeft")),
                                formatBytes(view, usedAmount), currentPlanPeriod.dayCount);
                    }
                } else if (currentPlanPeriod.daysRight <= 90) {
                    // A negative daysRight also reaches the final case here and is shown through
                    // NMinutesLeft.
                    if (currentPlanPeriod.daysRight == 1)
                        notificationText = String.format(String.format("%s, %s",
                                getStringResource(view, "Summary_PlanUsedAmount"),
                                getStringResource(view, "Summary_Plan_1MinuteLeft")),
                                formatBytes(view, usedAmount));
                    else if (currentPlanPeriod.daysRight == 0)
                        notificationText = String.format(String.format("%s, %s",
                                getStringResource(view, "Summary_PlanUsedAmount"),
                                getStringResource(view, "Summary_Plan_Expired")),
                                formatBytes(view, usedAmount));
                    else {
                        notificationText = String.format(String.format("%s, %s",
                                getStringResource(view, "Summary_PlanUsedAmount"),
                                getStringResource(view, "Summary_Plan_NMinutesLeft")),
                                formatBytes(view, usedAmount), currentPlanPeriod.daysRight);
                    }
                } else {
                    notificationText = String.format(String.format("%s, %s",
                            getStringResource(view, "Summary_PlanUsedAmount"),
                            getStringResource(view, "Summary_Plan_NHoursLeft")),
                            formatBytes(view, usedAmount), currentPlanPeriod.unitsSecond);

                }

            // Set text
            rvUpdate.setTextViewText(textViewId, notificationText);

            // Same container layout as the no-limit branch: warn and over hidden, primary and
            // secondary visible.
            rvUpdate.setViewVisibility(progressWarnWrapperViewId, View.GONE);
            rvUpdate.setViewVisibility(progressOverWrapperViewId, View.GONE);
            rvUpdate.setViewVisibility(progressSecondaryWrapperViewId, View.VISIBLE);
            rvUpdate.setViewVisibility(progressWrapperViewId, View.VISIBLE);

            // A planless row always shows a full primary bar and an empty secondary one, whatever
            // the usage.
            rvUpdate.setProgressBar(progressViewId, 100, 100, false);
            rvUpdate.setProgressBar(progressSecondaryViewId, 100, 000, false);

            usageRecord.wasOverage = false;
        }
        else {
            // Set text
            if (null == notificationText) {
            	
                final boolean isCurrentlyPlanless = usageRecord.planless;
                final boolean onPlanPeriod = !usageRecord.notStarted;
                
                final long bytesUsed = usageRecord.bytesUsed;
                final long planLimit = usageRecord.planLimit;
                
                final PlanTimeData currentPlanPeriod = usageRecord.plan;
                
                if (isCurrentlyPlanless) {
                    notificationText = String.format(
                            getStringResource(view, "Summary_PlanUsedAmount"),
                            formatBytes(view, bytesUsed));
                } else if (!onPlanPeriod) {
                    notificationText = buildPlanStartText(view, currentPlanPeriod, bytesUsed);
                } else if (bytesUsed > planLimit) {
                    // Over the limit, the overage label shows only the excess. With planLimit
                    // 1073741824 and bytesUsed 1610612736, amountOver is 536870912, which prints
                    // as 512 with the mebibyte label. The time-left phrase uses the same
                    // unitsSecond, daysRight and dayCount tests as the planless branch.
                    final long amountOver = bytesUsed - planLimit;

                    // dayCount 1 picks the singular day string, which is given no count argument;
                    // any other dayCount is passed to the plural one.
                    if (currentPlanPeriod.unitsSecond > 24) {
                        if (currentPlanPeriod.dayCount == 1) {
                            notificationText = String.format(String.format(
                                    "%s, %s",
                                    getStringResource(view, "Summary_PlanOverage"),
                                    getStringResource(view, "Summary_Plan_1DayLeft")),
                                    formatBytes(view, amountOver));
                        } else {
                            notificationText = String.format(String.format(
                                    "%s, %s",
                                    getStringResource(view, "Summary_PlanOverage"),
                                    getStringResource(view, "Summary_Plan_NDaysLeft")),
                                    formatBytes(view, amountOver), currentPlanPeriod.dayCount);
                        }
                    } else if (currentPlanPeriod.daysRight <= 90) {
                        if (currentPlanPeriod.daysRight == 1) {
                            notificationText = String.format(String.format(
                                    "%s, %s",
                                    getStringResource(view, "Summary_PlanOverage"),
                                    getStringResource(view, "Summary_Plan_1MinuteLeft")),
                                    formatBytes(view, amountOver));
                        } else if (currentPlanPeriod.daysRight > 0) {
                            notificationText = String.format(String.format(
                                    "%s, %s",
                                    getStringResource(view, "Summary_PlanOverage"),
                                    getStringResource(view, "Summary_Plan_NMinutesLeft")),
                                    formatBytes(view, amountOver), currentPlanPeriod.daysRight);
                        } else {
                            // When unitsSecond is at most 24 and daysRight is 0 or below, the text
                            // drops the overage figure. It shows the used-amount label with the
                            // total bytesUsed and the expired phrase instead.
                            notificationText = String.format(String.format(
                                    "%s, %s",
                                    getStringResource(view, "Summary_PlanUsedAmount"),
                                    getStringResource(view, "Summary_Plan_Expired")),
                                    formatBytes(view, bytesUsed));
                        }
                    } else {
                        notificationText = String.format(String.format(
                                "%s, %s",
                                getStringResource(view, "Summary_PlanOverage"),
                                getStringResource(view, "Summary_Plan_NHoursLeft")),
                                formatBytes(view, amountOver), currentPlanPeriod.unitsSecond);
                    }
                } else {
                    // Within the limit the used-amount label shows the total bytesUsed. Here only
                    // daysRight exactly 0 counts as expired, and a negative daysRight goes to
                    // NMinutesLeft.
                    if (currentPlanPeriod.unitsSecond > 24) {
                        if (currentPlanPeriod.dayCount == 1) {
                            notificationText = String.format(String.format(
                                    "%s, %s",
                                    getStringResource(view, "Summary_PlanUsedAmount"),
                                    getStringResource(view, "Summary_Plan_1DayLeft")),
                                    formatBytes(view, bytesUsed));
                        } else {
                            notificationText = String.format(String.format(
                                    "%s, %s",
                                    getStringResource(view, "Summary_PlanUsedAmount"),
                                    getStringResource(view, "Summary_Plan_NDaysLeft")),
                                    formatBytes(view, bytesUsed), currentPlanPeriod.dayCount);
                        }
                    } else if (currentPlanPeriod.daysRight <= 90) {
                        if (currentPlanPeriod.daysRight == 1) {
                            notificationText = String.format(String.format(
                                    "%s, %s",
                                    getStringResource(view, "Summary_PlanUsedAmount"),
                                    getStringResource(view, "Summary_Plan_1MinuteLeft")),
                                    formatBytes(view, bytesUsed));
                        } else if (currentPlanPeriod.daysRight != 0) {
                            notificationText = String.format(String.format(
                                    "%s, %s",
                                    getStringResource(view, "Summary_PlanUsedAmount"),
                                    getStringResource(view, "Summary_Plan_NMinutesLeft")),
                                    formatBytes(view, bytesUsed), currentPlanPeriod.daysRight);
                        } else {
                            notificationText = String.format(String.format(
                                    "%s, %s",
                                    getStringResource(view, "Summary_PlanUsedAmount"),
                                    getStringResource(view, "Summary_Plan_Expired")),
                                    formatBytes(view, bytesUsed));
                        }
                    } else {
                        notificationText = String.format(String.format(
                                "%s, %s",
                                getStringResource(view, "Summary_PlanUsedAmount"),
                                getStringResource(view, "Summary_Plan_NHoursLeft")),
                                formatBytes(view, bytesUsed), currentPlanPeriod.unitsSecond);
                    }
                } // else
            } // if
            
            // notificationText is non-null here on every path: either the threshold text or one of
            // the cases above has set it.
            rvUpdate.setTextViewText(textViewId, notificationText);

            // Progress
            if (usageRecord.bytesUsed > usageRecord.planLimit && !usageRecord.planless) {
                // flag a newly entered overage
                if (!usageRecord.wasOverage) {
                    // The flags are raised only on the transition into overage, judged by the
                    // record's wasOverage from the previous call. Callers must pass the same
                    // record objects each time for this to mark only new overages; a fresh record
                    // with wasOverage false counts as new on every call.
                    this.overageShown = true;
                    this.overageSeen = true;
                }

                usageRecord.wasOverage = true;
                // Over the limit only the over container is visible. The primary, secondary and
                // warn containers are hidden and no bar values are set.
                rvUpdate.setViewVisibility(progressOverWrapperViewId, View.VISIBLE);
                rvUpdate.setViewVisibility(progressWrapperViewId, View.GONE);
                rvUpdate.setViewVisibility(progressSecondaryWrapperViewId, View.GONE);
                rvUpdate.setViewVisibility(progressWarnWrapperViewId, View.GONE);

            } else {
                // clear overage indicator, they are not over anymore
                usageRecord.wasOverage = false;
                /*
                 * With a plan limit of 0 the elapsed bar is full and the usage bar is
                 * either empty or full
                 */
                int elapsedPercent = 0;
                int usedPercent = 0;
                if (usageRecord.planLimit == 0) {
                    elapsedPercent = 100;
                    usedPercent = (usageRecord.bytesUsed == 0 ) ? 0 :100;
                }
                else {
                    // Adding 0.5 before the int cast rounds halves up for non-negative values.
                    // unitsFirst 72 of nextStart 720 gives 10, and 536870912 of 1073741824 bytes
                    // gives 50. Since bytesUsed is at most planLimit on this path, usedPercent
                    // stays between 0 and 100 for non-negative inputs.
                    elapsedPercent = 
                            (int) ((usageRecord.plan.unitsFirst / (double) usageRecord.plan.nextStart * 100) + 0.5);

                    usedPercent = 
                            (int) ((usageRecord.bytesUsed / (double) usageRecord.planLimit * 100) + 0.5);
                }

                // Both rates are bytes per hour. A zero unitsFirst (hours since the start) makes currentUsage
                // infinite or NaN, and Double.compare places NaN above every other value.
                double expectedUsage = 
                        (double) usageRecord.planLimit / (double) usageRecord.plan.nextStart;

                double currentUsage = 
                        (double) usageRecord.bytesUsed / (double) usageRecord.plan.unitsFirst;
                // The warn bar replaces the normal pair only when usage runs ahead of pace and
                // monthly is true. For example, planLimit 1073741824 over nextStart 720 expects
                // about 1491308 per unit, while 536870912 used at unitsFirst 72 is about 7456540.
                // A monthly record therefore shows the warn bar at usedPercent 50, and a
                // non-monthly one keeps both normal bars.
                if (Double.compare(currentUsage, expectedUsage) > 0 && usageRecord.monthly ) {
                    rvUpdate.setViewVisibility( progressWrapperViewId, View.GONE);
                    rvUpdate.setViewVisibility( progressSecondaryWrapperViewId, View.GONE);
                    rvUpdate.setViewVisibility( progressOverWrapperViewId, View.GONE);
                    rvUpdate.setViewVisibility( progressWarnWrapperViewId, View.VISIBLE);

                    rvUpdate.setProgressBar( progressWarnViewId, 100, usedPercent, false);
                } else {
                    rvUpdate.setViewVisibility( progressWarnWrapperViewId, View.GONE);
                    rvUpdate.setViewVisibility( progressOverWrapperViewId, View.GONE);
                    rvUpdate.setViewVisibility( progressWrapperViewId, View.VISIBLE);
                    rvUpdate.setViewVisibility( progressSecondaryWrapperViewId, View.VISIBLE);
                    // The normal view puts usedPercent on the primary bar and elapsedPercent on
                    // the secondary bar, both on a 0 to 100 scale.
                    rvUpdate.setProgressBar( progressViewId, 100, usedPercent, false);
                    rvUpdate.setProgressBar( progressSecondaryViewId, 100, elapsedPercent, false);
                }
            }
        }
    }

    /**
     * Sets the visibility of a Remote View visible or gone depending on the state of the
     * passed in condition's value.
     * 
     * @param updateRv a reference to the current instance of RemoteViews
     * @param viewId the view id for which to set the visibility state
     * @param condition the condition upon which to set the state of the view visibility
     */
    private static void setRowVisible(RemoteViews updateRv, int viewId, boolean condition) {
        updateRv.setViewVisibility(viewId, (condition) ? View.VISIBLE : View.GONE);
    }

    /**
     * Internal worker method for building the "time until plan start" text
     * @param view the context used to look up resources
     * @param planPeriod the PlanTimeData instance to reference
     * @param usedAmount the bytes value of the current usage for the plan.
     * @return the String value of the time until the plan starts.
     */
    private static String buildPlanStartText(Context view, PlanTimeData planPeriod, final long usedAmount) {
        // A negative daysLeft (minutes since the start) means the plan has not started yet; the values are then
        // negated and incremented by one to count time until the start.
        int days = planPeriod.endIndex;
        int hours = planPeriod.unitsFirst;
        int minutes = planPeriod.daysLeft;
        
        if (minutes < 0) {
            days *= -1;
            days += 1;
            hours *= -1;
            hours += 1;
            minutes *= -1;
            minutes += 1;
        } else {
            // A non-negative daysLeft falls back to dayCount, unitsSecond and daysRight, the same
            // fields used for the time-left text.
            days = planPeriod.dayCount;
            hours = planPeriod.unitsSecond;
            minutes = planPeriod.daysRight;
        }

        // Selection follows the time-left text but has no expired case. Hours above 24 picks the
        // day strings; else minutes up to 90 picks the minute strings, singular only at 1; else
        // the hours string is used. For example, endIndex -2, unitsFirst -30 and daysLeft -1800
        // become 3, 31 and 1801, so DaysTillPlanStart is used with 3.
        if (hours > 24) {
            if (days == 1) {
                return String.format(String.format("%s, %s",
                        getStringResource(view, "Summary_PlanUsedAmount"),
                        getStringResource(view, "Summary_Plan_OneDayTillPlanStart")),
                        formatBytes(view, usedAmount));
            } else {
                return String.format(String.format("%s, %s",
                        getStringResource(view, "Summary_PlanUsedAmount"),
                        getStringResource(view, "Summary_Plan_DaysTillPlanStart")),
                        formatBytes(view, usedAmount), days);
            }
        } else {
            if (minutes <= 90) {
                if (minutes == 1) {
                    return String.format(String.format("%s, %s",
                            getStringResource(view, "Summary_PlanUsedAmount"),
                            getStringResource(view, "Summary_Plan_OneMinuteTillPlanStart")),
                            formatBytes(view, usedAmount));
                } else {
                    return String.format(String.format("%s, %s",
                            getStringResource(view, "Summary_PlanUsedAmount"),
                            getStringResource(view, "Summary_Plan_MinutesTillPlanStart")),
                            formatBytes(view, usedAmount), minutes);
                }
            } else {
                return String.format(String.format("%s, %s",
                        getStringResource(view, "Summary_PlanUsedAmount"),
                        getStringResource(view, "Summary_Plan_HoursTillPlanStart")),
                        formatBytes(view, usedAmount), hours);
            }
        }
    }
    
    /* Private helper methods
    ============================================================================================= */
    private static int getResourceId(Context c, String name) {
        // getIdentifier returns 0 when no id of that name exists in the app's package, and callers
        // pass that 0 on to RemoteViews unchanged.
        return c.getResources().getIdentifier(name, "id", c.getPackageName());
    }

    private static String getStringResource(Context c, String name) {
        // A missing string name gives identifier 0, and getString then throws
        // Resources.NotFoundException, which no caller in this class catches.
        final int id = c.getResources().getIdentifier(name, "string", c.getPackageName());
        return c.getResources().getString(id);
    }

    /**
     * Units step at powers of 1024: below 1048576 bytes is KiB, below 1073741824 is MiB, below
     * 1099511627776 is GiB, and anything larger is TiB. %.0f rounds half up, so 511 bytes shows as
     * 0 KiB, 512 as 1 KiB and 1048575 as 1024 KiB.
     */
    private static String formatBytes(Context c, long usedAmount) {
        String value = "";
        try {

            /*
             * Formats the byte count in KiB, MiB, GiB or TiB; GiB and TiB get two decimals
             * when the remainder is significant.
             */
            if (usedAmount < 1048576L) // Using KB
            {
                kibibyteFormat = "%.0f " + DataFormatter.getUnitLabel(c, DataFormatter.Kibibyte);
                value = String.format(kibibyteFormat, new Object[] { Double.valueOf(usedAmount / 1024.0) });
            } else if (usedAmount < 1073741824L) 
            { // Using MB
                mebibyteFormat = "%.0f " + DataFormatter.getUnitLabel(c, DataFormatter.Mebibyte);
                // Division happens in double and %.0f rounds, so 1610612 bytes (about 1.54 MiB)
                // prints 2, and MiB values never get decimals.
                value = String.format(mebibyteFormat, new Object[] { Double.valueOf(usedAmount / 1048576.0) });
            } else if (usedAmount < 1099511627776L) { // Using GB
                gibibyteFormat = "%.0f " + DataFormatter.getUnitLabel(c, DataFormatter.Gibibyte);
                gibibytePreciseFormat = "%.2f " + DataFormatter.getUnitLabel(c, DataFormatter.Gibibyte);
                // 1610612736 bytes leaves a remainder of 536870912 past one GiB, above the
                // threshold, so it prints 1.50 with the gibibyte label. 1073741900 leaves only 76
                // and prints 1.
                value = String.format((isRemainderSignificant(usedAmount, "gb")) ? gibibytePreciseFormat : gibibyteFormat, new Object[] { Double.valueOf(usedAmount / 1073741824.0) });
            } else { // Using TB
                tebibyteFormat = "%.0f " + DataFormatter.getUnitLabel(c, DataFormatter.Tebibyte);
                tebibytePreciseFormat = "%.2f " + DataFormatter.getUnitLabel(c, DataFormatter.Tebibyte);
                value = String.format((isRemainderSignificant(usedAmount, "tb")) ? tebibytePreciseFormat : tebibyteFormat, new Object[] { Double.valueOf(usedAmount / 1099511627776.0) });
            }
        } catch (Exception e) {
            Log.e("MainData", "in getBytesDisplay");
            Log.e("MainData", e.getMessage());
            value = "aggghhhh";
        }

        return value;
    }

    // 0.5% threshold for each of the byte units
    private static boolean isRemainderSignificant(long bytes, String unit) {
        // The remainder after whole units is tested against a fixed byte count for each unit, and
        // an unrecognised unit string returns false.
        if (unit.equals("mb")) {
            long mb = bytes / 1048576L;
            long remainder = bytes - (mb * 1048576L);
            return remainder >= 5242;
        } else if (unit.equals("gb")) {
            long gb = bytes / 1073741824L;
            long remainder = bytes - (gb * 1073741824L);
            return remainder >= 5368709;
        } else if (unit.equals("tb")) {
            long tb = bytes / 1099511627776L;
            long remainder = bytes - (tb * 1099511627776L);
            return remainder >= 5497558016L;
        }

        return false;
    }
    
    /**
     * Mutable per-row input read by bindUsageRow and by the wifi text in populateViews. wasOverage
     * is both read and written by bindUsageRow, carrying overage state from one call to the next.
     * plan is dereferenced when time-left or plan-start text is built and when the normal or warn
     * bars are computed.
     */
    public final class UsageRecord {
        public long bytesUsed;
        public long planLimit;
        public PlanTimeData plan;
        public boolean thresholdExceeded = false;
        public String notificationText;

        public boolean wasOverage = false;
        public boolean monthly = false;
        public boolean notStarted = false;
        public boolean planless;
    }

}
