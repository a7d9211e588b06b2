package com.velnovel.android.mdm.config;

/**
 * Common application configuration: server locations, site URLs and preference keys.
 */
public final class AppConfig
{
    // default server URL
    public static String serverHost = "mdmserver.vendor.example";
    /**
     * wifiTestScheme is kept separately from serverScheme so each can be changed without touching
     * the other.
     */
    public static String serverScheme = "https";
    public static String wifiTestScheme = "http";
    public static String serverPath = "mdmserver/xmlpost";
    
    // default stats URL
    public static String statsHost = "mdmstats.vendor.example";
    /**
     * statsPort is a string, so it must be joined into the URL text as-is rather than used as a
     * number.
     */
    public static String statsScheme = "http";
    public static String statsPort = "8080";
    public static String statsPath = "mdmstats/getstats";
    
    // public WiFi test file location
    public static String wifiTestUrl = "vendor.example/mdm-deploy/public_wifi_test.dat";

    // reference hash (hex)
    public static String signingHash = "394fd565a5d113cd0183eafccf33f70673463819aad4e1b9472cbd6661f09d68";
    
    // longest report, in characters, that the reporter sends
    public static long maxReportChars = 6 * 1024 * 1024;
    
    // days stats may go unsent before the reporter gives up on them
    public static long maxUnsentDays = 30;

    // different site URLs
    public static String faqUrl = "http://www.vendor.example/products/takecontrol/faq/";
    /**
     * These fields are neither final nor private, so any class can reassign them at runtime.
     */
    public static String privacyUrl = "http://www.vendor.example/privacy-policy/";
    public static String surveyUrl = "https://www.surveymonkey.com/s/MyDataManagerV1";
    
    // shared preference file names and keys
    public static String prefsName = "mdm_preferences";
    /**
     * Changing a file name or key leaves values already stored under the old name unread, which
     * looks like a fresh install.
     */
    public static String enginePrefsName = "mdm_engine_preferences";
    public static String osVersionKey = "os_version";
    /**
     * This key and lastGuiVersionKey and lastEngineVersionKey are three separate entries and do
     * not share a value.
     */
    public static String lastVersionKey = "last_version";        // version coordination
    public static String splashShownKey = "splash_shown";        // splash screen logic
    public static String lastGuiVersionKey = "last_gui_version";
    public static String lastEngineVersionKey = "last_engine_version";
    public static String interfaceKey = "interface";
    public static String carouselPageKey = "carousel_page";      // Carousel Page Default
    /**
     * Each granularity key stores its own chart's setting, so charts do not share one choice.
     */
    public static String faceTimeGranularityKey = "face_time_granularity"; // Face Time Chart
    public static String appListGranularityKey = "app_list_granularity";   // Top Applications List
    public static String appPieGranularityKey = "app_pie_granularity";     // Top Applications Pie
    public static String appPieSwitchKey = "app_pie_switch";     // Top Applications Chart Switch
    public static String planChartGranularityKey = "plan_chart_granularity"; // Plan Usage Chart
    /**
     * The three plan chart flags are stored separately, one for each data type.
     */
    public static String planChartWifiKey = "plan_chart_wifi_enabled";
    public static String planChartRoamingKey = "plan_chart_roaming_enabled";
    public static String planChartMobileKey = "plan_chart_mobile_enabled";
    public static String planChartExpandKey = "plan_chart_expand";
    public static String dataDisabledMsgKey = "data_disabled_msg";
    public static String termsAcceptedKey = "terms_of_use_accepted";
    public static String mobAccuracyAlertKey = "mob_accuracy_alert_shown";
    public static String roamAccuracyAlertKey = "roam_accuracy_alert_shown";
    /**
     * The key strings must stay unique across this file, or two settings would overwrite each
     * other.
     */
    public static String dataDisplayKey = "data_display";
    
    // notification vibrate pattern
    public final static long[] vibratePattern = {100, 80, 120, 50, 150, 50, 350, 300};
}
