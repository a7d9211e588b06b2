package com.velnovel.android.mdm.analytics;

import android.content.Context;

import com.velnovel.android.mdm.general.Selection;
import com.velnovel.android.mdm.logging.DebugLogWriter;
import com.velnovel.android.mdm.support.TrackingEvent;

/**
 * Reports an event through the engine's debug table, which the reporter sends to the server: the
 * source as the function, the category as the error domain and the code as the error code.
 */
public final class EventReporter
{
	public static void report(final Context context, final TrackingEvent event)
	{
		final Selection entry = new Selection();
		entry.value = event.source;
		entry.errorDomain = event.category;
		entry.errorCode = event.code;
		// The label carries the detail and the code that was expected, so both reach the server
		// beside the actual code in errorCode.
		entry.label = event.detail + " (expected " + event.expectedCode + ")";
		DebugLogWriter.log(context, entry);
	}
}
