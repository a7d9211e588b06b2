package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.velnovel.android.mdm.client.common.application.Screen;
import com.velnovel.android.mdm.config.AppConfig;
import com.velnovel.android.mdm.service.usage.PersistentContextController;

/**
 * The app's entry (MAIN/LAUNCHER), which the engine's notifications also open. Once the services
 * are ready it routes the user: to Welcome while the terms of use are not accepted or when the
 * intro is replayed from About, else to the last screen opened, or Summary.
 */
public class LauncherActivity extends DataManagerServiceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened from the over-threshold notification: the engine clears the alerts it shows
        if (getIntent().getBooleanExtra("clear_thresh", false)) {
            sendBroadcast(new Intent("com.velnovel.android.mdm.THRESHOLD_CLEAR"));
        }
    }

    /**
     * This runs once the services are ready, so the engine's provider can be read here.
     */
    @Override
    protected void restoreState() {
        SharedPreferences preferences = getSharedPreferences("mdm_preferences", MODE_PRIVATE);

        // The engine keeps the app version that accepted the terms, or "" while none has; read
        // straight from the provider
        boolean termsAccepted = PersistentContextController.getPreference(getContentResolver(), AppConfig.termsAcceptedKey, "").length() != 0;

        Screen screen;
        if (!termsAccepted || preferences.getBoolean("display_from_about", false)) {
            screen = Screen.Welcome;
        } else {
            // Only a screen that can open without extras is reopened; any other remembered screen
            // falls back to Summary below.
            screen = Screen.fromClassName(preferences.getString("last_activity", ""));
            // plan setup and Alarms need the plan their opener hands them, so they are not reopened
            if (screen == Screen.Unknown || screen == Screen.Launcher || screen == Screen.Welcome
                    || screen == Screen.PlanConfiguration || screen == Screen.Alarms) {
                screen = Screen.Summary;
            }
        }

        Intent intent = new Intent(this, screen.getActivityClass());
        // If the target screen is already in the task, CLEAR_TOP closes the screens above it
        // instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // The launcher only routes, so finishing keeps it off the back stack and Back never
        // returns to it.
        finish();
    }
}
