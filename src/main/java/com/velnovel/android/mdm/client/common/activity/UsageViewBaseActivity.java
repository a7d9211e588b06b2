package com.velnovel.android.mdm.client.common.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.velnovel.android.mdm.client.common.PlanModeResources;
import com.velnovel.android.mdm.client.common.application.MyDataManagerApplication;
import com.velnovel.android.mdm.client.common.application.Screen;
import com.velnovel.android.mdm.client.common.data.ConfigEvents;
import com.velnovel.android.mdm.client.common.data.InstallMetrics;
import com.velnovel.android.mdm.client.common.data.UsageInterval;
import com.velnovel.android.mdm.client.common.data.UsageSeries;
import com.velnovel.android.mdm.client.common.data.UsageStat;
import com.velnovel.android.mdm.client.common.data.ValueObject;
import com.velnovel.android.mdm.client.common.dialog.AbstractBaseDialogFragment;
import com.velnovel.android.mdm.client.common.dialog.AlarmDialog;
import com.velnovel.android.mdm.client.common.dialog.DataDisabledDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.events.EventHub;
import com.velnovel.android.mdm.client.common.fragment.DateHeaderFragment;
import com.velnovel.android.mdm.client.common.fragment.LegendFragment;
import com.velnovel.android.mdm.client.common.interfaces.ControlCallbacks;
import com.velnovel.android.mdm.client.common.interfaces.FragmentCallbacks;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IntervalListener;
import com.velnovel.android.mdm.client.common.interfaces.UsageSeriesListener;
import com.velnovel.android.mdm.client.common.view2.LocalizedDateFormat;
import com.velnovel.android.mdm.client.common.view.TimeMenuView;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.util.BoundaryType;
import com.velnovel.android.mdm.common.util.CalendarUtils;
import com.velnovel.android.mdm.common.util.CommonUtil;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.wifidata.view.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

/** Base providing shared functionality for the activities that display usage history data */

@SuppressLint("SimpleDateFormat")
public class UsageViewBaseActivity extends DataManagerServiceActivity implements FragmentCallbacks, ControlCallbacks, UsageSeriesListener, IntervalListener
{
	/** the analytics tracker used to report screenviews */
    private com.google.android.gms.analytics.Tracker analyticsTracker;

	/** the number of started activities */
	private static AtomicInteger activeActivityCount = new AtomicInteger( 0 );
	
	/** whether the guid has been registered for analytics */
	private static boolean guidRegistered = false;

	protected boolean orientationChanged;

	/** boolean to track whether or not the date header should be displayed */
	protected boolean showDateHeader;

	protected boolean hasPlanData;
	
	/** boolean to track if the plan selection changed */
	protected boolean needsPlanRefresh;

	protected DateHeaderFragment dateHeader;
	protected LegendFragment legendFragment;
	protected TimeMenuView planSelectorView;
	protected List<PlanConfig> planList;
	
	protected boolean loading;

	protected boolean hasProgressBar;
	protected SmoothProgressBar progressBar;

	/** the most recent request for usage data - initiated by the {@link #loadData()} function */
	protected ValueObject dataRequest;

	/* date boundary members */
	protected Date orientationChangeStartDate;
	protected Date earliestDate;
	protected Date endBoundaryDate;
	protected Date endDate;
	protected Date lastLoadTime;
	protected Date startDate;
	protected IntervalTypeEnum defaultInterval;
	protected PlanConfig alignedPlan;
	/* data series members */

	/** series by plan mode */
	protected HashMap<String, IUsageSeries> seriesByPlanMode;
	protected List<IUsageSeries> sortedSeries;

	protected boolean useLastTimestamp;
	protected boolean useTotals;
	protected boolean showLegend;
	protected boolean hasPlanSelector;
	protected long totalUsage = 0;

	protected boolean legendSelectable = false;
	protected boolean multiSelect = true;
	
	private final ResetObserver dataRefreshObserver = new ResetObserver();
	private final DateChangeObserver dateChangeObserver = new DateChangeObserver();
	private final EngineDataObserver engineDataObserver = new EngineDataObserver();
	private final DataRefreshObserver resetObserver = new DataRefreshObserver();

	private Comparator<IUsageSeries> seriesComparator = null;
	protected AbstractBaseDialogFragment dialog = null;
	
	/** used to track usage requests that are currently in progress */
	protected Map<String, PlanConfig> pendingRequests = new HashMap<String, PlanConfig>();
		
	/** Display Format */
	protected DataFormatter displayUnit = DataFormatter.Kibibyte;
	
	protected UsageCategoryEnum usageCategory = UsageCategoryEnum.Data;

	// -------------------------------------------------------------------------------------------
	//  Lifecycle
	// -------------------------------------------------------------------------------------------
    @Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
        String.format( "<--> %s::onCreate()", getClass().getName() );
		// initialise the analytics tracker.
	    analyticsTracker = MyDataManagerApplication.getInstance().getTracker();
		SharedPreferences settings = getSharedPreferences( "mdm_preferences", MODE_PRIVATE );
		// The saved start date survives recreation on rotation, so the range can be restored.
		orientationChangeStartDate = settings.contains( "OrientationChangeStartDate" ) ?
				new Date( settings.getLong( "OrientationChangeStartDate", 0 ) ) : null;
	}
	 
	@Override
    protected void onStart()
    {
        super.onStart();
        int count = activeActivityCount.incrementAndGet();
        String.format( "<--> %s::onStart(%d)", getClass().getName(), count );
        
        if (analyticsTracker != null)
        {
			Screen screen = Screen.fromClassName( getClass().getName() );
			String.format ( "    screen => [%s]", screen.getTitle() );
        	analyticsTracker.setScreenName( screen.getTitle() );
	        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        int count = activeActivityCount.decrementAndGet();
        String.format( "<--> %s::onStop(%d)", getClass().getName(), count );
        // These analytics and metrics run only when the last started activity of this kind stops,
        // which the shared counter tracks.
        if ( count == 0 )
        {
    		/* check that we are not on mobile roaming... */
    		final boolean isRoaming = isOnRoamingMobile();
    		/* if we are not on roaming, send the analytics data */
        	if ( !isRoaming )
        	{
                // append analytics stats...
                if (analyticsTracker != null)
                {
                	MyDataManagerApplication app = MyDataManagerApplication.getInstance();
                	
                	/* bucket the time elapsed since the original install */
                	long installTime = CommonUtil.getFirstInstallTime( this );
                	String installBucket;
                	// Java's Date year is counted from 1900, so 110 means 1 January 2010 local
                	// time; earlier install times are treated as unknown.
                	if ( installTime < new Date( 110, 0, 1 ).getTime() )
                	{
                		Log.w( "GaCustomDimensions", "getBucketMessageString() returned BUCKET_UNKNOWN" );
                		installBucket = "unknown install date/time";
                	}
                	else
                	{
                		long elapsed = new Date().getTime() - installTime;
                		// Bucket limits are 86,400,000 ms for one day, 604,800,000 ms for seven
                		// days and 5,184,000,000 ms for sixty days.
                		installBucket = elapsed < 86400000L ? "less than a day"
                				: elapsed < 604800000L ? "between a day and a week"
                				: elapsed < 5184000000L ? "between a week and 60 days" : "more than 60 days";
                	}
                	
                    analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
    	                    .setCustomDimension( ConfigEvents.Event.ElapsedTimeSinceInstall.ordinal(),
    	                    		installBucket )
    	                    .build());
                    
                    analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
    	                    .setCustomDimension( ConfigEvents.Event.PlanConfigured.ordinal(),
    	                    		app.isReady()
    	                    		? "mobile plan set"
    	                    		: "mobile plan not set" )
    	                    .build());
                    
                    analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
    	                    .setCustomDimension( ConfigEvents.Event.AlarmsConfigured.ordinal(),
    	                    		app.isEnabled()
    	                    		? "alarms configured"
    	                    		: "alarms not configured" )
    	                    .build());
                    
                    analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
    	                    .setCustomDimension( ConfigEvents.Event.CurrentTheme.ordinal(),
    	                    		app.getThemeMode().name() )
    	                    .build());
                }
                
                // ensure analytics data is queued and sent to GA
                com.google.android.gms.analytics.GoogleAnalytics.getInstance(getBaseContext()).dispatchLocalHits();				
    			/* tell the application to show the roaming mobile warning dialog */
    			SharedPreferences settings = getSharedPreferences( "mdm_preferences", MODE_PRIVATE );
    			SharedPreferences.Editor editor = settings.edit();
    			editor.putBoolean( "display_roaming_warning", true );
    			editor.commit();
        	}
        	
        	/* update install metrics */
        	SharedPreferences sharedPrefsToRead = getSharedPreferences( "mdm_preferences", MODE_PRIVATE );
        	SharedPreferences sharedPrefs = getSharedPreferences( "mdm_preferences", MODE_PRIVATE );
        	SharedPreferences.Editor prefEditor = sharedPrefs.edit();
        	
        	// A missing flag counts as expired, so no metrics are sent until it is stored as
        	// false.
        	if ( !sharedPrefsToRead.getBoolean( "metrics expired", true ) )
        	{
                InstallMetrics.sendPendingMetrics( com.velnovel.android.mdm.client.common.activity.UsageViewBaseActivity.this, sharedPrefsToRead, prefEditor );

        		long sessionStartTimestamp = new Date().getTime();
            	prefEditor.putLong( "session_start", sessionStartTimestamp ).commit();        	
            	
            	long installTimestamp = sharedPrefsToRead.getLong( "install_timestamp", 0 );
            	
            	// The elapsed time since install is computed from install_timestamp; a missing
            	// value of 0 makes it the full epoch time.
            	InstallMetrics.updateStates( sessionStartTimestamp - installTimestamp, sharedPrefsToRead, prefEditor );
            	
            	InstallMetrics.sendPendingMetrics( com.velnovel.android.mdm.client.common.activity.UsageViewBaseActivity.this, sharedPrefsToRead, prefEditor );
                
        	}
        }
    }
	
	// -------------------------------------------------------------------------------------------
	//  Overridden Functions
	// -------------------------------------------------------------------------------------------
    
    @Override
    protected void onResume()
    {
        /* show the loading thingy while we wait */
    	setProgressVisible( true );
    	super.onResume();
    	// Clearing the plan list makes it rebuild from current plan configs after resume.
    	planList = null;
    }
    
	
	/**
	 * Explicitly clears state whenever the activity is paused
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
        setProgressVisible( false );
        
		// Requests are cancelled and dataRequest is cleared so responses arriving while paused are
		// ignored and the next load is not treated as stale.
		cancelPendingRequests();
		// Clear out the previous data request
		dataRequest = null;

        setLoading( false );
        if ( dialog != null )
        {
        	dialog.dismiss();
        	dialog = null;
        }
		
        // Stop listening for changes in the system
        EventHub.localeSignal.deleteObserver( dataRefreshObserver );
        EventHub.systemTimeSignal.deleteObserver( dateChangeObserver );
        EventHub.appUpdateSignal.deleteObserver( engineDataObserver );
        EventHub.spareSignal.deleteObserver( resetObserver );

        /* clear stored orientation date */
		orientationChangeStartDate = null;
		SharedPreferences settings = getSharedPreferences( "mdm_preferences", MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		editor.remove( "OrientationChangeStartDate" );
		editor.commit();		
	}

	/**
	 * Entry point for processing of the response to a usage request. If the response is required by the activity (indicated by membership
	 * of the response Id in the list of pending requests), process it otherwise ignore it.
	 * 
	 * @param response
	 */
	@Override
	public final void handleUsageResponse(UsageResponse response)
	{
		String requestId = response.getResponseId();
		// Responses whose id was dropped from the pending map, by a cancel or a newer load, are
		// ignored.
		if (!pendingRequests.containsKey(requestId))
		{
			String.format("Request [%s] no longer required", requestId);
		}
		else
		{
			processUsageResponse(pendingRequests.get(response.getResponseId()), response);
		}
	}

	@Override
	public final void showTriggeredAlerts(List<TriggeredAlert> alerts)
	{
		/* iterate over the list of triggered alerts to check if they have cleared over current billing cycle period */
		if ( !alerts.isEmpty() )
		{
			TriggeredAlert earliestActive = null;
			for ( TriggeredAlert alert : alerts )
			{
				Date now = new Date();
				PlanConfig pc = alert.getRule().getPlanConfig();
				// Each alert is checked against the billing cycle holding now; the start is
				// inclusive and the end exclusive.
				Date plansBillingDate = pc.getCycleBoundary( now, BoundaryType.StartBoundary );
				Date nextBillingDate = pc.getCycleBoundary( now, BoundaryType.EndBoundary );
				/* check legacy TriggerAlert in the current billing cycle */
				Date triggeredDate = alert.getTriggeredDate(); 
				if ( triggeredDate.before( nextBillingDate ) && !triggeredDate.before( plansBillingDate ) )
				{
					/* stop at the first active alert that has not yet been marked */
					if ( !applyAlertRule( alert.getRule() ) )
					{
						earliestActive = alert;
						break;
					}
				}
				else
				{
					/* we have an inactive legacy TriggerAlert - ensure SharedPrefs has it clear */
					markAlertState( alert.getRule(), false );
				}
			}
			/* if no alert needs to be shown, just broadcast that the thresholds are clear */
			String trigBCast = "com.velnovel.android.mdm.THRESHOLD_CLEAR";
			// The threshold clear broadcast goes out only when no alert needs showing, and never
			// for an empty list.
			if ( earliestActive == null )
			{
				Intent trigger = new Intent();
				trigger.setAction( trigBCast );
				trigger.putExtra( "ignore_over_limit", false );
				sendBroadcast( trigger );			
			}
			else
			{
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				dialog = AlarmDialog.newInstance( earliestActive );
		        /* Show the Dialog */
		        dialog.show( ft, "dialog" );
			}
		}
	}

	@Override
	public final void refreshInterval()
	{
		if (isServiceConnected())
		{
			int index = getPlanSelectorView().getSelectedIndex();
			// An index outside the selectable list, such as no selection, clears the aligned plan.
			if ( index < 0 || index >= isReady().size() )
			{
				setAlignedPlan( null );
			}
			else
			{
				setAlignedPlan( isReady().get( index ) );
			}
			setTimeScale( getPlanSelectorView().getInterval() );
			needsPlanRefresh = true;
			// The range is re-aligned to the new plan and interval before loading.
			onCancel();
			setLoading( true );
		}
	}

	@Override
	public final void startTracking()
	{
		// Moving one millisecond before the current start selects the previous range once
		// setDateRange aligns it.
		setDateRange( new Date( getStartDate().getTime() - 1 ) );
	}

	@Override
	public final void stopTracking()
	{
		// The end date is exclusive, so one millisecond past it falls in the following range.
		setDateRange( new Date( getEndDate().getTime() + 1 ) );
	}

	/** Add a plan/s to the current series  - if the selected category is part of multiSelect then add to the currently existing series, otherwise
	 * reset and create a new series with only the selected plan/s.
	 * @param series the series selected/deselected by the user
	 */
	@Override
	public final void addSeries(IUsageSeries series)
	{
		if ( multiSelect )
		{
			boolean visible = series.isEnabled();
			// In multi-select a hidden series can always be shown, and a visible one can be hidden
			// while another stays visible, so at least one series is always on.
			setSeriesVisible(series, countVisibleSeries() < 2 || !series.isEnabled());
			// Totals are recomputed only when visibility really changed.
			if ( series.isEnabled() != visible )
				onRequestsChanged();
		}
		else
		{
			showOnlySeries(series);
			onRequestsChanged();
		}
	}

	/**
	 * If not multi-series, hide all other series.
	 * @param series the series to be set visible
	 */
	private void showOnlySeries(final IUsageSeries series)
	{
		List<IUsageSeries> allSeries = getSeries();
		for (IUsageSeries s : allSeries)
		{
			setSeriesVisible(s, s == series);
		}
	}
	
	// -------------------------------------------------------------------------------------------
	//  DialogCallbacks Overridden Functions
	// -------------------------------------------------------------------------------------------

	@Override
	public void attachFragment(DialogType dialogType)
	{
		dialog = null;
		switch (dialogType)
		{
			default:
				break;
		}
	}

	@Override
	public void showFragment(DialogType dialogType, Bundle args)
	{
		if (dialogType == DialogType.AlarmDialog)
			handleAlarmResult(args, true);
	}

	@Override
	public void hideFragment(DialogType dialogType, Bundle args)
	{
		if (dialogType == DialogType.AlarmDialog)
			handleAlarmResult(args, false);
	}

	// -------------------------------------------------------------------------------------------
	//  Gets and Sets
	// -------------------------------------------------------------------------------------------

	private HashMap<String, IUsageSeries> getUsageSeriesMap()
	{
		/* only create dictionary once */
		if ( seriesByPlanMode == null )
			seriesByPlanMode = new HashMap<String, IUsageSeries>();
		return seriesByPlanMode;
	}

	/**
	 * Return the currently set start date, calculating it from the end date if not yet set
	 * @return the {@link Date} of the start of the current display data
	 */
	protected final Date getStartDate()
	{
		if ( startDate == null )
		{
			startDate = alignStartDate( getEndDate() );
		}
		return startDate;
	}

	/**
	 * Get the currently set end date, calculating it if not yet set
	 * @return the {@link Date} of the end of the current display data
	 */
	protected final Date getEndDate()
	{
		if ( endDate == null )
		{
			endDate = alignEndDate( null );
		}
		return endDate;
	}

	/**
	 * Get the currently aligned plan end date
	 * @return the end {@link Date} of the currently aligned plan or null if no plan is aligned
	 */
	protected final Date getAlignedPlanDate()
	{
		/* return null if no plan is aligned */
		return alignedPlan == null ? null : alignedPlan.getEndDate();
	}

	/**
	 * Count the number of currently visible series
	 * @return the number of visible series
	 */
	private int countVisibleSeries()
	{
		int count = 0;
		for (IUsageSeries series : getUsageSeriesMap().values())
		{
			count = !series.isEnabled() ? count : count + 1;
		}
		return count;
	}

	public final boolean isDialogDismissed()
	{
		return dialog == null;
	}

	@Override
	public final boolean isTracking()
	{
		// Going back is only offered when no non-recurring plan fixes the range and the current
		// start is after the earliest date with usage.
		return getNonRecurringAlignedPlan() == null && getStartDate().getTime() > getEarliestDate().getTime();
	}
	@Override
	public final boolean canGoForward()
	{
		// Going forward is only offered when no non-recurring plan fixes the range and the current
		// end is before the end boundary.
		return getNonRecurringAlignedPlan() == null && getEndBoundaryDate().getTime() > getEndDate().getTime();
	}
	@Override
	public final int getInterval()
	{
		return isServiceConnected() ? isReady().size() : 0;
	}

	/**
	 * Return the label for the selectable plan at the specified index
	 * @param index position in the list of selectable plans
	 * @return the label or null if none applies
	 */
	@Override
	public final String getIntervalName(int index)
	{
		List<PlanConfig> plans = isReady();
		if ( index >= 0 && index < plans.size() )
		{
			PlanConfig plan = plans.get( index );
			// With a single plan the label only tells recurring plan from prepaid.
			if ( plans.size() == 1 )
			{
				return plan.isRecurring() ? getString(R.string.DateTimeScale_Plan)
						: getString(R.string.DateTimeScale_PrePaid);
			}
			// With two plans the label adds the mode; other modes or more than two plans give
			// null.
			if ( plans.size() == 2 )
			{
				switch ( plan.getPlanMode() )
				{
					case Mobile:
						return plan.isRecurring() ? getString(R.string.DateTimeScale_MobilePlan)
								: getString(R.string.DateTimeScale_MobilePrePaid);
					case Roaming:
						return plan.isRecurring() ? getString(R.string.DateTimeScale_RoamingPlan)
								: getString(R.string.DateTimeScale_RoaminPrePaid);
					default:
						break;
				}
			}
		}
		return null;
	}

	@Override
	public final String getStatusText()
	{
		// The stored end is exclusive; one millisecond back gives the last instant shown, which is
		// then re-aligned to its range.
		Date end = subtractOneMillisecond(getEndDate());
		Date mDisplayDateMax = alignEndDate(end);
		Date mDisplayDateMinAligned = alignStartDate(mDisplayDateMax);
		
		String format;
		switch (onDone())
		{
			case Monthly:
				// Monthly ranges show month and year, or day detail when aligned to a plan whose
				// cycle may start mid-month.
				format = alignedPlan == null ? "MMMMy" : "MMMdy";
				break;
			
			case Hourly:
				format = "MMMMdh";
				break;
			
			case Daily:
			default:
				format = "MMMdy";
				break;
		}

		Format formatter = LocalizedDateFormat.getDateFormat( format );
		
		String fromDate = formatter.format(mDisplayDateMinAligned);
		// The last shown instant is one millisecond before the exclusive end, so the range reads 1
		// to 31 rather than 1 to 1.
		String toDate = formatter.format(subtractOneMillisecond(mDisplayDateMax));

		String statusText;
		// Equal labels mean the range fits one label, such as a single day, hour or month, and
		// gets a single text.
		if (fromDate.equals( toDate ) )
		{
			/* calculate today and yesterday once for use in Daily and Hourly */
			boolean bIsToday = false;
			boolean bIsYesterday = false;
			Date nowDate = new Date();
			//floor the nowDate to the start of the day (0:00am)
			Date nowDateStart = CalendarUtils.getBoundary( nowDate, IntervalTypeEnum.Daily, 1, null, BoundaryType.StartBoundary );
			Date yesterdayDateMillisecond = new Date( nowDateStart.getTime() - 1 );
			Date yesterdayDate = CalendarUtils.getBoundary( yesterdayDateMillisecond, IntervalTypeEnum.Daily, 1, null, BoundaryType.StartBoundary );
			// End minus today's midnight is positive only if the range reaches into today; the
			// same test against yesterday's midnight picks yesterday.
			if ( (end.getTime() - nowDateStart.getTime()) > 0 )
			{
				/* we have today's date */
				bIsToday = true;
			}
			else if ( (end.getTime() - yesterdayDate.getTime()) > 0 )
			{
				/* we have yesterday's date */
				bIsYesterday = true;
			}
			
			switch (onDone())
			{
				case Daily:
					if ( bIsToday )
					{
						return getString(R.string.DateTimeScale_Today);
					}
					if ( bIsYesterday )
					{
						return getString(R.string.DateTimeScale_Yesterday);						
					}
					formatter = LocalizedDateFormat.getDateFormat( "EEEEdMMMy" );
					statusText = formatter.format(mDisplayDateMinAligned);
					break;
					
				case Hourly:
					formatter = LocalizedDateFormat.getDateFormat( "h" );
					String hourOfDay = formatter.format(mDisplayDateMinAligned);
					if ( bIsToday )
					{
						statusText = String.format("%s %s", getString(R.string.DateTimeScale_Today), hourOfDay);
					}
					else if ( bIsYesterday )
					{
						statusText = String.format("%s %s", getString(R.string.DateTimeScale_Yesterday), hourOfDay);						
					}
					else
					{
						statusText = fromDate;
					}
					break;
					
				case Monthly:
				default:
					statusText = fromDate;
					break;
			}
			
			statusText = statusText.toUpperCase();
		}
		else
		{
			Calendar mDisplayDateFrom = Calendar.getInstance();
			mDisplayDateFrom.setTime(  mDisplayDateMinAligned );
			int year = mDisplayDateFrom.get( Calendar.YEAR );
			Calendar mDisplayDateTo = Calendar.getInstance();
			mDisplayDateTo.setTime( mDisplayDateMax );
			// The year appears on both ends only when the range crosses a year; otherwise it is
			// dropped from the start label.
			boolean displayYear = mDisplayDateTo.get( Calendar.YEAR ) == year ? false : true; 
			if ( !displayYear )
			{
				formatter = LocalizedDateFormat.getDateFormat( format.replace( "y", "" ) );
				fromDate = formatter.format(mDisplayDateMinAligned);
			}
			
			statusText = String.format( "%s - %s", fromDate, toDate );
			statusText = statusText.toUpperCase();
		}
		return statusText;
	}

	@Override
	public final List<IUsageSeries> getSeries()
	{
		if (sortedSeries == null)
		{
			// The sorted list is cached and rebuilt only after sortedSeries is cleared by loadData
			// or computeTotals.
			sortedSeries = new ArrayList<IUsageSeries>( getUsageSeriesMap().values() );
			List<IUsageSeries> series = sortedSeries;
			if (seriesComparator == null)
			{
				seriesComparator = new SeriesComparator();
			}
			Collections.sort( series, seriesComparator );
		}
		return sortedSeries;
	}

	@Override
	public boolean isSupported(IntervalTypeEnum interval)
	{
		return true;
	}

	/**
	 * Override this function to control whether a data refresh happens when the usage event is signalled
	 * @return true by default
	 */
	protected boolean shouldRefresh()
	{
		return true;
	}

	/**
	 * Make the request for usage data for the specified plan
	 * @param alignedPlan the plan to be used to make the request
	 */
	protected void requestUsage( PlanConfig alignedPlan )
	{
		// make request to server for data
		String requestId = startUsageRequest( getStartDate().getTime(), getEndDate().getTime(), Arrays.asList( alignedPlan ), usageCategory, useTotals, getIntervalType(), getAlignedPlanDate() );
		// add stats to pending requests hash map using responseId as the key						
		pendingRequests.put( requestId, alignedPlan );
	}

	/**
	 * Process the response from a usage request: add its stats to the series of the plan, then remove the request from the pending requests
	 * @param plan the plan used to make the request
	 * @param response data response to process
	 */
	protected void processUsageResponse(PlanConfig plan, UsageResponse response)
	{
		IUsageSeries series = getOrCreateSeries(plan);
		try {
			if (!useTotals)
			{
				// only the first interval of the application usage is used
				for (Map.Entry<?, List<Usage>> stats : response.getApplicationUsage().getUsagesByBucket().entrySet())
				{
					for (Usage s : stats.getValue()) {
						series.addStat(new UsageStat(s));					
					}
					break;
				}
			}			
			else
			{
	            for (Usage s : response.getCombinedUsage().getUsageByBucket().values()) {
	                series.addStat(new UsageStat(s));
	            }
	        }
		} catch (Exception e) {
			Log.e("UsageViewBaseActivity", e.getMessage());
		}

		// Remove the pending request
		pendingRequests.remove( response.getResponseId() );
		// Check to see if pending requests have completed
		onRequestsChanged();
	}

	/**
	 * Create a description of the data series representing the amount of Usage recorded by  the specified interval entity
	 * @return entity containing the data to be used to create a line/pie/bar series
	 */
	protected ValueObject createDataRequest()
	{
		return new UsageInterval(getStartDate(), getEndDate(), usageCategory, useTotals, getIntervalType(), getAlignedPlanDate());
	}

	/**
	 * Computes the totals once all pending requests have completed
	 */
	protected final void onRequestsChanged()
	{
		if (pendingRequests.isEmpty())
		{
			computeTotals();
		}
	}

	/**
	 * Calculate the earliest date for which usage data is available
	 * @return the earliest date - adjusted for the selected aligned plan if present
	 */
	private Date getEarliestDate()
	{
		if ( alignedPlan != null )
		{
			/* start of the hour of the aligned plan's date */
			return CalendarUtils.getBoundary( alignedPlan.getEndDate(), IntervalTypeEnum.Hourly, 1, null, BoundaryType.StartBoundary );
		}
		else
		{
			/* we do not have an aligned plan */
			if ( earliestDate == null )
			{
				/* load the usage timestamp and create a date from it */
				long usageTime = useLastTimestamp
						? getTotalUsageCount()
						: getTotalUsage();

				// A zero timestamp means no usage is recorded, so the earliest date falls back to
				// today normalized.
				if (usageTime == 0)
				{
					earliestDate = CalendarUtils.normalizeDate( new Date() );
				}
				else
				{							
					earliestDate = new Date( usageTime );
				}
			}
			/* return the earliest date */
			return earliestDate;
		}
	}

	/**
	 * Calculate the end boundary date to use when determining interval ranges
	 * @return the end date to be used in calculating the interval for plans and usage requests
	 */
	private Date getEndBoundaryDate()
	{
		PlanConfig plan = getNonRecurringAlignedPlan();
		if (plan != null)
		{
			// For a non-recurring plan the boundary is its normalized end date plus its interval
			// count of its interval type, with lenient rollover across month and year ends.
			Calendar calendar = Calendar.getInstance();
			calendar.setLenient( true );
			calendar.setTime( CalendarUtils.normalizeDate( plan.getEndDate() ) );
			calendar.add( CalendarUtils.getCalendarField(plan.getIntervalType()), plan.getIntervalCount() );
			endBoundaryDate = calendar.getTime();
		}
		else
		{
			// With no fixed plan the boundary is the end of the interval that contains now,
			// aligned to the plan's end date when a plan is aligned.
			endBoundaryDate = CalendarUtils.getBoundary( new Date(), onDone(), getPlanInterval(), getAlignedPlanDate(), BoundaryType.EndBoundary );
		}
		return endBoundaryDate;
	}

	/**
	 * Return the interval count of the aligned plan
	 * @return the interval count of the aligned plan, or 1 if no plan is aligned
	 */
	private int getPlanInterval()
	{
		/* if we have an aligned plan return it's interval or default to 1 */
		return alignedPlan == null ? 1 : alignedPlan.getIntervalCount();
	}	

	/**
	 * Set the end date to the specified value - endDate is aligned to the current interval and the
	 * current startDate is adjusted accordingly. The date header is displayed if required and the display is refreshed
	 * @param date the end date
	 */
	private void setDateRange(Date date)
	{
		endDate = alignEndDate( date );
		startDate = alignStartDate( endDate );
		if ( showDateHeader )
		{
			// Update the title text
			if (showDateHeader && dateHeader == null)
			{
				DateHeaderFragment header = new DateHeaderFragment();
				if (dateHeader != header)
				{
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					if (dateHeader != null)
					{
						dateHeader.setNavigationListener( null );
						transaction.remove( dateHeader );
					}
					dateHeader = header;
					if (dateHeader != null)
					{
						dateHeader.setNavigationListener( this );
						transaction.replace( R.id.date_header_frame, dateHeader );
					}
					transaction.commit();
				}
			}
			dateHeader.refresh();
			setLoading( true );
		}
	}

	/**
	 * Calculate the aligned end date of the range containing the specified date. Without a plan, a date at or before
	 * the end boundary is moved to the start of the range containing the earliest date if that start is not after the boundary
	 * @param date the date to align, or null for now
	 * @return the aligned end date
	 */
	private Date alignEndDate(Date date)
	{
		PlanConfig plan = getNonRecurringAlignedPlan();
		// The end boundary is exclusive, so one millisecond is taken off to get the last instant
		// still inside the current range.
		Date testDate = subtractOneMillisecond(getEndBoundaryDate());
		Date nowDate = date == null ? new Date() : date;
		Date curDisplayDateMax = null;
		// Without a non-recurring plan, a date at or before the last instant of the current range
		// is pulled forward to the start of the range holding the earliest usage when that start
		// is later, so navigation never shows a range before any data exists.
		if (plan == null && testDate.getTime() >= nowDate.getTime())
		{
			curDisplayDateMax = CalendarUtils.getBoundary( getEarliestDate(), onDone(), getPlanInterval(), getAlignedPlanDate(), BoundaryType.StartBoundary );
			if (curDisplayDateMax.getTime() <= testDate.getTime())
			{
				if (curDisplayDateMax.getTime() > nowDate.getTime())
				{
					testDate = curDisplayDateMax;
				}
				else
				{
					testDate = nowDate;
				}
			}
		}
		// Whatever date was chosen above is rounded up to the exclusive end of its interval.
		curDisplayDateMax = CalendarUtils.getBoundary( testDate, onDone(), getPlanInterval(), getAlignedPlanDate(), BoundaryType.EndBoundary );
		return curDisplayDateMax;
	}

	/**
	 * Calculate the aligned start date of the range ending at the specified end date
	 * @return the aligned start date
	 */
	private Date alignStartDate(Date date)
	{
		Date curDisplayDateMinAligned;
		PlanConfig plan = getNonRecurringAlignedPlan();
		if (plan == null)
		{
			// The end date is an exclusive boundary; stepping back one millisecond keeps the start
			// inside the range that ends there instead of the next one.
			Date mDisplayDateMin = new Date( date.getTime() - 1);
			curDisplayDateMinAligned = CalendarUtils.getBoundary( mDisplayDateMin, onDone(), getPlanInterval(), getAlignedPlanDate(), BoundaryType.StartBoundary );
		}
		else
		{
			// A non-recurring plan fixes the range to the interval holding its end date, whatever
			// end date is passed.
			curDisplayDateMinAligned = CalendarUtils.getBoundary( plan.getEndDate(), onDone(), getPlanInterval(), getAlignedPlanDate(), BoundaryType.StartBoundary );
		}
		return curDisplayDateMinAligned;
	}

	/**
	 * Set the date range to the last saved range - used when the orientation changes to revert to the range prior to the rebuild of attached views etc.
	 */
	private void restoreDateRange()
	{
		// With no stored start this passes null, and alignEndDate then uses the current time.
		setDateRange( orientationChangeStartDate );
	}

	/**
	 * Reset the date range to the range containing the current end date
	 */
	private void onCancel()
	{
		/* adjust back 1 millisecond because the end date is rounded up to the next boundary */
		setDateRange( new Date( getEndDate().getTime() - 1 ) );
	}

	// -------------------------------------------------------------------------------------------
	//  Getters and Setters
	// -------------------------------------------------------------------------------------------
	
	/**
	 * Return the selected time interval value
	 * @return the time period over which data is aggregated; Daily if a non-recurring plan is aligned
	 */
	private IntervalTypeEnum onDone()
	{
		// A non-recurring aligned plan always uses Daily; a recurring one uses its own interval
		// type; with no plan the stored default applies.
		return getNonRecurringAlignedPlan() != null ? IntervalTypeEnum.Daily : alignedPlan != null ? alignedPlan.getIntervalType() : defaultInterval;
	}

	IntervalTypeEnum getIntervalType()
	{
		return onDone();
	}

	/**
	 * Determine if a plan can be selected to align dates to
	 * @param plan
	 * @return
	 */
	private boolean isPlanSelectable(PlanConfig plan)
	{
		// Wifi plans and plans out of their cycle are never offered for alignment.
		if (plan.getPlanMode() == PlanModeTypeEnum.Wifi || !plan.isInCycle())
		{
			/* return early if Wifi or out of cycle */
			return false;
		}
		else
		{
			if ( plan.isRecurring() )
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTime( plan.getEndDate() );
				int day = calendar.get( Calendar.DAY_OF_MONTH );
				int hour = calendar.get( Calendar.HOUR_OF_DAY );
				/* filter roll-over boundaries when hours match exactly 0 (12:00AM) */
				switch ( plan.getIntervalType() )
				{
					/* a monthly interval on the 1st of the calendar doesn't make for interesting dates */
					case Monthly:
						// Monthly plans of one month ending at midnight on the 1st match plain
						// calendar months, so they add nothing as a choice.
						if ( plan.getIntervalCount() == 1 && day == 1 )
						{
							if ( hour == 0 )
								return false;
						}
						break;
					/* a daily interval at midnight is also not interesting */
					case Daily:
						// Daily plans of one day ending at midnight match plain calendar days.
						if ( plan.getIntervalCount() == 1 )
						{
							if ( hour == 0 )
								return false;
						}
						break;
					case Hourly:
					default:
						break;
				}
			}
			// A plan that shares a cycle with one already accepted is dropped, so only the first
			// of each cycle is listed; planList must already be non-null here, which isReady
			// ensures.
			for ( PlanConfig pC : planList )
			{
				if ( pC.isSameCycle( plan ) )
				{
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Create a list of plans suitable for aligning dates to
	 * @return list of plans that are in cycle and not in the same cycle as an earlier plan
	 */
	private List<PlanConfig> isReady()
	{
		// The list is built once and cached; clearing planList to null forces a rebuild on the
		// next call.
		if (planList == null)
		{
			planList = new ArrayList<PlanConfig>();
			for (PlanConfig plan : getAllPlanConfigs())
			{
				if (isPlanSelectable( plan ))
				{
					planList.add( plan );
				}
			}
		}
		return planList;
	}		

	/**
	 * Return the default time scale that usage is aggregated over
	 * @return
	 */
	final IntervalTypeEnum getDefaultInterval()
	{
		return defaultInterval;
	}

	private void setTimeScale(IntervalTypeEnum newInterval)
	{
		if ( defaultInterval != newInterval )
		{
			defaultInterval = newInterval;
			putPreference( "Time Scale", defaultInterval.name() );
		}
		if ( hasPlanSelector ) 
			getPlanSelectorView().setInterval( defaultInterval );
	}

	/**
	 * Return the currently selected plan to align dates to
	 * @return the {@link PlanConfig} that is currently selected - or null if not yet set
	 */
	final PlanConfig getAlignedPlan()
	{
		return alignedPlan;
	}

	/**
	 * Set the plan to align dates to
	 * @param plan
	 */
	private void setAlignedPlan( PlanConfig plan )
	{
		int index = -1;
		// Only a real change is stored and sent to the selector. A plan not in the selectable list
		// gets index -1, which resets the selection and clears alignedPlan, though the preference
		// keeps the rejected plan's id.
		if (alignedPlan != plan)
		{
			alignedPlan = plan;
			if ( alignedPlan == null )
			{
				putIntPreference( "Aligned Plan Id", -1 );
			}
			else
			{
				putIntPreference( "Aligned Plan Id", alignedPlan.getPlanId() );
				index = isReady().indexOf( alignedPlan );
			}
			if ( hasPlanSelector )
				getPlanSelectorView().setSelectedIndex( index );
			if ( index < 0 )
				alignedPlan = null;
		}
	}

	final LegendFragment getLegendFragment()
	{
		initLegend();
		return legendFragment;
	}

	final TimeMenuView getPlanSelectorView()
	{
		if ( planSelectorView == null )
		{
			TimeMenuView selector = new TimeMenuView( this );
			if (planSelectorView != selector)
			{
				if (planSelectorView != null)
				{
					planSelectorView.setListener( null );
				}
				planSelectorView = selector;
				if (planSelectorView != null)
				{
					planSelectorView.setListener( this );
				}
			}
		}
		return planSelectorView;
	}

	/**
	 * Return the selected plan iff NOT recurring
	 * @return the plan that was aligned to or null if one has not been selected or it is recurring
	 */
	private PlanConfig getNonRecurringAlignedPlan()
	{
		// Recurring plans give null, so callers treat only one-off plans as fixing the displayed
		// range.
		PlanConfig plan = alignedPlan;
		if (plan != null && plan.isRecurring())
		{
			plan = null;
		}
		return plan;
	}

	/**
	 * Utility function to remove precisely one millisecond from the specified date
	 * @param date date to be adjusted
	 * @return a copy of the specified date moved back by one millisecond
	 */
	private static Date subtractOneMillisecond(Date date)
	{
		return new Date( date.getTime() + -1 );
	}

	/**
	 * Shows or hides the specified series
	 * @param series to be configured
	 * @param isVisible whether the series is shown
	 */
	private void setSeriesVisible(IUsageSeries series, boolean isVisible)
	{
		if ( series.isEnabled() != isVisible )
		{
			// The visibility preference is keyed by the plan mode of the series' first plan,
			// matching the key read in getOrCreateSeries.
			String planMode = series.getPlanConfigs().get( 0 ).getPlanMode().name();
			series.setEnabled( isVisible );
			putBooleanPreference( String.format( "%s %s", "Usage Series Visible", planMode ), isVisible );
		}
	}

	protected IUsageSeries createUsageSeries(PlanConfig plan)
	{
		return new UsageSeries( plan );
	}

   // -------------------------------------------------------------------------------------------
	//  Utility Methods
	// -------------------------------------------------------------------------------------------

	/**
	 * Convenience method to return the usage series for the specified plan creating a new series if one doesn't already exist. If the configuration is null then
	 * null is returned
	 * @param plan
	 * @return a UsageSeries created from the specified plan, or null
	 */
	final IUsageSeries getOrCreateSeries(PlanConfig plan)
	{
		IUsageSeries series = null;
		if ( plan != null )
		{
			String planMode = plan.getPlanMode().name();
			// Series are keyed by plan mode, so several plans of one mode merge into one series.
			series = getUsageSeriesMap().get( planMode );
			if (series == null)
			{
				series = createUsageSeries( plan );
				// A new series starts with its saved visibility; it defaults to visible.
				boolean isEnabled = getBooleanPreference( String.format( "%s %s", "Usage Series Visible", series.getPlanConfigs().get( 0 ).getPlanMode().name() ), true );
				series.setEnabled( isEnabled );
				getUsageSeriesMap().put( planMode, series );
			}
			else
			{
				series.addPlanConfig( plan );
			}
		}
		return series;
	}

	/**
	 * Sets the loading state of this activity, based on which the progress bar will be turned on/off
	 * @param state - TRUE if we're loading, FALSE if we're not
	 */
	protected final void setLoading( boolean state )
	{
    	// Turning loading off is always allowed; turning it on is ignored while the service is not
    	// connected, because loadData needs the service to fetch usage.
    	if ( !state || isServiceConnected() ) 
        {
			// Reload when the loading flag flips, or when already loading but the current request
			// no longer matches the last one issued, so a changed range or plan is fetched again
			// instead of being skipped.
			if ( this.loading != state || state && hideProgress() )
	        {
				this.loading = state;
				setProgressVisible( state );
	            if ( this.loading )
	            {
	            	loadData();
	            }
	            else if ( hideProgress() )
	            {
	            	setLoading( true );
	            }
	        }
        	// The plan refresh flag only clears once loading has been switched off.
        	if ( needsPlanRefresh && !state )
	        {
	        	needsPlanRefresh = false;
	        }
        }
	}

	final void setProgressVisible(boolean visible)
	{
        /* show the loading thingy while we wait */
    	if (hasProgressBar)
    	{
	        if ( visible )
	        {
	        	showProgress().setVisibility(View.VISIBLE);
	        	showProgress().progressiveStart();
	        }
	        else
	        {
	        	showProgress().setVisibility(View.GONE);
	        	showProgress().progressiveStop();
	        }
    	}
	}
	
	final boolean isLoading()
	{
		return loading;
	}
	
	private SmoothProgressBar showProgress()
	{
		// The progress bar is looked up and styled only once; the layout must hold
		// R.id.progress_bar.
		if (progressBar == null)
		{
    		progressBar = (SmoothProgressBar) findViewById( R.id.progress_bar );
			progressBar.setSmoothProgressDrawableBackgroundDrawable( fr.castorflex.android.smoothprogressbar.SmoothProgressBarUtils.generateDrawableWithColors( getResources().getIntArray( R.array.pocket_background_colors ),
					((fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable) progressBar.getIndeterminateDrawable()).getStrokeWidth() ) );
		}
		return progressBar;
	}

	/**
	 * Return the plans that will be used to load data
	 * The data returned by this function is requested by {@link #loadData()}
	 * @return
	 */
	protected List<PlanConfig> getPlanConfigs()
	{
		return getAllPlanConfigs();
	}
	
	/**
	 * Force a data reload
	 */
	public final void reloadData()
	{
		setLoading( true );
	}
	
	/**
	 * Cancel pending usage requests, clear the request collection
	 */
	protected void cancelPendingRequests()
	{
    	// Get all request IDs
    	if ( !pendingRequests.isEmpty() )
    	{
    		deleteItems( new ArrayList<String>( pendingRequests.keySet() ) );
    		// clear the request collection
    		pendingRequests.clear();
    	}
	}

	/**
	 * Determine if the last data request differs from the request for the current state
	 * @return
	 */
	private boolean hideProgress()
	{
		// A null dataRequest, as after onPause, never counts as stale.
		return dataRequest != null && !dataRequest.equals( createDataRequest() );
	}
	
	/**
	 * load data corresponding to all plans for the current date range
	 */
	protected void loadData()
	{
		lastLoadTime = new Date();
		dataRequest = createDataRequest();
		/* cancel requests for the old range */
		cancelPendingRequests();
		/* remove all stale series from the old date-range */
		getUsageSeriesMap().clear();
		sortedSeries = null;
		for (PlanConfig plan : getPlanConfigs())
		{
			requestUsage( plan );
		}
		// With no plans nothing is pending, so totals are computed at once and reset to zero.
		onRequestsChanged();
	}
	
	/**
	 * Compute the totals for all series and the display unit from the maximum. If multi-select is off and not exactly one series
	 * is visible, show only the first series
	 */
	protected void computeTotals()
	{
		sortedSeries = null;
		// Totals are summed over every series, visible or hidden; the display unit comes from the
		// largest single series, not from the sum.
		totalUsage = 0;
		long maximum = 0;
		for (IUsageSeries series : getUsageSeriesMap().values())
		{
			long total = series.getTotal();
			totalUsage += total;
			maximum = Math.max( maximum, total );
		}
		displayUnit = DataFormatter.forMaximum( maximum );
		if ( !multiSelect )
		{
			// Without multi-select, exactly one series must stay visible; otherwise the first
			// series in mode order is shown alone.
			if ( countVisibleSeries() != 1 && !getSeries().isEmpty() )
			{
				showOnlySeries( getSeries().get( 0 ) );
			}
		}
	}

	/**
	 * Called when the reset signal is observed; does nothing
	 */
	static void clearCachedState()
	{
		
	}
	
	/**
	 * Resets the date range to the current range and reloads when the date header is shown
	 */
    final void reloadDateRange()
    {
    	onCancel();
        if ( showDateHeader )
	        setLoading( true );
    }

	/**
	 * Rebuild the plan selection and clear the cached boundary dates
	 */
    protected void onEngineDataChanged()
    {
    	if (hasPlanSelector)
    	{
	    	PlanConfig oldPlan = null;
    		// The old aligned plan is only kept if the plan list had been built; after a rebuild
    		// it is dropped if no longer selectable.
    		if ( planList != null )
    		{
	        	oldPlan = alignedPlan;
	        	planList = null;
    		}
        	if ( oldPlan != null )
        	{
		        if (!isReady().contains( oldPlan ))
		        {
		        	setAlignedPlan( null );
	        		getPlanSelectorView().clearSelection();
		        }
	        	restoreDateRange();
        	}
    		getPlanSelectorView().rebuildItems();
    	}
    	/* gets new values on refresh*/
    	earliestDate = null;
    	endBoundaryDate = null;
    }

	/** Engine settings: they stay under the plain keys that the engine and the service read. */
	private static final List<String> ENGINE_SETTINGS = Arrays.asList( "notif_check_box_state", "status_icon",
			"map_location", "reporter_enabled", "roam_check_box_state", "wifi_check_box_state", "wifi_alignment" );

	private String preferenceKey(String key)
	{
		return ENGINE_SETTINGS.contains( key ) ? key : getClass().getName() + " " + key;
	}

	final String getPreference(String key, String defaultValue)
    {
		// Keys are prefixed with the activity's class name, so each subclass keeps its own
		// settings; engine settings are not.
		return queryString( preferenceKey( key ), defaultValue );
	}

	final void putPreference(String key, String value)
	{
		updateSetting( preferenceKey( key ), value );
	}

	int getIntPreference(String key, int defaultValue)
	{
		// A stored value that is not an integer makes parseInt throw.
		return Integer.parseInt( getPreference( key, String.valueOf( defaultValue ) ) );
	}

	void putIntPreference(String key, int value)
	{
		putPreference( key, String.valueOf( value ) );
	}

	final boolean getBooleanPreference(String key, boolean defaultValue)
	{
		return Boolean.parseBoolean( getPreference( key, String.valueOf( defaultValue ) ) );
	}

	final void putBooleanPreference(String key, boolean value)
	{
		putPreference( key, String.valueOf( value ) );
	}

	private boolean showMessage(String key)
	{
		return Boolean.parseBoolean( queryString( key, String.valueOf( false ) ) );
	}

	final void storeBooleanPreference(String key, boolean value)
	{
		updateSetting( key, String.valueOf( value ) );
	}

	/* -------------------------------------------------------------------------------------------
	 *  Listeners and Handlers
	 ------------------------------------------------------------------------------------------- */

	@Override
	protected void restoreState()
	{
		if ( !guidRegistered )
		{
			/* File the guid for user analytics */
			String guid = queryString( "guid", "-1" );
			com.crash.reporting.CrashReporter.setString( "guid", guid );
			/* add the locale to the user info */
			com.crash.reporting.CrashReporter.setString( "Locale", Locale.getDefault().toString() );
			// The guid is registered only once per process, and only once a real guid exists
			// instead of the "-1" default.
			if ( !"-1".equals( guid ) )
				guidRegistered = true;
		}
		
		MyDataManagerApplication application = MyDataManagerApplication.getInstance();
		/* reload alarm and plan flags */
		application.setEnabled( showMessage( "GaAlertsState" ) );
		application.setReady( showMessage("GaMobilePlanState") );
		/* restore the stored preferences */
		int alignedPlanId = getIntPreference("Aligned Plan Id" , -1);
		// Clearing first means a stored id that no longer matches a selectable plan leaves no plan
		// aligned.
		setAlignedPlan( null );
		/* Note - if this plan is not in the collection created by isReady() it is NOT set to be the aligned plan */
		for (PlanConfig plan : isReady())
		{
			if (plan.getPlanId() == alignedPlanId)
			{
				setAlignedPlan( plan );
				break;
			}
		}
		/* get the time scale */
		IntervalTypeEnum scale = IntervalTypeEnum.valueOf( getPreference( "Time Scale", IntervalTypeEnum.Daily.toString() ) );
		setTimeScale( scale );
		if ( showDateHeader )
		{
			/* the restore date range causes a request for load */
			restoreDateRange();
		}
		else
		{
			setLoading( true );
		}
		initLegend();
		EventHub.localeSignal.addObserver( dataRefreshObserver );
		EventHub.systemTimeSignal.addObserver( dateChangeObserver );
		EventHub.appUpdateSignal.addObserver( engineDataObserver );
		EventHub.spareSignal.addObserver( resetObserver );
		
		// Only pass the install referrer on if it has not yet been passed to the engine
		SharedPreferences sharedPref = getSharedPreferences( "mdm_preferences", MODE_PRIVATE );
		String referrerValue = sharedPref.getString( "install_referrer", null );
		String flag = "mdm_passed_to_engine";
		
		// The referrer is handed on once; the stored value is then replaced by the marker so a
		// configuration change does not pass it again.
		if ( referrerValue != null && !referrerValue.equals( flag ) )
		{
			String.format( "<--> updateReferrerInstallInformationIfRequired(%s)", referrerValue );
	        updateSetting( "referrer_install", referrerValue );
	        // Update the preference so that we don't pass the referrer info into the engine again (on changing configuration etc...)
	        SharedPreferences.Editor editor = sharedPref.edit();
	        editor.putString( "install_referrer", flag );
	        editor.commit();
	        cancelAllRequests();				
		}
		unregisterAsyncCallback();
		SharedPreferences settings = getSharedPreferences( "mdm_preferences", MODE_PRIVATE );
		// The data disabled dialog appears only when mobile data and Wifi are both off and it is
		// not already showing; the preference can turn it off.
		if ( settings.getBoolean( "data_disabled_msg", true ) && !isMobileDataEnabled() && !isWifiEnabled() && !DataDisabledDialog.isShown() )
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			DataDisabledDialog.newInstance().show( ft, "dialog" );
		}
		onRestoreComplete();
	}

	/** Called at the end of restoreState, once the services are ready and the state is restored */
	protected void onRestoreComplete()
	{
	}

	private boolean isMobileDataEnabled()
	{
		NetworkInfo mobile = ( (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE ) ).getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
		return mobile != null && mobile.isConnectedOrConnecting();
	}

	private boolean isWifiEnabled()
	{
		return ( (WifiManager) getApplicationContext().getSystemService( WIFI_SERVICE ) ).isWifiEnabled();
	}

	private void initLegend()
	{
        // The legend is created once, only when the activity shows one.
        if ( legendFragment == null && showLegend )
        {
        	LegendFragment legend = LegendFragment.newInstance( legendSelectable );
        	if (legendFragment != legend)
        	{
        		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        		if (legendFragment != null)
        		{
        			legendFragment.setListener( null );
        			transaction.remove( legendFragment );
        		}
        		legendFragment = legend;
        		if (legendFragment != null)
        		{
        			legendFragment.setListener( this );
        			transaction.replace(R.id.legend_frame, legendFragment);
        		}
        		transaction.commit();
        	}
        }
	}

	private void handleAlarmResult( Bundle args, boolean isDialogShown )
	{		
		// The bundle must carry a TriggeredAlert under this key, or this throws.
		TriggeredAlert trigAlert = (TriggeredAlert) args.getParcelable( "BundledTriggerAlert" );
		AlertRule rule = trigAlert.getRule();
		// Whether the dialog opens the alarms screen or is dismissed, the alert counts as handled.
		markAlertState( rule, true );
		if ( isDialogShown )
			openAlarms( rule.getPlanConfig().getPlanMode() );
		else
		{
			unregisterAsyncCallback();
		}
	}

	/**
	 * Store the state of the alert rule - for a daily rule that is set, the current day is stored
	 * @param rule the alert rule
	 * @param state whether the alert has been handled
	 */
	protected final void markAlertState( AlertRule rule, boolean state )
	{
		if ( rule.getInterval() == IntervalTypeEnum.Daily && state )
		{
			// A handled daily rule stores today's date, so it counts as handled only until the
			// local day changes.
			String today = new SimpleDateFormat( "yyyyMMdd" ).format( new Date() );
			updateSetting( rule.getRuleKey(), today );
		}
		else
		{
			updateSetting( rule.getRuleKey(), String.valueOf( state ) );
		}
	}

	/**
	 * Determine whether the alert rule has been marked - for a daily rule only if marked today
	 * @param rule the alert rule
	 * @return true if the rule is marked
	 */
	private boolean applyAlertRule( AlertRule rule )
	{
		boolean marked;
		try
		{
			// Daily rules compare the stored value to today's yyyyMMdd date; other rules store a
			// boolean string. Any exception counts as unmarked.
			marked = rule.getInterval() == IntervalTypeEnum.Daily
					? new SimpleDateFormat( "yyyyMMdd" ).format( new Date() ).equals( queryString( rule.getRuleKey(), "" ) )
					: Boolean.parseBoolean( queryString( rule.getRuleKey(), "false" ) );
		}
		catch ( Exception e )
		{
			Log.w( "UsageViewBaseActivity", "String to Long conversion exception!" );
			marked = false;
		}
		return marked;
	}

	/**
	 * Clear the stored state of all alert rules of the specified plan
	 * @param plan
	 */
	protected final void clearAlertStates( PlanConfig plan )
	{
		for ( AlertRule rule : getAlertRules( plan ) )
		{
			markAlertState( rule, false );
		}
	}

	/**
	 * Open the alarms screen for the specified plan mode
	 * @param planMode
	 */
	protected final void openAlarms( PlanModeTypeEnum planMode )
	{
		Intent intent = new Intent( this, AlarmsActivity.class );
		Bundle bundle = new Bundle();
		bundle.putParcelable( "PlanType", planMode );
		intent.putExtras( bundle );
		startActivity( intent );
	}

	/**
	 * Determine if the active network is a roaming mobile network
	 * @return true if on mobile roaming
	 */
	protected final boolean isOnRoamingMobile()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService( "connectivity" );
		if ( connectivityManager != null )
		{
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if ( activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE )
			{
				return activeNetworkInfo.isRoaming();
			}
		}
		return false;
	}

	/**
	 * Store the current start date so the range can be restored after an orientation change
	 */
	protected final void storeOrientationStartDate()
	{
		// Only a date range already computed is saved; before that nothing is stored.
		if ( startDate != null )
		{
			orientationChangeStartDate = getStartDate();
			SimpleDateFormat format = new SimpleDateFormat( "dd/MM/yyyy hh:mm:ss" );
			String.format( "<--> %s::storeOrientationStartDate(%s)", getClass().getName(), format.format( getStartDate() ) );
			SharedPreferences.Editor editor = getSharedPreferences( "mdm_preferences", MODE_PRIVATE ).edit();
			editor.putLong( "OrientationChangeStartDate", orientationChangeStartDate.getTime() );
			editor.commit();
		}
	}

	/* -------------------------------------------------------------------------------------------
	 *  Inner Classes
	 ------------------------------------------------------------------------------------------- */

	private final class ResetObserver implements Observer
	{
		@Override
    	public final void update(Observable observable, Object data)
    	{
    		UsageViewBaseActivity.clearCachedState();
    	}
	}

	/**
	 * Resets the date range and reloads when signalled.
	 */
	private final class DateChangeObserver implements Observer
	{
		@Override
		public final void update( Observable observable, Object data )
		{
			reloadDateRange();
		}
	}

	/**
	 * Reloads data from the Engine when signalled, if the activity requires a refresh.
	 */
	private final class EngineDataObserver implements Observer
	{
		@Override
		public final void update( Observable observable, Object data )
		{
			String.format( "--> EngineDataObserver::update(%s, %d)", Thread.currentThread().getName(),Thread.currentThread().getId() );
			if ( shouldRefresh() )
				setLoading( true );
		}
	}

	/**
	 * Rebuilds the plan selection and date boundaries when signalled.
	 */
	private final class DataRefreshObserver implements Observer
	{
		@Override
		public final void update( Observable observable, Object data )
		{
			onEngineDataChanged();
		}
	}

	private final class SeriesComparator implements Comparator<IUsageSeries>
	{
		@Override
		public final int compare(IUsageSeries arg0, IUsageSeries arg1)
		{
			int s0 = PlanModeResources.getModeIndex( arg0.getMode() );
			int s1 = PlanModeResources.getModeIndex( arg1.getMode() );
			// Series are ordered by the index of their plan mode.
			return s0 < s1 ? -1 : s0 > s1 ? 1 : 0;
		}
	}
}
