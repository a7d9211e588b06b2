/*
 * Turns incoming broadcast intents into events on the shared EventHub dispatchers. The action
 * string is mapped to an IntentTypeEnum, and each recognised type either fires the matching signal
 * or publishes the intent's extras to the alert notifier.
 */
package com.velnovel.android.mdm.client.common.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnovel.android.mdm.common.sdk.IntentTypeEnum;

/**
 * Broadcast receiver which listens for any intent broadcasts which the MDM client should react to
 */
public class GenericBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        IntentTypeEnum intentType = IntentTypeEnum.fromValue(action);
        
        String.format("--> onReceive [%s => %s]", action, intent.toString());
        
        switch (intentType)
        {
            case SystemTimeChanged:
                EventHub.systemTimeSignal.fire();
                break;
                
            case SystemLocaleChanged:
                EventHub.localeSignal.fire();
                break;
                
            case AppUpdated:
            // Both update kinds fire the same signal, so listeners cannot tell a forced update
            // from a normal one.
            case AppForceUpdated:
                EventHub.appUpdateSignal.fire();
                break;
                
            case AlertReceived:
                // The extras are copied into a new Bundle, or an empty one when the intent has
                // none, so alert listeners always receive a non-null Bundle.
                Bundle bundle = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                
                EventHub.alertReceivedNotifier.publish(bundle);
                break;
                
            // Any other intent type is ignored.
            default:
                break;
        }
    }    
}
