/*
 * Receives Messages posted to this Handler, such as those MessageCallback builds from service
 * callbacks, and turns selected codes into calls on a CombinedResponseListener on the handler's
 * looper thread. The what code picks the listener method, and obj carries its argument: a response
 * entity, a list, or a value read as a boolean through its toString. The paused flag gates every
 * dispatch, and messages that arrive while it is set are consumed and dropped, not held for later.
 */
package com.velnovel.android.mdm.client.common;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velnovel.android.mdm.client.common.interfaces.CombinedResponseListener;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;

import java.util.List;

/**
 * Uses the no-argument Handler constructor, so it binds to the Looper of the thread that
 * constructs it; constructing it on a thread without a Looper throws a RuntimeException.
 */
public final class AsyncHandler extends Handler
{
    /**
     * Target of every forwarded call, fixed in the constructor.
     */
    private CombinedResponseListener listener;
    
    /**
     * Starts true, so nothing reaches the listener until setPaused(false) is called.
     */
    private boolean paused;
    
    public AsyncHandler(CombinedResponseListener listener)
    {
        this.listener = listener;
        this.paused = true;
    }
    
    /**
     * Read each time the looper dispatches a message; clearing it does not bring back messages
     * dropped while it was set.
     */
    public final void setPaused(boolean paused)
    {
        this.paused = paused;
    }
    
    public final boolean isPaused()
    {
        return paused;
    }
    
    @Override
    public final void handleMessage(final Message message)
    {
        String s = "--> handleMessage(" + message.what + ")";
        // messages are only dispatched while not paused
        if (!paused)
        {
            // message types without a listener call are accepted but not forwarded
            switch (message.what)
            {
                case 20:
                    break;

                // Codes 21 to 24 map onto the usage and timestamp listener methods, casting obj to
                // the entity the sender stored. MessageCallback sends 21 from
                // onUsageResponseUpdated, 22 from onUsageReport, 23 from onUsageSummary and 24
                // from onTimestampResponse.
                case 21:
                    listener.handleUsageResponse((UsageResponse) message.obj);
                    break;

                case 22:
                    listener.onUsageTotal((UsageResponse) message.obj);
                    break;

                case 23:
                    listener.onUsageReceived((UsageResponse) message.obj);
                    break;

                case 24:
                    listener.onTimestampReceived((TimestampResponse) message.obj);
                    break;

                case 25:
                    break;

                case 27:
                    Boolean.parseBoolean(message.obj.toString());
                    break;

                // Code 28 arrives from onImportExportResponse and is reported as an export; code
                // 29 arrives from onImportExportCompleted and is reported as an import.
                case 28:
                    listener.onExportComplete((ImportExportResponse) message.obj);
                    break;

                case 29:
                    listener.onImportComplete((ImportExportResponse) message.obj);
                    break;

                case 30:
                    Boolean.parseBoolean(message.obj.toString());
                    break;

                case 31:
                    Boolean.parseBoolean(message.obj.toString());
                    break;
                    
                // Boolean.parseBoolean is true only for the text true in any letter case, so an
                // obj of Boolean.TRUE gives true, while a String yes or an Integer 1 gives false.
                case 1:
                    boolean planConfigsUpdated = Boolean.parseBoolean(message.obj.toString());
                    listener.onSyncServiceAvailable(planConfigsUpdated);
                    break;

                case 2:
                    boolean appsResolved = Boolean.parseBoolean(message.obj.toString());
                    listener.onAsyncServiceAvailable(appsResolved);
                    break;

                case 3:
                    break;

                case 4:
                    break;

                case 5:
                    break;

                case 6:
                    Boolean.parseBoolean(message.obj.toString());
                    break;

                case 7:
                    break;

                case 8:
                    Boolean.parseBoolean(message.obj.toString());
                    break;

                case 9:
                    Boolean.parseBoolean(message.obj.toString());
                    break;

                case 10:
                    Boolean.parseBoolean(message.obj.toString());
                    break;

                case 11:
                    Boolean.parseBoolean(message.obj.toString());
                    break;

                case 12:
                    break;

                case 13:
                    break;

                // The list is passed on raw; under code 14, MessageCallback sends a list of
                // TriggeredAlert objects.
                case 14:
                    listener.showTriggeredAlerts((List) message.obj);
                    break;

                case 15:
                    break;

                case 16:
                    Boolean.parseBoolean(message.obj.toString());
                    break;

                case 17:
                    break;

                case 18:
                    Boolean.parseBoolean(message.obj.toString());
                    break;

                case 19:
                    Boolean.parseBoolean(message.obj.toString());
                    break;

                // Code 26 comes from setServiceRunning, whose boxed Boolean prints as true or
                // false, so the parsed value equals the one the service sent.
                case 26:
                    boolean serviceRunning = Boolean.parseBoolean(message.obj.toString());
                    listener.onSyncStatusChanged(serviceRunning);
                    break;

                // Reached only for codes outside 1 to 31, and only while not paused.
                default:
                    Log.w("AsyncHandler", "Unknown message [" + message.what + "]");
                    break;
            }
        }
    }
}
