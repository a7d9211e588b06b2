/*
 * Reports whether the telephony service says the current network is roaming.
 */
package com.velnovel.android.mdm.general;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class NetworkState {
	public static boolean isRoaming(Context context)
	{
		return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming();
	}
}
