package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponse;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;

import java.util.List;

/**
 * Callbacks for the responses and alerts delivered to the client
 */
public interface ResponseListener {

    /** Event fired when the usage by interval is received (message 21) */
    public void handleUsageResponse(UsageResponse response);

    /** Event fired when the regional usage report is received (message 22) */
    public void onUsageTotal(UsageResponse response);

    /** Event fired when the usage summary is received (message 23) */
    public void onUsageReceived(UsageResponse response);

    /** Event fired when timestamp/clock response is received (message 24) */
    public void onTimestampReceived(TimestampResponse response);

    /** Event fired when the export (backup) response is received (message 28) */
    public void onExportComplete(ImportExportResponse response);

    /** Event fired when the import (restore) response is received (message 29) */
    public void onImportComplete(ImportExportResponse response);

    /** Event fired when an alert is received (message 14) */
    public void showTriggeredAlerts(List<TriggeredAlert> alerts);
}
