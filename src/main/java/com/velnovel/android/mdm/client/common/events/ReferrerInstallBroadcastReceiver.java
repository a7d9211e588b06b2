/*
 * Stores the referrer string from an InstallReferrer broadcast in the private mdm_preferences
 * store, under the install_referrer key. Broadcasts of any other type, and those with no extras or
 * no referrer extra, change nothing.
 */
package com.velnovel.android.mdm.client.common.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.velnovel.android.mdm.common.sdk.IntentTypeEnum;

/**
 * Broadcast receiver which listens for any InstallReferrer intent broadcasts
 */
public class ReferrerInstallBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        IntentTypeEnum intentType = IntentTypeEnum.fromValue(action);
        
        String.format("--> onReceive [%s => %s]", action, intent.toString());
        
        if (intentType == IntentTypeEnum.InstallReferrer)
        {
            Bundle parameters = intent.getExtras();
            // Both checks are needed: getExtras returns null when the intent carries no extras,
            // and the key may be absent even when extras exist.
            if (parameters != null && parameters.containsKey("referrer"))
            {
                String referrer = parameters.getString("referrer");
                String.format("%s => [%s]", "referrer", referrer);
                
                // Save the install_referrer value in the MDM shared preferences
                SharedPreferences.Editor editor = context.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit();
                editor.putString("install_referrer", referrer);
                // commit writes synchronously, so the value is stored before onReceive returns.
                editor.commit();
            }
        }
    }    
}
