package com.velnovel.android.mdm.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The engine's manifest receiver: starts MdmService and hands it every action below. The index of
 * an action is the MdmService handler number that runs it; "" marks a number no action uses.
 */
public class EngineBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * The position of each entry is its handler number, so moving, removing or inserting an entry
	 * renumbers every later action. The "" entries keep unused numbers in place.
	 * CONNECTIVITY_CHANGE must stay at 5 because PhoneStateTracker relies on handler 5.
	 * SURVEY_CHECKIN must stay at 54, and its text must match SurveyIntents.ACTION_SURVEY_CHECKIN.
	 */
	public static final String[] actions = {
		"android.intent.action.BOOT_COMPLETED",                     // 0
		"android.intent.action.PACKAGE_REPLACED",                   // 1
		"android.intent.action.ACTION_SHUTDOWN",                    // 2
		"",                                                         // 3
		"",                                                         // 4
		"android.net.conn.CONNECTIVITY_CHANGE",                     // 5
		"com.velnovel.android.mdm.WAKE_SERVICE",                    // 6
		"com.velnovel.android.mdm.START_SERVICE",                   // 7
		"android.intent.action.DATE_CHANGED",                       // 8
		"android.intent.action.PACKAGE_ADDED",                      // 9
		"android.intent.action.PACKAGE_REMOVED",                    // 10
		"android.appwidget.action.APPWIDGET_UPDATE",                // 11
		"com.velnovel.android.mdm.THRESHOLD_CLEAR",                 // 12
		"",                                                         // 13
		"",                                                         // 14
		"",                                                         // 15
		"android.intent.action.TIME_SET",                           // 16
		"android.intent.action.TIMEZONE_CHANGED",                   // 17
		"com.velnovel.android.mdm.HOME_PLAN_INSERT",                // 18
		"com.velnovel.android.mdm.ROAM_PLAN_INSERT",                // 19
		"com.velnovel.android.mdm.PLAN_CHANGE",                     // 20
		"",                                                         // 21
		"com.velnovel.android.mdm.REPORT_RESULT",                   // 22
		"com.velnovel.android.mdm.GUI_OPEN",                        // 23
		"com.velnovel.android.mdm.REPORTER_CHECK_IN",               // 24
		"com.velnovel.android.mdm.ENABLE_REPORTER",                 // 25
		"com.velnovel.android.mdm.DISABLE_REPORTER",                // 26
		"com.velnovel.android.mdm.REQUEST_BACKUP",                  // 27
		"com.velnovel.android.mdm.REQUEST_IMPORT",                  // 28
		"com.velnovel.android.mdm.REGISTER",                        // 29
		"android.intent.action.MEDIA_MOUNTED",                      // 30
		"android.intent.action.MEDIA_UNMOUNTED",                    // 31
		"com.velnovel.android.mdm.RATE_RESPONSE",                   // 32
		"com.velnovel.android.mdm.SURVEY_RESPONSE",                 // 33
		"com.velnovel.android.mdm.UPGRADE_RESPONSE",                // 34
		"com.velnovel.android.mdm.NOTIFICATION_DISMISSED",          // 35
		"com.velnovel.android.mdm.APP_STATS_FLUSH",                 // 36
		"com.velnovel.android.mdm.ROAMING_FUDGE_CHANGE",            // 37
		"com.velnovel.android.mdm.ACTIVITY_TRACK_FLUSH",            // 38
		"com.velnovel.android.mdm.FLUSH_NOTIFICATIONS",             // 39
		"com.velnovel.android.mdm.TOGGLE_BUTTON",                   // 40
		"com.velnovel.android.mdm.internal_media_player_user_change", // 41
		"",                                                         // 42
		"",                                                         // 43
		"",                                                         // 44
		"com.velnovel.android.mdm.TERMS_OF_USE",                    // 45
		"android.net.conn.TETHER_STATE_CHANGED",                    // 46
		"android.intent.action.SIM_STATE_CHANGED",                  // 47
		"com.velnovel.android.mdm.REFERRER_INSTALL",                // 48
		"com.velnovel.android.mdm.LOCATION_CHANGED",                // 49
		"com.velnovel.android.mdm.ENABLE_LOCATION_SERVICES",        // 50
		"com.velnovel.android.mdm.DISABLE_LOCATION_SERVICES",       // 51
		"com.velnovel.android.mdm.DEBUG_COMMANDS",                  // 52
		"com.velnovel.android.mdm.INTERNAL_METRICS",                // 53
		"com.velnovel.android.mdm.SURVEY_CHECKIN",                  // 54
	};

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		// Runs for every received action, before the service is checked, so it also runs for
		// intents that are dropped below.
		MdmService.startRegistration(context);
		final MdmService service = MdmService.getInstance();
		// Before the service exists the intent is dropped: the service sends START_SERVICE to
		// itself once it runs.
		if (service != null)
		{
			// Only the intent is passed on; the receiver does no work of its own.
			service.enqueueIntent(intent);
		}
	}

	/**
	 * The same receiver for the package and storage actions, whose intents carry a package: or
	 * file: address, declared apart so the address filters do not apply to the other actions.
	 */
	public static final class AddressedActions extends EngineBroadcastReceiver
	{
	}
}
