/*
 * Serves the engine's SQLite data through content URIs: a static UriMatcher turns each path into a
 * route code, and insert, query, update, delete and getType switch on that code to check input,
 * build SQL and run it on the shared DatabaseHelper. initialize fills the static helpers once and
 * shutdown clears them. Until initialize succeeds, the data methods broadcast a START_SERVICE
 * request instead of doing any work. Plan and rule writes then call DatabaseManager to recompute
 * end dates, rule state and interface flags, and queue intents to MdmService. The class also
 * copies the database file to and from external storage and loads usage rows from a downloaded
 * CSV.
 */
package com.velnovel.android.mdm.engine.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.velnovel.android.mdm.config.AppConfig;
import com.velnovel.android.mdm.engine.CsvReader;
import com.velnovel.android.mdm.engine.KEInterface;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.context.AppRegistry;
import com.velnovel.android.mdm.engine.context.ContextManager;
import com.velnovel.android.mdm.engine.http.bookmark.EngineBootstrap;
import com.velnovel.android.mdm.general.PersistentLog;
import com.velnovel.android.mdm.util.CalendarTime;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Android constructs this provider. Both the constructor and onCreate record the object in the
 * static instance field, so the static methods and getInstance can reach it.
 */
public class MbmContentProvider extends ContentProvider
{
    /**
     * Stores this object as the shared instance as soon as it is built, before onCreate runs. A
     * later construction replaces the stored instance.
     */
    public MbmContentProvider()
    {
        instance = this;
    }

    /**
     * Set to true only at the very end of a fully successful initialize, and set back to false by
     * shutdown. It is static, so every provider object in the process shares it. insert, update,
     * delete and query all check it before touching the database.
     */
    protected static boolean initialized = false;

    private static boolean flag = false;
    private static MbmContentProvider instance = null;
    /**
     * ContextManager obtained in initialize. insert reads its interface code to decide whether a
     * new rule affects the plan the interface is currently using.
     */
    private static ContextManager subscriberInfo = null;
    /**
     * Owns the SQLite connection. initialize creates it, reopenDatabase replaces it, and shutdown
     * closes it and sets it to null. Any call that reaches it between shutdown and the next
     * initialize finds no helper.
     */
    private static DatabaseHelper databaseHelper = null;
    /**
     * DatabaseManager built from databaseHelper in initialize. Every data entry point calls its
     * refreshPlans with the current subscriber before switching on the route, and the plan
     * follow-up work goes through it.
     */
    private static DatabaseManager planManager = null;
    /**
     * AppRegistry allocated and then initialized during initialize. A failure at either step
     * aborts initialization.
     */
    private static AppRegistry manager = null;
    /**
     * Copied from the context table after populateBuildTag has run. Debug inserts use it both to
     * detect duplicate entries and as their version column. It stays empty until initialize
     * succeeds.
     */
    private static String engineBuildTag = "";

    /**
     * Maps every path under the provider authority to an integer route code. The same codes select
     * the branches of insert, query, update, delete and getType, so a new path needs a case in
     * each method that should accept it. Unregistered paths match NO_MATCH (-1) and fall through
     * to each switch's default.
     */
    public static final UriMatcher uriMatcher;
    // Projection maps: every column name maps to itself.
    private static HashMap<String, String> nameValueColumns;
    /**
     * Allowed projection names for the face_time route (50). queryElapsedByPackage rejects any
     * other name and expands elapsed into a computed sum.
     */
    private static HashMap<String, String> appUsageColumns;
    private static HashMap<String, String> appPowerColumns;
    /**
     * Projection map applied to the operators routes 60 and 61. SQLiteQueryBuilder rejects any
     * requested column missing from the map with IllegalArgumentException.
     */
    private static HashMap<String, String> appRuleColumns;
    /**
     * Projection map for the plans routes 101 to 106, which limits callers to the listed plan
     * columns.
     */
    private static HashMap<String, String> columnTypeMap;
    /**
     * Allowed projection members for the operator_stats routes in queryStats. Some entries are SQL
     * expressions such as SUM(bytes_ul); they pass verbatim into the SELECT list.
     */
    private static HashMap<String, String> columnDefaultMap;
    /**
     * Allowed projection members for the app_stats routes 124 to 128, including aggregates such as
     * COUNT(*). queryStats also groups these routes by package name, so the aggregates are
     * computed per package.
     */
    private static HashMap<String, String> appProjectionMap;
    /**
     * Projection map for the plan_mode_rules_table routes 200 and 201.
     */
    private static HashMap<String, String> alertRuleColumns;
    /**
     * Projection map for the plan_mode_app_rules_table routes 202 and 203. It includes uid, which
     * the app-rule uniqueness checks in insert and update read back through query.
     */
    private static HashMap<String, String> alertColumns;
    /**
     * Projection map for the app_list routes 401 to 403.
     */
    private static HashMap<String, String> appListColumns;
    // Declared for the plan, rule, event and debug projections; no route fills them.
    private static HashMap<String, String> columnMap;
    private static HashMap<String, String> aliasMap;
    private static HashMap<String, String> lookupMap;
    private static HashMap<String, String> valueMap;
    private static HashMap<String, String> planProjectionMap;
    private static HashMap<String, String> ruleProjectionMap;
    private static HashMap<String, String> appRuleProjectionMap;
    private static HashMap<String, String> eventProjectionMap;
    private static HashMap<String, String> debugProjectionMap;
    private static HashMap<String, String> offsetProjectionMap;
    private static HashMap<String, String> projectionMap;
    /**
     * Runs once when the class loads, before any instance exists, so the matcher and the
     * projection maps are ready for the first call from any thread.
     */
    static
    {
        // Create and initialize URI matcher.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Codes of 1000 and above are the newapi calls. query reads their inputs from
        // selectionArgs by position. Codes below 1000 are resource-style paths whose segments
        // carry plan numbers, rule numbers or names.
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
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/write_csv_data", 1100);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/dump_database", 1101);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_plan/all", 1004);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/update_plan", 1005);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/reset_plan", 1006);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/fetch_preference", 1010);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/update_preference", 1011);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "newapi/add_preference", 1012);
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
        // Each context/<name> path is answered from the context_table row whose name equals the
        // last path segment. The segment text must therefore match the stored row name exactly.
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
        // A # pattern matches only digits in that segment, so the handlers' Integer.parseInt on it
        // sees digits. A number too large for an int still throws NumberFormatException.
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "operator/#", 61);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_modes", 101);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_mode/#", 102);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_mode_update_check/#", 103);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_mobile", 104);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_roaming", 105);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_wifi", 106);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats", 111);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats_home", 112);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats_roam", 113);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats_wifi", 114);

        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats_any", 120);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats_home_any", 121);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats_roam_any", 122);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "planstats_wifi_any", 123);

        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "appstats", 124);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "appstats_home", 125);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "appstats_roam", 126);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "appstats_wifi", 127);
        // The * segment accepts any text as the package name. queryStats quotes it with
        // sqlEscapeString before putting it in the WHERE clause.
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "appstats/app/*", 128);
        // Rule paths carry the plan number in segment 1 and, for single rules, the rule number in
        // segment 3. query, update and delete all pass both through adjustOffset to get the stored
        // rule ID.
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_mode/#/rules", 200);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_mode/#/rule/#", 201);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_mode/#/app_rules", 202);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "plan_mode/#/app_rule/#", 203);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "app_list", 401);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "app_list/#", 402);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "app_list_exposed", 403);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "events", 500);
        uriMatcher.addURI("com.velnovel.android.mdm.CONTENT_PROVIDER", "debug", 600);

        // Used for every context route, so a context query can only return the name and value
        // columns.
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
        columnDefaultMap.put("DATETIME(start_time, 'localtime')", "DATETIME(start_time, 'localtime')");
        columnDefaultMap.put("gmt_offset", "gmt_offset");
        columnDefaultMap.put("bytes_ul", "bytes_ul");
        columnDefaultMap.put("SUM(bytes_ul)", "SUM(bytes_ul)");
        columnDefaultMap.put("bytes_dl", "bytes_dl");
        columnDefaultMap.put("SUM(bytes_dl)", "SUM(bytes_dl)");
        columnDefaultMap.put("SUM(bytes_ul)", "SUM(bytes_ul)");
        columnDefaultMap.put("SUM(bytes_dl)", "SUM(bytes_dl)");
        columnDefaultMap.put("active", "active");

        appProjectionMap = new HashMap<String, String>();
        appProjectionMap.put("subscriber_id", "subscriber_id");
        appProjectionMap.put("operator_id", "operator_id");
        appProjectionMap.put("start_time", "start_time");
        appProjectionMap.put("DATETIME(start_time, 'localtime')", "DATETIME(start_time, 'localtime')");
        appProjectionMap.put("gmt_offset", "gmt_offset");
        appProjectionMap.put("package_name", "package_name");
        appProjectionMap.put("bytes_ul", "bytes_ul");
        appProjectionMap.put("SUM(bytes_ul)", "SUM(bytes_ul)");
        appProjectionMap.put("bytes_dl", "bytes_dl");
        appProjectionMap.put("SUM(bytes_dl)", "SUM(bytes_dl)");
        appProjectionMap.put("app_name", "app_name");
        appProjectionMap.put("COUNT(*)", "COUNT(*)");
        appProjectionMap.put("SUM(bytes_ul)", "SUM(bytes_ul)");
        appProjectionMap.put("SUM(bytes_dl)", "SUM(bytes_dl)");

        alertRuleColumns = new HashMap<String, String>();
        alertRuleColumns.put("rule_id", "rule_id");
        alertRuleColumns.put("plan_id", "plan_id");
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

        appListColumns = new HashMap<String, String>();
        appListColumns.put("_id", "_id");
        appListColumns.put("uid", "uid");
        appListColumns.put("package_name", "package_name");
        appListColumns.put("app_name", "app_name");
        appListColumns.put("exposed", "exposed");
    }

    /**
     * Only records the instance and reports success. Opening the database is left to initialize,
     * which must succeed before the data methods do any work.
     */
    @Override
    public synchronized boolean onCreate()
    {

        if (instance == null)
        {
            instance = this;
        }

        return true;
    }

	/**
	 * Builds the static state in a fixed order, because each step needs the ones before it:
	 * DatabaseManager needs the helper, and populateBuildTag needs DatabaseManager and the open
	 * database. If any step fails, it broadcasts MEMORY_INTERNAL_FULL and returns false without
	 * setting initialized, so a later call retries from the start. Once it has succeeded, later
	 * calls return true at once.
	 */
	public final synchronized boolean initialize() {
		if(!initialized){
			SQLiteDatabase db = null;
			Context ctx = null;

			try {
				ctx = getContext();
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not getContext: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}

			try {
				databaseHelper = new DatabaseHelper(ctx);
				// getWritableDatabase opens, and if needed creates or upgrades, the database file
				// here. A full disk or a damaged file therefore fails this step rather than a
				// later query.
				db = databaseHelper.getWritableDatabase();
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not initialize DatabaseHelper: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}
			
			try {
				manager = new AppRegistry();
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not allocate PackageInfoManager: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}

			try {
				// Built on the helper just created. The returned manager is the one every route
				// uses from now on.
				planManager = DatabaseManager.initialize(getContext(), databaseHelper);
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not initialize DatabaseManager: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}

			try {
				manager.initialize(getContext());
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not initialize PackageInfoManager: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}
			
			try {
				// The ContextManager is fetched after EngineBootstrap.start and inside the same
				// try, so a failure in either one is reported as the same step.
				EngineBootstrap.start();
				subscriberInfo = ContextManager.getInstance(ctx);
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not getRef ContextManager: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}

			try {
				// Written through DatabaseManager before populateBuildTag, which also reads
				// context values through it.
				planManager.setContextValue("sdk_version", "1");
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not set SDK version: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}
			
			try {
				// The check-in records for a first start or an upgrade are inserted inside
				// populateBuildTag.
				populateBuildTag(db);
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not populateBuildTag: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}

			// Compare the current OS version with the last one recorded
			boolean shouldUpdateLastKnownVersion = false;
			// Compares Build.VERSION.RELEASE with the value saved in the engine preferences. With
			// no saved value, the current one is stored and no check-in is made. With a different
			// saved value, check-in 3 is inserted and the new value is stored. An empty current
			// release changes nothing. Example: saved 9 and current 10 give one check-in and save
			// 10; the next start sees 10 and does nothing.
			String currentVersion = Build.VERSION.RELEASE;
			String lastKnownVersion = getLastKnownOsVersion(ctx);

			if ( TextUtils.isEmpty(lastKnownVersion) )
			{
				shouldUpdateLastKnownVersion = true;
			}
			else if ( TextUtils.isEmpty(currentVersion) == false )
			{
				// The version isn't the same, issue a check-in
				if ( lastKnownVersion.equals(currentVersion) == false )
				{
					planManager.insertCheckIn(3, null);
					shouldUpdateLastKnownVersion = true;
				}
			}

			if ( shouldUpdateLastKnownVersion && TextUtils.isEmpty(currentVersion) == false )
			{
				try {
					// The result of commit is ignored, and an exception here is only logged.
					// Initialization still succeeds; the comparison simply repeats on the next
					// start.
					SharedPreferences enginePrefs = ctx.getSharedPreferences(AppConfig.enginePrefsName, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = enginePrefs.edit();
					editor.putString(AppConfig.osVersionKey, currentVersion);
					editor.commit();
				} catch (Exception ex) {
					Log.e("MbmContentProvider", String.format("Could not update last known OS version [%s]", ex.getMessage()));
				}
			}

			// Read after populateBuildTag has written the asset tag, so the cached value matches
			// the stored row.
			engineBuildTag = planManager.getContextValue("engine_build_tag");

			// Set last, so a failure at any step above leaves the provider uninitialized.
			initialized = true;
		}
		return true;
	}

	/**
	 * Closes the current helper and opens a fresh one on the same context. An exception while
	 * opening is swallowed, and the new, unopened helper stays in place. The DatabaseManager built
	 * in initialize is not rebuilt; insertCallLog is given the new helper instead.
	 */
	public final void reopenDatabase() {
		if (null != databaseHelper) {
			databaseHelper.close();
		}
		try {
			databaseHelper = new DatabaseHelper(getContext());
			databaseHelper.getWritableDatabase();
		} catch (Exception ex) {
		}
		planManager.insertCallLog(databaseHelper);
	}

	/**
	 * Takes the build tag from the last line of the bundled asset, or "0" when the asset cannot be
	 * read, and compares it with the stored engine_build_tag. An empty or "unknown" stored tag
	 * means a first start or wiped data: check-in 1 is inserted and the asset tag becomes the
	 * previous tag. A different stored tag means an upgrade: check-in 2. Example: stored 41 and
	 * asset 42 give check-in 2, last_engine_build_tag 41 and engine_build_tag 42.
	 */
	private void populateBuildTag(SQLiteDatabase theDb) {
		String assetsTag = "0";
		String svnString = "";

		InputStream is;
		DataInputStream dis;

		String databaseBuildTag = planManager.getContextValue("engine_build_tag");
		if (databaseBuildTag == null)
		{
			databaseBuildTag = "";
		}

		try
		{
			is = getContext().getAssets().open("svntag.dat");
			dis = new DataInputStream(is);
			BufferedReader br = new BufferedReader(new InputStreamReader(dis));
			// The last line of the asset is the build tag
			while ((svnString = br.readLine()) != null)
			{
				// Each line read overwrites assetsTag, so after the loop it holds the final line.
				// An empty asset leaves the default "0".
				if (null != svnString) assetsTag = new String(svnString);
			}
			dis.close();
		}
		catch (Exception ex)
		{
			Log.e("MbmContentProvider", "Build TAG Parsing Error: " + ex.getMessage());
		}

		// The stored tag is compared here before the UPDATE below overwrites it. First start
		// versus upgrade is therefore decided from the previous run's value.
		if (TextUtils.isEmpty(databaseBuildTag) || databaseBuildTag.equals("unknown"))
		{
			// first time launch or After database wipe-out        	
			planManager.insertCheckIn(1, null);
			databaseBuildTag = assetsTag;
		}
		else if (!databaseBuildTag.equals(assetsTag))
		{
			// Upgrade
			planManager.insertCheckIn(2, null);
		}

		// Any earlier last_engine_build_tag row is removed first, so the insert that follows
		// supplies the current previous-tag value.
		theDb.execSQL(String.format("DELETE FROM %s WHERE %s='%s'",
				"context_table", "name", "last_engine_build_tag"));

		theDb.execSQL(String.format("INSERT INTO %s (%s,%s) VALUES ('%s','%s')",
				"context_table", "name", "value", "last_engine_build_tag", databaseBuildTag));

		theDb.execSQL(String.format("INSERT INTO %s (%s,%s) VALUES ('%s','%s')",
				"context_table", "name", "value", "last_engine_build_tag", databaseBuildTag));

		// engine_build_tag is set to the asset tag. The next start compares against this value.
		theDb.execSQL("update context_table set value='"+assetsTag+"' where name='engine_build_tag'");		
	}

	/**
	 * Returns the saved OS release from the engine preferences. It returns null when nothing is
	 * saved or reading fails, and initialize treats both cases as empty and stores the current
	 * release.
	 */
	private static String getLastKnownOsVersion(Context context)
	{
		String rv = null;
		try
		{
			SharedPreferences enginePrefs = context.getSharedPreferences(AppConfig.enginePrefsName, Context.MODE_PRIVATE);
			final String key = AppConfig.osVersionKey;
			rv = enginePrefs.getString(key, null);
		}
		catch ( Exception ex )
		{
			Log.e("MbmContentProvider", String.format("Could not get last known OS version [%s]", ex.getMessage()));
		}
		return rv;
	}	

	/**
	 * Clears initialized first, so the data methods stop using the database. It then resets and
	 * drops the DatabaseManager and closes the helper. Both fields end up null, so this must
	 * follow a successful initialize. Calling it a second time without initialize in between
	 * throws NullPointerException.
	 */
	public final synchronized void shutdown() {
		initialized = false;

		planManager.reset();
		planManager = null;		
		databaseHelper.close();
		databaseHelper = null;	
	}

	/**
	 * Synchronized on this object. insert, update and delete call it first and broadcast
	 * START_SERVICE when it returns false.
	 */
	public final synchronized boolean isInitialized() {
		return initialized;
	}

	/**
	 * Runs migrateHourlyStats on the writable database with the shared manager. Called before
	 * initialize, the helper is null; the NullPointerException is caught, so it returns false with
	 * a debug log. Any other exception also returns false.
	 */
	public static boolean upgradeDatabase() {

		try {            	
			SQLiteDatabase db = MbmContentProvider.databaseHelper.getWritableDatabase();
			boolean rv = databaseHelper.migrateHourlyStats(db, planManager);
			return rv;
		} catch (Exception ex) {
			PersistentLog.logDebug("MbmContentProvider", "Could not upgrade database");
		}
		return false;
	}

	/**
	 * Broadcasts IMPORT_SUCCESS with import_file set to the path dbDir/dbFileName under external
	 * storage. Receivers can use it to tell which backup file was restored.
	 */
	public final void notifyImportSuccess(String dbDir, String dbFileName) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.velnovel.android.mdm.IMPORT_SUCCESS");
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root, dbDir);
		File file = new File(dir, dbFileName);
		resultIntent.putExtra("import_file", file.toString());
		getContext().sendBroadcast(resultIntent);
	}

	/**
	 * Builds the same import_file extra as notifyImportSuccess, under the IMPORT_FAIL action.
	 */
	public final void notifyImportFailure(String dbDir, String dbFileName) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.velnovel.android.mdm.IMPORT_FAIL");
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root, dbDir);
		File file = new File(dir, dbFileName);
		resultIntent.putExtra("import_file", file.toString());
		getContext().sendBroadcast(resultIntent);
	}
	
	/**
	 * initialize sends this whenever a setup step fails, whatever the actual cause, so receivers
	 * see every initialization failure under this one action.
	 */
	public final void notifyInternalMemoryFull() {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.velnovel.android.mdm.MEMORY_INTERNAL_FULL");
		getContext().sendBroadcast(resultIntent);
	}

	public final void notifyExternalMemoryFull() {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.velnovel.android.mdm.MEMORY_EXTERNAL_FULL");
		getContext().sendBroadcast(resultIntent);
	}

	public static void clearFlag() {
		flag = false;
	}

	public static boolean isFlagSet() {
		return flag;
	}

	/**
	 * Copies the app's mbm.db to external storage. With a directory, the copy goes there under a
	 * new <millis>_mbm.db name, so earlier copies are kept. With null, it overwrites mbm.db at the
	 * storage root. The mdm/backup directory selects BACKUP_SUCCESS or BACKUP_FAIL plus the file
	 * path; any other choice selects DUMP_READY or DUMP_FAILED. Being synchronized, it never
	 * overlaps insert, update or delete on this object.
	 */
	public final synchronized void dumpDatabase(String dbDirToBackup) {
		File destDir;
		boolean success = false;
		Intent resultIntent = new Intent();
		String newDbFileName = null;

		File sourceDir = getDatabaseDirectory(getContext().getPackageName());
		File destinationRootDir = Environment.getExternalStorageDirectory();

		if (null != dbDirToBackup) {
			destDir = new File(destinationRootDir, dbDirToBackup);
			newDbFileName = System.currentTimeMillis() + "_mbm.db";
		} else {
			destDir = destinationRootDir;
		}

		success = copyDatabaseFile(sourceDir, destDir, null, newDbFileName);
		
		if(null != dbDirToBackup && dbDirToBackup.equals("mdm/backup")){
			if (success) {
				resultIntent.setAction("com.velnovel.android.mdm.BACKUP_SUCCESS");
			} else {
				resultIntent.setAction("com.velnovel.android.mdm.BACKUP_FAIL");
			}
			// Only reached with a non-null directory, so newDbFileName has been set and the extra
			// names the timestamped file.
			File file = new File(destDir, newDbFileName);
			resultIntent.putExtra("import_file", file.toString());        		
		}else{
			if (success) {
				resultIntent.setAction("com.velnovel.android.mdm.DUMP_READY");
			} else {
				resultIntent.setAction("com.velnovel.android.mdm.DUMP_FAILED");
			}
		}
		getContext().sendBroadcast(resultIntent);
	}

	/**
	 * Copies a database file from external storage into the app's databases directory as mbm.db.
	 * The source file is dbFileName (mbm.db when null), read from backupDirToRestore or from the
	 * storage root when that is null. It returns the copy result and sends no broadcast; callers
	 * report through notifyImportSuccess or notifyImportFailure.
	 */
	public final boolean importDatabase(String backupDirToRestore, String dbFileName) {

		File sourceDir, destDir;

		File destinationRootDir = getDatabaseDirectory(getContext().getPackageName());
		File sourceRootDir = Environment.getExternalStorageDirectory();

		destDir = destinationRootDir;
		if (backupDirToRestore != null) {
			sourceDir = new File(sourceRootDir, backupDirToRestore);
		} else {
			sourceDir = sourceRootDir;
		}

		File f = new File(destinationRootDir, "mbm.db");
		boolean isExisting = f.exists();

		// An existing database is kept unless a backup directory is given
		if (isExisting && backupDirToRestore == null) {
			return true;
		}

		return copyDatabaseFile(sourceDir, destDir, dbFileName, null);
	}

	/**
	 * Copies one file between directories with FileChannel.transferFrom, using mbm.db for either
	 * name when it is null. It creates the destination directory, and fails when that directory is
	 * not writable or the source is missing. A zero-length source or a short transfer deletes the
	 * partial copy. After both channels are closed, the lengths are checked again, so the copy
	 * only counts when the destination matches a non-empty source exactly.
	 */
	private static boolean copyDatabaseFile(File sourceDir, File destDir, String sourceDBFileName, String destDBFileName) {
		String sourceFileNameStr;
		String destFileNameStr;

		if (sourceDBFileName == null) {
			sourceFileNameStr = "mbm.db";
		} else {
			sourceFileNameStr = sourceDBFileName;
		}
		if (destDBFileName == null) {
			destFileNameStr = "mbm.db";
		} else {
			destFileNameStr = destDBFileName;
		}

		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		if (!destDir.canWrite()) {
			Log.e("MbmContentProvider", "Destination not writable");
			return false;
		}

		File src = new File(sourceDir, sourceFileNameStr);
		File dst = new File(destDir, destFileNameStr);

		if (!src.exists()) {
			Log.e("MbmContentProvider", "Source file does not exist");
			return false;
		}

		FileChannel srcChannel = null;
		FileChannel dstChannel = null;

		try {
			srcChannel = new FileInputStream(src).getChannel();
		} catch (FileNotFoundException ex) {
			Log.e("MbmContentProvider", "Could not find file: " + ex.getMessage());
			return false;
		}

		try {
			// FileOutputStream truncates an existing destination, so from this point a failure can
			// leave a partial or empty file at dst.
			dstChannel = new FileOutputStream(dst).getChannel();
		} catch (FileNotFoundException ex) {
			Log.e("MbmContentProvider", "Could not find file: " + ex.getMessage());
			if ( srcChannel != null )
			{
				try { srcChannel.close(); } catch (IOException ex2) {}
				srcChannel = null;
			}
			return false;
		}

		boolean rv;

		try {
			long fileSize = srcChannel.size();
			long wroteBytes = dstChannel.transferFrom(srcChannel, 0, fileSize);
			// Example: a 1048576-byte source of which only 524288 bytes transfer fails here, and
			// the half-written file is deleted. An empty source fails the same way, because its
			// fileSize is 0.
			if ( fileSize == 0 || wroteBytes != fileSize )
			{
				Log.e("MbmContentProvider", "Memory full. Wrote " + wroteBytes + " of " + fileSize + " bytes.");
				try {
					srcChannel.close();
					dstChannel.close();
				} catch (IOException ex) {
				}
				dst.delete();
				return false;
			}
			rv = true;
		} catch (IOException ex) {
			Log.e("MbmContentProvider", "Could not dump database: " + ex.getMessage());
			rv = false;
		} catch (Exception ex) {
			Log.e("MbmContentProvider", "Dump failure: " + ex.getMessage());
			rv = false;
		}

		try {
			srcChannel.close();
			dstChannel.close();
		} catch (IOException ex) {
			//Ignore failure here.
		}

		// Redundant check that the file size is good
		try
		{
			if ( src.length() != 0 && src.length() == dst.length() )
			{
				return rv;
			}
			Log.e("MbmContentProvider", "Redundant size check failed: " + src.length() + "!=" + dst.length());
			return false;
		}
		catch ( SecurityException ex )
		{
			Log.e("MbmContentProvider", "Size check security exception: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Builds <dataDir>/databases from the package's ApplicationInfo. It returns null when the
	 * package manager does not know the name.
	 */
	private File getDatabaseDirectory(String packageName) {
		try {
			return new File(getContext().getPackageManager().getPackageInfo(packageName, 0).applicationInfo.dataDir
					+ "/databases");
		} catch (PackageManager.NameNotFoundException ex) {
			return null;
		}
	}

	/**
	 * Returns the most recently constructed provider, or null before Android has created one.
	 */
	public static MbmContentProvider getInstance() {
		return instance;
	}

	/**
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 * Handle all inserting of data into the database.
	 */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues initialValues)
	{
			// Returns null without writing in three cases: when uninitialized (after asking for
			// the service to start), when a debug entry duplicates an existing one, or when a
			// route sets no table. Otherwise the route checks and fills values, a single db.insert
			// writes them, and plan inserts then run the DatabaseManager follow-up and queue an
			// intent.
			Uri returnUri = null;
			String subscriberId = ContextManager.getSubscriberId();
			
			if(!isInitialized()) {
				Intent startEngine = new Intent();
				startEngine.setAction("com.velnovel.android.mdm.START_SERVICE");
				getContext().sendBroadcast(startEngine);
				return returnUri;
			}
	
			ContentValues values;
			if (initialValues != null) {
				// Works on a copy, so the defaults and edits below never change the caller's
				// ContentValues.
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
		
			SQLiteDatabase db = null;
			long rowId = 0;
			String table = null;
			String error = null;
			String planName = "";
			Cursor ruleCursor = null;
			int plan_id = -1;
			int newPlanId = -1;
			boolean extraWork = false;
			boolean setPlanInterface = false;
			boolean clearProgress = false;
			boolean monthlyPlanLimitUpdate = false;
			boolean wifiAlignUpdate = false;
			boolean mobileHomePaygUpdate = false;
			// The plan that findMobilePlanIdFallback reports for the same roaming flag and
			// interval type. After the new row is written, this plan is marked obsolete and its
			// operators are moved to the new plan ID.
			int obsoleteHomePlanId = -1;
			int planType = 0;
			
			// Runs before any route, so the plan lookups below see the current subscriber's plans.
			planManager.refreshPlans(subscriberId);
			
			switch (uriMatcher.match(uri)) 
			{
			// Plan insert on plan_mode/<n>. Only n = 1 (home) and n = 3 (roaming) are accepted.
			// The new row takes its ID from nextPlanId, not from n. roam_allowed, start_date,
			// data_limit, interval_type and interval_hours are checked before the system columns
			// are filled.
			case 102:
				// A result of -1 means no plan ID is available, and the insert is rejected.
				newPlanId = planManager.nextPlanId();
				if (newPlanId == -1) {
					error = "Ran out of Plan IDs";
					break;
				}
				
				boolean planRoaming = false;
				boolean planRoamingSet = false;
				plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
				
				// First validate plan data.
				if (values.containsKey("roam_allowed") == true) {
					planRoamingSet = true;
					planRoaming = values.getAsBoolean("roam_allowed");
				}
				
				CalendarTime startDate = null;
				if (values.containsKey("start_date") == true) {
					String dateString = values.getAsString("start_date");
					try {
						// If the date string cannot be parsed, the ParseException is ignored and
						// startDate stays null. The check after this block then turns that into
						// the missing-date error.
						startDate = new CalendarTime(true, dateString, true);
					} catch (ParseException e) { }
					if (startDate != null) {
					
						// Validate date.
						// Check against current date.
						CalendarTime now = new CalendarTime(true, true, false);
						if (startDate.isAfter(now) == true) {
							error = "Plan start time is in the future: " + startDate;
							break;
						}
						
						// Check back limit.
						now.resetYearTo2000();
						if (startDate.isBefore(now) == true) {
							error = "Plan start time is too far back: " + startDate;
							break;
						}
						
						// Check that the minute value is in multiples of 15; validation goes on.
						if (startDate.getMinute() != 0 &&
							startDate.getMinute() != 15 &&
							startDate.getMinute() != 30 &&
							startDate.getMinute() != 45) {
							// The error is recorded without a break, so a later failing check
							// replaces this message; either way the insert throws once the switch
							// ends. Example: a start at minute 20 fails here, while minute 45
							// passes.
							error = "Plan start time is not a 15 minute interval: " + startDate;
						}
					}
				}
				if (startDate == null) {
					error = "Plan start date is missing";
					break;
				}
				
				if (values.containsKey("data_limit") == false) {
					error = "Must specify Plan Data Limit";
					break;
				}
				
				int intervalType = 0;
				
				if (values.containsKey("interval_type") == true) {
					// getAsInteger is unboxed into an int. A null or non-numeric value therefore
					// throws NullPointerException here instead of setting an error message.
					intervalType = values.getAsInteger("interval_type");
					
					if (values.containsKey("interval_hours") == true) {
						// The interval hours are read but not otherwise used.
						values.getAsInteger("interval_hours").intValue();
					} else {
						error = "Plan interval hours are missing";
						break;
					}
				} else {
					error = "Plan interval type is missing";
					break;
				}
				
				// Add some extra fields to the values collection.
				String tempString = null;
				String planNetType = "mobile";
				// Path value 1 is the home plan. roam_allowed must be absent or false, and
				// defaults to false. An existing plan with the same roaming flag and interval type
				// rejects the insert. Otherwise the fallback lookup finds the plan this one will
				// replace.
				if (plan_id == 1) {
					if (planRoaming == true && planRoamingSet == true) {
						error = "Home Plan has roam_allowed field set to true";
						break;
					}
					// Home plans do not have roaming set.
					if (planRoamingSet == false) {
						tempString = "false";
						values.put("roam_allowed", tempString);
					}
					mobileHomePaygUpdate = (intervalType == -1);
					// Validate that there are no other similar plans with same characteristics.
					boolean roaming = false;  // Home plan
					// plan_id now holds the lookup result, no longer the path value. A positive
					// result is an existing matching plan.
					plan_id = planManager.findMobilePlanId(roaming, intervalType, subscriberId);
					if (plan_id > 0) {
						error = "Plan ID:" + plan_id + " already exists with similar characteristics";
						break;
					}
					
					// If there is an existing plan then we may have to do some extra work if the new plan is causing a change.
					obsoleteHomePlanId = planManager.findMobilePlanIdFallback(roaming, intervalType, subscriberId);
					planName = "Mobile-Home";
					planType = 1;
				} else if (plan_id == 3) {
					// Path value 3 is the roaming plan. roam_allowed defaults to true, and an
					// explicit false is rejected.
					if (planRoamingSet == false) {
						tempString = "true";
						values.put("roam_allowed", tempString);
					} else if (planRoaming == false) {
						error = "Roam Plan has roam_allowed field set to false";
						break;
					}
					boolean roaming = true;  // Roam plan
					plan_id = planManager.findMobilePlanId(roaming, intervalType, subscriberId);
					if (plan_id > 0) {
						error = "Plan ID:" + plan_id + " already exists with similar characteristics";
						break;
					}

					// If there is an existing plan then we may have to do some extra work if the new plan is causing a change.
					obsoleteHomePlanId = planManager.findMobilePlanIdFallback(roaming, intervalType, subscriberId);
					planType = 3;
					planName = "Mobile-Roam";
				} else {
					error = "Invalid Plan ID:" + plan_id;
					break;
				}
				
				// Set up additional plan data.
				if (values.containsKey("data_limit_already_used") == true) {
					// A used amount supplied by the caller stamps data_limit_used_date with the
					// current time and makes updatePlanOffset run after the insert. Without one,
					// the used amount starts at 0.
					monthlyPlanLimitUpdate = true;
				} else {
					values.put("data_limit_already_used", 0);
				}
				// These puts overwrite any caller values with the same keys, so callers cannot
				// choose plan_id, plan_name, subscriber_id, net_type or interface through this
				// route.
				values.put("hidden", "false");
				values.put("obsolete", "false");
				// Stored as the text the plan routes match with system_added='false'.
				values.put("system_added", "false");
				values.put("net_type", planNetType);
				values.put("interface", "if_3g");
				values.put("subscriber_id", subscriberId);
				values.put("plan_name", planName);
				values.put("plan_id", newPlanId);
				if (monthlyPlanLimitUpdate == true) {
					CalendarTime now = new CalendarTime(true, true, false);
					tempString = now.format2();
					if (values.containsKey("data_limit_already_used") == true) {
						values.put("data_limit_used_date", tempString);
					}
				}
				extraWork = true;
				// For an interval type other than -1, wifi rules are re-evaluated after the insert
				// in two cases: when this is the home plan, or when the stored start date for this
				// plan name differs from the new one. The re-evaluation also requires the wifi
				// alignment to be "mobile".
				if (intervalType != -1) {
					wifiAlignUpdate = planName.equals("Mobile-Home");
					// A changed start date of the existing plan also needs the alignment update.
					CalendarTime currentStart = planManager.getPlanStartDate(planName, subscriberId);
					if (currentStart != null && !currentStart.equals(startDate)) {
						wifiAlignUpdate = true;
					}
				}
				table = "plans";
			break;
			// Rule insert on plan_mode/<n>/rules. rule_id is dropped so the table assigns it, any
			// plan_id in the values must equal n, and trigger, interval, threshold,
			// threshold_type, severity and action are all required.
			case 200:
				plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
				if (values.containsKey("rule_id") == true) {
					values.remove("rule_id");
				}
				if (values.containsKey("plan_id") == true) {
					int idTemp = values.getAsInteger("plan_id");
					if (idTemp != Integer.parseInt(uri.getPathSegments().get(1))) {
						error = "Specified plan ID does not match URI";
						break;
					} else {
						values.remove("plan_id");
					}
				}
				values.put("plan_id", plan_id);
				
				// Validate rule settings
				if (values.containsKey("trigger") == false) {
					error = "Trigger type not specified";
					break;
				}
				if (values.containsKey("interval") == false) {
					error = "Interval not specified";
					break;
				}
				if (values.containsKey("threshold") == false) {
					error = "Threshold not specified";
					break;
				}
				if (values.containsKey("threshold_type") == false) {
					error = "Threshold Type (% or MB) not specified";
					break;
				}
				if (values.containsKey("severity") == false) {
					error = "Severity not specified";
					break;
				}
				if (values.containsKey("action") == false) {
					error = "Action not specified";
					break;
				}
				// Counted after plan_id is added and before the system columns. The six required
				// columns plus plan_id make seven, which leaves room for two optional ones such as
				// enabled and disable_data. A tenth column is rejected.
				if (values.size() > 9) {
					error = "Too many columns specified";
					break;
				}
				String[] RESTRICTED_RULE_PROJECTION_SUBSET = new String[] {
						"rule_id",
				};
				int trigger = values.getAsInteger("trigger");
				Uri planUri = Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/plan_mode/" + uri.getPathSegments().get(1) + "/" + "rules");
				// Only one trigger-2 rule is allowed per plan. The check runs through this
				// provider's own rules route, so it only sees visible rules of the current
				// subscriber.
				if (trigger == 2) {
					ruleCursor = query(planUri, RESTRICTED_RULE_PROJECTION_SUBSET, 
							"trigger" + "=?", new String[] {Integer.toString(trigger)}, null);
					// When this break is taken, the cursor stays open. The error handling after
					// the switch closes it.
					if (ruleCursor.getCount() != 0) {
						error = "Only one access trigger is allowed per plan";
						break;
					} else {
						ruleCursor.close();
					}
				} else if (trigger == 1) {
					String[] whereArgs = new String[] {Integer.toString(trigger), values.getAsString("threshold"), values.getAsString("threshold_type")};
				}
				
				// Set additional rule data.
				values.put("hidden", "false");
				values.put("owner", "");
				values.put("executed", "false");
				values.put("subscriber_id", subscriberId);
				table = "plan_mode_rules_table";
				plan_id = values.getAsInteger("plan_id");
				
				// Changing rule values for the current home plan (in progress).
				if (KEInterface.getInstance().getState() > 0 && 
					subscriberInfo.getInterfaceCode() == plan_id &&
					values.getAsInteger("trigger") == 2) {
					// Set when KEInterface reports a state above 0, the interface code equals this
					// plan and the trigger is 2. setPlanInterface(plan_id, true) then runs after
					// the row is written.
					setPlanInterface = true;
				}
			break;
			// App rule insert on plan_mode/<n>/app_rules. It works like the plan rule route, but
			// is keyed on _id and also requires uid. Seven required columns plus plan_id leave
			// room for two optional ones, so at most ten columns are accepted.
			case 202:
				plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
				if (values.containsKey("_id") == true) {
					values.remove("_id");
				}
				if (values.containsKey("plan_id") == true) {
					int idTemp = values.getAsInteger("plan_id");
					if (idTemp != Integer.parseInt(uri.getPathSegments().get(1))) {
						error = "Specified plan ID does not match URI";
						break;
					} else {
						values.remove("plan_id");
					}
				}
				values.put("plan_id", plan_id);
				
				// Validate rule settings.
				if (values.containsKey("uid") == false) {
					error = "UID not specified";
					break;
				}
				if (values.containsKey("trigger") == false) {
					error = "Trigger type not specified";
					break;
				}
				if (values.containsKey("interval") == false) {
					error = "Interval not specified";
					break;
				}
				if (values.containsKey("threshold") == false) {
					error = "Threshold not specified";
					break;
				}
				if (values.containsKey("threshold_type") == false) {
					error = "Threshold type not specified";
					break;
				}
				if (values.containsKey("severity") == false) {
					error = "Severity not specified";
					break;
				}
				if (values.containsKey("action") == false) {
					error = "Action not specified";
					break;
				}
				if (values.size() > 10) {
					error = "Too many columns specified";
					break;
				}
				String[] RESTRICTED_APP_RULE_PROJECTION_SUBSET = new String[] {
						"_id",
						"uid"
				};
				trigger = values.getAsInteger("trigger");
				planUri = Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/plan_mode/" + uri.getPathSegments().get(1) + "/" + "app_rules");
				// A trigger-2 rule must be unique per app, and a trigger-1 rule must be unique per
				// app and threshold value. The queries already filter on this uid, so any row they
				// find is a conflict.
				if (trigger == 2) {
					// Verify trigger.
					ruleCursor = query(planUri, RESTRICTED_APP_RULE_PROJECTION_SUBSET, 
							"uid" + "=? AND " + "trigger" + "=?", 
							new String[] {values.getAsString("uid"), Integer.toString(trigger)}, null);
					if (ruleCursor.getCount() != 0) {
						// There is already an app rule of this type, make sure modification will not add duplicate.
						ruleCursor.moveToFirst();
						// The rule being inserted is the target and has no row yet, so every row
						// found is some other rule. The query already filters on uid, so any such
						// rule holds the same uid as the new one.
						int sourceUid = -2;
						int someUid = values.getAsInteger("uid");
						while(ruleCursor.isAfterLast() == false) {
							// Some other rule.
							sourceUid = ruleCursor.getInt(1);
							ruleCursor.moveToNext();
						}
						if (sourceUid == someUid) {
							error = "Access trigger must be unique per app";
							break;
						}
					}
					// Closed here when the check passes. The break above leaves the cursor for the
					// error handling after the switch.
					ruleCursor.close();
				} else if (trigger == 1) {
					// Verify threshold.
					ruleCursor = query(planUri, RESTRICTED_APP_RULE_PROJECTION_SUBSET, 
							"uid" + "=? AND " + "trigger" + "=? AND " + "threshold" + "=?", 
							new String[] {values.getAsString("uid"), Integer.toString(trigger), values.getAsString("threshold")}, null);
					if (ruleCursor.getCount() != 0) {
						// There is already an app rule of this type, make sure modification will not add duplicate.
						ruleCursor.moveToFirst();
						int sourceUid = -2;
						int someUid = values.getAsInteger("uid");
						while(ruleCursor.isAfterLast() == false) {
							// Some other rule.
							sourceUid = ruleCursor.getInt(1);
							ruleCursor.moveToNext();
						}
						if (sourceUid == someUid) {
							error = "Threshold trigger must be unique per app";
							break;
						}
					}
					ruleCursor.close();
				}
				
				// Set additional rule data.
				values.put("hidden", "false");
				values.put("owner", "");
				values.put("executed", "false");
				values.put("subscriber_id", subscriberId);
				// After the row is written, clearOldPlanProgress runs if KEInterface reports a
				// state above 0, the interface code equals this plan and the trigger is 2. It uses
				// the start date that getPairedPlanStart gives for the interface code.
				table = "plan_mode_app_rules_table";
				
				// Changing rule values for the current home plan.
				if (KEInterface.getInstance().getState() > 0 && 
					subscriberInfo.getInterfaceCode() == plan_id &&
					values.getAsInteger("trigger") == 2) {
					// Clear the progress of the paired plan.
					clearProgress = true;
				}
			break;
			// Single-rule paths are rejected because the table assigns rule IDs. The message names
			// the collection path to use instead.
			case 201:
				error = "Use PLAN_RULES URI for insert, rule ID is auto generated";
			break;
			case 203:
				error = "Use APP_RULES URI for insert, rule ID is auto generated";
			break;
			// Events get the current time as their timestamp, replacing any value the caller sent.
			case 500:
				table = "events";
				String time = new CalendarTime(true).format2();
				values.put("timestamp", time);
				break;
	        // Debug inserts need both function_name and error_desc, since length() on a missing
	        // one throws NullPointerException. function_name is cut to 64 characters and
	        // error_desc to 500. Example: a 70-character function name keeps its first 64.
	        case 600:
	        	// Truncate data.
	        	String functionName = values.getAsString("function_name");
	        	if (functionName.length() > 64) {
	        		String newValue = functionName.substring(0, 64);
	        		values.remove("function_name");
	        		values.put("function_name", newValue);
	        	}
	        	String errorDescription = values.getAsString("error_desc");
	        	if (errorDescription.length() > 500) {
	        		String newValue = errorDescription.substring(0, 500);
	        		values.remove("error_desc");
	        		values.put("error_desc", newValue);
	        	}
	        	
	        	// Check what entries already exist.
	        	boolean duplicate = planManager.hasDebugEntry(engineBuildTag, values.getAsString("function_name"),
	        			values.getAsInteger("line_number"), values.getAsInteger("error_domain"),
	        			values.getAsInteger("error_code"));
	        	// Entries are matched on build tag, function, line, domain and code. A match
	        	// returns null without inserting, so repeated reports of one error leave a single
	        	// row per build.
	        	if (duplicate == true) {
		           return null;    // Ignoring duplicate entry.
	        	} else {
		        	values.put("version", engineBuildTag);
					table = "debug";
	        	}
	        break;
			// These routes only support reading, so inserts on them are rejected.
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 50:
			case 60:
			case 61:
			case 70:
			case 101:
			case 103:
			case 104:
			case 105:
			case 106:
			case 111:
			case 112:
			case 113:
			case 114:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 128:
			case 301:
			case 302:
			case 401:
			case 402:
			case 403:
				error = uri.toString() + " does not support insert method";
			break;
			default:
				error = "Unknown URI " + uri;
			break;
			}
			
			// Any recorded message ends the call here. A rule cursor left open by an early break
			// is closed first.
			if (error != null) {
				if (ruleCursor != null) {
					if (ruleCursor.isClosed() != true) {
						ruleCursor.close();
					}
				}
				throw new IllegalArgumentException(error);
			}
			
			if (table != null) {
				db = databaseHelper.getWritableDatabase();
				// db.insert returns -1 on failure, which becomes an SQLException here. On success,
				// observers of the new row's URI are notified. Example: a rule stored as row 57
				// through plan_mode/1/rules returns plan_mode/1/rules/57.
				rowId = db.insert(table, null, values);
				if (rowId > 0) {
					returnUri = ContentUris.withAppendedId(uri, rowId);
					getContext().getContentResolver().notifyChange(returnUri, null);
				} else {
					throw new SQLException("Failed to insert row into " + uri);
				}
			}
			
			if (setPlanInterface == true) {
				planManager.setPlanInterface(plan_id, true);
			}
			
			if (clearProgress == true) {
				planManager.clearOldPlanProgress(planManager.getPairedPlanStart(subscriberInfo.getInterfaceCode(), subscriberId));
			}
				
			// Runs only after a plan insert. End dates are cleared and recomputed first. Then the
			// replaced plan is retired, the optional wifi, monthly-to-interval-type and
			// used-amount updates run, and finally a plan intent is queued to MdmService.
			if (extraWork == true) {
				
				planManager.clearNextEndDates(subscriberId);
				planManager.processPlanEndDates();
				
				// The old plan is set to obsolete and the operator plan is moved to the new plan.
				if (obsoleteHomePlanId > 0) {	
					// A new plan is causing a modification.
					planManager.markPlanObsolete(db, obsoleteHomePlanId);
					// Uses db from the insert above. obsoleteHomePlanId is positive only when the
					// fallback lookup found a plan.
					planManager.reassignOperatorPlan(db, obsoleteHomePlanId, newPlanId);
				}
				
				if (wifiAlignUpdate == true) {
					if (DatabaseManager.getWifiAlignment().equals("mobile") == true) {
						planManager.reEvalWifiPlanRules(db, subscriberId);
					}
				}
				if (mobileHomePaygUpdate == true) {
					if (obsoleteHomePlanId > 0) {	
						// A new plan is causing a modification.
						planManager.handleMonthlyHomeToPaygChange(db, subscriberId);
					}
				}
				if (monthlyPlanLimitUpdate == true) {
					// Recomputes the new plan's offset from its ID and name once the caller's used
					// amount has been stored.
					planManager.updatePlanOffset(newPlanId, subscriberId, planName);
				}
				
				Intent update = null;

				if (planType == 1) {
					
					update = new Intent("com.velnovel.android.mdm.HOME_PLAN_INSERT");
					MdmService.getInstance().enqueueIntent(update);
				
				} else if (planType == 3) {
					
					update = new Intent("com.velnovel.android.mdm.ROAM_PLAN_INSERT");
					MdmService.getInstance().enqueueIntent(update);
				
				} else {
					// Update OS.
					update = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
					MdmService.getInstance().enqueueIntent(update);
				}
	
			}
		return returnUri;
	}

    // ===============================================================
    // ContentProvider Implementation
    // ===============================================================
    /**
     * This method is used to query data from our {@link MbmContentProvider}
     */
    @Override
    public Cursor query(Uri uri, String[] projection1, String selection, String[] selectionArgs, String sortOrder)
    {
        // Starts at the lowest priority. Unless the projection includes low_priority, the priority
        // is raised to nice value 1, just below the default of 0. The low_priority pseudo-column
        // is removed, so it never reaches SQL. Example: {"name","low_priority"} becomes {"name"}
        // and stays at the lowest priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        // Parse the projection for special commands
        boolean bLowPriority = false;
        String[] projection = null;
        if (projection1 != null)
        {
            ArrayList<String> projectionArray = new ArrayList<String>();
            for (int i = 0; i < projection1.length; ++i)
            {
                if (projection1[i].equals("low_priority"))
                {
                    bLowPriority = true;
                    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                }
                else
                {
                    projectionArray.add(projection1[i]);
                }
            }
            projection = projectionArray.toArray(new String[0]);
        }

        if (bLowPriority == false)
        {
            Process.setThreadPriority(1);
        }

        Cursor cursor = null;

        // Both the service and initialization must be up. Otherwise a START_SERVICE broadcast is
        // sent and null is returned.
        if (MdmService.isServiceRunning() && isInitialized())
        {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            SQLiteDatabase database;
            String subscriberId = ContextManager.getSubscriberId();
            String errorMessage = null;
            cursor = null;
            int uriType = uriMatcher.match(uri);
            planManager.refreshPlans(subscriberId);
            switch (uriType)
            {
                // Context routes read one context_table row. appendWhereEscapeString quotes the
                // segment, so context/billing_day becomes name='billing_day'. The query itself
                // runs in the builder step after the switch.
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                    // a single context entry, looked up by name
                    queryBuilder.setTables("context_table");
                    queryBuilder.setProjectionMap(nameValueColumns);
                    queryBuilder.appendWhere("name=");
                    queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
                    break;
                // The face_time route builds its own SQL. Its selectionArgs must hold six values;
                // see queryElapsedByPackage.
                case 50:
                    try
                    {
                        cursor = queryElapsedByPackage(projection, selection, selectionArgs, sortOrder, subscriberId);
                    }
                    catch (IllegalArgumentException e)
                    {
                        errorMessage = e.getMessage();
                    }
                    break;
                // The stats routes build raw SQL in queryStats. An IllegalArgumentException from
                // it becomes errorMessage, so the cleanup below runs before the exception is
                // thrown again.
                case 111:
                case 112:
                case 113:
                case 114:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                case 127:
                case 128:
                    try
                    {
                        cursor = queryStats(uriType, uri, projection, selection, selectionArgs, sortOrder,
                                        subscriberId);
                    }
                    catch (IllegalArgumentException e)
                    {
                        errorMessage = e.getMessage();
                    }
                    break;
                case 401:
                    queryBuilder.setTables("app_list_table");
                    queryBuilder.setProjectionMap(appListColumns);
                    break;
                case 403:
                    queryBuilder.setTables("app_list_table");
                    queryBuilder.setProjectionMap(appListColumns);
                    // Exposed apps are the rows whose exposed column is 1.
                    queryBuilder.appendWhere("exposed" + "=" + 1);
                    break;
                // The query builder ANDs the caller's selection and arguments with these plan,
                // visibility and subscriber conditions.
                case 200:
                {
                    int plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
                    queryBuilder.setTables("plan_mode_rules_table");
                    queryBuilder.setProjectionMap(alertRuleColumns);
                    String query = "plan_id=" + plan_id;
                    query += " and hidden='false'";
                    queryBuilder.appendWhere(query);
                    query = " and subscriber_id='" + subscriberId + "'";
                    queryBuilder.appendWhere(query);
                    break;
                }
                case 202:
                {
                    int plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
                    queryBuilder.setTables("plan_mode_app_rules_table");
                    queryBuilder.setProjectionMap(alertColumns);
                    String query = "plan_id=" + plan_id;
                    query += " and hidden='false'";
                    queryBuilder.appendWhere(query);
                    query = " and subscriber_id='" + subscriberId + "'";
                    queryBuilder.appendWhere(query);
                    break;
                }

                case 201:
                {
                    int plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
                    // The stored rule ID is adjustOffset(plan, path rule number), not the path
                    // number itself. update and delete use the same mapping, so all three reach
                    // the same row.
                    int alert_id = DatabaseManager.adjustOffset(Integer.parseInt(uri.getPathSegments().get(1).trim()),
                                    Integer.parseInt(uri.getPathSegments().get(3)));
                    queryBuilder.setTables("plan_mode_rules_table");
                    queryBuilder.setProjectionMap(alertRuleColumns);
                    String query = "plan_id=" + plan_id;
                    query += " and rule_id='" + alert_id + "'";
                    query += " and hidden='false'";

                    queryBuilder.appendWhere(query);
                    query = " and subscriber_id='" + subscriberId + "'";
                    queryBuilder.appendWhere(query);
                    break;
                }
                case 203:
                {
                    int plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
                    int alert_id = DatabaseManager.adjustOffset(Integer.parseInt(uri.getPathSegments().get(1).trim()),
                                    Integer.parseInt(uri.getPathSegments().get(3)));
                    queryBuilder.setTables("plan_mode_app_rules_table");
                    queryBuilder.setProjectionMap(alertColumns);
                    String query = "plan_id=" + plan_id;
                    query += " and _id='" + alert_id + "'";
                    query += " and hidden='false'";

                    queryBuilder.appendWhere(query);
                    query = " and subscriber_id='" + subscriberId + "'";
                    queryBuilder.appendWhere(query);
                    break;
                }

                case 402:
                    queryBuilder.setTables("app_list_table");
                    queryBuilder.setProjectionMap(appListColumns);
                    queryBuilder.appendWhere("_id=");
                    queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
                    break;
                case 101:
                    queryBuilder.setTables("plans");
                    queryBuilder.setProjectionMap(columnTypeMap);
                    break;
                // getRealPlanId maps the path's plan number to the stored plan ID, and its
                // IllegalArgumentException becomes the thrown message. Route 102 does the same
                // with getRealPlanIdOrCreate.
                case 103:
                {
                    int value;
                    try
                    {
                        value = DatabaseManager.getRealPlanId(Integer.parseInt(uri.getPathSegments().get(1).trim()),
                                        subscriberId);
                    }
                    catch (IllegalArgumentException e)
                    {
                        errorMessage = e.getMessage();
                        break;
                    }
                    queryBuilder.setTables("plans");
                    queryBuilder.setProjectionMap(columnTypeMap);
                    queryBuilder.appendWhere("plan_id=" + value);
                    break;
                }
                case 102:
                {
                    int value;
                    try
                    {
                        value = DatabaseManager.getRealPlanIdOrCreate(
                                        Integer.parseInt(uri.getPathSegments().get(1).trim()),
                                        subscriberId);
                    }
                    catch (IllegalArgumentException e)
                    {
                        errorMessage = e.getMessage();
                        break;
                    }
                    queryBuilder.setTables("plans");
                    queryBuilder.setProjectionMap(columnTypeMap);
                    queryBuilder.appendWhere("plan_id=" + value);
                    break;
                }

                // The caller's selectionArgs are replaced. The LIMIT is carried in sortOrder
                // because the builder call below passes no limit, so only the highest-numbered
                // non-system home plan is returned.
                case 104:
                    queryBuilder.setTables("plans");
                    queryBuilder.setProjectionMap(columnTypeMap);
                    queryBuilder.appendWhere("plan_name=?"
                                    + " AND subscriber_id=?"
                                    + " AND system_added=?");
                    selectionArgs = new String[] {"Mobile-Home", subscriberId, "false"};
                    sortOrder = "plan_id DESC LIMIT 1";
                    break;
                case 105:
                    queryBuilder.setTables("plans");
                    queryBuilder.setProjectionMap(columnTypeMap);
                    queryBuilder.appendWhere("plan_name=?"
                                    + " AND subscriber_id=?"
                                    + " AND system_added=?");
                    selectionArgs = new String[] {"Mobile-Roam", subscriberId, "false"};
                    sortOrder = "plan_id DESC LIMIT 1";
                    break;
                // Unlike the two mobile routes, the wifi route sets no limit, so every matching
                // wifi plan row is returned.
                case 106:
                    queryBuilder.setTables("plans");
                    queryBuilder.setProjectionMap(columnTypeMap);
                    queryBuilder.appendWhere("plan_name=?"
                                    + " AND subscriber_id=?"
                                    + " AND system_added=?");
                    selectionArgs = new String[] {"Wifi", subscriberId, "false"};
                    break;
                case 60:
                    queryBuilder.setTables("operators");
                    queryBuilder.setProjectionMap(appRuleColumns);
                    break;
                case 61:
                    queryBuilder.setTables("operators");
                    queryBuilder.setProjectionMap(appRuleColumns);
                    queryBuilder.appendWhere("_id=");
                    queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
                    break;

                case 70: // do nothing
                    break;

                // The alert routes read their inputs from selectionArgs by position; add_alert
                // takes rule_id, plan_id, interval and subscriber. The numbers are parsed to int
                // before they go into the SQL, and the subscriber is bound. The new rule is a
                // disabled trigger-1 rule with a zero threshold in mb.
                case 1150:
                {
                    int rule_id = Integer.parseInt(selectionArgs[0]);
                    int plan_id = Integer.parseInt(selectionArgs[1]);
                    int interval = Integer.parseInt(selectionArgs[2]);
                    String tempSubId = selectionArgs[3];
                    String setVal = String.format("INSERT INTO plan_mode_rules_table (rule_id,plan_id,trigger,interval,threshold,threshold_type,severity,action,enabled,hidden,owner,executed,ts,offset,subscriber_id,disable_data,abs_value) VALUES ("
                                    + rule_id + ", " + plan_id + ", 1, " + interval
                                    + ", 0, 'mb', 1, 1, 'false', 'false', 'System', 'false', '', 0, ?, 'false', '0 MB')");
                    // rawQuery prepares the statement, and Android runs it when the cursor is
                    // first counted or moved. The write therefore happens once the caller reads
                    // the returned cursor.
                    database = databaseHelper.getWritableDatabase();
                    // As in the other alert routes, the statement is the returned cursor.
                    cursor = database.rawQuery(setVal, new String[] {String.valueOf(tempSubId)});
                    break;
                }
                // remove_alert takes rule_id, plan_id and subscriber.
                case 1151:
                {
                    int rule_id = Integer.parseInt(selectionArgs[0]);
                    int plan_id = Integer.parseInt(selectionArgs[1]);
                    String tempSubId = selectionArgs[2];

                    String delQuery;

                    delQuery = "DELETE FROM plan_mode_rules_table";
                    delQuery += " WHERE rule_id='" + rule_id + "'";
                    delQuery += " AND plan_id='" + plan_id + "'";
                    delQuery += " AND subscriber_id=?";
                    database = databaseHelper.getWritableDatabase();
                    cursor = database.rawQuery(delQuery, new String[] {String.valueOf(tempSubId)});
                    break;
                }

                // update_alert takes rule_id, plan_id, threshold in bytes, enabled, disable_data
                // and subscriber. It also rewrites abs_value and clears executed and ts, so the
                // rule can fire again.
                case 1152:
                {
                    int rule_id = Integer.parseInt(selectionArgs[0]);
                    int plan_id = Integer.parseInt(selectionArgs[1]);
                    long threshold = Long.parseLong(selectionArgs[2]);
                    boolean enabled = Boolean.parseBoolean(selectionArgs[3]);
                    Boolean disabledata = Boolean.parseBoolean(selectionArgs[4]);
                    String tempSubId = selectionArgs[5];

                    String abs_threshold;
                    String units = " MB";
                    // Example: 524288000 bytes is 500 MB and is stored as "500 MB". 2147483648
                    // bytes is 2048 MB, which is above 1024, so it is stored as "2 GB". Integer
                    // division drops fractions, and exactly 1024 MB stays "1024 MB".
                    int t_check = (int) (threshold / (1024 * 1024)); // MB
                    if (t_check > 1024)
                    {
                        // large thresholds are shown in GB
                        t_check = t_check / 1024;
                        units = " GB";
                    }
                    abs_threshold = Integer.toString(t_check) + units;
                    String updateQuery;

                    updateQuery = "UPDATE plan_mode_rules_table";
                    updateQuery += " SET threshold='" + threshold + "'";
                    updateQuery += ", enabled='" + enabled + "'";
                    updateQuery += ", disable_data='" + disabledata + "'";
                    updateQuery += ", abs_value='" + abs_threshold + "'";
                    updateQuery += ", executed='false'";
                    updateQuery += ", ts=''";
                    updateQuery += " WHERE rule_id='" + rule_id + "'";
                    updateQuery += " AND plan_id='" + plan_id + "'";
                    updateQuery += " AND subscriber_id=?";
                    database = databaseHelper.getWritableDatabase();
                    cursor = database.rawQuery(updateQuery, new String[] {String.valueOf(tempSubId)});
                    break;
                }
                // Takes the same arguments and has the same effect as update_alert, except that
                // abs_value is left as it is.
                case 1159:
                {
                    int rule_id = Integer.parseInt(selectionArgs[0]);
                    int plan_id = Integer.parseInt(selectionArgs[1]);
                    long threshold = Long.parseLong(selectionArgs[2]);
                    boolean enabled = Boolean.parseBoolean(selectionArgs[3]);
                    Boolean disabledata = Boolean.parseBoolean(selectionArgs[4]);
                    String tempSubId = selectionArgs[5];

                    String updateQuery;

                    updateQuery = "UPDATE plan_mode_rules_table";
                    updateQuery += " SET threshold='" + threshold + "'";
                    updateQuery += ", enabled='" + enabled + "'";
                    updateQuery += ", disable_data='" + disabledata + "'";
                    updateQuery += ", executed='false'";
                    updateQuery += ", ts=''";
                    updateQuery += " WHERE rule_id='" + rule_id + "'";
                    updateQuery += " AND plan_id='" + plan_id + "'";
                    updateQuery += " AND subscriber_id=?";
                    database = databaseHelper.getWritableDatabase();
                    cursor = database.rawQuery(updateQuery, new String[] {String.valueOf(tempSubId)});
                    break;
                }
                // Sets enabled on every rule of the given subscriber in one statement.
                case 1153:
                {
                    Boolean enabled = Boolean.parseBoolean(selectionArgs[0]);
                    String tempSubId = selectionArgs[1];

                    String updateQuery;
                    updateQuery = "UPDATE plan_mode_rules_table";
                    updateQuery += " SET enabled='" + enabled + "'";
                    updateQuery += " WHERE subscriber_id=?";
                    database = databaseHelper.getWritableDatabase();
                    cursor = database.rawQuery(updateQuery, new String[] {String.valueOf(tempSubId)});
                    break;
                }
                // fetch_alerts takes plan_id and subscriber. getCount runs the SELECT. With fewer
                // than three rows, a partial set is deleted, three default rules are inserted and
                // the SELECT runs again. Plan 3 gets rule IDs 4 to 6 and any other plan gets 1 to
                // 3; the last rule of each set has interval 1, the others 2. Example: plan 3 with
                // two rows ends with rules 4 and 5 at interval 2 and rule 6 at interval 1.
                case 1154:
                {
                    int plan_id = Integer.parseInt(selectionArgs[0]);
                    String tempSubId = selectionArgs[1];
                    String[] subIdArgs = new String[] {String.valueOf(tempSubId)};
                    database = databaseHelper.getReadableDatabase();
                    String selectQuery = "SELECT * FROM plan_mode_rules_table WHERE plan_id=" + plan_id
                                    + " AND subscriber_id=?";
                    cursor = database.rawQuery(selectQuery, subIdArgs);
                    int count = cursor.getCount();
                    // rebuild the rule set unless all three rules are present
                    if (count < 3)
                    {
                        if (count == 1 || count == 2)
                        {
                            String delQuery = "DELETE FROM plan_mode_rules_table WHERE plan_id='" + plan_id
                                            + "' AND subscriber_id=?";
                            database.execSQL(delQuery, subIdArgs);
                        }
                        int start_id = 1;
                        int last_id = 3;
                        if (plan_id == 3)
                        {
                            start_id = 4;
                            last_id = 6;

                        }

                        for (int rule_id = start_id; rule_id <= last_id; rule_id++)
                        {
                            int interval = 2;
                            if (rule_id == 3 || rule_id == 6)
                            {
                                interval = 1;
                            }
                            String setVal = String.format("INSERT INTO plan_mode_rules_table (rule_id,plan_id,trigger,interval,threshold,threshold_type,severity,action,enabled,hidden,owner,executed,ts,offset,subscriber_id,disable_data,abs_value) VALUES ("
                                            + rule_id + ", " + plan_id + ", 1, " + interval
                                            + ", 0, 'mb', 1, 1, 'false', 'false', 'System', 'false', '', 0, ?, 'false', '0 MB')");
                            database.execSQL(setVal, subIdArgs);
                        } // for rule_id
                        cursor = database.rawQuery(selectQuery, subIdArgs);
                    }
                    break;
                }

                // Triggered alerts are rules with executed set to 'true'. Route 1157 narrows this
                // to one plan, and 1158 sets executed back to 'false' for a plan.
                case 1156:
                {
                    String tempSubId = selectionArgs[0];
                    database = databaseHelper.getReadableDatabase();
                    String selectQuery = "SELECT * FROM plan_mode_rules_table WHERE subscriber_id=?"
                                    + " AND executed='true'";
                    cursor = database.rawQuery(selectQuery, new String[] {String.valueOf(tempSubId)});
                    break;
                }
                case 1157:
                {
                    int plan_id = Integer.parseInt(selectionArgs[0]);
                    String tempSubId = selectionArgs[1];
                    database = databaseHelper.getReadableDatabase();
                    String selectQuery = "SELECT * FROM plan_mode_rules_table WHERE plan_id=" + plan_id
                                    + " AND subscriber_id=?" + " AND executed='true'";
                    cursor = database.rawQuery(selectQuery, new String[] {String.valueOf(tempSubId)});
                    break;
                }
                case 1158:
                {
                    int plan_id = Integer.parseInt(selectionArgs[0]);
                    String tempSubId = selectionArgs[1];
                    database = databaseHelper.getWritableDatabase();
                    String selectQuery = "UPDATE plan_mode_rules_table SET executed = 'false' WHERE plan_id = "
                                    + plan_id + " AND subscriber_id = ?";
                    cursor = database.rawQuery(selectQuery, new String[] {String.valueOf(tempSubId)});
                    break;
                }
                // Stores the flag under the context name enable_alarms_<subscriber>. This only
                // updates an existing row.
                case 1160:
                {
                    Boolean enabled = Boolean.parseBoolean(selectionArgs[0]);
                    String tempSubId = selectionArgs[1];

                    String updateQuery;
                    updateQuery = "UPDATE context_table";
                    updateQuery += " SET value='" + enabled + "'";
                    updateQuery += " WHERE name=?";
                    database = databaseHelper.getWritableDatabase();
                    cursor = database.rawQuery(updateQuery, new String[] {"enable_alarms_" + tempSubId});
                    break;
                }

                // Routes 1000 to 1002 return the current subscriber's non-obsolete plans of one
                // kind: mobile home, mobile roaming, and wifi (net_type WIFI).
                case 1000:
                    database = databaseHelper.getReadableDatabase();
                    cursor = database.rawQuery(
                                    "SELECT * FROM plans WHERE net_type = 'mobile' AND roam_allowed = 'false' AND obsolete = 'false' AND subscriber_id = '"
                                                    + subscriberId + "'", null);
                    break;
                case 1001:
                    database = databaseHelper.getReadableDatabase();
                    cursor = database.rawQuery(
                                    "SELECT * FROM plans WHERE net_type = 'mobile' AND roam_allowed = 'true' AND obsolete = 'false' AND subscriber_id = '"
                                                    + subscriberId + "'", null);
                    break;
                case 1002:
                    database = databaseHelper.getReadableDatabase();
                    cursor = database.rawQuery(
                                    "SELECT * FROM plans WHERE net_type = 'WIFI' AND roam_allowed = 'false' AND obsolete = 'false' AND subscriber_id = '"
                                                    + subscriberId + "'", null);
                    break;
                // Unlike routes 1000 to 1002, this one takes the subscriber from selectionArgs[0]
                // rather than from the current context.
                case 1004:
                {
                    String tempSubId = selectionArgs[0];
                    database = databaseHelper.getReadableDatabase();
                    cursor = database.rawQuery("SELECT * FROM plans WHERE obsolete = 'false' AND subscriber_id = ?",
                                    new String[] {String.valueOf(tempSubId)});
                    break;
                }
                // update_plan takes plan_id, data_limit, offset, used date, start date, interval
                // type and interval hours. The numbers are parsed first, so a non-numeric one
                // throws NumberFormatException; the dates are bound. The plan is marked as
                // user-set with system_added 'false'.
                case 1005:
                {
                    int planId = Integer.parseInt(selectionArgs[0]);
                    long dataLimit = Long.parseLong(selectionArgs[1]);
                    long offset = Long.parseLong(selectionArgs[2]);
                    String dateUsed = selectionArgs[3];
                    String startDate = selectionArgs[4];
                    int periodType = Integer.parseInt(selectionArgs[5]);
                    int periodStart = Integer.parseInt(selectionArgs[6]);

                    String sql = String
                                    .format("UPDATE plans SET system_added='false', data_limit=%d, offset=%d, data_limit_used_date=?, start_date=?, interval_type=%d, interval_hours=%d WHERE plan_id=%d",
                                                    dataLimit,
                                                    offset,
                                                    periodType,
                                                    periodStart,
                                                    planId);
                    database = databaseHelper.getWritableDatabase();
                    cursor = database.rawQuery(sql,
                                    new String[] {String.valueOf(dateUsed), String.valueOf(startDate)});
                    break;
                }
                // reset_plan takes the same seven arguments plus next_end_date. It marks the plan
                // as system-added with tethering off, runs the UPDATE at once with execSQL, and
                // returns the updated row.
                case 1006:
                {
                    int planId = Integer.parseInt(selectionArgs[0]);
                    long dataLimit = Long.parseLong(selectionArgs[1]);
                    long offset = Long.parseLong(selectionArgs[2]);
                    String dateUsed = selectionArgs[3];
                    String startDate = selectionArgs[4];
                    int periodType = Integer.parseInt(selectionArgs[5]);
                    int periodStart = Integer.parseInt(selectionArgs[6]);
                    String endDateStr = selectionArgs[7];

                    database = databaseHelper.getWritableDatabase();
                    String sql = String
                                    .format("UPDATE plans SET system_added='true', tether_allowed='false', data_limit=%d, offset=%d, data_limit_used_date=?, start_date=?, interval_type=%d, interval_hours=%d, next_end_date=? WHERE plan_id=%d",
                                                    dataLimit,
                                                    offset,
                                                    periodType,
                                                    periodStart,
                                                    planId);
                    database.execSQL(sql, new Object[] {String.valueOf(dateUsed), String.valueOf(startDate),
                                    String.valueOf(endDateStr)});
                    sql = String.format("SELECT * FROM plans WHERE plan_id=%d", planId);
                    cursor = database.rawQuery(sql, null);
                    break;
                }
                // fetch_preference returns every context row when selectionArgs is null, and
                // otherwise the row named by selectionArgs[0].
                case 1010:
                    if (selectionArgs == null)
                    {
                        database = databaseHelper.getReadableDatabase();
                        cursor = database.rawQuery("SELECT _id,name,value FROM context_table", null);
                    }
                    else
                    {
                        database = databaseHelper.getReadableDatabase();
                        cursor = database.rawQuery("SELECT _id,name,value FROM context_table WHERE name =?",
                                        new String[] {String.valueOf(selectionArgs[0])});
                    }
                    break;
                // update_preference takes name and value. The returned cursor holds the new value,
                // or no row if the name did not exist.
                case 1011:
                {
                    String name = selectionArgs[0];
                    String newValue = selectionArgs[1];
                    database = databaseHelper.getWritableDatabase();
                    database.execSQL("UPDATE context_table SET value = ? WHERE name = ?",
                                    new Object[] {String.valueOf(newValue), String.valueOf(name)});
                    cursor = database.rawQuery("SELECT value FROM context_table WHERE name = ?",
                                    new String[] {String.valueOf(name)});
                    break;
                }
                // add_preference inserts without checking for an existing name, and returns the
                // _id of every row with that name.
                case 1012:
                {
                    String name = selectionArgs[0];
                    String value = selectionArgs[1];
                    database = databaseHelper.getWritableDatabase();
                    database.execSQL("INSERT INTO context_table (name,value) VALUES (?, ?)",
                                    new Object[] {String.valueOf(name), String.valueOf(value)});
                    cursor = database.rawQuery("SELECT _id FROM context_table WHERE name = ?",
                                    new String[] {String.valueOf(name)});
                    break;
                }
                // fetch_earliest_usage takes a geo flag followed by plan IDs. With the flag set,
                // only rows that have a location are considered.
                case 1056:
                {
                    database = databaseHelper.getReadableDatabase();
                    boolean bUseGeo = Boolean.parseBoolean(selectionArgs[0]);
                    String selectionQuery = "SELECT MIN(aps.start_time) as earliest FROM app_stats AS aps"
                                    + " JOIN operators AS o ON aps.operator_id = o._id"
                                    + " JOIN plans AS p ON o.plan_id = p.plan_id"
                                    + " WHERE p.plan_id IN(" + joinPlanIds(selectionArgs, 1) + ")";

                    if (bUseGeo)
                    {
                        selectionQuery += " AND location_id IS NOT NULL AND location_id != -1";
                    }

                    cursor = database.rawQuery(selectionQuery, null);
                    break;
                }
                // fetch_total_usage takes start, end and plan IDs. The window includes start and
                // excludes end, and MAX(0, …) counts negative byte values as zero.
                case 1054:
                {
                    database = databaseHelper.getReadableDatabase();
                    String startDateStr = selectionArgs[0];
                    String endDateStr = selectionArgs[1];
                    String plans = joinPlanIds(selectionArgs, 2);
                    String selectionQuery = "SELECT SUM(MAX(0, bytes_ul)) as upload, SUM(MAX(0, bytes_dl)) as download"
                                    + " FROM app_stats AS aps JOIN operators AS o ON aps.operator_id = o._id"
                                    + " JOIN plans AS p ON o.plan_id = p.plan_id"
                                    + " WHERE start_time >= ?"
                                    + " AND start_time < ?"
                                    + " AND p.plan_id IN(" + plans + ")";
                    cursor = database.rawQuery(selectionQuery,
                                    new String[] {String.valueOf(startDateStr), String.valueOf(endDateStr)});
                    break;
                }
                // fetch_raw_facetime takes start, end, a detail flag and plan IDs. The flag makes
                // buildUsageQuery return either one row per session or totals per plan and uid.
                case 1057:
                {
                    String startDateStr = selectionArgs[0];
                    String endDateStr = selectionArgs[1];
                    boolean bUseGeo = Boolean.parseBoolean(selectionArgs[2]);
                    String plans = joinPlanIds(selectionArgs, 3);
                    cursor = databaseHelper.getReadableDatabase().rawQuery(
                                    buildUsageQuery(startDateStr, endDateStr, bUseGeo, "p.plan_id IN (" + plans + ")"),
                                    null);
                    break;
                }
                // The generic variant ignores plan IDs and keeps sessions with operator_id -1.
                // buildUsageQuery's LEFT JOINs keep those rows even though no operator matches,
                // with null plan columns.
                case 1058:
                {
                    String startDateStr = selectionArgs[0];
                    String endDateStr = selectionArgs[1];
                    boolean bUseGeo = Boolean.parseBoolean(selectionArgs[2]);
                    String whereClause = "ft.operator_id = -1";
                    cursor = databaseHelper.getReadableDatabase().rawQuery(
                            buildUsageQuery(startDateStr, endDateStr, bUseGeo, whereClause), null);
                    break;
                }
                case 1059:
                {
                    // selection args should be:
                    // start date, end date, plan ids
                    String startDateStr = selectionArgs[0];
                    String endDateStr = selectionArgs[1];
                    String plans = joinPlanIds(selectionArgs, 2);

                    // Returns the same usage rows as 1055 plus location columns. The inner join to
                    // location and the location filter drop rows without a location, and rows with
                    // no upload and no download are skipped.
                    String selectionQuery =
                    "SELECT aps._id as id, p.plan_id as plan_id, strftime(\"%s\", aps.start_time) * 1000 as starttime, aps.gmt_offset as offset, MAX(0, aps.bytes_ul) as upload, MAX(0, aps.bytes_dl) as download, p.net_type as net, p.roam_allowed as roaming, o._id as network_id, o.mcc as mcc, o.mnc as mnc, pk.package_name as app_package, pk.app_name as app_name, pk.id as app_id, pk.uid as uid, pk.version as app_version" +
                    ", aps.location_id as location_id" +
                    ", l.latitude as latitude" +
                    ", l.longitude as longitude" +
                    ", l.granularity as granularity" +

                    " FROM app_stats AS aps JOIN operators AS o ON aps.operator_id = o._id JOIN plans AS p ON o.plan_id = p.plan_id JOIN packages AS pk ON aps.package_id = pk.id JOIN location AS l ON aps.location_id = l.id WHERE start_time >= ? AND start_time < ? AND (upload > 0 OR download > 0) AND p.plan_id IN(" +
                    plans +
                    ") AND location_id IS NOT NULL AND location_id != -1 ";
                    database = databaseHelper.getReadableDatabase();
                    cursor = database.rawQuery(selectionQuery,
                                    new String[] {String.valueOf(startDateStr), String.valueOf(endDateStr)});
                    break;
                }

                case 1055:
                {
                    // selection args should be:
                    // start date, end date, plan ids
                    String startDateStr = selectionArgs[0];
                    String endDateStr = selectionArgs[1];
                    String plans = joinPlanIds(selectionArgs, 2);

                    // strftime('%s') gives seconds since the epoch, so starttime is in
                    // milliseconds, while gmt_offset is returned as stored. Rows come oldest
                    // first.
                    String selectionQuery =
                                    "SELECT "
                                                    + "aps._id as id, "
                                                    + "p.plan_id as plan_id, "
                                                    + "strftime(\"%s\", aps.start_time) * 1000 as starttime, "
                                                    + "aps.gmt_offset as offset, "
                                                    + "MAX(0, aps.bytes_ul) as upload, "
                                                    + "MAX(0, aps.bytes_dl) as download, "
                                                    + "p.net_type as net, "
                                                    + "p.roam_allowed as roaming, "
                                                    + "o._id as network_id, "
                                                    + "o.mcc as mcc, "
                                                    + "o.mnc as mnc, "
                                                    + "pk.package_name as app_package, "
                                                    + "pk.app_name as app_name, "
                                                    + "pk.id as app_id, "
                                                    + "pk.uid as uid, "
                                                    + "pk.version as app_version"
                                                    + " FROM app_stats AS aps"
                                                    + " JOIN operators AS o ON aps.operator_id = o._id"
                                                    + " JOIN plans AS p ON o.plan_id = p.plan_id"
                                                    + " JOIN packages AS pk ON aps.package_id = pk.id"
                                                    + " WHERE start_time >= ?"
                                                    + " AND start_time < ?"
                                                    + " AND (upload > 0 OR download > 0) AND p.plan_id IN(" + plans + ")"
                                                    + " ORDER BY start_time ASC";
                    database = databaseHelper.getReadableDatabase();
                    cursor = database.rawQuery(selectionQuery,
                                    new String[] {String.valueOf(startDateStr), String.valueOf(endDateStr)});
                    break;
                }
                // fetch_app_usage takes start, end, a bucket length in seconds and plan IDs. The
                // start is bound twice: once for the bucket number and once as the lower bound;
                // the upper bound applies to timestamp. Each package yields one row sorted by
                // total bytes, and its bucket and ts come from whichever row SQLite picks for the
                // group.
                case 1051:
                {
                    String startDateStr_op = selectionArgs[0];
                    String endDateStr_op = selectionArgs[1];
                    long interval_op = Long.parseLong(selectionArgs[2].trim());
                    String plans_op = joinPlanIds(selectionArgs, 3);
                    // app level stats, grouped by package and ordered by total bytes
                    cursor = databaseHelper.getReadableDatabase().rawQuery(
                                    "SELECT ((strftime(\"%s\", aps.start_time) - strftime(\"%s\", ?)) / " + interval_op + ") as bucket"
                                                    + ", aps._id, aps.package_id"
                                                    + ", pa.app_name"
                                                    + ", pa.package_name"
                                                    + ", SUM(MAX(0, bytes_dl)) as download"
                                                    + ", SUM(MAX(0, bytes_ul)) as upload"
                                                    + ", strftime(\"%s\", aps.start_time) as ts"
                                                    + ", aps.gmt_offset as tsoffset \n" +
                                                    "FROM app_stats AS aps\n" +
                                                    "JOIN operators as o ON aps.operator_id = o._id\n" +
                                                    "JOIN plans as p ON o.plan_id = p.plan_id\n" +
                                                    "JOIN packages pa ON aps.package_id = pa.id\n" +
                                                    "WHERE p.subscriber_id ='" + subscriberId + "' " +
                                                    "AND start_time >= ? " +
                                                    "AND timestamp <= ? " +
                                                    "AND p.plan_id IN(" + plans_op + ") " +
                                                    "GROUP BY package_id\n" +
                                                    "ORDER BY (upload + download) DESC",
                                    new String[] {String.valueOf(startDateStr_op), String.valueOf(startDateStr_op),
                                                    String.valueOf(endDateStr_op)});

                    break;
                }
                // refresh_usage takes start, end and subscriber, and selects by timestamp:
                // exclusive at start, inclusive at end. Consecutive windows therefore never return
                // the same row twice.
                case 1052:
                {
                    String startDateStr = selectionArgs[0];
                    String endDateStr = selectionArgs[1];
                    String tempSubId = selectionArgs[2];
                    cursor = databaseHelper.getReadableDatabase().rawQuery(
                                    "SELECT strftime(\"%s\", aps.start_time) as starttime,strftime(\"%s\", aps.timestamp) as timestamp,aps.gmt_offset as offset,MAX(0, aps.bytes_ul) as upload, MAX(0, aps.bytes_dl) as download, p.net_type as net,p.roam_allowed as roaming,o.mcc as mcc,o.mnc as mnc,pk.package_name as app FROM app_stats AS aps JOIN operators AS o ON aps.operator_id = o._id JOIN plans AS p ON o.plan_id = p.plan_id JOIN packages AS pk ON aps.package_id = pk.id WHERE p.subscriber_id = ? AND timestamp > ? AND timestamp <= ? AND (upload > 0 OR download > 0) ORDER BY timestamp ASC",
                                    new String[] {String.valueOf(tempSubId), String.valueOf(startDateStr),
                                                    String.valueOf(endDateStr)});
                    break;
                }
                // purge_usage empties operator_stats immediately through execSQL, while the
                // app_stats delete runs through the returned cursor.
                case 1053:
                {
                    database = databaseHelper.getWritableDatabase();
                    database.execSQL("DELETE FROM operator_stats");
                    cursor = database.rawQuery("DELETE FROM app_stats", null);
                    break;
                }

                // write_csv_data takes a CSV URL and a wipe flag. It can clear all usage, replaces
                // the fixed packages with IDs 1001 to 1015, and downloads the CSV to
                // testData/engineTestData.csv on external storage. Each record writes one hour of
                // operator and app stats to every operator matching its MCC, MNC and plan type,
                // creating a plan and operator when none matches. It ends by dumping the database.
                case 1100:
                {
                    SQLiteDatabase db = databaseHelper.getWritableDatabase();
                    String filename = selectionArgs[0];
                    if (Boolean.valueOf(selectionArgs[1]))
                    {
                        // first, delete all the existing usage
                        db.execSQL("DELETE FROM operator_stats");
                        db.execSQL("DELETE FROM app_stats");
                    }

                    // replace the test packages
                    db.beginTransaction();
                    // The delete and the inserts run in one transaction, so the fixed package rows
                    // are replaced together.
                    db.execSQL("DELETE FROM packages where id >= 1001 AND id <= 1015");

                    db.execSQL("INSERT INTO packages VALUES(1001, 25001, 'OS Services', 'OS Services', '666', 0)");
                    db.execSQL("INSERT INTO packages VALUES(1002, 25002, 'com.android.chrome', 'Chrome', '666', 0)");
                    db.execSQL("INSERT INTO packages VALUES(1003, 25003, 'com.google.android', 'Android', '666', 0)");
                    db.execSQL("INSERT INTO packages VALUES(1004, 25004, 'com.facebook.katana', 'Facebook', '666', 0)");
                    db.execSQL("INSERT INTO packages VALUES(1005, 25005, 'com.whatsapp', 'WhatsApp', '666', 0)");
                    db.execSQL("INSERT INTO packages VALUES(1006, 25006, 'tunein.player', 'TuneIn Radio', '666', 0)");
                    db.execSQL("INSERT INTO packages VALUES(1007, 25007, 'com.skype.raider', 'Skype', '666', 0)");
                    db.execSQL("INSERT INTO packages VALUES(1008, 25008, 'com.king.candycrushsaga', 'Candy Crush', '666', 0)");
                    db.execSQL("INSERT INTO packages VALUES(1009, 25009, 'com.android.teamshare', 'TeamViewer', '666', 0)");
                    db.execSQL("INSERT INTO packages VALUES(1010, 25010, 'com.nike.plusgps', 'Nike+ Running', '666', 0)");
                    db.execSQL("INSERT INTO packages VALUES(1011, 25011, 'com.rhythmnewmedia.tmz', 'TMZ', '666', 0)");
                    db.execSQL("INSERT INTO packages VALUES(1012, 25012, 'com.wf.wellsfargomobile', 'Wells Fargo Mobile', '666', 0)");
                    db.execSQL("INSERT INTO packages VALUES(1013, 25013, 'com.instagram.android', 'Instagram', '666', 0)");
                    db.execSQL("INSERT INTO packages VALUES(1014, 25014, 'com.snapchat.android', 'Snapchat', '666', 0)");
                    db.execSQL("INSERT INTO packages VALUES(1015, 25015, 'com.twitter.android', 'Twitter', '666', 0)");
                    db.setTransactionSuccessful();
                    db.endTransaction();


                    String dir = Environment.getExternalStorageDirectory() + "/testData/";
                    String fullFilename = dir + "engineTestData.csv";

                    // fetch the CSV named by the selection
                    downloadFile(filename, dir, "engineTestData.csv");

                    ArrayList<String[]> csvList = readCsvRows(fullFilename);
                    ArrayList<HashMap<String, String>> mapList = rowsToMaps(csvList);
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    sdf.setTimeZone(tz);
                    SimpleDateFormat mdmSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    mdmSdf.setTimeZone(tz);
                    Cursor cr = null;
                    for (HashMap<String, String> record : mapList)
                    {
                        // each record holds one hour of usage for one app on one operator:
                        // planModeType, appIdentifier, servingMCC, servingMNC, usageTimestamp,
                        // timeZoneOffset, uplinkUsage, downlinkUsage

                        // PLAN INFO
                        String planModeString = record.get("planModeType");
                        String planName;
                        String interfaceName;
                        String netName;
                        String roaming;
                        // planModeType selects the interface, net type, plan name and roaming
                        // value, ignoring case. Any other text gives "unknown" for all four, which
                        // matches no operator, so a plan named unknown is created.
                        if (planModeString.equalsIgnoreCase("roaming"))
                        {
                            interfaceName = "if_3g";
                            netName = "mobile";
                            planName = "Roaming";
                            roaming = "true";
                        }
                        else if (planModeString.equalsIgnoreCase("wi-fi-roaming"))
                        {
                            interfaceName = "if_wifi";
                            netName = "WIFI";
                            planName = "Wifi";
                            roaming = "true";
                        }
                        else if (planModeString.equalsIgnoreCase("wi-fi"))
                        {
                            interfaceName = "if_wifi";
                            netName = "WIFI";
                            planName = "Wifi";
                            roaming = "false";
                        }
                        else if (planModeString.equalsIgnoreCase("mobile"))
                        {
                            interfaceName = "if_3g";
                            netName = "mobile";
                            planName = "Mobile";
                            roaming = "false";
                        }
                        else
                        {
                            interfaceName = "unknown";
                            netName = "unknown";
                            planName = "unknown";
                            roaming = "unknown";
                        }

                        // APP INFO
                        int appId = 1;
                        // A missing or non-numeric appIdentifier makes parseInt throw, and the
                        // record keeps package 1.
                        try
                        {
                            appId = Integer.parseInt(record.get("appIdentifier"));
                        }
                        catch (NumberFormatException nfe)
                        {
                            // keep the default app id
                        }

                        // OPERATOR INFO
                        String mcc = record.get("servingMCC");
                        String mnc = record.get("servingMNC");

                        // STATS INFO: the interval runs one hour from the record's timestamp
                        Date date = null;
                        // Parsed as UTC in the yyyy/MM/dd HH:mm form. If parsing fails, date stays
                        // null and the getTime call below throws out of query.
                        try
                        {
                            date = sdf.parse(record.get("usageTimestamp"));
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                        // endTime is one hour after startTime and is stored in the timestamp
                        // column of both stats rows.
                        Date endDate = new Date(date.getTime() + 3600000L);
                        String startTime = mdmSdf.format(date);
                        String endTime = mdmSdf.format(endDate);

                        // Every operator with this MCC and MNC whose plan has the record's net
                        // type and roaming value receives a copy of the record.
                        cr = db.rawQuery("SELECT o._id as operator_id, o.plan_id"
                                        + " FROM operators as o JOIN plans as p ON o.plan_id = p.plan_id"
                                        + " WHERE mcc=? AND mnc=?"
                                        + " AND net_type='" + netName + "' AND roam_allowed='" + roaming + "'",
                                        new String[] {String.valueOf(mcc), String.valueOf(mnc)});
                        try
                        {
                            if (cr.moveToFirst())
                            {
                                // insert the operator stats and app stats for each Operator ID
                                do
                                {
                                    int opId = cr.getInt(cr.getColumnIndex("operator_id"));
                                    // first we will insert operator stats
                                    insertOperatorStats(db, String.valueOf(opId), startTime, endTime, record.get("timeZoneOffset"),
                                                    record.get("uplinkUsage"), record.get("downlinkUsage"));

                                    // since we're already in the loop, let's insert our app stats as well.
                                    insertAppStats(db, String.valueOf(appId), String.valueOf(opId), startTime, endTime, record.get("timeZoneOffset"),
                                                    record.get("uplinkUsage"), record.get("downlinkUsage"));
                                }
                                while (cr.moveToNext());
                            }
                            else
                            {
                                // nothing exists, so insert a plan and use that as our record
                                Cursor crPlan = db.rawQuery("SELECT MAX(plan_id) as top_plan_id FROM plans", null);
                                // A new plan takes the highest plan_id plus one. In an empty table
                                // MAX gives NULL, which getInt reads as 0, so the first plan is 1.
                                int newPlanId = 1;
                                if (crPlan.moveToFirst())
                                {
                                    newPlanId = crPlan.getInt(crPlan.getColumnIndex("top_plan_id")) + 1;
                                }
                                crPlan.close();
                                String insertSql = "INSERT INTO plans"
                                                + " (plan_id, plan_name, data_limit, offset, roam_allowed, hidden, obsolete, net_type, interface, interval_type, subscriber_id)"
                                                + " VALUES ("
                                                + String.valueOf(newPlanId) + ", '" + planName + "', -1, 0, '" + roaming
                                                + "', 'false', 'false', '" + netName + "', '" + interfaceName + "', 0, '" + subscriberId
                                                + "')";
                                db.execSQL(insertSql);
                                ContentValues cv = new ContentValues();
                                cv.put("mcc", mcc);
                                cv.put("mnc", mnc);
                                cv.put("network_name", "Contoso Test");
                                cv.put("plan_id", String.valueOf(newPlanId));
                                long newOpId = db.insert("operators", null, cv);
                                // now use these newly created Ids for insertion of the operator and app stats
                                insertOperatorStats(db, String.valueOf(newOpId), startTime, endTime, record.get("timeZoneOffset"),
                                                record.get("uplinkUsage"), record.get("downlinkUsage"));

                                insertAppStats(db, String.valueOf(appId), String.valueOf(newOpId), startTime, endTime, record.get("timeZoneOffset"),
                                                record.get("uplinkUsage"), record.get("downlinkUsage"));
                            }
                        }
                        catch (Exception e)
                        {
                            // A failing record is logged and skipped, so the later records still
                            // load.
                            Log.e("MbmContentProvider", e.getMessage());
                        }
                    }
                    // the last operator lookup is returned
                    cursor = cr;
                    // The dump goes to a directory named qa.db under external storage as a
                    // <millis>_mbm.db file, and broadcasts DUMP_READY or DUMP_FAILED.
                    dumpDatabase("qa.db");
                    break;
                }
                // Dumps the database into the qa directory under external storage and broadcasts
                // DUMP_READY or DUMP_FAILED. The returned cursor comes from a SELECT on
                // context_table.
                case 1101:
                    cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT sdk_version FROM context_table",
                                    null);
                    dumpDatabase("qa");
                    break;
                // fetch_bucketed_usage takes start, end, a bucket length in seconds and plan IDs.
                // bucket is the whole number of bucket lengths between the start and a row's
                // start_time, and rows are summed per bucket. Example: a length of 86400 and a row
                // 30 hours after the start give 108000 / 86400 = 1, so the row falls in bucket 1.
                case 1050:
                {
                    String startDateStr = selectionArgs[0];
                    String endDateStr = selectionArgs[1];
                    long interval = Long.parseLong(selectionArgs[2].trim());
                    String plans = joinPlanIds(selectionArgs, 3);
                    // operator level usage, grouped into buckets of the given interval
                    cursor = databaseHelper.getReadableDatabase().rawQuery(
                        "SELECT ((strftime(\"%s\", os.start_time) - strftime(\"%s\", ?)) / " + interval + ") as bucket"
                        + ", SUM(MAX(0, bytes_ul)) as upload"
                        + ", SUM(MAX(0, bytes_dl)) as download"
                        + ", MIN(strftime(\"%s\", os.start_time)) as ts"
                        + ", os.gmt_offset as tsoffset \n" +
                        "FROM operator_stats AS os\n" +
                        "JOIN operators AS o ON os.operator_id = o._id\n" +
                        "JOIN plans AS p ON o.plan_id = p.plan_id\n" +
                        "WHERE p.subscriber_id ='" + subscriberId + "' " +
                        "AND start_time >= ? AND timestamp <= ? " +
                        "AND p.plan_id IN(" + plans + ") GROUP BY bucket",
                        new String[] {String.valueOf(startDateStr), String.valueOf(startDateStr),
                                        String.valueOf(endDateStr)});
                    break;
                }
                default:
                    errorMessage = "Unknown URI " + uri;
                    break;
            }
            // The thread priority goes back to the default before the exception is thrown.
            if (errorMessage != null)
            {
                if (cursor != null && cursor.isClosed() == false)
                    cursor.close();
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                throw new IllegalArgumentException(errorMessage);
            }

            // If we had a query and didn't populate the cursor, try the query builder for a hard query
            // on the route's table
            if (cursor == null && !TextUtils.isEmpty(queryBuilder.getTables()))
            {
                // Routes that only set tables are run here. The caller's projection, selection,
                // arguments and sort go through the builder, which rejects projection names
                // missing from the route's map.
                cursor = queryBuilder.query(databaseHelper.getReadableDatabase(), projection, selection, selectionArgs,
                                null, null, sortOrder, null);
            }

            // A route with no table, such as battery, leaves no cursor to notify or relabel.
            if (cursor != null)
            {
                // Make sure that potential listeners are getting notified
                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                // Only results that carry both app_package and app_name are wrapped, such as the
                // raw usage and face_time routes.
                final int pkgIdx = cursor.getColumnIndex("app_package");
                final int nameIdx = cursor.getColumnIndex("app_name");
                if (pkgIdx >= 0 && nameIdx >= 0)
                {
                    // prefer the name the registry knows for this package
                    cursor = new ProcessLabelCursor(this, cursor, nameIdx, pkgIdx, AppRegistry.getInstance());
                }
            }
        }
        else
        {
            Intent startServiceIntent = new Intent();
            startServiceIntent.setAction("com.velnovel.android.mdm.START_SERVICE");
            getContext().sendBroadcast(startServiceIntent);
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        }

        // Return the query results
        return cursor;
    }

    /**
     * Joins the numeric plan ids in args, starting at the given index, into a comma separated list.
     */
    private static String joinPlanIds(String[] args, int start)
    {
        StringBuilder sb = new StringBuilder();
        // Each entry is parsed as a long, so a non-numeric plan ID throws NumberFormatException
        // before any SQL is built. Example: {"a","b"," 3","7"} from index 2 gives "3,7". A start
        // at or past the end gives an empty string.
        for (int i = start; i < args.length; ++i)
        {
            if (sb.length() > 0)
            {
                sb.append(",");
            }
            sb.append(Long.parseLong(args[i].trim()));
        }
        return sb.toString();
    }

    /**
     * Joins the values from offset onward with commas, leaving each entry unchanged. Example:
     * {"x","y","z"} with offset 1 gives "y,z". An offset past the end gives an empty string, and
     * any exception is swallowed, leaving the text built so far.
     */
    private static String joinStrings(String[] values, int offset)
    {
        StringBuilder sb = new StringBuilder(); 

        try
        {
            for (int i = offset; i < values.length; i++)
            {
                if (i != offset)
                {
                    sb.append(',');
                }

                sb.append(values[i]);
            }
        }
        catch (Exception e)
        {
            // ignored
        }

        return sb.toString();
        
    }
    
    /**
     * Writes one operator_stats row with net_type_id 0, wifi_id 1 and active 'true'. The ts
     * argument, the end time in the CSV loader, goes into the timestamp column. The values are
     * placed into the SQL as given, so offset and byte counts must be numeric text.
     */
    private static void insertOperatorStats(SQLiteDatabase db, String opId, String startTime, String ts,
                                     String offset, String ul, String dl)
    {
        db.execSQL("INSERT INTO operator_stats (operator_id, net_type_id, wifi_id, start_time, " +
            "gmt_offset, bytes_ul, bytes_dl, active, timestamp) VALUES (" +
            opId + ", " + 0 + ", 1, " + "'" + startTime + "', " + offset + ", " + ul + ", " + dl + ", 'true', '" + ts + "')");
    }
    
    /**
     * Same layout as insertOperatorStats, with package_id added and hidden 'false' in place of
     * active. Because of hidden 'false', the app stats routes, which filter on that value, include
     * these rows.
     */
    private static void insertAppStats(SQLiteDatabase db, String app, String opId, String startTime, String ts, String offset, String ul, String dl)
    {
    	db.execSQL("INSERT INTO app_stats (operator_id, net_type_id, wifi_id, package_id, start_time, " +
        "gmt_offset, bytes_ul, bytes_dl, hidden, timestamp) VALUES (" + 
        opId + ", " + 0 + ", 1, " + app + ", " + "'" + startTime + "', " + offset + ", " + ul + ", " + dl + ", 'false', '" + ts + "')");
    }
    
    /**
     * Fetches urlStr with a GET and streams it to dirStr/fileStr in 1024-byte chunks, creating the
     * directory if needed. An IOException is printed and swallowed, so the caller goes on to read
     * whatever file is at that path.
     */
    private static void downloadFile(String urlStr, String dirStr, String fileStr)
    {
        try
        {
    	    URL url = new URL(urlStr);
    	    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    	    c.setRequestMethod("GET");
    	    c.connect();
    	
    	    File dir = new File(dirStr);
    	    dir.mkdirs();
    	    
    	    File file = new File(dir, fileStr);
    	    FileOutputStream fos = new FileOutputStream(file);
    	    InputStream is = c.getInputStream();
    	
    	    byte[] buffer = new byte[1024];
    	    int len1 = 0;
    	    while ((len1 = is.read(buffer)) != -1)
    	    {
        		fos.write(buffer, 0, len1);
    	    }
    	    
    	    fos.close();
    	    is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } 
    }
    
    /**
     * Reads every row through CsvReader until readNext returns null. An IOException, including a
     * missing file, is printed, and the rows read so far are returned.
     */
    private static ArrayList<String[]> readCsvRows(String path)
    {
    	ArrayList<String[]> retList = new ArrayList<String[]>();
    	try
    	{
    		CsvReader reader = new CsvReader(new InputStreamReader(new FileInputStream(path)));
    		
    		String rowStringArray[];
    		while ((rowStringArray = reader.readNext()) != null)
    		{
    			retList.add(rowStringArray);
    		}
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    	}
    	return retList;
    }
    
    // The first row holds the column names; every later row becomes a name-to-value map.
    private static ArrayList<HashMap<String, String>> rowsToMaps(ArrayList<String[]> dataList)
    {
    	ArrayList<HashMap<String, String>> retList = new ArrayList<HashMap<String, String>>(); 
    	
    	int index = 0;
    	String[] fields = null;
    	
    	for (String[] data : dataList)
    	{
    		if (index == 0)
    		{
    			fields = data;
    		}
    		else
    		{
    			HashMap<String, String> dataMap = new HashMap<String, String>();
    			
    			for (int i = 0; i < data.length; i++)
    			{
    				// Keys come from the header by position. Example: header
    				// planModeType,servingMCC and row mobile,1 give {planModeType=mobile,
    				// servingMCC=1}. A row longer than the header throws
    				// ArrayIndexOutOfBoundsException; a shorter row just lacks the trailing keys.
    				dataMap.put(fields[i], data[i]);
    			}

    			retList.add(dataMap);
    		}
    		
    		index = 1;
    	}
    	
    	return retList;
    }

	/**
	 * Sums, per package, how long face_time sessions overlap a time window. The inner query
	 * computes each session's total seconds and how far it starts before args[0] and ends after
	 * args[1]. The middle query clamps those overhangs at zero, and the outer query sums total
	 * minus overhangs as elapsed. Example: a 10:00 to 11:00 session in a 10:30 to 12:00 window has
	 * total 3600, start overhang 1800 and end overhang clamped to 0, so elapsed is 1800.
	 */
	private static Cursor queryElapsedByPackage(String[] projection, String selection, String[] args, String sortOrder, String subId)
			throws IllegalArgumentException
	{
		StringBuilder sb = new StringBuilder(512);
		sb.append("SELECT ");

		String errorMsg = null;
		if (projection != null)
		{
			for (int i = 0; i < projection.length; i++)
			{
				// Each projection name must be in appUsageColumns. The first bad name stops the
				// loop, and the exception is thrown after package_id is appended. package_id is
				// always selected last because the outer query groups by it.
				if (!appUsageColumns.containsKey(projection[i]))
				{
					errorMsg = "Invalid projection member: " + projection[i];
					break;
				}

				if (i != 0)
				{
					sb.append(", ");
				}

				if (projection[i].equals("elapsed"))
				{
					sb.append("SUM(");
					sb.append("elapsed_total");
					sb.append("-");
					sb.append("start_subtract");
					sb.append("-");
					sb.append("end_subtract");
					sb.append(") AS ");
					sb.append("elapsed");
				}
				else
				{
					sb.append(projection[i]);
				}
			}

			sb.append(", ");
			sb.append("package_id");
		}
		else
		{
			sb.append("package_id");
		}

		if (errorMsg != null)
		{
			throw new IllegalArgumentException(errorMsg);
		}

		sb.append(" FROM (SELECT ");
		sb.append("elapsed_total");
		sb.append(", CASE WHEN ");
		sb.append("start_overlap");
		sb.append(">0 THEN ");
		sb.append("start_overlap");
		sb.append(" ELSE 0 END AS ");
		sb.append("start_subtract");
		sb.append(", CASE WHEN ");
		sb.append("end_overlap");
		sb.append(">0 THEN ");
		sb.append("end_overlap");
		sb.append(" ELSE 0 END AS ");
		sb.append("end_subtract");
		sb.append(", ");
		sb.append("package_name");
		sb.append(", ");
		sb.append("app_name");
		sb.append(", ");
		sb.append("package_id");
		sb.append(" FROM (SELECT ");
		sb.append("STRFTIME('%s', ");
		sb.append("end_time");
		sb.append(") - STRFTIME('%s', ");
		sb.append("start_time");
		sb.append(") AS ");
		sb.append("elapsed_total");
		sb.append(", STRFTIME('%s', DATETIME(?)) - STRFTIME('%s', ");
		sb.append("start_time");
		sb.append(") AS ");
		sb.append("start_overlap");
		sb.append(", STRFTIME('%s', ");
		sb.append("end_time");
		sb.append(") - STRFTIME('%s', DATETIME(?)) AS ");
		sb.append("end_overlap");
		sb.append(", ");
		sb.append("face_time");
		sb.append(".");
		sb.append("package_id");
		sb.append(", ");
		sb.append("package_name");
		sb.append(", ");
		sb.append("app_name");
		sb.append(" FROM ");
		sb.append("face_time");
		sb.append(" JOIN ");
		sb.append("packages");
		sb.append(" ON ");
		sb.append("face_time");
		sb.append(".");
		sb.append("package_id");
		sb.append("=");
		sb.append("packages");
		sb.append(".");
		sb.append("id");
		sb.append(" WHERE (");
		// The caller's selection goes inside parentheses and must use exactly six placeholders,
		// bound to args[0] through args[5] in order. The subscriber is bound last.
		sb.append(selection);
		sb.append(") AND ");
		sb.append("subscriber_id");
		sb.append("=?");
		
		// The first two arguments bound the overlap calculations; the rest feed the selection, then the subscriber.
		String[] realArgs = new String[] { args[0], args[1], args[0], args[1], args[2], args[3], args[4], args[5], subId };
		sb.append(")) GROUP BY ");
		sb.append("package_id");
		sb.append(" ORDER BY ");
		// Without a sort order, the packages with the most elapsed time come first.
		if (!TextUtils.isEmpty(sortOrder))
		{
			sb.append(sortOrder);
		}
		else
		{
			sb.append("elapsed DESC");
		}
		
		String query = sb.toString();
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		Cursor ret = db.rawQuery(query, realArgs);
		
		return ret;
	}

	/**
	 * Builds raw SQL for the stats routes. The route code picks operator_stats or app_stats, a
	 * plan-name filter, a default order and, for 120 to 123, LIMIT 1. The stats table is joined to
	 * operators and plans; app_stats also joins packages and groups by package name. Example for
	 * 125, selection start_time>? and no sort: SELECT * FROM app_stats JOIN … WHERE
	 * subscriber_id='S' AND (plans.plan_name='Mobile-Home' AND (start_time>?)) AND
	 * app_stats.hidden='false' GROUP BY packages.package_name ORDER BY bytes_dl DESC.
	 */
	private static Cursor queryStats(int name, Uri uri, String[] columns, String selection, String[] args, String sort, String subId) throws IllegalArgumentException
	{
		String tables = "";
		String groupBy = "";
		String orderBy = sort;
		String limit = "";
		String where = ""; 
		String error = null;
		
		HashMap<String, String> columnMap = null;
		
		switch (name)
		{
			// Routes 111 and 120 put no plan filter on the caller's selection. The other routes
			// prefix the plan name they stand for.
			case 111:
				columnMap = columnDefaultMap;

				where = !TextUtils.isEmpty(selection) ? selection : "";

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "operator_stats.operator_id DESC, operator_stats.start_time DESC, bytes_dl DESC";
				}

				tables = "operator_stats";
				break;

			case 112:
				columnMap = columnDefaultMap;
				tables = "operator_stats";
				where = "plans.plan_name='Mobile-Home'"
								+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "operator_stats.operator_id DESC, operator_stats.start_time DESC, bytes_dl DESC";
				}
				break;

			case 113:
				columnMap = columnDefaultMap;
				tables = "operator_stats";
				where = "plans.plan_name='Mobile-Roam'"
								+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "operator_stats.operator_id DESC, operator_stats.start_time DESC, bytes_dl DESC";
				}
				break;
				
			case 114:
				columnMap = columnDefaultMap;
				tables = "operator_stats";
				where = "plans.plan_name='Wifi'"
								+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "operator_stats.operator_id DESC, operator_stats.start_time DESC, bytes_dl DESC";
				}
				break;

			case 120:
				columnMap = columnDefaultMap;
				where = TextUtils.isEmpty(selection) ? "" : selection;
				tables = "operator_stats";
				// Routes 120 to 123 return at most one row. They set no default order, so which
				// row that is depends on the caller's sort.
				limit = "1";
				break;
				
			case 121:
				columnMap = columnDefaultMap;
				tables = "operator_stats";
				limit = "1";
				
				where = "plans.plan_name='Mobile-Home'"
								+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");				
				break;
				
			case 122:
				columnMap = columnDefaultMap;
				tables = "operator_stats";
				limit = "1";
				
				where = "plans.plan_name='Mobile-Roam'"
								+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
				break;	
				
			case 123:
				columnMap = columnDefaultMap;
				tables = "operator_stats";
				limit = "1";
				
				where = "plans.plan_name='Wifi'"
								+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
				break;		
				
			case 124:
				columnMap = appProjectionMap;

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "app_stats.operator_id DESC, bytes_dl DESC";
				}

				where = TextUtils.isEmpty(selection) ? "" : selection;
				tables = "app_stats";
				break;
				
			case 125:
				columnMap = appProjectionMap;
				where = "plans.plan_name='Mobile-Home'"
								+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "bytes_dl DESC";
				}

				tables = "app_stats";
				break;
				
			case 126:
				columnMap = appProjectionMap;
				where = "plans.plan_name='Mobile-Roam'"
								+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "bytes_dl DESC";
				}

				tables = "app_stats";
				break;
			
			case 127:
				columnMap = appProjectionMap;
				where = "plans.plan_name='Wifi'"
								+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "bytes_dl DESC";
				}

				tables = "app_stats";
				break;
					
			case 128:
				// The package name comes from the third path segment and is quoted by
				// sqlEscapeString.
				columnMap = appProjectionMap;
				where = "package_name="
								+ DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))
								+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "app_stats.operator_id DESC, app_stats.start_time DESC";
				}

				tables = "app_stats";
				break;
			default:
				error = "Unknown action: " + name;
		}

		if (error != null)
		{
			throw new IllegalArgumentException(error);
		}

		// Projection names must be keys of the route's map. plan_id and operator_id get a table
		// prefix because several joined tables carry them; other names pass unchanged. No
		// projection selects *.
		String finalProjection = "";
		
		if (columns != null)
		{
			for (int i = 0; i < columns.length; i++)
			{
				if (!columnMap.containsKey(columns[i]))
				{
					error = "Invalid projection member: " + columns[i];
					break;
				}

				if (i != 0)
				{
					finalProjection += ", ";
				}

				if (columns[i].equals("plan_id"))
				{
					finalProjection += "operator_stats." + columns[i];
				}
				else if (columns[i].equals("operator_id"))
				{
					finalProjection += "app_stats." + columns[i];
				}
				else
				{
					finalProjection += columns[i];
				}
			}
		}

		if (TextUtils.isEmpty(finalProjection))
		{
			finalProjection = "*";
		}

		if (error != null)
		{
			throw new IllegalArgumentException(error);
		}

		if (name != 111 
		 && name != 112 
		 && name != 113
		 && name != 114 
		 && name != 120
		 && name != 121
		 && name != 122
		 && name != 123
		 && name != 124
		 && name != 125
		 && name != 126
		 && name != 127
		 && name != 128)
		{
			String planName = null;
			
			int planId = Integer.parseInt(uri.getPathSegments().get(1).trim());
			
			switch (planId)
			{
				case 1:
					planName = "Mobile-Home";
					break;
				case 3:
					planName = "Mobile-Roam";
					break;
				case 5:
					planName = "Wifi";
					break;
				default:
					error = "Unknown plan ID: " + planId;
					break;
			}
			
			where = "plans.plan_name='" + planName + "' AND (" + where + ")";
		}

		if (error != null)
		{
			throw new IllegalArgumentException(error);
		}
		
		// The comparisons on tables compare references. They match because tables is only ever set
		// from these same literals, which Java interns.
		String join = "operators ON operators._id="
						+ (tables == "operator_stats" ? "operator_stats.operator_id" : "app_stats.operator_id");

		join += " JOIN plans ON plans.plan_id=operators.plan_id";

		if (tables == "app_stats")
		{
			join += " JOIN packages ON app_stats.package_id=packages.id";

			groupBy += (groupBy.equalsIgnoreCase("") ? "" : ",") + "packages.package_name";
		}

		where = "subscriber_id='" + subId + "'" + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
				
		String query = "SELECT " + finalProjection + " FROM " + tables + " JOIN " + join;

		if (!TextUtils.isEmpty(where))
		{
			query += " WHERE " + where;
		}

		if (name == 124 
		 || name == 125
		 || name == 126 
		 || name == 127 
		 || name == 128)
		{
			// By this point where always holds the subscriber filter, so the hidden condition is
			// added with AND.
			if (!TextUtils.isEmpty(where))
			{
				query += " AND app_stats.hidden='false'";
			}
			else
			{
				query += " WHERE app_stats.hidden='false'";
			}
		}

		if (!TextUtils.isEmpty(groupBy))
		{
			query += " GROUP BY " + groupBy;
		}

		if (!TextUtils.isEmpty(orderBy))
		{
			query += " ORDER BY " + orderBy;
		}

		if (!TextUtils.isEmpty(limit))
		{
			query += " LIMIT " + limit;
		}
		
		// args are bound only to the placeholders in the caller's selection; the route's own
		// conditions are written into the SQL as literals.
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		Cursor ret = db.rawQuery(query, args);

		return ret;
	}

	/**
	 * Applies one db.update to the table and WHERE clause the route chooses, after the route's
	 * checks. The follow-up work runs only when at least one row changed, but observers of the URI
	 * are notified even when nothing changed. When uninitialized, it broadcasts START_SERVICE and
	 * returns 0.
	 */
	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = null;
		String tablename = null;
		int count = 0;
		int dateHackChanged = 0;
		int dateChanged = 0;
		int reEvalWifi = 0;
		int roamCheckBoxValue = -1;
		int wifiCheckBoxValue = -1;
		int notifCheckBoxValue = -1;
		int roamingFudgeChanged = -1;
		int restoreOtherValue = -1;
		String planMode = "";
		String errorMessage = null;
		Cursor cursor = null;
		// whereClause and whereArgs start as the caller's selection and arguments. Routes with
		// their own conditions replace or extend them.
		String whereClause = selection;
		String[] whereArgs = selectionArgs;
		String subscriberId = ContextManager.getSubscriberId();		
		int uri_type = uriMatcher.match(uri);
		
		// If the provider is not initialized yet, start the mdm service
		if(!this.isInitialized()) {
			Intent intent = new Intent();
			intent.setAction("com.velnovel.android.mdm.START_SERVICE");
			this.getContext().sendBroadcast(intent);
			return 0;			
		}

		// Copied so that route edits, such as removed IDs or added executed, trigger or date
		// columns, never change the caller's values.
		ContentValues contentValues = (values != null) ? new ContentValues(values) : new ContentValues();
		
		planManager.refreshPlans(subscriberId);		

		int planIdParse = 0;
		switch (uri_type) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 11:
			case 12:
			case 13:
			case 18:
			case 22:
			case 24:
			case 25:
			case 28:
			case 29:
			case 50:
			case 70:
			case 103:
			case 104:
			case 105:
			case 106:
			case 111:
			case 112:
			case 113:
			case 114:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 128:
			case 301:
			case 302:
			case 401:
			case 500:
			case 600:
				errorMessage = uri.toString() + " does not support update method";
				break;
			
			// Context rows are updated by name. The path segment becomes the first bound argument,
			// placed before any arguments the caller passed.
			case 10:
			case 20:
			case 21:
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				tablename = "context_table";
				break;
				
			// For restore_other, the new integer value is passed to MdmService after a successful
			// update. A non-integer value throws NumberFormatException before anything is written.
			case 27:
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);

				if(contentValues.containsKey("value")) {
					restoreOtherValue = Integer.parseInt(contentValues.getAsString("value"));
				}
				tablename = "context_table";
				break;
				
			case 60:
				tablename = "operators";
				break;
				
			// Updates a single operator: the _id comes from the path and is ANDed with any caller
			// selection, whose arguments follow the ID.
			case 61:
				whereClause = "_id=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				whereClause += ((!TextUtils.isEmpty(selection)) ? " AND (" + selection + ")" : "");
				tablename = "operators";
				break;			
								
			// The check-box routes 14 to 16 and roaming_fudge (26) keep the new integer value.
			// After a successful update it goes to the matching DatabaseManager handler, or for 26
			// triggers a ROAMING_FUDGE_CHANGE broadcast.
			case 14:
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				if(contentValues.containsKey("value")) {
					roamCheckBoxValue = Integer.parseInt(contentValues.getAsString("value"));
				}
				tablename = "context_table";
				break;
				
			case 15:
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				if(contentValues.containsKey("value")) {
					wifiCheckBoxValue = Integer.parseInt(contentValues.getAsString("value"));
				}
				tablename = "context_table";
				break;
				
			case 16:
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				if(contentValues.containsKey("value")) {
					notifCheckBoxValue = Integer.parseInt(contentValues.getAsString("value"));
				}
				tablename = "context_table";
				break;
				
			case 26:
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				if(contentValues.containsKey("value")) {
					roamingFudgeChanged = Integer.parseInt(contentValues.getAsString("value"));
				}
				tablename = "context_table";
				break;
								
			// The license status route requires a value column. Without one, the call is rejected
			// before any write.
			case 23:				
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				if(contentValues.containsKey("value")) {
					tablename = "context_table";
				}
				else
				{
					errorMessage = "No value specified for license status";
				}
				break;

			// A changed wifi_alignment re-evaluates the wifi plan rules. Like plan updates, it
			// also recomputes end dates and queues PLAN_CHANGE.
			case 19:				
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				tablename = "context_table";
				reEvalWifi = 1;
				break;
						
			case 101:
				errorMessage = "Use PLAN_MODE URI to update plan";
				break;
								
			// Plan update on plan_mode/<n>, where n must be 1 (home) or 3 (roaming). interval_type
			// must come with interval_hours, unless tether_allowed is the only value. At most five
			// values are allowed. getRealPlanId maps the path number to the stored plan ID, which
			// forms the WHERE clause.
			case 102:
				int pid = Integer.parseInt(uri.getPathSegments().get(1).trim());
				if(contentValues.containsKey("interval_type")) {
					if(!contentValues.containsKey("interval_hours")) {
						errorMessage = "Must include interval hours when updating plan";
						break;
					}
					contentValues.getAsInteger("interval_type").intValue();
				} else if(contentValues.size() == 1 && contentValues.containsKey("tether_allowed")) {
					// That's okay
				} else {
					errorMessage = "Must include interval type when updating plan";
					break;
				}
				
				if(pid == 1)
				{
					planMode = "Mobile-Home";
				}
				else if(pid == 3)
				{
					planMode = "Mobile-Roam";
				}
				else
				{
					errorMessage = "Invalid PlanID: " + pid;
					break;
				}
				
				if(contentValues.size() > 5) {
					planMode = "";
					errorMessage = "Max 5 values amongst: data_limit,data_limit_already_used,start_date,interval_type,interval_hours,tether_allowed can be modified.";
					break;
				}
				
				try {
					pid = Integer.parseInt(uri.getPathSegments().get(1).trim());
					planIdParse = planManager.getRealPlanId(pid, subscriberId);
				} catch (IllegalArgumentException e) {
					planMode = "";
					whereClause = null;
					errorMessage = e.getMessage();
					break;
				}
				
				// A data_limit_already_used of -2 is removed before the update. It then neither
				// changes the column nor triggers the used-date handling.
				if(contentValues.containsKey("data_limit_already_used") && -2L == contentValues.getAsLong("data_limit_already_used")) {
					contentValues.remove("data_limit_already_used");
				}

				// A new limit, a new used amount or a new start date re-evaluates the monthly plan
				// rules after the update. A used amount also stamps data_limit_used_date with the
				// current time and triggers updatePlanOffset. Example: {data_limit_already_used,
				// interval_type, interval_hours} sets both flags.
				if(contentValues.containsKey("data_limit_already_used") || contentValues.containsKey("data_limit")) 
				{
					dateHackChanged = 1;
					String dateUsed = new CalendarTime(true, true, false).format2();
					if(contentValues.containsKey("data_limit_already_used")) {
						contentValues.put("data_limit_used_date", dateUsed);
						dateChanged = 1;
					}
				}
				else if(contentValues.containsKey("start_date"))
				{
					dateHackChanged = 1;
				}
				tablename = "plans";
				whereClause = "plan_id='" + planIdParse +"'";
				break;
			
			case 200:
				errorMessage = "Use PLAN_RULE_ONE URI for update";
				break;
				
			// Single rule update. Any IDs in the values must match the path and are then removed,
			// because the WHERE clause carries them. The rule ID is mapped with adjustOffset, as
			// in query and delete.
			case 201:
				pid = Integer.parseInt(uri.getPathSegments().get(1).trim());
				int rid = planManager.adjustOffset(Integer.parseInt(uri.getPathSegments().get(1).trim()), 
													Integer.parseInt(uri.getPathSegments().get(3)));
				
				if(contentValues.containsKey("rule_id")) {
					if(contentValues.getAsInteger("rule_id") != Integer.parseInt(uri.getPathSegments().get(3))) {
						errorMessage = "Specified column ID does not match URI";
						break;
					}
					contentValues.remove("rule_id");
				}
				
				if(contentValues.containsKey("plan_id")) {
					if(contentValues.getAsInteger("plan_id") != Integer.parseInt(uri.getPathSegments().get(1))) {
						errorMessage = "Specified plan ID does not match URI";
						break;
					}
					contentValues.remove("plan_id");
				}
				
				// Counts the allowed values; any extra column makes size exceed keys. threshold
				// counts twice because it forces a trigger of 1 into the values. Example:
				// {threshold, enabled} becomes three values with keys 3 and passes. {threshold,
				// trigger=2} fails the trigger check. {interval, color} has two values but keys 1,
				// so it is rejected.
				int keys = 0;
				// Count the columns that may be updated
				if(contentValues.containsKey("interval")) { keys++; }
				if(contentValues.containsKey("threshold")) { 
					if(!contentValues.containsKey("trigger"))
					{
						contentValues.put("trigger", 1);
					}
					else if(contentValues.getAsInteger("trigger") != 1)
					{
						errorMessage = "Can only update threshold for a threshold trigger";
						break;
					}
					keys++;keys++;
				}				
				else if(contentValues.containsKey("trigger")) { keys++; }
				boolean hasThresholdType = false;
				if(contentValues.containsKey("threshold_type")) { hasThresholdType = true; keys++; }
				if(contentValues.containsKey("severity")) { keys++; }
				if(contentValues.containsKey("action")) { keys++; }
				if(contentValues.containsKey("enabled")) { keys++; }
				if(contentValues.containsKey("abs_value")) { keys++;}
				if(contentValues.containsKey("disable_data")) { keys++; }				
				
				if(contentValues.size() > keys)
				{
					errorMessage = "Invalid column specified";
					break;
				}
				
				if(contentValues.containsKey("trigger")) {
					String columnsRule[] = { "rule_id" };						
					int triggerType = contentValues.getAsInteger("trigger");
					Uri planRuleOneUri = Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/plan_mode/" + uri.getPathSegments().get(1) + "/rules");
					// A trigger-2 rule may not be enabled on another rule of this plan. The check
					// runs through this provider's rules route, so it covers the visible rules of
					// the current subscriber.
					if(triggerType == 2) {
						cursor = query(planRuleOneUri, columnsRule, "trigger=? AND enabled=? AND rule_id!=?", new String[] { Integer.toString(triggerType), "true", uri.getPathSegments().get(3) }, null);
						if(cursor.getCount() != 0) {
							errorMessage = "Only one access trigger is allowed per plan";
							break;
						}
						cursor.close();
						cursor = null; // Return cursor handle to null until used.
					} else if(triggerType == 1) {
						// The selection is built here but no query is run for threshold triggers
						String threshold;
						String[] data;
						if(hasThresholdType) {
							threshold = "trigger=? AND threshold=? AND enabled=? AND rule_id!=?";
							threshold += " AND threshold_type=?";
						}
						if(hasThresholdType) {
							data = new String[] { Integer.toString(triggerType), contentValues.getAsString("threshold"), "true", Integer.toString(rid), contentValues.getAsString("threshold_type") };
						} else {
							data = new String[] { Integer.toString(triggerType), contentValues.getAsString("threshold"), Integer.toString(rid) };
						}
						
					}
				} 
				// When a new threshold is sent, the current row is read through route 201.
				// executed is reset to 'false' when no row is visible, when the threshold rises,
				// or when enabled goes from 'true' to 'false'. Example: with a stored threshold of
				// 100, a new value of 200 resets it, while 50 keeps it.
				if(contentValues.containsKey("threshold")) {							
					cursor = query(uri, new String[] { "threshold", "enabled" }, null, null, null);
					if(cursor.getCount() == 0) {
						contentValues.put("executed", "false");
					}
					else if(cursor.getCount() == 1) {
						if(cursor.moveToFirst()) {
							final int column_threshold = cursor.getColumnIndex("threshold");
							final int column_enabled = cursor.getColumnIndex("enabled");
							if(column_threshold >= 0) {
								final Integer newThreshold = contentValues.getAsInteger("threshold");
								if(newThreshold != null) {
									// Reset the executed flag when the threshold is raised
									if(newThreshold.intValue() > cursor.getInt(column_threshold)) {
										contentValues.put("executed", "false");
									}
								}
							}
							if(contentValues.containsKey("enabled") && column_enabled >= 0) {
								final String previouslyEnabled = cursor.getString(column_enabled);
								final String nowEnabled = String.valueOf(contentValues.get("enabled"));
								if(previouslyEnabled != null && previouslyEnabled.equals("true") && nowEnabled.equals("false")) {
									contentValues.put("executed", "false");
								}
							}
						}
					}
					cursor.close();
					cursor = null; // Reset cursor handle to null when not being used.
				}
				// The WHERE clause pins the rule, plan and subscriber, and keeps any caller
				// selection in parentheses.
				tablename = "plan_mode_rules_table";				
				whereClause = "rule_id='" + rid + "' AND plan_id='" + pid + "'";
				whereClause = whereClause + " AND subscriber_id='"+subscriberId+"'";
				whereClause += ((!TextUtils.isEmpty(selection)) ? " AND (" + selection + ")" : "");
				break;
				
			case 202:
				errorMessage = "Use APP_RULE_ONE URI for update";
				break;
				
			// App rule update. It works like 201, but is keyed on _id, allows uid, and does not
			// accept abs_value or disable_data.
			case 203:
				pid = Integer.parseInt(uri.getPathSegments().get(1).trim());
				rid = planManager.adjustOffset(Integer.parseInt(uri.getPathSegments().get(1).trim()), 
													Integer.parseInt(uri.getPathSegments().get(3)));
				
				if(contentValues.containsKey("_id")) {
					if(contentValues.getAsInteger("_id") != Integer.parseInt(uri.getPathSegments().get(3))) {
						errorMessage = "Specified column ID does not match URI";
						break;
					}
					contentValues.remove("_id");
				}
				
				if(contentValues.containsKey("plan_id")) {
					if(contentValues.getAsInteger("plan_id") != Integer.parseInt(uri.getPathSegments().get(1))) {
						errorMessage = "Specified plan ID does not match URI";
						break;
					}
					contentValues.remove("plan_id");
				}
				
				keys = 0;
				// Count the columns that may be updated
				if(contentValues.containsKey("interval")) { keys++; }
				if(contentValues.containsKey("threshold")) { 
					if(!contentValues.containsKey("trigger"))
					{
						contentValues.put("trigger", 1);
					}
					else if(contentValues.getAsInteger("trigger") != 1)
					{
						errorMessage = "Can only update threshold for a threshold trigger";
						break;
					}
					keys++;keys++;
				}				
				else if(contentValues.containsKey("trigger")) { keys++; }
				if(contentValues.containsKey("uid")) { keys++;}
				hasThresholdType = false;
				if(contentValues.containsKey("threshold_type")) { hasThresholdType = true; keys++; }
				if(contentValues.containsKey("severity")) { keys++; }
				if(contentValues.containsKey("action")) { keys++; }
				if(contentValues.containsKey("enabled")) { keys++; }
				
				if(contentValues.size() > keys)
				{
					errorMessage = "Invalid column specified";
					break;
				}
				
				if(contentValues.containsKey("trigger")) {
					String columnsRule[] = { "_id", "uid"};						
					int triggerType = contentValues.getAsInteger("trigger");
					Uri appRuleOneUri = Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/plan_mode/" + uri.getPathSegments().get(1) + "/app_rules");
					if(triggerType == 2) {
						cursor = query(appRuleOneUri, columnsRule, "trigger=? AND enabled=? AND _id!=?", new String[] { Integer.toString(triggerType), "true", Integer.toString(rid) }, null);						
						if(cursor.getCount() != 0) {
							cursor.moveToFirst();
							int otherUid = -2;
							// thisUid comes from the values, or from the stored rule through
							// getAppRuleUid when absent. otherUid keeps changing until it equals
							// thisUid, then stays, so equality after the loop means another
							// enabled rule with this trigger has the same uid. Example: rows with
							// uids 7 and 9 and thisUid 9 end with otherUid 9, and the update is
							// rejected.
							int thisUid = contentValues.containsKey("uid") ? contentValues.getAsInteger("uid") : getAppRuleUid(uri);
							while(!cursor.isAfterLast()) {
								if(cursor.getInt(0) == rid) {
									thisUid = cursor.getInt(1);
								} else if(otherUid != thisUid) {
									otherUid = cursor.getInt(1);
								}								
								cursor.moveToNext();
							}								
							if(otherUid == thisUid) {															
								errorMessage = "Only one access trigger is allowed per app";
								break;
							}
							
						}
						cursor.close();
						cursor = null;
					} else if(triggerType == 1) {
						// For threshold triggers, the check also matches the threshold value and,
						// when given, threshold_type. The same app can therefore hold several
						// threshold rules at different levels.
						String threshold = "trigger=? AND threshold=? AND enabled=? AND _id!=?";
						String[] data;
						if(hasThresholdType) {
							threshold = "trigger=? AND threshold=? AND enabled=? AND _id!=?";
							threshold += " AND threshold_type=?";
							data = new String[] { Integer.toString(triggerType), contentValues.getAsString("threshold"), "true", Integer.toString(rid), contentValues.getAsString("threshold_type") };
						} else {
							data = new String[] { Integer.toString(triggerType), contentValues.getAsString("threshold"), "true", Integer.toString(rid) };
						}
						cursor = query(appRuleOneUri, columnsRule, threshold, data, null);
						if(cursor.getCount() != 0) {
							cursor.moveToFirst();
							int otherUid = -2;
							int thisUid = contentValues.containsKey("uid") ? contentValues.getAsInteger("uid") : getAppRuleUid(uri);
							while(!cursor.isAfterLast()) {
								if(cursor.getInt(0) == rid) {
									thisUid = cursor.getInt(1);
								} else if(otherUid != thisUid) {
									otherUid = cursor.getInt(1);
								}								
								cursor.moveToNext();
							}								
							if(otherUid == thisUid) {															
								errorMessage = "Threshold trigger must be unique per app";
								break;
							}
						}
						cursor.close();
						cursor = null;
					}
				}
				tablename = "plan_mode_app_rules_table";				
				whereClause = "_id='"+rid+"' AND plan_id='" + pid + "'";
				whereClause = whereClause + " AND subscriber_id='"+subscriberId+"'";
				whereClause += ((!TextUtils.isEmpty(selection)) ? " AND (" + selection + ")" : "");
				break;

			// App list update selected by the path number, which is matched against the uid
			// column. A non-integer exposed value throws NumberFormatException before the update.
			case 402:				
				tablename = "app_list_table";
				int appID = Integer.parseInt(uri.getPathSegments().get(1));
				if(contentValues.containsKey("exposed")) {
					Integer.parseInt(contentValues.getAsString("exposed"));
				}
				whereClause = "uid=" + appID;
				break;
				
			default:
	            errorMessage = "Unknown URI " + uri;
	            break;
		}
		
		// A route error closes any open check cursor, logs the message and throws, before the
		// database is touched.
		if (errorMessage != null)
		{
			if((cursor != null) && (!cursor.isClosed()))
			{
				cursor.close();
			}
		    Log.e("MbmContentProvider", "Exception: " + errorMessage);
		    throw new IllegalArgumentException(errorMessage);
		}
		
		db = databaseHelper.getWritableDatabase();
		// tablename is non-null here, because every route that leaves errorMessage null has set
		// it.
		count = db.update(tablename, contentValues, whereClause, whereArgs);
		
		// Some context values need to run business logic
		if(count > 0) {
			// These hooks need count > 0, so an update that matched no row leaves DatabaseManager
			// and MdmService state alone.
			if(restoreOtherValue >= 0) {
				MdmService.getInstance().setRestoreOther(restoreOtherValue);
			}
			if(roamCheckBoxValue >= 0) {
				planManager.handleRoamCheckBox(roamCheckBoxValue);
			}
			if(wifiCheckBoxValue >= 0) {
				planManager.handleWifiCheckBox(wifiCheckBoxValue);
			}	
			if(notifCheckBoxValue >= 0) {
				planManager.handleNotifCheckBox(notifCheckBoxValue);
			}		
			if(roamingFudgeChanged  >= 0) {
				Intent intent = new Intent();
				intent.setAction("com.velnovel.android.mdm.ROAMING_FUDGE_CHANGE");
				this.getContext().sendBroadcast(intent);				
			}
			// The offset is recalculated before the monthly rule re-evaluation below.
			if(dateChanged != 0) {
				planManager.updatePlanOffset(planIdParse, subscriberId, planMode);
			}
			if(dateHackChanged != 0 || dateChanged != 0) {
				planManager.reEvalMonthlyPlanRules(planMode, subscriberId, db);
			}
			if(reEvalWifi != 0){
				planManager.reEvalWifiPlanRules(db, subscriberId);
			}	
			// Plan and wifi alignment changes recompute end dates and queue PLAN_CHANGE to
			// MdmService.
			if((uri_type == 102) || (uri_type == 19)) {
				planManager.clearNextEndDates(subscriberId);
				planManager.processPlanEndDates();
				
				Intent intent = new Intent();
				intent.setAction("com.velnovel.android.mdm.PLAN_CHANGE");
				MdmService.getInstance().enqueueIntent(intent);				
			}
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Reads the uid of the rule addressed by an app-rule path through this provider's query. It
	 * returns -1 when there is no visible row or query returned null.
	 */
	private int getAppRuleUid(Uri uri) {
		Cursor c = query(uri, new String[] { "uid" }, null, null, null);
		int uid = -1;
		if (c != null) {
			if (c.moveToFirst()) {
				uid = c.getInt(0);
			}
			c.close();
		}
		return uid;
	}

	/**
	 * Puts arg first and keeps the caller's arguments after it. Example: ("billing_day", {"x"})
	 * gives {"billing_day","x"}, while null or empty args give {"billing_day"}.
	 */
	private static String[] prependArg(String arg, String[] args) {
		if (args == null || args.length == 0) {
			return new String[] { arg };
		}
		String[] result = new String[args.length + 1];
		result[0] = arg;
		System.arraycopy(args, 0, result, 1, args.length);
		return result;
	}

    /**
     * Delete entries of the current subscriber from the plan_mode_rules_table (200, 201) or the
     * plan_mode_app_rules_table (202, 203), using the plan_id and any other WHERE argument
     * passed into this method. All other URIs are rejected. <br/><br/>
     * If the deleted rules belong to the plan the engine currently uses, the plan interface flag
     * is updated after a deletion in the plan_mode_rules_table, and the app uids are refreshed
     * after a deletion in the plan_mode_app_rules_table.
     */
    @Override
    synchronized public int delete(Uri uri, String where, String[] whereArgs)
    {
        String subscriberId = null;
        String table = null;
        
        int count = 0, plan_id = -1;
        boolean rules = false, plan_selected = false;
        String errorMessage = null;

        subscriberId = ContextManager.getSubscriberId();
        
        // If the provider is not initialized, ask for the service to be started
        if (!isInitialized())
        {    
            Intent intent = new Intent();
            intent.setAction("com.velnovel.android.mdm.START_SERVICE");
            getContext().sendBroadcast(intent);
            return count;
        }
        else
        {
            planManager.refreshPlans(subscriberId);
            switch (uriMatcher.match(uri))
            {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 18:
                case 19:
                case 20:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 50:
                case 60:
                case 61:
                case 70:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 111:
                case 112:
                case 113:
                case 114:
                case 120:
                case 121:
                case 122:
                case 123:
                case 124:
                case 125:
                case 126:
                case 127:
                case 128:
                case 401:
                case 402:
                case 403:
                case 500:
                case 600:
                    plan_id = -1;
                    rules = false;
                    errorMessage = uri.toString() + " does not support delete method";
                    break;
                    
                /**
                 * Delete the plan mode rules of a plan
                 */
                case 200:
                    // The caller's where is kept in parentheses after the route conditions.
                    // whereArgs bind only its placeholders, because the route values are written
                    // in as literals.
                    table = "plan_mode_rules_table";
                    plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
                    where = "plan_id='" + plan_id
                            + "' AND subscriber_id='" + subscriberId
                            + "' AND hidden='false'"
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                    
                    // Deleting rules of the plan whose code equals the interface code, while
                    // KEInterface reports a state above 0, sets rules. After the delete, the plan
                    // interface flag then follows hasActiveThresholdRule.
                    if (KEInterface.getInstance().getState() > 0 && ContextManager.getInterfaceCode() == plan_id)
                    {
                        rules = true;
                    }
                    break;
                /**
                 * Delete a single plan mode rule of a plan
                 */
                case 201:
                
                    int mode_id;
                    
                    plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
                    mode_id = DatabaseManager.adjustOffset( Integer.parseInt(uri.getPathSegments().get(1).trim())
                            , Integer.parseInt(uri.getPathSegments().get(3)) );
                    
                    where = "plan_id='" + plan_id
                            + "' AND rule_id='" + mode_id
                            + "' AND subscriber_id='" + subscriberId
                            + "' AND hidden='false'"
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                    
                    table = "plan_mode_rules_table";
                    
                    if (KEInterface.getInstance().getState() > 0 && ContextManager.getInterfaceCode() == plan_id)
                    {
                        rules = true;
                    }
                    break;
                case 202:
                    
                    plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
                    
                    where = "plan_id='" + plan_id
                            + "' AND subscriber_id='" + subscriberId
                            + "' AND hidden='false'"
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                    
                    rules = false;
                    table = "plan_mode_app_rules_table";
                    
                    // App rule deletes on the plan matching the interface code set plan_selected.
                    // After the delete, this refreshes KEInterface and passes on the remaining app
                    // uids.
                    if (KEInterface.getInstance().getState() > 0 && ContextManager.getInterfaceCode() == plan_id)
                    {
                        plan_selected = true;
                    }
                    break;
                case 203:
                    plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
                    mode_id = DatabaseManager.adjustOffset(plan_id, Integer.parseInt(uri.getPathSegments().get(3)));
                    
                    where = "plan_id='" + plan_id
                            + "' AND _id='" + mode_id
                            + "' AND subscriber_id='" + subscriberId
                            + "' AND hidden='false'"
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                    
                    rules = false;
                    table = "plan_mode_app_rules_table";
                    
                    
                    if (KEInterface.getInstance().getState() > 0 && ContextManager.getInterfaceCode() == plan_id)
                    {
                        plan_selected = true;
                    }
                    break;
                default:
                    plan_id = -1;
                    rules = false;
                    errorMessage = "Unknown URI " + uri;
                    break;
            }
            
            if (errorMessage != null)
            {
                throw new IllegalArgumentException(errorMessage);
            }
            
            // table has been set by every route that reaches this line, because all other routes
            // throw above.
            count = databaseHelper.getWritableDatabase().delete(table, where, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        }
        
        if (rules == true)
        {
            // Example: after the last rule that hasActiveThresholdRule counts is deleted, it
            // reports none, and setPlanInterface(plan_id, false) runs.
            if (DatabaseManager.hasActiveThresholdRule(plan_id, subscriberId) == true)
            {
                DatabaseManager.setPlanInterface(plan_id, true);
            }
            else
            {
                DatabaseManager.setPlanInterface(plan_id, false);
            }
        }
        else if(plan_selected == true)
        {
            // The uids are read for the current interface code before the refresh. A null or empty
            // list skips updateKEUids.
            int[] uids = MbmContentProvider.planManager.getAppUids( ContextManager.getInterfaceCode()
                                    , subscriberId );
            
            KEInterface.getInstance().refresh();
            
            if (uids != null && uids.length > 0)
            {
                MbmContentProvider.planManager.updateKEUids(uids);
            }
        }
        
        return count;
    }
    
    /**
     * Return the type of a Content Provider resource.
     */
    @Override
    public String getType(Uri uri)
    {
        // Context routes are single items, and collections use dir types. Routes without a case
        // here, such as stats, face_time, battery and the newapi routes, throw
        // IllegalArgumentException even though query serves them.
        String type;
        switch (uriMatcher.match(uri))
        {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            {
                type = "vnd.android.cursor.item/vnd.velnovel.context";
                break;
            }
            case 27:
                type = "vnd.android.cursor.item/vnd.velnovel.context";
                break;
            case 28:
                type = "vnd.android.cursor.item/vnd.velnovel.context";
                break;
            case 29:
                type = "vnd.android.cursor.item/vnd.velnovel.context";
                break;
            case 60:
                type = "vnd.android.cursor.dir/vnd.velnovel.operator";
                break;
            case 61:
                type = "vnd.android.cursor.item/vnd.velnovel.operator";
                break;
            case 101:
                type = "vnd.android.cursor.dir/vnd.velnovel.plan_mode";
                break;
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
                type = "vnd.android.cursor.item/vnd.velnovel.plan_mode";
                break;
            case 200:
                type = "vnd.android.cursor.dir/vnd.velnovel.plan_mode";
                break;
            case 201:
                type = "vnd.android.cursor.item/vnd.velnovel.plan_mode";
                break;
            case 202:
                type = "vnd.android.cursor.dir/vnd.velnovel.app_mode";
                break;
            case 203:
                type = "vnd.android.cursor.item/vnd.velnovel.app_mode";
                break;
            case 401:
                type = "vnd.android.cursor.dir/vnd.velnovel.app_list";
                break;
            case 402:
                type = "vnd.android.cursor.item/vnd.velnovel.app_list";
                break;
            case 403:
                type = "vnd.android.cursor.dir/vnd.velnovel.app_list";
                break;
            case 500:
                type = "vnd.android.cursor.item/vnd.velnovel.event";
                break;
            case 600:
                type = "vnd.android.cursor.item/vnd.velnovel.event";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
    }

    
    /**
     * Build a query over the face_time sessions that overlap a time frame.
     * 
     * @param start A UTC-formatted date/time that specifies the minimum cut-off time for results
     * @param end A UTC-formatted date/time that specifies the maximum cut-off time for results
     * @param detail true for one row per session, false for totals grouped by plan and uid
     * @param where Additional filters for the query
     * @return the SQL query
     */
    private static String buildUsageQuery(String start, String end, boolean detail, String where) {
        // Define the StringBuilder that will be used to build our query
        StringBuilder query = new StringBuilder();
        
        // Cut-off times in milliseconds
        long cutoffStart=0, cutoffEnd=0;
        
        // Create a SimpleDateFormat to parse UTC times
        SimpleDateFormat dateFormat_UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        // Attempt to parse the relevant UTC date/times
        try {
            // Both cut-offs become epoch milliseconds. If start fails to parse, both stay 0; if
            // only end fails, the end cut-off is 0.
            cutoffStart = dateFormat_UTC.parse(start).getTime();
            cutoffEnd = dateFormat_UTC.parse(end).getTime();
        } catch (ParseException e) {
            // An unparsable time leaves its cut-off at 0
        }
            
        // Build column selectors that bound a session by the cut-off times
        String adjustedStart = String.format("(MAX(%d, strftime(\"%%s\", ft.start_time) * 1000))", cutoffStart);
        // Sessions are clipped to the window. Example: in a 10:00 to 12:00 window, a 09:30 to
        // 10:30 session gets start 10:00 and end 10:30, so its duration is (end - start) / 1000 =
        // 1800 seconds.
        String adjustedEnd = String.format("(MIN(%d, strftime(\"%%s\", ft.end_time) * 1000))", cutoffEnd);
        
        // Build out the query
        query.append("SELECT ");
        
        // Select the Plan ID
        query.append("p.plan_id as plan_id, ");
        
        // Select the start time. In detail mode this is the session start bound by the cut-off,
        // otherwise the start cut-off itself
        if (detail) {
            query.append(adjustedStart);
        } else {
            // In totals mode, every row reports the start cut-off as its start time.
            query.append(cutoffStart);
        }
        query.append(" as starttime, ");
        
        // Calculate the duration of a session within the specified time frame, summed up when grouping
        if (detail) {
            query.append("(");
            query.append(adjustedEnd);
            query.append(" - ");
            query.append(adjustedStart);
            query.append(") / 1000 as duration, ");
        } else {
            // MAX(0, …) keeps a clipped interval of negative length from reducing the sum.
            query.append("(SUM(MAX(0, ");
            query.append(adjustedEnd);
            query.append(" - ");
            query.append(adjustedStart);
            query.append("))) / 1000 as duration, ");
        }
        
        // In detail mode select the session's settings, otherwise the maximum of each app column
        if (detail) {
            // Select the GMT offset for the face_time session
            query.append("ft.gmt_offset as offset, ");
            
            // Select the network type
            query.append("p.net_type as net, ");
            
            // Select the roaming type
            query.append("p.roam_allowed as roaming, ");
            
            // Select the app_id
            query.append("pk.id as app_id, ");
            
            // Select the package name
            query.append("pk.package_name as app_package, ");
            
            // Select the app name
            query.append("pk.app_name as app_name, ");
            
            // Select the version number
            query.append("pk.version as app_version, ");
        } else {
            query.append("MAX(pk.id) as app_id, ");
            query.append("MAX(pk.package_name) as app_package, ");
            query.append("MAX(pk.app_name) as app_name, ");
            query.append("MAX(pk.version) as app_version, ");
        }
        
        // Select the UID number
        query.append("pk.uid as uid ");
        
        // Build out the FROM clause
        query.append("FROM ");
        query.append("face_time AS ft ");
        // LEFT JOINs keep sessions whose operator, plan or package row is missing, with nulls in
        // those columns.
        query.append("LEFT JOIN operators AS o ON ft.operator_id = o._id ");
        query.append("LEFT JOIN plans AS p ON o.plan_id = p.plan_id ");
        query.append("LEFT JOIN packages AS pk ON ft.package_id = pk.id ");
        
        // Build out the WHERE clause's time interval
        query.append("WHERE start_time < ");
        // A session is kept when it starts before end and ends after start, that is, when it
        // overlaps the window at all. Both times are quoted with sqlEscapeString.
        query.append(DatabaseUtils.sqlEscapeString(end));
        query.append(" AND end_time > ");
        query.append(DatabaseUtils.sqlEscapeString(start));
        
        // If present, append the entire contents of the WHERE argument
        if (!TextUtils.isEmpty(where)) {
            // where is appended as raw SQL and must be a complete condition, such as the plan list
            // from 1057 or the operator filter from 1058.
            query.append(" AND ");
            query.append(where);
        }
        
        // Keep only positive durations, ordered by session or grouped by plan and uid
        if (detail) {
            // Detail mode keeps only sessions with a positive clipped duration, oldest first.
            // Totals mode drops groups whose summed duration is zero.
            query.append(" AND duration > 0 ORDER BY start_time ASC");
        } else {
            query.append(" GROUP BY p.plan_id, uid HAVING duration > 0");
        }
        
        // Return this query loaded and ready to go
        String result = query.toString();
        return result;
    }
}
