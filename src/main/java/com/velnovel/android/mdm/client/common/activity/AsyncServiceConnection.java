/*
 * Stores the asynchronous service binder on the owning activity. It queues an availability message
 * on the activity's handler each time the connection is made or lost, using what code 2 with a
 * Boolean.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import com.velnovel.android.mdm.common.sdk.IAsyncService;

/**
 * IAsync service connection used for the class.
 */
final class AsyncServiceConnection implements ServiceConnection {

    final DataManagerServiceActivity activity;

    AsyncServiceConnection(DataManagerServiceActivity dataManagerServiceActivity) {
        activity = dataManagerServiceActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is assigned before the message is sent, so whatever handles the message
        // already sees the new interface.
        activity.asyncService = IAsyncService.Stub.asInterface(service);

        Message message = activity.serviceHandler.obtainMessage(2, true);
        activity.serviceHandler.sendMessage(message);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.asyncService = null;

        Message message = activity.serviceHandler.obtainMessage(2, false);
        activity.serviceHandler.sendMessage(message);
    }
}
