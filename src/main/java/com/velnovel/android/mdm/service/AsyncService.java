/*
 * Serves each remote IAsyncService call by reading or changing plans, alerts, preferences and
 * usage through static controller classes and the ServiceHost, and most calls report their outcome
 * through one ICallback method chosen for that call. The usage interval and regional requests go
 * through a UsageQuery built from the host, while syncAll sends state broadcasts through a
 * StateBroadcaster and has no callback. The raw, interval and regional usage requests check
 * requestId with engine.isAllowed and then pass it to engine.setUser whether or not the check
 * passed. Changing a non-Wi-Fi plan, or the wifi_alignment preference, restarts the engine before
 * the callback is invoked.
 */
package com.velnovel.android.mdm.service;

import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ICallback;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.GeoRegion;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponseTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MdmDate;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponse;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponseTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.mdm.common.util.CommonUtil;
import com.velnovel.android.mdm.service.usage.AlertController;
import com.velnovel.android.mdm.service.usage.PersistentContextController;
import com.velnovel.android.mdm.service.usage.PlanController;
import com.velnovel.android.mdm.service.usage.UsageController;

import java.util.List;

/**
 * Implementation of {@link IAsyncService} that answers each request through
 * an {@link ICallback}.
 */
public class AsyncService extends IAsyncService.Stub {

	/**
	 * Host that supplies the context, subscriber id, status flags and restart. Every call uses it,
	 * and both helpers are built from it.
	 */
	private ServiceHost engine = null;
	/**
	 * A UsageProvider over engine that answers the interval and regional usage queries.
	 */
	private UsageQuery dataHelper = null;
	/**
	 * A StateBroadcasterImpl over engine that sends the four state broadcasts for syncAll.
	 */
	private StateBroadcaster timeHelper = null;
	
	public AsyncService(ServiceHost engine) {
		this.engine = engine;	
		dataHelper = new UsageProvider(engine);
		timeHelper = new StateBroadcasterImpl(engine);
	}

	/**
	 * Reports engine.hasPlan(15000L) through setServiceRunning. cb is only answered, not stored,
	 * by this method.
	 */
	@Override
	public final void registerCallback(ICallback cb)
			throws RemoteException {
		boolean hasPlan = engine.hasPlan(15000L);
		cb.setServiceRunning(hasPlan);
	}
	
	/**
	 * Looks up the subscriber record for the host's subscriber id and returns it via
	 * onMobileSubscriber.
	 */
	@Override
	public final void unregisterCallback(ICallback cb)
			throws RemoteException {
		cb.onMobileSubscriber(PlanController.getSubscriber(engine.getContext(), engine.getSubscriberId()));
	}

	/**
	 * Builds a PlanConfig from the subscriber id plus four host values (running, status,
	 * registered, ready) and returns it via onPlanConfig.
	 */
	@Override
	public final void clearCallbacks(ICallback cb) throws RemoteException {
		PlanConfig pc = PlanController.getPlanConfig(engine.getContext(), engine.getSubscriberId(), engine.isRunning(), engine.getStatus(), engine.isRegistered(), engine.isReady());
		cb.onPlanConfig(pc);
	}
	
	/**
	 * Sends every stored plan for the current subscriber via onPlanConfigs.
	 */
	@Override
	public final void clearStatusCallbacks(ICallback cb) throws RemoteException {
    	List<PlanConfig> list = PlanController.getPlans(engine.getContext().getContentResolver(), engine.getSubscriberId());
    	cb.onPlanConfigs(list);
	}


	/**
	 * Lists the subscriber's plans filtered by planMode and returns them via
	 * onPlanConfigListUpdated. No mode is stored here.
	 */
	@Override
	public final void setPlanMode(PlanModeTypeEnum planMode, ICallback cb)
			throws RemoteException {
    	List<PlanConfig> list = PlanController.getPlansByMode(engine.getContext().getContentResolver(), planMode, engine.getSubscriberId());
    	cb.onPlanConfigListUpdated(list);
	}

	/**
	 * Stores plan through PlanController.updatePlan and reports the boolean outcome via
	 * setSyncing.
	 */
	@Override
	public final void addPlan(PlanConfig plan, ICallback cb)
			throws RemoteException {    	 
		boolean success = PlanController.updatePlan(engine.getContext().getContentResolver(), plan);
    	// Only non-Wi-Fi plans trigger the restart, and it runs whether or not the update
    	// succeeded, before the callback.
    	if (plan.getPlanMode() != PlanModeTypeEnum.Wifi)
    		engine.restart();
		cb.setSyncing(success);
	}

	/**
	 * Resets the stored plan and returns the resulting PlanConfig via onPlanConfigUpdated, with
	 * the same non-Wi-Fi restart rule as addPlan.
	 */
	@Override
	public final void updatePlan(PlanConfig planConfig, ICallback cb) throws RemoteException {
		PlanConfig result = PlanController.resetPlan(engine.getContext().getContentResolver(), planConfig);
    	if (planConfig.getPlanMode() != PlanModeTypeEnum.Wifi) {
    		engine.restart();
    	}
    	cb.onPlanConfigUpdated(result);
	}

	/**
	 * Adds the rule and reports success via setNotifying.
	 */
	@Override
	public final void addAlertRule(AlertRule alertRule, ICallback cb)
			throws RemoteException {
		boolean added =  AlertController.addAlert(engine.getContext().getContentResolver(), alertRule);
		cb.setNotifying(added);
	}

	/**
	 * Updates the rule's settings and reports success via setAlertsActive.
	 */
	@Override
	public final void updateAlertRule(AlertRule alert, ICallback cb)
			throws RemoteException {
    	boolean succeeded = AlertController.updateAlertSettings(engine.getContext().getContentResolver(), alert);
    	cb.setAlertsActive(succeeded);
	}

	/**
	 * Removes the rule and reports success via setWifiOnly.
	 */
	@Override
	public final void removeAlertRule(AlertRule alert, ICallback cb)
			throws RemoteException {
		boolean succeeded = AlertController.removeAlert(engine.getContext().getContentResolver(), alert);
		cb.setWifiOnly(succeeded);
	}
	
	/**
	 * Passes enable with the host to AlertController.setAlertsEnabled and reports the returned
	 * flag via setMonitoring.
	 */
	@Override
	public final void setAutoSync(boolean enable, ICallback cb)
			throws RemoteException {
		boolean isAutoSync = AlertController.setAlertsEnabled(engine, enable);
		cb.setMonitoring(isAutoSync);
	}


	/**
	 * Fetches the alert rules belonging to planConfig and sends them via onAlertRules.
	 */
	@Override
	public final void resetPlan(PlanConfig planConfig, ICallback cb) throws RemoteException {
		List<AlertRule> alertRules = AlertController.getAlerts(engine.getContext().getContentResolver(), planConfig);
		cb.onAlertRules(alertRules);
	}

	/**
	 * Passes planConfig, option and enable to findOrCreateAlert and returns the resulting rule via
	 * onAlertRule.
	 */
	@Override
	public final void setPlanOptions(PlanConfig planConfig, String option,
			boolean enable, ICallback cb) throws RemoteException {
		AlertRule result = AlertController.findOrCreateAlert(engine.getContext().getContentResolver(), planConfig, option, enable);
		cb.onAlertRule(result);
	}

	/**
	 * Fetches the host's triggered alerts and sends them via onTriggeredAlerts.
	 */
	@Override
	public final void requestRefresh(ICallback cb) throws RemoteException {
		List<TriggeredAlert> triggeredAlerts = AlertController.getTriggeredAlerts(engine);
		cb.onTriggeredAlerts(triggeredAlerts);
	}

	/**
	 * Fetches the triggered alerts belonging to planConfig and sends them via
	 * onTriggeredAlertsCleared.
	 */
	@Override
	public final void deletePlan(PlanConfig planConfig, ICallback cb)
			throws RemoteException {
		List<TriggeredAlert> alertList = AlertController.getTriggeredAlertsForPlan(engine.getContext().getContentResolver(), planConfig);
		cb.onTriggeredAlertsCleared(alertList);
	}
	
	/**
	 * Updates the stored triggered alert and reports success via setBackgroundEnabled.
	 */
	@Override
	public final void acknowledgeAlert(TriggeredAlert alert, ICallback cb)
			throws RemoteException {
		boolean result = AlertController.updateTriggeredAlert(engine.getContext().getContentResolver(), alert);
		cb.setBackgroundEnabled(result);
	}

	/**
	 * Reads the cached preference for key, passing value to the lookup, and returns the resulting
	 * string via onMessage.
	 */
	@Override
	public final void setPlanLabel(String key, String value, ICallback cb) throws RemoteException {
		String values = PersistentContextController.getCachedPreference(engine.getContext().getContentResolver(), key, value);
    	cb.onMessage(values);
	}

	/**
	 * Stores value under the preference key and reports the store result via setDebugMode.
	 */
	@Override
	public final void removePlanLabel(String property /* key */, String value, ICallback cb)
			throws RemoteException {		
		boolean reloadValues = PersistentContextController.setPreference(engine.getContext().getContentResolver(), property, value);
		
    	// Only the wifi_alignment key restarts the engine, after the value is stored. property
    	// must be non-null, because equals is called on it.
    	if (property.equals("wifi_alignment")) {
    		engine.restart(); // restarting when Wi-Fi  is changed
    	}
    	cb.setDebugMode(reloadValues);
	}


	@Override
	public final void requestStatus(ICallback cb) throws RemoteException {
		// Usage is tracked against a plan once the user has set up a mobile or roaming plan
		cb.setTrackingEnabled(PlanController.hasUserPlan(engine.getContext().getContentResolver(), engine.getSubscriberId()));
	}

	/**
	 * Returns raw usage rows between from and to for the given plans, answered via
	 * onUsageResponseUpdated.
	 */
	@Override
	public final void requestUsageData(String requestId, long from, long to,
			List<PlanConfig> plans, UsageCategoryEnum categories,
			ICallback cb) throws RemoteException {
		UsageResponse response = new UsageResponse();
		response.setResponseId(requestId);
		
		boolean validUser = engine.isAllowed(requestId);
		// A disallowed requestId or any category other than Data yields an Empty response. Usage
		// is queried only when both checks pass.
		if (!validUser || categories != UsageCategoryEnum.Data) {
			response.setResponseType(UsageResponseTypeEnum.Empty);
		} else {
			response.setResponseType(UsageResponseTypeEnum.RawUsage);
			response.setRawUsages(UsageController.getUsages(engine.getContext().getContentResolver(), from, to, plans));
		}
		// setUser runs even for a disallowed id, after the response is built and before the
		// callback.
		engine.setUser(requestId);
		cb.onUsageResponseUpdated(response);
	}

	/**
	 * Picks the helper by category: Data gives plan usage that honours summarizeAllApps, FaceTime
	 * gives per-app usage without it, and any other category leaves the response null.
	 */
	@Override
	public final void requestUsageInterval(String requestId, long from, long to,
			List<PlanConfig> plans, UsageCategoryEnum categories,
			boolean summarizeAllApps, IntervalTypeEnum intervalType, int intervalSize, MdmDate intervalAlignment,
			ICallback cb) throws RemoteException {
		boolean validUser = engine.isAllowed(requestId);
		UsageResponse response = null;
		if (validUser) {
			switch(categories) {
			case Data:
				response = dataHelper.getUsage(from, to, plans, summarizeAllApps, intervalType, intervalSize, intervalAlignment);
				break;
			case FaceTime:
				// summarizeAllApps has no effect on the FaceTime path, so it is only logged.
				Log.w("AsyncService", String.format("Ignoring value of coalesceApps [%s]", summarizeAllApps)); 
				response = dataHelper.getAppUsage(from, to, plans, intervalType, intervalSize, intervalAlignment);
				break;
			default:
				break;
			}
		}
		// A null response (disallowed id, other category, or a helper returning null) becomes an
		// Empty response, so the callback always receives an object.
		if(response == null) {
			response = new UsageResponse();
			response.setResponseType(UsageResponseTypeEnum.Empty);
		}
		// The id is set after the helper returns, so the response carries requestId however it was
		// built.
		response.setResponseId(requestId);
		engine.setUser(requestId);
		cb.onUsageResponseUpdated(response);
	}

	/**
	 * Follows the same flow as requestUsageInterval, limited to region. FaceTime is only logged
	 * and ends as Empty, and the result goes to onUsageReport instead.
	 */
	@Override
	public final void requestRegionalUsage(String requestId, long from, long to,
			GeoRegion region, List<PlanConfig> plans, UsageCategoryEnum categories,
			boolean summarizeAllApps, ICallback cb) throws RemoteException {
		boolean validUser = engine.isAllowed(requestId);
		UsageResponse response = null;
		if (validUser) {
			switch(categories) {
			case Data:
				response = dataHelper.getLocationUsage(from, to, region, plans, summarizeAllApps);
				break;
			case FaceTime:
				Log.w("AsyncService", "Facetime usage in region is not supported"); 
				break;
			default:
				break;
			}
		}
		if(response==null) {
			response = new UsageResponse();
			response.setResponseType(UsageResponseTypeEnum.Empty);
		}
		response.setResponseId(requestId);
		engine.setUser(requestId);
		cb.onUsageReport(response);
	}

	@Override
	public final void requestUsageSummary(String requestId, long from, long to,
			List<PlanConfig> plans, UsageCategoryEnum categories, ICallback cb)
			throws RemoteException {
		// This path makes no isAllowed check and no setUser call. Data gets a TotalUsage response,
		// and every other category gets Empty.
		UsageResponse response = new UsageResponse();
		response.setResponseId(requestId);
		switch(categories) {
		case Data:
			response.setResponseType(UsageResponseTypeEnum.TotalUsage);
	        long usages = UsageController.getTotalUsage(engine.getContext().getContentResolver(), from, to, plans);
			// The summed usage is carried in the timestamp field, so receivers read the total from
			// there.
			response.setTimestamp(usages);
			break;
		default:
			response.setResponseType(UsageResponseTypeEnum.Empty);
			Log.w("AsyncService", "SDK currently only supports Data");
			break;
		} 
		cb.onUsageSummary(response);
	}
	
	@Override
	public final void setPlanConfigs(String deviceId, List<PlanConfig> plans, ICallback cb) throws RemoteException {
		// Replies with the earliest usage time for plans, or for every stored subscriber plan when
		// plans is null, with backfill false. deviceId is echoed as the payload.
		TimestampResponse tsr = new TimestampResponse();
		tsr.setPayload(deviceId);
        List<PlanConfig> configs = (plans != null) 
        		? plans 
        		: PlanController.getPlans(engine.getContext().getContentResolver(), engine.getSubscriberId());
        boolean backfill = false;
        long tm = UsageController.getEarliestUsageTime(engine.getContext().getContentResolver(), configs, backfill);
        tsr.setTimestamp(tm);
        tsr.setResponseType(TimestampResponseTypeEnum.EarliestUsageDate);
        cb.onTimestampResponse(tsr);
	}

	@Override
	public final void removePlanConfigs(String deviceId, List<PlanConfig> plans, ICallback cb)
			throws RemoteException {
		TimestampResponse tsr = new TimestampResponse();
		tsr.setPayload(deviceId);
        List<PlanConfig> configs = (plans != null) 
        		? plans 
        		: PlanController.getPlans(engine.getContext().getContentResolver(), engine.getSubscriberId());
        // The only difference from setPlanConfigs is backfill set to true.
        boolean backfill = true;
        long tm = UsageController.getEarliestUsageTime(engine.getContext().getContentResolver(), configs, backfill);
        tsr.setTimestamp(tm);
        tsr.setResponseType(TimestampResponseTypeEnum.EarliestUsageDate);
        cb.onTimestampResponse(tsr);
	}

	@Override
	public final void requestSync(ICallback cb) throws RemoteException {
		// Reports engine.isConnected() via setLoggingEnabled.
		boolean isConnected = engine.isConnected();
		cb.setLoggingEnabled(isConnected);
	}

	/**
	 * Fires the four state broadcasts in this order and answers no callback.
	 */
	@Override
	public final void syncAll() throws RemoteException {
		// Toggles
		timeHelper.broadcastToggles();
		// Reporter State
		timeHelper.broadcastReporterState();
		// Referrer
		timeHelper.broadcastReferrer();
		// Location
		timeHelper.broadcastLocationState();	        
	}

	@Override
	public final void loadPlanByName(String fileName, ICallback cb) throws RemoteException {
		// Only a null fileName offers cb to the host, and if registerCallback accepts it the
		// method returns without replying. A non-null name, or a rejected registration, always
		// gets a failed Export response.
		if (fileName == null && engine.registerCallback(cb)) {
			return;
		}
		ImportExportResponse response = new ImportExportResponse();
		response.setType(ImportExportResponseTypeEnum.Export);
		response.setSuccess(false);
		response.setMessage((String) null);
		cb.onImportExportResponse(response);
	}

	/**
	 * Resolves importPath to a backup file path. If that file is not readable, the host is never
	 * asked to refresh and a failed Import response is sent. If the file is readable and
	 * requestRefresh returns true, this method sends no reply. requestRefresh receives the
	 * original importPath, not fqPath.
	 */
	@Override
	public final void loadPlanById(String importPath, long planId, ICallback cb) throws RemoteException {
    	// Get fully qualified file path
    	String fqPath = resolveImportPath(importPath);
    	String result = String.format("Import file fully qualified path [%s]", fqPath);
    	
    	// if the file isn't readable then return false
    	if ((!CommonUtil.isFileReadable(fqPath)) || !engine.requestRefresh(importPath, planId, cb)) {
    		ImportExportResponse response = new ImportExportResponse();
    		response.setType(ImportExportResponseTypeEnum.Import);
    		response.setSuccess(false);
    		response.setMessage((String) null);
    		cb.onImportExportCompleted(response);
    	}
	}

	@Override
	public final void removePlan(String planLabel, ICallback cb)
			throws RemoteException {
        // Reports whether the plan with this label is pending via setCompressed.
        boolean isPlanRecalculating = engine.isPending(planLabel);
		cb.setCompressed(isPlanRecalculating);
	}
	
	@Override
	public final void requestPlansByNames(List<String> planLabels, ICallback cb)
			throws RemoteException {
        // True when any label is pending, and every label is checked because the loop does not
        // break. An empty list reports false.
        boolean isPlanRecalculating = false;
        for(String label : planLabels) {
            if (engine.isPending(label)) {
                isPlanRecalculating = true;
            }                    
        }
        String.format("Thread %s cancelled (%s), and returned %s", 
				Thread.currentThread().getName(), 
				planLabels.toString(),
				String.valueOf(isPlanRecalculating));
        cb.setDirty(isPlanRecalculating);		
	}

    /*
     * Turns a timestamp into the path of its backup file; returns null if the
     * given value is not a timestamp.
     */
    private static String resolveImportPath(String importPath) {
        long timestamp;
        boolean isTimestamp = false;

        // Any parse failure, including a null path (Long.parseLong throws NumberFormatException),
        // returns null at once, so isTimestamp is always true after the try.
        try {
        	// catches NumberFormatException
        	timestamp = Long.parseLong(importPath);
        	// we have a timestamp
        	isTimestamp = true;
            String.format("Import file path [%s] is a timestamp, check it exists", importPath);
        } catch (Exception nfe) {
        	String.format("Import file path [%s] is not a timestamp", importPath);
        	return null;
        }
        if (isTimestamp) {
            // Example: "42" becomes the external storage directory followed by
            // /mdm/backup/42_mbm.db.
            importPath = String.format("%s/mdm/backup/%s_mbm.db", Environment.getExternalStorageDirectory(), importPath);
        }

        return importPath;
    }




}
