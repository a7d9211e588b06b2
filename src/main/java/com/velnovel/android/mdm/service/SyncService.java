/*
 * Answers synchronous SDK binder calls by forwarding each one to the plan, alert, usage and
 * preference controllers, a UsageQuery or a StateBroadcaster, passing the context and subscriber
 * id from the ServiceHost. Edits to non-wifi plans and to the wifi_alignment setting call
 * service.restart(), which realigns the stored wifi plans. Usage queries switch on the usage
 * category, and any category that is not handled returns an Empty response or a zero sum. The
 * cancellation calls hand request names to service.isPending, which works with isAllowed and
 * setUser on the host.
 */
package com.velnovel.android.mdm.service;

import android.os.RemoteException;
import android.util.Log;

import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.GeoRegion;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MdmDate;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.mdm.service.usage.AlertController;
import com.velnovel.android.mdm.service.usage.PersistentContextController;
import com.velnovel.android.mdm.service.usage.PlanController;
import com.velnovel.android.mdm.service.usage.UsageController;

import java.util.List;

public class SyncService extends ISyncService.Stub {

    /**
     * Host service that supplies the context, subscriber id, network state, engine readiness and
     * request cancellation.
     */
    private ServiceHost service;
	
	private StateBroadcaster cacheHelper;

	/**
	 * Handles the interval, app and region usage queries; the plain usage and sum queries go
	 * straight to UsageController.
	 */
	private UsageQuery usageCalculator;
	
	/**
	 * Builds both helpers from the host, so the host must already be able to serve getContext and
	 * the other ServiceHost calls.
	 */
	public SyncService(ServiceHost service) {
		this.service = service;
		
		this.usageCalculator = new UsageProvider(this.service);
		cacheHelper = new StateBroadcasterImpl(this.service);
	}
	
	@Override
	public final boolean isSyncEnabled() throws RemoteException {
		// A zero timeout leaves waitForEngineStarted no time to wait, so this reports the current
		// engine-started and database-available flags at once. It returns false while an import is
		// in progress, because requestRefresh clears the database flag.
		return this.service.hasPlan(0);
	}
	
	@Override
	public final MobileSubscriber getSubscriber() throws RemoteException {
		return PlanController.getSubscriber(this.service.getContext(), this.service.getSubscriberId());
	}
	
	@Override
	public final PlanConfig getActivePlan() throws RemoteException {
		// The network arguments come from the host: whether any network is active, the active
		// network type (8 when there is none), and whether the active network and the mobile
		// network are roaming.
		return PlanController.getPlanConfig(this.service.getContext(), this.service.getSubscriberId(), 
				this.service.isRunning(), this.service.getStatus(),
				this.service.isRegistered(), this.service.isReady());
	}

	@Override
	public final List<PlanConfig> getAllPlans() throws RemoteException {
		// restart() calls this and then removes the non-wifi entries from the returned list in
		// place.
		return PlanController.getPlans(this.service.getContext().getContentResolver(), this.service.getSubscriberId());
	}
	
	
	@Override
	public final List<PlanConfig> getPlansByMode(PlanModeTypeEnum modeFilter) throws RemoteException {
		return PlanController.getPlansByMode(this.service.getContext().getContentResolver(), modeFilter, this.service.getSubscriberId());
	}

	@Override
	public final boolean savePlanConfig(PlanConfig config) throws RemoteException {		
		boolean success = PlanController.updatePlan(service.getContext().getContentResolver(), config);
		
		// Changes to non-wifi plans can move the plan that wifi plans align to, so realignment
		// runs. restart() saves the realigned wifi plans through this same method, and the wifi
		// check keeps that save from calling restart again.
		if (config.getPlanMode() != PlanModeTypeEnum.Wifi) {
			this.service.restart();
		}
		
		return success;
	}
	
	@Override
	public final PlanConfig updatePlanConfig(PlanConfig config) throws RemoteException {
		PlanConfig newConfig = PlanController.resetPlan(service.getContext().getContentResolver(), config);
		
		// Same rule as savePlanConfig: resetting a non-wifi plan triggers realignment of the wifi
		// plans.
		if (config.getPlanMode() != PlanModeTypeEnum.Wifi) {
			this.service.restart();
		}
		
		return newConfig;
	}
	
	@Override
	public final boolean saveAlertRule(AlertRule alertRule) throws RemoteException {	
		return AlertController.addAlert(service.getContext().getContentResolver(), alertRule);
	}
	
	@Override
	public final boolean deleteAlertRule(AlertRule alertRule) throws RemoteException {		
		return AlertController.removeAlert(service.getContext().getContentResolver(), alertRule);
	}
	
	@Override
	public final boolean updateAlertRule(AlertRule alertRule) throws RemoteException {
		return AlertController.updateAlertSettings(service.getContext().getContentResolver(), alertRule);
	}
	
	@Override
	public final boolean setBackgroundSync(boolean enable) throws RemoteException {
		return AlertController.setAlertsEnabled(this.service, enable);
	}
	
	@Override
	public final List<AlertRule> getAlertRules(PlanConfig config) throws RemoteException {
		return AlertController.getAlerts(this.service.getContext().getContentResolver(), config);
	}
	
	@Override
	public final AlertRule getAlertRule(PlanConfig config, String alertLabelType, boolean useAlertFrequency) throws RemoteException {
		return AlertController.findOrCreateAlert(this.service.getContext().getContentResolver(), config, alertLabelType, useAlertFrequency);
	}
	
	@Override
	public final List<TriggeredAlert> getAllTriggeredAlerts() throws RemoteException {
		return AlertController.getTriggeredAlerts(this.service);
	}
	
	@Override
	public final List<TriggeredAlert> getTriggeredAlerts(PlanConfig config) throws RemoteException {
		return AlertController.getTriggeredAlertsForPlan(this.service.getContext().getContentResolver(), config);
	}
	
	@Override
	public final boolean acknowledgeAlert(TriggeredAlert triggeredAlert) throws RemoteException {
		return AlertController.updateTriggeredAlert(service.getContext().getContentResolver(), triggeredAlert);
	}
	
	@Override
	public final String getSetting(String key, String defaultValue) throws RemoteException {
		// Reads through the preference cache, which the host clears when an import completes, so
		// values from an imported file are read afresh.
		return PersistentContextController.getCachedPreference(this.service.getContext().getContentResolver(), key, defaultValue);
	}

	@Override
	public final boolean setSetting(String settingKey, String settingValue) throws RemoteException { 	
		boolean success = PersistentContextController.setPreference(this.service.getContext().getContentResolver(), settingKey, settingValue);
		// restart() reads wifi_alignment: the value "mobile" aligns wifi plans to the active
		// non-wifi plan, and any other value aligns them to the start of the current month.
		if (settingKey.equals("wifi_alignment")) {
			this.service.restart();
		}
		return success;
	}
	
	@Override
	public final boolean hasPlans() throws RemoteException {
		return PlanController.hasUserPlan(this.service.getContext().getContentResolver(), this.service.getSubscriberId());
	}
	
	@Override
	public final UsageResponse getUsage(long startDate, long endDate, List<PlanConfig> configList, UsageCategoryEnum usageCategoryEnum)
			throws RemoteException {
		UsageResponse response = new UsageResponse();
		
		// Only Data returns raw usages. FaceTime and every other category get an Empty response
		// and a warning.
		switch (usageCategoryEnum) {
		case Data:
			response.setResponseType(UsageResponseTypeEnum.RawUsage);
			response.setRawUsages(UsageController.getUsages(this.service.getContext().getContentResolver(), startDate, endDate, configList));
			break;
		
		case FaceTime:
		default:
			response.setResponseType(UsageResponseTypeEnum.Empty);
			Log.w("SyncService", "SDK currently only supports Data");
		}
		
		return response;
	}
	
	@Override
	public final UsageResponse getUsageForInterval(long startDate, long endDate, List<PlanConfig> configList, 
			UsageCategoryEnum usageCategoryEnum, boolean coalesceApps, IntervalTypeEnum intervalType, 
			int intervalCount, MdmDate billingAnchor)
		throws RemoteException {
		UsageResponse response;
		
		// FaceTime is answered with per-app usage and ignores coalesceApps. Any category other
		// than Data or FaceTime gets an Empty response.
		switch (usageCategoryEnum) {
		case Data:
			response = this.usageCalculator.getUsage(startDate, endDate, configList, coalesceApps, 
					intervalType, intervalCount, billingAnchor);
			break;
			
		case FaceTime:
			Log.w("SyncService", String.format("Ignoring value of coalesceApps [%s]", coalesceApps));
			response = this.usageCalculator.getAppUsage(startDate, endDate, configList,
					intervalType, intervalCount, billingAnchor);
			break;
			
		default:
			response = new UsageResponse();
			response.setResponseType(UsageResponseTypeEnum.Empty);
			Log.w("SyncService", "SDK currently only supports Data and FaceTime");
		}
		
		return response;
	}
	


	@Override
	public final UsageResponse getUsageForRegion(long startDate, long endTime, GeoRegion region,
			List<PlanConfig> planConfig, UsageCategoryEnum usageCategoryEnum, boolean uniqueDatapoints)
			throws RemoteException {
		// The response starts as null, so FaceTime, any unhandled category, and a null result from
		// getLocationUsage all end up as an Empty response.
		UsageResponse response = null;

		switch (usageCategoryEnum) {
		case Data:
			response = this.usageCalculator.getLocationUsage(startDate, endTime, region, planConfig, uniqueDatapoints);
			break;
			
		case FaceTime:
			Log.w("SyncService", "Facetime usage in region is not supported");
			break;

		default:
		}
		
		if (response == null) {
			response = new UsageResponse();
			response.setResponseType(UsageResponseTypeEnum.Empty);
		}
		
		return response;
	}
	
	@Override
	public final long getUsageSum(long startDate, long endDate, List<PlanConfig> configList, UsageCategoryEnum usageCategoryEnum) 
		throws RemoteException {
		// Stays 0 for any category other than Data, so callers cannot tell an unhandled category
		// from no usage.
		long usageSum = 0;

		switch (usageCategoryEnum) {
		case Data:
			usageSum = UsageController.getTotalUsage(this.service.getContext().getContentResolver(), startDate, endDate, configList);
			break;
		
		case FaceTime:
		default:
			Log.w("SyncService", "SDK currently only supports Data");
		}
		
		return usageSum;
	}
	

	@Override
	public final long getTotalUsage(List<PlanConfig> plans) throws RemoteException {
		// A null list means every plan of the current subscriber is used.
		if (plans ==null){
			plans = PlanController.getPlans(this.service.getContext().getContentResolver(), this.service.getSubscriberId());
		} 
		return UsageController.getEarliestUsageTime(this.service.getContext().getContentResolver(), plans, false);
	}
	@Override
	public final long getPlanUsageTotal(List<PlanConfig> plans) throws RemoteException {
		if (plans ==null){
			plans = PlanController.getPlans(this.service.getContext().getContentResolver(), this.service.getSubscriberId());
		} 
		// Same lookup as getTotalUsage, but passes true as the last argument of
		// getEarliestUsageTime.
		return UsageController.getEarliestUsageTime(this.service.getContext().getContentResolver(), plans, true);
	}
	
	@Override
	public final boolean isRegistered() throws RemoteException {
		// Delegates to isConnected, which is true when the mobile_data secure setting is 1 (it
		// also defaults to 1 when the setting is absent). Otherwise it needs wifi enabled with a
		// nonzero IP address.
		return this.service.isConnected();
	}

	@Override
	public final void resetSyncState() throws RemoteException {
		// Re-broadcasts the toggles, reporter, referrer and location state through the
		// StateBroadcaster.
		cacheHelper.broadcastToggles();
		cacheHelper.broadcastReporterState();
		cacheHelper.broadcastReferrer();
		cacheHelper.broadcastLocationState();
	}

	@Override
	public final boolean checkPlanName(String requestName) throws RemoteException {
		// If a thread is registered under this name, it is interrupted and true is returned.
		// Otherwise the cancel time is recorded and false is returned, and isAllowed refuses the
		// name for the next 5000 ms. For example, a cancel at t=1000 blocks a start at t=4000, but
		// a start at t=6001 is allowed because 1000 < 6001-5000.
		boolean cancelled = this.service.isPending(requestName);

		return cancelled;
	}

	@Override
	public final boolean clearSettings(List<String> keysList) throws RemoteException {
		boolean cancelled = false;

		// Every key is cancelled, with no early exit, and the result is true if any running thread
		// was interrupted. An empty list returns false, and a null list throws
		// NullPointerException.
		for (String key : keysList) {
			if (this.service.isPending(key)) {
				cancelled = true;
			}
		}
		
		String.format("Thread %s cancelled (%s), and returned %s", Thread.currentThread().getName(), keysList.toString(), String.valueOf(cancelled));

		return cancelled;
	}
}
