package com.velnovel.android.mdm.engine.database;

import android.content.ContentProvider;
import android.content.UriMatcher;

import com.velnovel.android.mdm.engine.context.ContextManager;
import com.velnovel.android.mdm.engine.context.AppRegistry;
import java.util.HashMap;

/**
 * Content provider whose URI routes and projection maps are static, so they are shared by every
 * instance in the process and built once, when the class loads.
 */
public class MbmContentProvider extends ContentProvider
{
    /**
     * The framework builds the provider by reflection, so this public no-argument constructor must
     * stay.
     */
    public MbmContentProvider()
    {
        // Records the most recently constructed provider. Since the constructor always runs before
        // onCreate, instance is already non-null by the time onCreate checks it.
        instance = this;
    }

    /**
     * Static, so it keeps its value across provider instances within one process.
     */
    protected static boolean initialized = false;

    private static boolean flag = false;
    private static MbmContentProvider instance = null;
    private static ContextManager subscriberInfo = null;
    private static DatabaseHelper databaseHelper = null;
    private static DatabaseManager planManager = null;
    private static AppRegistry manager = null;
    private static String engineBuildTag = "";

    /**
     * Maps each incoming URI to an integer code. Any URI that matches no pattern returns
     * UriMatcher.NO_MATCH (-1).
     */
    public static final UriMatcher uriMatcher;
    // Projection maps: every column name maps to itself.
    private static HashMap<String, String> nameValueColumns;
    /**
     * Projection map for app usage queries. The keys are the column names a caller may request,
     * and the values are what gets put into the SQL.
     */
    private static HashMap<String, String> appUsageColumns;
    private static HashMap<String, String> appPowerColumns;
    private static HashMap<String, String> appRuleColumns;
    /**
     * Plan columns. Each key maps to itself, so requested names reach SQL unchanged.
     */
    private static HashMap<String, String> columnTypeMap;
    /**
     * Besides plain columns, this map accepts the literal expressions DATETIME(start_time,
     * 'localtime') and SUM(bytes_ul/dl). A caller must pass that exact text as a projection entry
     * to get the converted time or the aggregate.
     */
    private static HashMap<String, String> columnDefaultMap;
    /**
     * App usage projection. It adds package_name, app_name and COUNT(*) to the columns used for
     * plain usage, so per-app grouping and row counts can be requested.
     */
    private static HashMap<String, String> appProjectionMap;
    private static HashMap<String, String> alertRuleColumns;
    private static HashMap<String, String> alertColumns;
    private static HashMap<String, String> appListColumns;
    /**
     * Every pattern uses the same authority. The framework only delivers URIs for the authority
     * the provider is registered under, so that string and this one must agree.
     */
    static
    {
        // Create and initialize URI matcher.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The "newapi" routes use codes from 1000 up and the "context" routes use 0 to 29, so the
        // two families cannot collide. Every code must be unique, or two routes become
        // indistinguishable.
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_plan/mobile", 1000);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_plan/roaming", 1001);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_plan/wifi", 1002);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/refresh_usage", 1052);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_bucketed_usage", 1050);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_app_usage", 1051);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/purge_usage", 1053);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_total_usage", 1054);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_raw_usage", 1055);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_earliest_usage", 1056);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_raw_facetime", 1057);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_raw_facetime_generic", 1058);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_raw_location_usage", 1059);
        // Codes 1100 and 1101 form their own band, apart from the fetch and usage codes in the
        // 1050s.
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/write_csv_data", 1100);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/dump_database", 1101);
        // "fetch_plan/all" is 1004, following the per-network fetch_plan codes 1000 to 1002.
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_plan/all", 1004);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/update_plan", 1005);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/reset_plan", 1006);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_preference", 1010);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/update_preference", 1011);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/add_preference", 1012);
        // Alert routes run from 1150 to 1160. Code 1155 is not assigned to any pattern here.
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/add_alert", 1150);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/remove_alert", 1151);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/update_alert", 1152);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/enable_disable_alerts", 1153);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_alerts", 1154);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_all_triggered_alerts", 1156);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_all_triggered_alerts_for_plan",
                1157);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/reset_all_triggered_alerts_for_plan",
                1158);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/update_triggered_alerts",
                1159);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/enable_alerts_for_subscriber",
                1160);
        //CONTEXT
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/sdk_version", 0);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/active_interface", 2);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/active_plan", 3);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/sim_oper_name", 4);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/roaming_state", 5);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/billing_day", 6);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/block_cap", 7);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/shape_cap", 8);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/fudge_mode", 10);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/restore_other", 27);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/enable_facetime", 28);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/status_icon", 29);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/active_home_plan", 11);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/active_roam_plan", 12);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/engine_build_tag", 13);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/roam_check_box_state", 14);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/wifi_check_box_state", 15);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/notif_check_box_state", 16);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/reporter_enabled", 18);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/wifi_alignment", 19);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/demo_expiry", 20);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/guid", 21);

        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/adv_insertion_status", 22);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/licensed", 23);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/auto_plan_config_sim", 24);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/phone_number", 25);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "context/roaming_fudge", 26);

        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "facetime", 50);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "battery", 70);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "operators", 60);
        // "#" matches a single path segment made only of digits, so "operator/abc" gives NO_MATCH
        // rather than 61.
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "operator/#", 61);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_modes", 101);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_mode/#", 102);
        // Like plan_mode/#, this takes a numeric id as its second segment.
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_mode_update_check/#", 103);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_mobile", 104);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_roaming", 105);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_wifi", 106);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats", 111);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats_home", 112);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats_roam", 113);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats_wifi", 114);

        // The "_any" variants get their own codes, 120 to 123, next to the plain planstats codes
        // 111 to 114.
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats_any", 120);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats_home_any", 121);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats_roam_any", 122);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats_wifi_any", 123);

        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "appstats", 124);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "appstats_home", 125);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "appstats_roam", 126);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "appstats_wifi", 127);
        // "*" matches any text in one segment, such as a package name, so "appstats/app/" followed
        // by a name containing '/' will not match.
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "appstats/app/*", 128);
        // Segment count tells these apart from plan_mode/# (102): "plan_mode/5/rules" resolves to
        // 200, and "plan_mode/5" resolves to 102.
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_mode/#/rules", 200);
        // Both '#' segments must be numeric. For example, "plan_mode/3/rule/7" resolves to 201.
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_mode/#/rule/#", 201);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_mode/#/app_rules", 202);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_mode/#/app_rule/#", 203);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "app_list", 401);
        // A numeric id segment. "app_list/12" resolves to 402, and "app_list" on its own resolves
        // to 401.
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "app_list/#", 402);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "app_list_exposed", 403);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "events", 500);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "debug", 600);

        nameValueColumns = new HashMap<String, String>();
        nameValueColumns.put("name", "name");
        nameValueColumns.put("value", "value");

        appUsageColumns = new HashMap<String, String>();
        appUsageColumns.put("package_name", "package_name");
        appUsageColumns.put("app_name", "app_name");
        appUsageColumns.put("elapsed", "elapsed");

        appPowerColumns = new HashMap<String, String>();
        appPowerColumns.put("package_name", "package_name");
        appPowerColumns.put("app_name", "app_name");
        appPowerColumns.put("power_used", "power_used");

        appRuleColumns = new HashMap<String, String>();
        appRuleColumns.put("_id", "_id");
        appRuleColumns.put("network_name", "network_name");
        appRuleColumns.put("network_country", "network_country");
        appRuleColumns.put("plan_id", "plan_id");
        appRuleColumns.put("roaming_override", "roaming_override");

        // Despite its name, this map holds plan column names, each mapped to itself.
        columnTypeMap = new HashMap<String, String>();
        columnTypeMap.put("plan_id", "plan_id");
        columnTypeMap.put("plan_name", "plan_name");
        columnTypeMap.put("data_limit", "data_limit");
        columnTypeMap.put("roam_allowed", "roam_allowed");
        columnTypeMap.put("data_limit_already_used", "data_limit_already_used");
        columnTypeMap.put("start_date", "start_date");
        columnTypeMap.put("interval_type", "interval_type");
        columnTypeMap.put("interval_hours", "interval_hours");
        columnTypeMap.put("offset", "offset");

        columnDefaultMap = new HashMap<String, String>();
        columnDefaultMap.put("subscriber_id", "subscriber_id");
        columnDefaultMap.put("operator_id", "operator_id");
        columnDefaultMap.put("start_time", "start_time");
        // SQLite's DATETIME(..., 'localtime') turns the stored UTC start_time into device-local
        // time. The whole expression is the key, so a caller can only get it by asking for it
        // verbatim.
        columnDefaultMap.put("DATETIME(start_time, 'localtime')", "DATETIME(start_time, 'localtime')");
        columnDefaultMap.put("gmt_offset", "gmt_offset");
        columnDefaultMap.put("bytes_ul", "bytes_ul");
        columnDefaultMap.put("SUM(bytes_ul)", "SUM(bytes_ul)");
        columnDefaultMap.put("bytes_dl", "bytes_dl");
        columnDefaultMap.put("SUM(bytes_dl)", "SUM(bytes_dl)");
        // put on a key that already exists replaces its value. These repeated entries leave the
        // map's contents and size unchanged.
        columnDefaultMap.put("SUM(bytes_ul)", "SUM(bytes_ul)");
        columnDefaultMap.put("SUM(bytes_dl)", "SUM(bytes_dl)");
        columnDefaultMap.put("active", "active");

        appProjectionMap = new HashMap<String, String>();
        appProjectionMap.put("subscriber_id", "subscriber_id");
        appProjectionMap.put("operator_id", "operator_id");
        appProjectionMap.put("start_time", "start_time");
        // The local-time expression is allowed here too, so app usage rows can be bucketed by
        // local time.
        appProjectionMap.put("DATETIME(start_time, 'localtime')", "DATETIME(start_time, 'localtime')");
        appProjectionMap.put("gmt_offset", "gmt_offset");
        appProjectionMap.put("package_name", "package_name");
        appProjectionMap.put("bytes_ul", "bytes_ul");
        appProjectionMap.put("SUM(bytes_ul)", "SUM(bytes_ul)");
        appProjectionMap.put("bytes_dl", "bytes_dl");
        appProjectionMap.put("SUM(bytes_dl)", "SUM(bytes_dl)");
        appProjectionMap.put("app_name", "app_name");
        appProjectionMap.put("COUNT(*)", "COUNT(*)");
        // Repeated keys overwrite entries that are identical, so the map still has one entry per
        // expression.
        appProjectionMap.put("SUM(bytes_ul)", "SUM(bytes_ul)");
        appProjectionMap.put("SUM(bytes_dl)", "SUM(bytes_dl)");

        alertRuleColumns = new HashMap<String, String>();
        alertRuleColumns.put("rule_id", "rule_id");
        alertRuleColumns.put("plan_id", "plan_id");
        // "trigger", "interval" and "action" are passed through unquoted. Because the value is
        // used as SQL text, any quoting has to go into the value.
        alertRuleColumns.put("trigger", "trigger");
        alertRuleColumns.put("interval", "interval");
        alertRuleColumns.put("threshold", "threshold");
        alertRuleColumns.put("threshold_type", "threshold_type");
        alertRuleColumns.put("severity", "severity");
        alertRuleColumns.put("action", "action");
        alertRuleColumns.put("enabled", "enabled");
        alertRuleColumns.put("abs_value", "abs_value");
        alertRuleColumns.put("disable_data", "disable_data");

        alertColumns = new HashMap<String, String>();
        alertColumns.put("_id", "_id");
        alertColumns.put("plan_id", "plan_id");
        alertColumns.put("uid", "uid");
        alertColumns.put("trigger", "trigger");
        alertColumns.put("interval", "interval");
        alertColumns.put("threshold", "threshold");
        alertColumns.put("threshold_type", "threshold_type");
        alertColumns.put("severity", "severity");
        alertColumns.put("action", "action");
        alertColumns.put("enabled", "enabled");

        // The "exposed" column is listed here alongside the app_list_exposed route (403).
        appListColumns = new HashMap<String, String>();
        appListColumns.put("_id", "_id");
        appListColumns.put("uid", "uid");
        appListColumns.put("package_name", "package_name");
        appListColumns.put("app_name", "app_name");
        appListColumns.put("exposed", "exposed");
    }

    @Override
    public synchronized boolean onCreate()
    {

        // Because the constructor has already set instance, this branch only assigns it if
        // instance has been cleared in between.
        if (instance == null)
        {
            instance = this;
        }

        return true;
    }

}
