/*
 * Maps each activity of the app to a Screen constant that carries the activity's fully qualified
 * class name, a display title and its Class object. fromClassName turns a class-name string back
 * into a constant by scanning values() in declaration order. A name that matches nothing resolves
 * to Unknown, which still points at LauncherActivity, so a caller always gets a launchable class.
 */
package com.velnovel.android.mdm.client.common.application;

import com.velnovel.android.mdm.client.common.activity.AboutActivity;
import com.velnovel.android.mdm.client.common.activity.AlarmsActivity;
import com.velnovel.android.mdm.client.common.activity.AppsActivity;
import com.velnovel.android.mdm.client.common.activity.DebugActivity;
import com.velnovel.android.mdm.client.common.activity.GraphActivity;
import com.velnovel.android.mdm.client.common.activity.LauncherActivity;
import com.velnovel.android.mdm.client.common.activity.MapsActivity;
import com.velnovel.android.mdm.client.common.activity.PlanConfigurationActivity;
import com.velnovel.android.mdm.client.common.activity.PlansAndAlarmsActivity;
import com.velnovel.android.mdm.client.common.activity.RestoreActivity;
import com.velnovel.android.mdm.client.common.activity.SettingsActivity;
import com.velnovel.android.mdm.client.common.activity.SummaryActivity;
import com.velnovel.android.mdm.client.common.activity.WelcomeActivity;
import com.velnovel.android.mdm.client.common.activity.WifiAlignmentActivity;

public enum Screen {
    // ------------------------------------------------------------
    // ----- Constants & Enums ----------------------------------
    // ------------------------------------------------------------

    Unknown                    ("", "Unknown", LauncherActivity.class),
    /**
     * fromClassName compares these strings with equals, so each must spell out the activity's full
     * class name exactly; any difference makes that activity resolve to Unknown.
     */
    Launcher                ("com.velnovel.android.mdm.client.common.activity.LauncherActivity", "Launcher", LauncherActivity.class),
    Welcome                ("com.velnovel.android.mdm.client.common.activity.WelcomeActivity", "Welcome", WelcomeActivity.class),
    Summary             ("com.velnovel.android.mdm.client.common.activity.SummaryActivity", "Summary", SummaryActivity.class),
    About               ("com.velnovel.android.mdm.client.common.activity.AboutActivity", "About", AboutActivity.class),
    PlansAndAlarms         ("com.velnovel.android.mdm.client.common.activity.PlansAndAlarmsActivity",         "Plans And Alarms",     PlansAndAlarmsActivity.class),
    PlanConfiguration    ("com.velnovel.android.mdm.client.common.activity.PlanConfigurationActivity",     "Plan Configuration",         PlanConfigurationActivity.class),
    Alarms                ("com.velnovel.android.mdm.client.common.activity.AlarmsActivity",                 "Alarms",                 AlarmsActivity.class),
    WiFiAlignment         ("com.velnovel.android.mdm.client.common.activity.WifiAlignmentActivity",         "WiFi Alignment",         WifiAlignmentActivity.class),
    Graph                ("com.velnovel.android.mdm.client.common.activity.GraphActivity",                 "Graph",                 GraphActivity.class),
    Apps                ("com.velnovel.android.mdm.client.common.activity.AppsActivity",                 "Apps",                 AppsActivity.class),
    Settings            ("com.velnovel.android.mdm.client.common.activity.SettingsActivity",            "Settings",             SettingsActivity.class),
    Restore                ("com.velnovel.android.mdm.client.common.activity.RestoreActivity",                "Restore",                 RestoreActivity.class),
    /**
     * The displayed title is Map, while the constant is named Maps.
     */
    Maps                ("com.velnovel.android.mdm.client.common.activity.MapsActivity",                    "Map",                    MapsActivity.class),
    Debug                ("com.velnovel.android.mdm.client.common.activity.DebugActivity",                "Debug",                 DebugActivity.class);

	
	// ------------------------------------------------------------
	// ----- Members --------------------------------------------
	// ------------------------------------------------------------

    private final String        className;
    private final String        title;
    /**
     * Kept as a raw Class; getActivityClass hands it out as Class<?>.
     */
    private final Class    activityClass;

    /**
     * className has no accessor; it is read only by fromClassName.
     */
    private Screen(String className, String title, Class activityClass)
    {
        this.className = className;
        this.title = title;
        this.activityClass = activityClass;
    }


	// ------------------------------------------------------------
	// ----- Accessors ------------------------------------------
	// ------------------------------------------------------------
	
    public final String getTitle(){
        return title;
    }

    /**
     * For Unknown this is LauncherActivity, so launching an unrecognized screen opens the
     * launcher.
     */
    public final Class<?> getActivityClass(){
        return activityClass;
    }


	// ------------------------------------------------------------
	// ----- Static ---------------------------------------------
	// ------------------------------------------------------------


    public static Screen fromClassName(String className)
    {
    	// Fallback when no constant matches; the empty string also lands here, since Unknown's own
    	// className is empty.
    	Screen match = Unknown;
        
    	for (Screen screen : Screen.values())
    	{
            // className must not be null, because equals is called on it. The comparison is
            // case-sensitive, so a name that differs only in case also yields Unknown.
            if (className.equals(screen.className))
            {
            	match = screen;
                break;
            }
        }
        
        return match;
    }
}
