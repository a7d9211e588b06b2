package com.velnovel.android.mdm.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velnovel.android.mdm.config.AppConfig;

/**
 * The user survey: the intent that opens it, and the check-ins that tell the engine how far the
 * user got with it (17 offered, 18 opened).
 */
public final class SurveyIntents {
    /** Engine action whose "survey_checkin_extra" holds the reason as a decimal string. */
    public static final String ACTION_SURVEY_CHECKIN = "com.velnovel.android.mdm.SURVEY_CHECKIN";

    private static final String PREFS = "survey";
    private static final String STATE = "survey_state";

    /**
     * The intent that opens the survey page for the event, or null once the survey has been
     * offered.
     */
    public static Intent getSurveyIntent(Context context, String event) {
        // Any stored state other than 0 means the survey was already offered or opened, so it is
        // never offered a second time.
        if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(STATE, 0) != 0) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.surveyUrl));
        intent.putExtra("event", event);
        // Needed because the caller's context need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Records how far the user got with the survey and checks that in with the engine. */
    public static void updateSurveyState(Context context, int reason) {
        // commit() writes before returning, so a getSurveyIntent call right after the broadcast
        // already sees the new state.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(STATE, reason).commit();
        Intent checkIn = new Intent(ACTION_SURVEY_CHECKIN);
        // The reason travels as its decimal text, so 18 is sent as "18".
        checkIn.putExtra("survey_checkin_extra", String.valueOf(reason));
        context.sendBroadcast(checkIn);
    }

    /** Same as {@link #updateSurveyState}: the user opened the survey. */
    public static void launch(Context context, int reason) {
        updateSurveyState(context, reason);
    }
}
