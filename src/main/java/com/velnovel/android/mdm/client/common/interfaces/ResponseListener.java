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

    /** Event fired when import export response is received */
    public void onImportExport(ImportExportResponse response);

    /** Event fired when timestamp/clock response is received */
    public void onTimestamp(TimestampResponse response);

    /** Event fired when usage response is received */
    public void onUsage(UsageResponse response);

    /** Event fired when an import export error occurs */
    public void onImportExportError(ImportExportResponse response);

    /** Event fired when a usage error occurs */
    public void onUsageError(UsageResponse response);

    /** Event fired when usage update is received */
    public void onUsageUpdate(UsageResponse response);

    /** Event fired when an alert is received */
    public void onAlertsTriggered(List<TriggeredAlert> alerts);

    /** Sets whether there is sync in progress */
    public void setSyncing(boolean isSyncing);

}
