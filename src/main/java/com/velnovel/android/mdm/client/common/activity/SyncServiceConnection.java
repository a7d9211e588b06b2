/*
 * Stores the synchronous service binder on the owning activity and queues an availability message
 * on the activity's handler on connect and disconnect, using what code 1 with a Boolean. The
 * asynchronous connection uses code 2, which keeps the two apart.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import com.velnovel.android.mdm.common.sdk.ISyncService;

/**
 * ISyncService service connection used for the class.
 */
final class SyncServiceConnection implements ServiceConnection {

    final DataManagerServiceActivity activity;

    SyncServiceConnection(DataManagerServiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.syncService = ISyncService.Stub.asInterface(service);

        Message message = activity.serviceHandler.obtainMessage(1, true);
        activity.serviceHandler.sendMessage(message);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Clearing the binder first makes isSyncReady return false before the false message is
        // handled.
        activity.syncService = null;

        Message message = activity.serviceHandler.obtainMessage(1, false);
        activity.serviceHandler.sendMessage(message);
    }

}
