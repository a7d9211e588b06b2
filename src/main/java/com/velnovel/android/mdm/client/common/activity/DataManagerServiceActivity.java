package com.velnovel.android.mdm.client.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.velnovel.android.mdm.client.common.AsyncHandler;
import com.velnovel.android.mdm.client.common.MessageCallback;
import com.velnovel.android.mdm.client.common.interfaces.CombinedResponseListener;
import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MdmDate;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponse;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Base activity that binds to the synchronous and asynchronous data manager services and receives callbacks from them.
 */
public abstract class DataManagerServiceActivity extends BaseActivity implements CombinedResponseListener {

    /**
     * Static, so every subclass shares one value. onResume recomputes it on each resume, so
     * markActivityChanged only forces it true until the next activity resumes.
     */
    private static boolean sActivityChanged = false;

    /**
     * Returns if the sActivityChanged variable is true. This variable is set true if the current activity does not equal the last Activity saved in SharedPreferences.
     * @return Whether an activity change has occurred
     */
    public static boolean isActivityChanged() {
        return sActivityChanged;
    }

    /**
     * Marks that an activity change has occurred.
     */
    public static void markActivityChanged() {
        sActivityChanged = true;
    }

    /**
     * Set by the availability callbacks and cleared in onPause. Readiness checks need these and a
     * non-null binder, because the binder fields are set separately by the connection objects.
     */
    private boolean syncAvailable;
    private boolean asyncAvailable;

    /**
     * Package-private so SyncServiceConnection and AsyncServiceConnection can assign the binders on
     * connect and null them on disconnect.
     */
    ISyncService syncService;
    IAsyncService asyncService;
    AsyncHandler serviceHandler;
    private MessageCallback asyncCallback;
    private ServiceConnection syncConnection, asyncConnection;

    /**
     * The handler and both connections are built once here. The same ServiceConnection instances
     * must be passed to bindService in onResume and unbindService in onPause.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the ServiceHandler
        serviceHandler = new AsyncHandler(this);

        // Setup the callback
        asyncCallback = new MessageCallback(serviceHandler);

        // Setup synchronous service connection
        syncConnection = new SyncServiceConnection(this);

        // Setup asynchronous service connection
        asyncConnection = new AsyncServiceConnection(this);
    }

    /**
     * last_activity is read before this activity writes its own name. Reversing the order would
     * always compare the activity with itself and never report a change.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
        	
            // Start the stream of messages from the ServiceHandler
            serviceHandler.setPaused(false);
            
            // See if the most recent activity in SharedPreferences and save this activity to SharedPreferences. If they
            // are different, then activity change has occurred.
            SharedPreferences sp = getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
            String lastActivity = sp.getString("last_activity", null);
            // A missing stored value (null) counts as no change, and the launcher never reports a
            // change.
            if ((lastActivity != null) && (!lastActivity.equals(getClass().getName())) 
            		&& !(this instanceof LauncherActivity)) {
                sActivityChanged = true;
            } else {
                sActivityChanged = false;
            }

            // Attempt to bind to the synchronous service
            Intent syncIntent = new Intent();
            syncIntent.setAction(ISyncService.class.getName());
            syncIntent.addCategory("android.intent.category.mydatamanager_synchronous");
            // The service is the app's own: naming the package makes the intent explicit, as
            // Android 5 and later require.
            syncIntent.setPackage(getPackageName());

            // A failed bind is only logged. The availability flag for that service then stays
            // false, so restoreState is never reached.
            if (!bindService(syncIntent, syncConnection, Context.BIND_AUTO_CREATE)) {
                Log.w("DataManagerServiceActivity", "Failed to bind to ISyncService");
            }

            // Attempt to bind to the asynchronous service
            Intent asyncIntent = new Intent();
            asyncIntent.setAction(IAsyncService.class.getName());
            asyncIntent.addCategory("android.intent.category.mydatamanager_asynchronous");
            asyncIntent.setPackage(getPackageName());

            if (!bindService(asyncIntent, asyncConnection, Context.BIND_AUTO_CREATE)) {
                Log.w("DataManagerServiceActivity", "Failed to bind to IAsyncService");
            }
            
            // The launcher activity is not recorded as the last opened activity.
            if (!(this instanceof LauncherActivity)) {
	
	            // Save this activity to SharedPreferences
	            SharedPreferences.Editor editor = sp.edit();
	            // The launcher is excluded, so a later activity is compared with the last
	            // non-launcher activity. commit writes synchronously, so the next resume sees this
	            // value.
	            editor.putString("last_activity", getClass().getName());
	            editor.commit();
            }
            
        }
        catch (SecurityException e) {
            // A SecurityException from the first bind skips the second bind and the last_activity
            // write, since both come after it in the try.
            Log.w("DataManagerServiceActivity", "Application does not have permission to access services");
            Log.w("DataManagerServiceActivity", "Grant USE_MYDATAMANAGER_SERVICE");
        }
    }

    /**
     * unbindService does not trigger onServiceDisconnected, so the binder fields keep their last
     * values. Clearing the flags is what makes isSyncReady and tryAcquireSync fail while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Pause message delivery from the ServiceHandler
        serviceHandler.setPaused(true);

        // Indicate that the services are becoming unavailable
        syncAvailable = asyncAvailable = false;
        
        // A bind skipped in onResume, after a SecurityException, leaves nothing to unbind
        try {
            unbindService(syncConnection);
        } catch (IllegalArgumentException e) {}
        try {
            unbindService(asyncConnection);
        } catch (IllegalArgumentException e) {}
    }

    /* #region Synchronous Methods */

    /**
     * Determines whether the synchronous service is available for use
     * 
     * @return if isSyncReady() is true then it is safe to use the synchronous API, else the synchronous service is not ready.
     */
    protected final boolean isSyncReady() {
        // Both checks are needed. The flag is cleared on pause while the binder is not, and the
        // binder is nulled on disconnect before the handler delivers the availability message.
        return syncAvailable && syncService != null;
    }

    /**
     * Determines whether both services are bound and available, so both APIs may be used
     *
     * @return true when the synchronous and the asynchronous service are ready
     */
    public final boolean isServiceConnected() {
        return isSyncReady() && asyncAvailable && asyncService != null;
    }

    /**
     * Called when the availability of the synchronous service changes
     */
    @Override
    public final void onSyncServiceAvailable(boolean result) {

        // Indicate that the synchronous service is ready if successful
        syncAvailable = result;

        // Execute any pending action
        if (result) {
            // startIfReady also requires the async side, so whichever service becomes available
            // second is the one that leads to restoreState.
            startIfReady();
        }
    }

    /**
     * Gets the connectivity state of the sync service
     */
    private boolean getConnectivityManager() {
        // Only reached through tryAcquireSync after isSyncReady, so syncService is non-null here.
        // A failed remote call yields false, which is treated as not ready.
        boolean result = false;

        try {
            // Request connectivity state from the service
            result = syncService.isSyncEnabled();
        } catch (RemoteException e) {} finally {}

        return result;
    }

    /**
     * Gets the registration status of the service
     * 
     * @return True if the sync service has registered itself with the server
     */
    public final boolean isSyncBusy() {
        // Needs a connected syncService (see isSyncReady). A RemoteException yields false.
        boolean result = false;

        try {
            // Request registration status from the service
            result = syncService.isRegistered();
        } catch (RemoteException e) {} finally {}

        return result;
    }

    /**
     * Gets all of the user defined PlanConfigs
     * 
     * @return A List of PlanConfigs
     */
    public final List<PlanConfig> getAllPlanConfigs() {
        // A failed remote call returns an empty list, so callers cannot tell a failure from having
        // no plans.
        List<PlanConfig> result = null;

        try {
            // Request the list from the service
            result = syncService.getAllPlans();
        } catch (RemoteException e) {
            result = new ArrayList<PlanConfig>();
        } finally {
        }

        return result;
    }
    
    /**
     * Gets a subset of the user defined PlanConfigs specified by PlanModeTypeEnum mode
     * @param mode - A PlanModeTypeEnum indicating what type of PlanConfigs to return
     * @return A List of PlanConfigs
     */
    public final List<PlanConfig> getPlanConfigsByMode(PlanModeTypeEnum mode) {
        // Same failure rule as getPlanConfigs: an empty list on RemoteException.
        List<PlanConfig> result = null;

        try {
            // Request the list from the service
            result = syncService.getPlansByMode(mode);
        } catch (RemoteException e) {
            result = new ArrayList<PlanConfig>();
        } finally {
        }

        return result;
    }
    
	/**
	 * Save a PlanConfig to the server
	 * @param planConfig - The PlanConfig to save data
	 * @return Whether or not the PlanConfig was successfully updated
	 */
	public final boolean savePlanConfig(PlanConfig planConfig) {
		// false covers both a save the service refused and a failed remote call.
		boolean success = false;
		
		try {
			success = syncService.savePlanConfig(planConfig);
		} catch (RemoteException e) {
		} finally {
		}

		return success;
	}
	
	/**
	 * Updates a PlanConfig on the server
	 * @param planConfig - The PlanConfig to update
	 * @return The updated PlanConfig
	 */
	public final PlanConfig updatePlanConfig(PlanConfig planConfig) {
		// null when the remote call fails.
		PlanConfig success = null;
		
		try {
			success = syncService.updatePlanConfig(planConfig);
		} catch (RemoteException e) {
		} finally {
		}

		return success;
	}
	
    /**
     * Save an AlertRule to the server
     * @param alertRule - The AlertRule to save data
     * @return Whether or not the AlertRule was synced
     */
    public final boolean saveAlertRule(AlertRule alertRule) {
        // Goes through the service's update call. A failed remote call yields false.
        boolean success = false;
        
        try {
            success = syncService.updateAlertRule(alertRule);
        } catch (RemoteException e) {
        } finally {
        }

        return success;
    }
    
	/**
	 * Get the AlertRules that are associated with this PlanConfig
	 * @param planConfig - The PlanConfig to retrieve AlertRules
	 * @return The list of associated AlertRules
	 */
    public final List<AlertRule> getAlertRules(PlanConfig planConfig) {
        // An empty list on RemoteException, as with the plan lists.
        List<AlertRule> result = null;

        try {
            // Request the list of AlertRules from the service
            result = syncService.getAlertRules(planConfig);
        } catch (RemoteException e) {
            result = new ArrayList<AlertRule>();
        } finally {
        }

        return result;
    }
    
    
    /**
     * Attempts to obtain a stored setting from the service
     * 
     * @param key
     *            The stored setting key to obtain
     * @param defaultValue
     *            The value passed to the service as the default
     * @return The stored setting value as a String
     */
    public final String queryString(String key, String defaultValue) {

        // On RemoteException this returns null, not defaultValue. defaultValue is only applied by
        // the service.
        String result = null;
        try {
            // Obtain a setting from the service specifying key as an argument
            result = syncService.getSetting(key, defaultValue);
        } catch (RemoteException e) {
        } finally {
        }

        return result;
    }
    
    /**
     * Attempts to update a stored setting in the service
     * 
     * @param key
     *            The stored setting key to update
     * @param value
     *            The stored setting value as a String
     * @return Whether the setting was updated
     */
    public final boolean updateSetting(String key, String value) {
        // false when the remote call fails.
        boolean success = false;
        
        try {
            success = syncService.setSetting(key, value);
        } catch (RemoteException e) {
        } finally {
        }

        return success;
    }

    /**
     * Gets a value indicating the total of a specific usage category
     * 
     * @param startTime
     *            The start time
     * @param endTime
     *            The end time
     * @param planConfigs
     *            The desired PlanConfigs
     * @param usageCategory
     *            The desired UsageCategory
     * @return The usage summary for the given parameters
     */
    public final long getUsageTotal(long startTime, long endTime, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory) {
        // 0 on failure, which cannot be told apart from no usage in the range.
        long result = 0;

        try {

            result = syncService.getUsageSum(startTime, endTime, planConfigs, usageCategory);

        } catch (RemoteException e) {} finally {}

        return result;
    }

    /**
     * Gets the total usage from the synchronous service
     * 
     * @return The total usage
     */
    public final long getTotalUsage() {
        long result = 0;

        try {

            result = syncService.getTotalUsage(null);

        } catch (RemoteException e) {} finally {}

        return result;
    }

    /**
     * Gets the plan usage total from the synchronous service
     * 
     * @return The plan usage total
     */
    public final long getTotalUsageCount() {
        // 0 on failure.
        long result = 0;

        try {
            result = syncService.getPlanUsageTotal(null);
        } catch (RemoteException e) {} finally {}

        return result;
    }

    /**
     * Attempts to remove a desired set of stored settings from the service
     * 
     * @param keys
     *            The stored setting key to remove
     */
    public final boolean deleteItems(List<String> keys) {
        // false when the remote call fails.
        boolean success = false;

        try {
            success = syncService.clearSettings(keys);
        } catch (RemoteException e) {
        } finally {
        }

        return success;
    }

    /* #region Asynchronous Methods */

    /**
     * Called when the availability of the asynchronous service changes
     */
    @Override
    public final void onAsyncServiceAvailable(boolean result) {

        // Indicate that the asynchronous service is ready if successful
        asyncAvailable = result;
        
        String.format("<--> onAsyncServiceAvailable(%s)", String.valueOf(result));

        // Execute any pending action
        if (result) {
            startIfReady();
        }
    }

    /**
     * Register the local callback with the asynchronous service
     */
    private void registerAsyncCallback() {
        // Failures are swallowed. onSyncStatusChanged(false) and a failed check in tryAcquireSync
        // both call this again.
        try {
            asyncService.registerCallback(asyncCallback);
        } catch (RemoteException e) {} finally {}
    }

    /**
     * Unregister the local callback from the asynchronous service
     */
    public final void unregisterAsyncCallback() {
        try {
            asyncService.requestRefresh(asyncCallback);
        } catch (RemoteException e) {} finally {}
    }

    /**
     * Attempts to start a usage request for the specified time range and interval
     * 
     * @param startDate
     *            The start time
     * @param endDate
     *            The end time
     * @param planConfigs
     *            The desired PlanConfigs
     * @return The request identifier
     */
    public final String startUsageRequest(long startDate, long endDate, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory,
            boolean includeChildPlans, IntervalTypeEnum interval, Date customInterval) {
        // The id is created locally, so it is returned even when the remote call fails and no
        // response will ever carry it. Callers match responses by this id.
        String requestId = String.valueOf(UUID.randomUUID());

        try {
            asyncService.requestUsageInterval(requestId, startDate, endDate, planConfigs, usageCategory, includeChildPlans, interval,
                    1, MdmDate.fromDate(customInterval), asyncCallback);
        } catch (RemoteException e) {} finally {}
        return requestId;
    }

    /**
     * Requests a usage summary from the service.
     * 
     * @param startDate
     *            The start date for the request
     * @param endDate
     *            The end date for the request
     * @return The request identifier
     */
    public final String startUsageSummary(long startDate, long endDate, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory) {
        // Same id rule as startUsageRequest: the id is returned whether or not the request reached
        // the service.
        String requestId = String.valueOf(UUID.randomUUID());

        try {
            asyncService.requestRegionalUsage(requestId, startDate, endDate, null, planConfigs, usageCategory, true, asyncCallback);
        } catch (RemoteException e) {} finally {}

        return requestId;
    }

    /**
     * Attempts to start a usage detail request for the specified time range
     * 
     * @param startDate
     *            The start time
     * @param endDate
     *            The end time
     * @param planConfigs
     *            The desired PlanConfigs
     * @return The request identifier
     */
    public final String startUsageDetail(long startDate, long endDate, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory) {
        // Same id rule as startUsageRequest.
        String requestId = String.valueOf(UUID.randomUUID());

        try {
            asyncService.requestUsageSummary(requestId, startDate, endDate, planConfigs, usageCategory, asyncCallback);
        } catch (RemoteException e) {} finally {}

        return requestId;
    }

    /**
     * Requests that the asynchronous service begin retrieving usage information
     * 
     * @param planConfigs
     *            A list of PlanConfigs to query the usage information
     * @return A request identifier
     */
    public final String startPlanRequest(List<PlanConfig> planConfigs) {
        // Same id rule as startUsageRequest.
        String requestId = String.valueOf(UUID.randomUUID());

        try {
            asyncService.setPlanConfigs(requestId, planConfigs, asyncCallback);
        } catch (RemoteException e) {} finally {}

        return requestId;
    }

    /**
     * Cancels async request
     */
    public final void cancelAllRequests() {

        try {
            asyncService.syncAll();
        } catch (RemoteException e) {} finally {}
    }

    /**
     * Refresh usage
     */
    public final void refreshUsage() {
        try {
            asyncService.loadPlanByName(null, asyncCallback);
        } catch (RemoteException e) {} finally {}
    }

    /**
     * Cancels a usage request
     * 
     * @param requestId
     *            The request identifier to cancel
     */
    public final void cancelUsageRequest(String requestId) {
        try {
            asyncService.loadPlanById(requestId, 0L, asyncCallback);
        } catch (RemoteException e) {} finally {}
    }

    /**
     * Starts if ready on connection, otherwise registers the callback again
     */
    @Override
    public final void onSyncStatusChanged(boolean result) {

        // Connection established
        if (result) {
            startIfReady();
        }
        // Disconnection, try to re-establish message pump for notifications
        else {
            registerAsyncCallback();
        }
    }

    @Override
    public void onUsageReceived(UsageResponse usageResponse) {
        // Not implemented in the abstract class
    }

    @Override
    public void handleUsageResponse(UsageResponse usageResponse) {
        // Not implemented in the abstract class
    }

    @Override
    public void onUsageTotal(UsageResponse usageResponse) {
        // Not implemented in the abstract class
    }

    @Override
    public void showTriggeredAlerts(List<TriggeredAlert> alerts) {
        // Not implemented in the abstract class
    }

    @Override
    public void onTimestampReceived(TimestampResponse timestampResponse) {
        // Not implemented in the abstract class
    }

    @Override
    public void onImportComplete(ImportExportResponse response) {
        // Not implemented in the abstract class
    }

    @Override
    public void onExportComplete(ImportExportResponse response) {
        // Not implemented in the abstract class
    }

    /**
     * onPause pauses the handler and onResume unpauses it, so isPaused() being true blocks
     * startup while paused.
     */
    protected final boolean tryAcquireSync() {
        boolean result = false;

        // Need both sync and async services for this to make sense
        if (isServiceConnected()) {
            if (!serviceHandler.isPaused()) {
                result = getConnectivityManager();

                // If the check failed, set up the message pump
                if (!result) {
                    registerAsyncCallback();
                }
            }
        }

        return result;
    }

    /**
     * restoreState can run more than once per resume. Each true availability or status callback
     * that passes tryAcquireSync calls it again.
     */
    private void startIfReady() {
        if (tryAcquireSync()) {
            restoreState();
        }
    }

    /**
     * Indicates that both services are now ready for use
     */
    protected abstract void restoreState();
}
