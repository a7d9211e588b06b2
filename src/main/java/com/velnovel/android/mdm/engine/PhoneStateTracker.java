package com.velnovel.android.mdm.engine;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.PhoneStateListener;

/**
 * Listens to the data connection state while MdmService has it registered, and has the engine
 * refresh its connectivity (handler 5) on each change once started.
 */
public final class PhoneStateTracker extends PhoneStateListener
{
	private Context context = null;

	public PhoneStateTracker()
	{
		super();
	}

	public void start(final Context c)
	{
		context = c;
	}

	public void stop()
	{
		context = null;
	}

	@Override
	public void onDataConnectionStateChanged(final int state)
	{
		final MdmService service = MdmService.getInstance();
		// A change that arrives before start, after stop or while no service runs is dropped. The
		// new state itself is not passed on, because the engine re-reads connectivity.
		if (context != null && service != null)
		{
			// CONNECTIVITY_ACTION sits at index 5 of EngineBroadcastReceiver.actions, which
			// selects handler 5.
			service.enqueueIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}
}
