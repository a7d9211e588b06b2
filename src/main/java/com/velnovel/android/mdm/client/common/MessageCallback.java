/*
 * Implements the binder callback interface by turning each incoming call into a Message on the
 * supplied Handler, so the reaction to the service runs on that handler's looper thread and not on
 * the thread delivering the call. Each method takes the same two steps: obtainMessage sets the
 * code and the argument, then sendMessage queues the message. Boolean arguments are boxed to fit
 * in Message.obj, and entities and lists are stored there as they arrive. The codes must match the
 * switch in the receiving handler; a code changed here without the same change there lands in
 * another case or is logged as unknown.
 */
package com.velnovel.android.mdm.client.common;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.velnovel.android.mdm.common.sdk.ICallback;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponse;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;

import java.util.List;

/**
 * @summary  The MessageCallback receives RPC callbacks and forwards each one
 *           as a Message to the given Handler.
 */
public final class MessageCallback extends ICallback.Stub
{
    /**
     * Fixed at construction and dereferenced by every callback, so it must be non-null before the
     * first call arrives.
     */
    private Handler handler;
    
    /**
     * The handler passed here decides the delivery thread. An AsyncHandler passes selected codes
     * on to its listener and drops everything while paused.
     */
    public MessageCallback(Handler handler)
    {
        this.handler = handler;
    }

    @Override
    public final void setServiceRunning(boolean running) throws RemoteException
    {
        // obtainMessage reuses a pooled Message and sets its target to handler. Of the boolean
        // codes sent here, 26 is the only one AsyncHandler passes on, to onSyncStatusChanged.
        Message message = handler.obtainMessage(26, Boolean.valueOf(running));
        handler.sendMessage(message);
    }

    @Override
    public final void onMobileSubscriber(MobileSubscriber mobileSubscriber) throws RemoteException
    {
        // Code 25 is accepted by AsyncHandler without a listener call.
        Message message = handler.obtainMessage(25, mobileSubscriber);
        handler.sendMessage(message);
    }

    @Override
    public final void onPlanConfig(PlanConfig planConfig) throws RemoteException
    {
        // Plan configuration codes 3, 4, 5 and 7 each end in an empty case in AsyncHandler.
        Message message = handler.obtainMessage(3, planConfig);
        handler.sendMessage(message);
    }

    @Override
    public final void onPlanConfigs(List<PlanConfig> planConfigs) throws RemoteException
    {
        Message message = handler.obtainMessage(4, planConfigs);
        handler.sendMessage(message);
    }

    @Override
    public final void onPlanConfigListUpdated(List<PlanConfig> planConfigs) throws RemoteException
    {
        Message message = handler.obtainMessage(5, planConfigs);
        handler.sendMessage(message);
    }

    @Override
    public final void setSyncing(boolean syncing)
    {
        // Boolean.valueOf returns the shared TRUE or FALSE instance, so boxing allocates nothing
        // here.
        Message message = handler.obtainMessage(6, Boolean.valueOf(syncing));
        handler.sendMessage(message);
    }

    @Override
    public final void onPlanConfigUpdated(PlanConfig planConfig)
    {
        Message message = handler.obtainMessage(7, planConfig);
        handler.sendMessage(message);
    }

    @Override
    public final void setNotifying(boolean notifying) throws RemoteException
    {
        Message message = handler.obtainMessage(8, Boolean.valueOf(notifying));
        handler.sendMessage(message);
    }

    @Override
    public final void setAlertsActive(boolean alertsActive) throws RemoteException
    {
        Message message = handler.obtainMessage(9, Boolean.valueOf(alertsActive));
        handler.sendMessage(message);
    }

    @Override
    public final void setWifiOnly(boolean wifiOnly) throws RemoteException
    {
        Message message = handler.obtainMessage(10, Boolean.valueOf(wifiOnly));
        handler.sendMessage(message);
    }

    @Override
    public final void setMonitoring(boolean monitoring) throws RemoteException
    {
        Message message = handler.obtainMessage(11, Boolean.valueOf(monitoring));
        handler.sendMessage(message);
    }

    @Override
    public final void onAlertRules(List<AlertRule> alerts) throws RemoteException
    {
        // Alert rule codes 12 and 13 reach AsyncHandler but lead to no listener call.
        Message message = handler.obtainMessage(12, alerts);
        handler.sendMessage(message);
    }

    @Override
    public final void onAlertRule(AlertRule alert) throws RemoteException
    {
        Message message = handler.obtainMessage(13, alert);
        handler.sendMessage(message);
    }

    @Override
    public final void onTriggeredAlerts(List<TriggeredAlert> triggeredAlerts) throws RemoteException
    {
        // Code 14 is the alert code that AsyncHandler passes on, to showTriggeredAlerts; the
        // cleared list sent under 15 is not passed on.
        Message message = handler.obtainMessage(14, triggeredAlerts);
        handler.sendMessage(message);
    }

    @Override
    public final void onTriggeredAlertsCleared(List<TriggeredAlert> triggeredAlerts)
            throws RemoteException
    {
        Message message = handler.obtainMessage(15, triggeredAlerts);
        handler.sendMessage(message);
    }

    @Override
    public final void setBackgroundEnabled(boolean backgroundEnabled) throws RemoteException
    {
        Message message = handler.obtainMessage(16,
                Boolean.valueOf(backgroundEnabled));
        handler.sendMessage(message);
    }

    @Override
    public final void onMessage(String message) throws RemoteException
    {
        // The text travels as obj under code 17, which has an empty case in AsyncHandler.
        Message msg = handler.obtainMessage(17, message);
        handler.sendMessage(msg);
    }

    @Override
    public final void setDebugMode(boolean debugMode) throws RemoteException
    {
        Message message = handler.obtainMessage(18, Boolean.valueOf(debugMode));
        handler.sendMessage(message);
    }

    @Override
    public final void setTrackingEnabled(boolean trackingActive) throws RemoteException
    {
        Message message = handler.obtainMessage(19,
                Boolean.valueOf(trackingActive));
        handler.sendMessage(message);
    }

    @Override
    public final void onUsageResponse(UsageResponse usageResponse) throws RemoteException
    {
        // Code 20 carries the first usage response and has an empty case in AsyncHandler; the
        // updated response under 21 goes to handleUsageResponse.
        Message message = handler.obtainMessage(20, usageResponse);
        handler.sendMessage(message);
    }

    @Override
    public final void onUsageResponseUpdated(UsageResponse usageResponse) throws RemoteException
    {
        Message message = handler.obtainMessage(21, usageResponse);
        handler.sendMessage(message);
    }

    @Override
    public final void onUsageReport(UsageResponse usageResponse) throws RemoteException
    {
        // Code 22 reaches the listener as onUsageTotal.
        Message message = handler.obtainMessage(22, usageResponse);
        handler.sendMessage(message);
    }

    @Override
    public final void onUsageSummary(UsageResponse usageResponse) throws RemoteException
    {
        // Code 23 reaches the listener as onUsageReceived.
        Message message = handler.obtainMessage(23, usageResponse);
        handler.sendMessage(message);
    }

    @Override
    public final void onTimestampResponse(TimestampResponse timestampResponse) throws RemoteException
    {
        // Code 24 reaches the listener as onTimestampReceived with the same object.
        Message message = handler.obtainMessage(24, timestampResponse);
        handler.sendMessage(message);
    }

    @Override
    public final void setLoggingEnabled(boolean loggingEnabled) throws RemoteException
    {
        // Codes 27, 30 and 31 are parsed as booleans by AsyncHandler, and no listener call
        // follows.
        Message message = handler.obtainMessage(27, Boolean.valueOf(loggingEnabled));
        handler.sendMessage(message);
    }

    @Override
    public final void onImportExportResponse(ImportExportResponse importExportResponse) throws RemoteException
    {
        // Code 28 reaches the listener as onExportComplete.
        Message message = handler.obtainMessage(28, importExportResponse);
        handler.sendMessage(message);
    }

    @Override
    public final void onImportExportCompleted(ImportExportResponse importExportResponse) throws RemoteException
    {
        // Code 29 reaches the listener as onImportComplete.
        Message message = handler.obtainMessage(29, importExportResponse);
        handler.sendMessage(message);
    }

    @Override
    public final void setCompressed(boolean compressed) throws RemoteException
    {
        Message message = handler.obtainMessage(30, Boolean.valueOf(compressed));
        handler.sendMessage(message);
    }

    @Override
    public final void setDirty(boolean dirty) throws RemoteException
    {
        Message message = handler.obtainMessage(31, Boolean.valueOf(dirty));
        handler.sendMessage(message);
    }
}
