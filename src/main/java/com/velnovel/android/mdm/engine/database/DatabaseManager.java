package com.velnovel.android.mdm.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.context.AppRegistry;
import com.velnovel.android.mdm.engine.context.ContextManager;
import com.velnovel.android.mdm.engine.context.RuleManager;
import com.velnovel.android.mdm.engine.record.IntervalRecord;
import com.velnovel.android.mdm.engine.record.LocationFix;
import com.velnovel.android.mdm.engine.record.NamedTotal;
import com.velnovel.android.mdm.engine.record.PeriodRecord;
import com.velnovel.android.mdm.util.CalendarTime;
import com.velnovel.android.mdm.util.PlanReader;
import com.velnovel.android.mdm.util.ProviderSettings;
import com.velnovel.android.mdm.util.UpdateCallback;

import java.security.MessageDigest;
import java.text.ParseException;

/**
 * Data access over the schema that DatabaseHelper creates. One instance lives per process; a new
 * helper (after a reopen or an import) is attached to it, so references held by the engine stay
 * valid.
 *
 * Plans are stored with their real plan_id; rules, app rules and the provider's plan_mode routes
 * use the plan kind instead: 1 for Mobile-Home, 3 for Mobile-Roam and 5 for Wifi.
 */
public final class DatabaseManager
{
    private static DatabaseManager instance = null;

    private Context context;
    private DatabaseHelper helper;

    /** Plan kinds whose rules the kernel extension enforces, and the uids it watches. */
    private static final boolean[] interfacePlans = new boolean[6];
    private static int[] keUids = new int[0];

    private DatabaseManager(Context context, DatabaseHelper helper)
    {
        this.context = context;
        this.helper = helper;
    }

    // ---------------------------------------------------------------- setup

    public static synchronized DatabaseManager initialize(Context context, DatabaseHelper helper)
    {
        if (instance == null)
        {
            instance = new DatabaseManager(context, helper);
        }
        else
        {
            instance.context = context;
            instance.helper = helper;
        }
        return instance;
    }

    public static DatabaseManager getInstance()
    {
        return instance;
    }

    /** Drops the helper, which the provider closes right after. */
    public final void reset()
    {
        helper = null;
    }

    /** Attaches the helper the provider has just reopened. */
    public final void insertCallLog(DatabaseHelper databaseHelper)
    {
        helper = databaseHelper;
    }

    public final SQLiteDatabase getDatabase()
    {
        return helper.getWritableDatabase();
    }

    private static SQLiteDatabase db()
    {
        return instance.getDatabase();
    }

    private static Cursor query(String sql, Object... args)
    {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++)
        {
            strings[i] = args[i] == null ? null : String.valueOf(args[i]);
        }
        return db().rawQuery(sql, strings);
    }

    private static void exec(String sql, Object... args)
    {
        db().execSQL(sql, args);
    }

    /** The first column of the first row, or null. */
    private static String queryString(String sql, Object... args)
    {
        Cursor c = query(sql, args);
        try
        {
            return c.moveToFirst() ? c.getString(0) : null;
        }
        finally
        {
            c.close();
        }
    }

    private static long queryLong(String sql, long missing, Object... args)
    {
        String value = queryString(sql, args);
        if (value == null)
        {
            return missing;
        }
        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return missing;
        }
    }

    private static String nowUtc()
    {
        return new CalendarTime(true, true, false).format2();
    }

    /** A time as stored in the tables: UTC, to the second. */
    private static String utc(CalendarTime time)
    {
        return new CalendarTime(true, time.getEpochMillis()).format2();
    }

    private static CalendarTime parseUtc(String time)
    {
        if (TextUtils.isEmpty(time))
        {
            return null;
        }
        try
        {
            return new CalendarTime(true, time, true);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    // ---------------------------------------------------------------- context table

    public final String getContextValue(String name)
    {
        return queryString("SELECT value FROM context_table WHERE name=? ORDER BY _id DESC LIMIT 1", name);
    }

    /** 0 when the row is missing or not a number. */
    public final int getContextValueInt(String name)
    {
        return (int) queryLong("SELECT value FROM context_table WHERE name=? ORDER BY _id DESC LIMIT 1", 0, name);
    }

    public final boolean getContextValueBool(String name)
    {
        String value = getContextValue(name);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public final void setContextValue(String name, String value)
    {
        exec("UPDATE context_table SET value=? WHERE name=?", value, name);
    }

    public final void setContextIntValue(String name, int value)
    {
        setContextValue(name, Integer.toString(value));
    }

    // ---------------------------------------------------------------- static helpers

    /** The SHA-256 of a subscriber id, as 64 hex digits. */
    public static String hashSubscriber(String subscriberId)
    {
        if (subscriberId == null)
        {
            return null;
        }
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(subscriberId.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(64);
            for (byte b : digest)
            {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The hash of a phone number, taken over its digits without leading zeros. */
    public static String hashSubscriberAlt(String phoneNumber)
    {
        return phoneNumber == null ? null : hashSubscriber(ProviderSettings.normalizeNumber(phoneNumber));
    }

    /** "-1" for none; "0", "-1" and ids already hashed stay as they are; others are hashed. */
    public static String sanitizeSubscriberId(String subscriberId)
    {
        if (TextUtils.isEmpty(subscriberId))
        {
            return "-1";
        }
        if (subscriberId.equals("0") || subscriberId.equals("-1") || subscriberId.length() >= 64)
        {
            return subscriberId;
        }
        return hashSubscriber(subscriberId);
    }

    public static String sanitizePhoneNumber(String phoneNumber)
    {
        if (TextUtils.isEmpty(phoneNumber))
        {
            return "-1";
        }
        if (phoneNumber.equals("0") || phoneNumber.equals("-1") || phoneNumber.length() >= 64)
        {
            return phoneNumber;
        }
        return hashSubscriberAlt(phoneNumber);
    }

    /** "mobile" when Wi-Fi cycles follow the home plan, else "calender". */
    public static String getWifiAlignment()
    {
        return "mobile".equals(instance.getContextValue("wifi_alignment")) ? "mobile" : "calender";
    }

    /** The stored rule_id of rule number ruleId of a plan kind: the roaming plan's are 4 to 6. */
    public static int adjustOffset(int planId, int ruleId)
    {
        return planId == 3 ? ruleId + 3 : ruleId;
    }

    private static String planNameOf(int planKind)
    {
        switch (planKind)
        {
            case 1:
                return "Mobile-Home";
            case 3:
                return "Mobile-Roam";
            case 5:
                return "Wifi";
            default:
                throw new IllegalArgumentException("Unknown plan ID: " + planKind);
        }
    }

    private static int planKindOf(String planName)
    {
        return "Mobile-Home".equals(planName) ? 1 : "Mobile-Roam".equals(planName) ? 3 : "Wifi".equals(planName) ? 5 : -1;
    }

    /** The newest plan of that name for the subscriber that is not obsolete, or -1. */
    private static int findPlan(String planName, String subscriberId)
    {
        return (int) queryLong("SELECT plan_id FROM plans WHERE plan_name=? AND subscriber_id=? AND obsolete='false' ORDER BY plan_id DESC LIMIT 1",
                -1, planName, subscriberId);
    }

    /** The plan_id that stands for a plan kind; throws for an unknown kind or a missing plan. */
    public static int getRealPlanId(int planId, String subscriberId)
    {
        int realId = findPlan(planNameOf(planId), subscriberId);
        if (realId < 0)
        {
            throw new IllegalArgumentException("No plan for plan ID: " + planId);
        }
        return realId;
    }

    /**
     * As getRealPlanId, but a missing plan is created: a mobile plan as a system placeholder with
     * no limit and a monthly cycle, the Wi-Fi plan on calendar months.
     */
    public static synchronized int getRealPlanIdOrCreate(int planId, String subscriberId)
    {
        String planName = planNameOf(planId);
        int realId = findPlan(planName, subscriberId);
        if (realId >= 0)
        {
            return realId;
        }
        realId = instance.nextPlanId();
        if (realId < 0)
        {
            throw new IllegalArgumentException("Ran out of Plan IDs");
        }
        boolean wifi = planId == 5;
        CalendarTime start = new CalendarTime(false, true, false);
        start.setDayOfMonth(1);
        start.clearTime();
        start.toUtcOffset();
        ContentValues values = new ContentValues();
        values.put("plan_id", realId);
        values.put("plan_name", planName);
        values.put("data_limit", -1);
        values.put("data_limit_already_used", 0);
        values.put("roam_allowed", Boolean.toString(planId == 3));
        values.put("hidden", "false");
        values.put("obsolete", "false");
        values.put("net_type", wifi ? "WIFI" : "mobile");
        values.put("interface", wifi ? "if_wifi" : "if_3g");
        values.put("start_date", start.format2());
        values.put("interval_type", wifi ? 0 : 4);
        values.put("interval_hours", -1);
        values.put("system_added", Boolean.toString(!wifi));
        values.put("sim_mcc", instance.getContextValue("mcc"));
        values.put("sim_mnc", instance.getContextValue("mnc"));
        values.put("subscriber_id", subscriberId);
        values.put("phone_number", instance.getContextValue("phone_number"));
        db().insert("plans", null, values);
        instance.processPlanEndDates();
        return realId;
    }

    private static final String OPERATOR_STATS_INSERT = "INSERT INTO operator_stats (operator_id, net_type_id, wifi_id, start_time, gmt_offset, bytes_ul, bytes_dl, active, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String OPERATOR_STATS_UPDATE = "UPDATE operator_stats SET bytes_ul=?, bytes_dl=?, active=?, timestamp=? WHERE operator_id=? AND net_type_id=? AND wifi_id=? AND start_time=?";

    public static SQLiteStatement compileOperatorStatsInsert(SQLiteDatabase database)
    {
        return database.compileStatement(OPERATOR_STATS_INSERT);
    }

    public static SQLiteStatement compileOperatorStatsUpdate(SQLiteDatabase database)
    {
        return database.compileStatement(OPERATOR_STATS_UPDATE);
    }

    // ---------------------------------------------------------------- reporter

    /** A check-in of the given reason at time, or now when time is null. */
    public static void insertCheckIn(int reason, CalendarTime time)
    {
        exec("INSERT INTO check_in (time, reason, sim_mcc, sim_mnc, os_version, subscriber_sha2) VALUES (?, ?, ?, ?, ?, ?)",
                time == null ? nowUtc() : utc(time), reason, instance.getContextValue("mcc"), instance.getContextValue("mnc"),
                Build.VERSION.RELEASE, instance.getStoredSubscriberId());
    }

    public static boolean hasCheckIns()
    {
        return queryLong("SELECT COUNT(*) FROM check_in", 0) > 0;
    }

    public static Cursor getCheckIns()
    {
        return query("SELECT time, reason, sim_mcc, sim_mnc, os_version, subscriber_sha2, _id FROM check_in ORDER BY _id");
    }

    /** Deletes the check-ins that were sent, up to row maxRow. */
    public static void deleteCheckIns(boolean serviceActive, int maxRow)
    {
        exec("DELETE FROM check_in WHERE _id<=?", maxRow);
    }

    public static Cursor getReporterTriggers()
    {
        return query("SELECT command, argument FROM reporter_trigger_table ORDER BY date");
    }

    /** Keeps the latest argument of each command. */
    public final boolean saveReporterTrigger(String date, String command, String argument)
    {
        ContentValues values = new ContentValues();
        values.put("command", command);
        values.put("argument", argument);
        values.put("date", date);
        return getDatabase().replace("reporter_trigger_table", null, values) != -1;
    }

    /** plan_id, sim_mcc, sim_mnc, hashed number and hashed subscriber of every current plan. */
    public static Cursor getPlansForSync()
    {
        return query("SELECT plan_id, sim_mcc, sim_mnc, phone_number, subscriber_id FROM plans WHERE obsolete='false' ORDER BY plan_id");
    }

    public static Cursor getActivePlans()
    {
        return query("SELECT CASE WHEN net_type='WIFI' THEN 'true' ELSE 'false' END, plan_id, plan_name, start_date, interval_type, interval_hours, data_limit FROM plans WHERE obsolete='false' ORDER BY plan_id");
    }

    public static Cursor getOperatorsForPlan(int planId)
    {
        return query("SELECT p.plan_name, o.network_name, o.mcc, o.mnc FROM operators AS o JOIN plans AS p ON o.plan_id=p.plan_id WHERE o.plan_id=? ORDER BY o._id DESC", planId);
    }

    public static Cursor getPlanProgress(CalendarTime start, CalendarTime end)
    {
        return query("SELECT plan_id, end_time, gmt_offset, hours_remain, bytes_consumed, bytes_remaining, bytes_correction FROM plan_progress WHERE end_time>=? AND end_time<=? ORDER BY end_time",
                utc(start), utc(end));
    }

    public static void clearOldPlanProgress(CalendarTime before)
    {
        if (before != null)
        {
            exec("DELETE FROM plan_progress WHERE end_time<?", utc(before));
        }
    }

    public static Cursor getEvents()
    {
        return query("SELECT owner_id, category_id, tag_id, interface_id, timestamp, value_1, value_2 FROM events ORDER BY _ID");
    }

    public static Cursor getDebugs()
    {
        return query("SELECT function_name, line_number, error_domain, error_code, error_desc, timestamp FROM debug ORDER BY _id");
    }

    public static Cursor getActivityTracks()
    {
        return query("SELECT a.activity_count, a.app_count, p.plan_name, p.plan_id, a.start_time, a.gmt_offset, p.roam_allowed, o.roaming_override, a.net_type_id, a.wifi_public"
                + " FROM activity_track AS a JOIN operators AS o ON a.operator_id=o._id JOIN plans AS p ON o.plan_id=p.plan_id ORDER BY a._id");
    }

    public final void clearOldEvents(CalendarTime until)
    {
        exec("DELETE FROM events WHERE timestamp<=?", utc(until));
    }

    public final void clearOldDebugs(CalendarTime until)
    {
        exec("DELETE FROM debug WHERE timestamp<=?", utc(until));
    }

    public final void clearOldActivityTracks(CalendarTime until)
    {
        exec("DELETE FROM activity_track WHERE start_time<=?", utc(until));
    }

    /** rule_id and executed of each rule of a plan kind. */
    public static Cursor getRuleExecutionStatus(int planId, String subscriberId)
    {
        return query("SELECT rule_id, executed FROM plan_mode_rules_table WHERE plan_id=? AND subscriber_id=? ORDER BY rule_id", planId, subscriberId);
    }

    /** Stores a foreground session of an app on the current operator. */
    public static void storeRecord(PeriodRecord record, AppRegistry.AppRecord app)
    {
        if (record == null || app == null || record.startRange == null || record.endRange == null)
        {
            return;
        }
        exec("INSERT INTO face_time (operator_id, package_id, start_time, end_time, gmt_offset, subscriber_id) VALUES (?, ?, ?, ?, ?, ?)",
                ContextManager.getOperatorId(), app.rowId, utc(record.startRange), utc(record.endRange), record.offset,
                ContextManager.getSubscriberId());
    }

    /** Per-hour app usage with its plan, operator, package, Wi-Fi and location. */
    public final Cursor getAppStatsForExport(CalendarTime start, CalendarTime end)
    {
        return query("SELECT p.plan_id, p.roam_allowed, o.roaming_override, o.mcc, o.mnc, a.package_id, p.plan_name, a.start_time, a.gmt_offset, a.bytes_ul, a.bytes_dl,"
                + " pk.app_group, pk.uid, pk.package_name, w.public, a.net_type_id, l.latitude, l.longitude, l.granularity"
                + " FROM app_stats AS a JOIN operators AS o ON a.operator_id=o._id JOIN plans AS p ON o.plan_id=p.plan_id JOIN packages AS pk ON a.package_id=pk.id"
                + " LEFT JOIN wifi AS w ON a.wifi_id=w.id LEFT JOIN location AS l ON a.location_id=l.id"
                + " WHERE a.start_time>=? AND a.start_time<? ORDER BY a.package_id, a.start_time", utc(start), utc(end));
    }

    public final Cursor getFaceTimeRecords(CalendarTime start, CalendarTime end)
    {
        return query("SELECT p.plan_id, o.mcc, o.mnc, ft.package_id, p.plan_name, ft.start_time, ft.end_time, ft.gmt_offset, p.roam_allowed, o.roaming_override,"
                + " ls.latitude, ls.longitude, ls.granularity, le.latitude, le.longitude, le.granularity"
                + " FROM face_time AS ft JOIN operators AS o ON ft.operator_id=o._id JOIN plans AS p ON o.plan_id=p.plan_id"
                + " LEFT JOIN location AS ls ON ft.start_loc_id=ls.id LEFT JOIN location AS le ON ft.end_loc_id=le.id"
                + " WHERE ft.end_time>? AND ft.start_time<? ORDER BY ft.package_id, ft.start_time", utc(start), utc(end));
    }

    public final void insertEvent(int type, String value1, String value2)
    {
        exec("INSERT INTO events (category_id, owner_id, tag_id, interface_id, timestamp, value_1, value_2) VALUES (0, 2, ?, 0, ?, ?, ?)",
                type, nowUtc(), value1, value2);
    }

    /** An alert of rule ruleId on an interface (1 home, 2 roaming, 3 Wi-Fi). */
    public final void insertEventWithInterface(int ruleId, int interfaceId, String value)
    {
        exec("INSERT INTO events (category_id, owner_id, tag_id, interface_id, timestamp, value_1) VALUES (0, 1, ?, ?, ?, ?)",
                ruleId, interfaceId, nowUtc(), value);
    }

    public final boolean hasDebugEntry(String version, String functionName, int lineNumber, int errorDomain, int errorCode)
    {
        return queryLong("SELECT COUNT(*) FROM debug WHERE version=? AND function_name=? AND line_number=? AND error_domain=? AND error_code=?",
                0, version, functionName, lineNumber, errorDomain, errorCode) > 0;
    }

    // ---------------------------------------------------------------- subscribers and SIMs

    public final String getStoredSubscriberId()
    {
        return getContextValue("subscriber_id");
    }

    /** A subscriber seen for the first time gets its plans; true when it was new. */
    public final boolean addSubscriber(String subscriberId, boolean nullToReal)
    {
        if (queryLong("SELECT COUNT(*) FROM plans WHERE subscriber_id=?", 0, subscriberId) > 0)
        {
            return false;
        }
        getRealPlanIdOrCreate(1, subscriberId);
        getRealPlanIdOrCreate(3, subscriberId);
        getRealPlanIdOrCreate(5, subscriberId);
        return true;
    }

    /** Shows the subscriber's plans and gives it its alarm switch and notification rules. */
    public final void registerSubscriber(String subscriberId)
    {
        exec("UPDATE plans SET hidden='false' WHERE subscriber_id=?", subscriberId);
        String alarms = "enable_alarms_" + subscriberId;
        if (queryString("SELECT value FROM context_table WHERE name=?", alarms) == null)
        {
            exec("INSERT INTO context_table (name, value) VALUES (?, 'true')", alarms);
        }
        for (int ruleId : new int[] {1, 2, 3, 5, 6})
        {
            if (queryString("SELECT _id FROM operator_notif_table WHERE rule_id=? AND subscriber_id=?", ruleId, subscriberId) == null)
            {
                exec("INSERT INTO operator_notif_table (rule_id, enabled, executed, ts, subscriber_id) VALUES (?, 'true', 'false', '', ?)", ruleId, subscriberId);
            }
        }
    }

    public final void deactivateSubscriber(String subscriberId)
    {
        exec("UPDATE plans SET hidden='true' WHERE subscriber_id=?", subscriberId);
    }

    public final void registerSubscriberPhone(String subscriberId, String phoneNumber)
    {
        if (!TextUtils.isEmpty(phoneNumber) && !phoneNumber.equals("0") && !phoneNumber.equals("-1"))
        {
            exec("UPDATE plans SET phone_number=? WHERE subscriber_id=? AND obsolete='false'", phoneNumber, subscriberId);
        }
    }

    /** Whether the subscriber's plans were set up on this SIM operator. */
    public final boolean isKnownSubscriber(String subscriberId, String mcc, String mnc, String phoneNumber)
    {
        return queryLong("SELECT COUNT(*) FROM plans WHERE subscriber_id=? AND sim_mcc=? AND sim_mnc=?", 0, subscriberId, mcc, mnc) > 0;
    }

    public final void updateTablesWithNewSim(String subscriberId, String mcc, String mnc, String phoneNumber)
    {
        exec("UPDATE plans SET sim_mcc=?, sim_mnc=?, phone_number=? WHERE subscriber_id=?", mcc, mnc, phoneNumber, subscriberId);
        registerSubscriber(subscriberId);
    }

    public final boolean hasSimRecord(String mcc, String mnc, String phoneNumber)
    {
        return queryLong("SELECT COUNT(*) FROM plans WHERE sim_mcc=? AND sim_mnc=? AND phone_number=?", 0, mcc, mnc, phoneNumber) > 0;
    }

    /** Fills in the SIM details of the subscriber's plans that have none. */
    public final void addSimRecord(String subscriberId, String phoneNumber, String mcc, String mnc)
    {
        exec("UPDATE plans SET sim_mcc=?, sim_mnc=?, phone_number=? WHERE subscriber_id=? AND (sim_mcc IS NULL OR sim_mcc IN (-1, 0))",
                mcc, mnc, phoneNumber, subscriberId);
    }

    public final void updateSimDetails(String subscriberId, String phoneNumber, String mcc, String mnc)
    {
        exec("UPDATE plans SET sim_mcc=?, sim_mnc=?, phone_number=? WHERE subscriber_id=? AND obsolete='false'", mcc, mnc, phoneNumber, subscriberId);
    }

    /** Gives the check-ins recorded before the SIM was known its operator and subscriber. */
    public final void updateCheckInSims(String mcc, String mnc, String phoneNumber)
    {
        exec("UPDATE check_in SET sim_mcc=?, sim_mnc=? WHERE sim_mcc IS NULL OR sim_mcc IN (-1, 0)", mcc, mnc);
        exec("UPDATE check_in SET subscriber_sha2=? WHERE subscriber_sha2 IS NULL OR subscriber_sha2 IN ('-1', '0')", getStoredSubscriberId());
    }

    /** The number last stored for the subscriber on this SIM operator, or null. */
    public final String lookupPhoneNumber(String subscriberId, String mcc, String mnc)
    {
        return queryString("SELECT phone_number FROM plans WHERE subscriber_id=? AND sim_mcc=? AND sim_mnc=? AND phone_number NOT IN ('-1', '0') ORDER BY plan_id DESC LIMIT 1",
                subscriberId, mcc, mnc);
    }

    public final void updatePhoneNumber(String phoneNumber)
    {
        exec("UPDATE plans SET phone_number=? WHERE subscriber_id=?", phoneNumber, ContextManager.getSubscriberId());
    }

    /** After a restore from another SIM, hands the restored subscriber's data to the current one. */
    public final void updateSubscriberId()
    {
        String stored = getStoredSubscriberId();
        String current = ContextManager.getSubscriberId();
        if (stored == null || current == null || stored.equals(current))
        {
            return;
        }
        for (String table : new String[] {"plans", "plan_mode_rules_table", "plan_mode_app_rules_table", "face_time", "operator_notif_table"})
        {
            exec("UPDATE " + table + " SET subscriber_id=? WHERE subscriber_id=?", current, stored);
        }
        setContextValue("subscriber_id", current);
    }

    /** Tells the provider's observers and the callback that the plans were rewritten. */
    public final void notifyUpdate(int code, UpdateCallback callback)
    {
        context.getContentResolver().notifyChange(Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/plan_modes"), null);
        if (callback != null)
        {
            callback.onUpdate(code);
        }
    }

    // ---------------------------------------------------------------- operators and Wi-Fi

    private static int planKindFor(String networkInterface, boolean roaming)
    {
        return "WIFI".equalsIgnoreCase(networkInterface) ? 5 : roaming ? 3 : 1;
    }

    /** _id, plan_id and roaming_override of the operator rows of the plan in use. */
    public final Cursor getOperatorForSim(String networkInterface, String mcc, String mnc, String subscriberId, String networkName,
            String networkCountry, boolean roaming)
    {
        return query("SELECT o._id, o.plan_id, o.roaming_override FROM operators AS o JOIN plans AS p ON o.plan_id=p.plan_id"
                + " WHERE o.mcc=? AND o.mnc=? AND p.plan_name=? AND p.subscriber_id=? AND p.obsolete='false'",
                mcc, mnc, planNameOf(planKindFor(networkInterface, roaming)), subscriberId);
    }

    /** Attaches the operator to the plan in use, which is created if missing. */
    public final void saveOperator(String networkInterface, String mcc, String mnc, String subscriberId, String networkName,
            String networkCountry, boolean roaming)
    {
        int planId = getRealPlanIdOrCreate(planKindFor(networkInterface, roaming), subscriberId);
        exec("INSERT INTO operators (mcc, mnc, network_name, network_country, plan_id) VALUES (?, ?, ?, ?, ?)",
                mcc, mnc, networkName, networkCountry, planId);
    }

    public final int getHomePlanId(String netType, String subscriberId, boolean roaming)
    {
        return findPlan(planNameOf(planKindFor(netType, roaming)), subscriberId);
    }

    public final int getWifiPlanId(boolean roaming)
    {
        return findPlan("Wifi", ContextManager.getSubscriberId());
    }

    public final Cursor getWifiByBssid(String bssid)
    {
        return query("SELECT id, bssid, ssid, public, test_ok FROM wifi WHERE bssid=?", bssid);
    }

    /** The new hotspot's id, or -1. */
    public final int insertWifi(String bssid, String ssid)
    {
        ContentValues values = new ContentValues();
        values.put("bssid", bssid);
        values.put("ssid", ssid);
        values.put("test_ok", "false");
        return (int) getDatabase().insert("wifi", null, values);
    }

    /** A hotspot of that name already tested and found public. */
    public final Cursor getPublicWifiBySsid(String ssid)
    {
        return query("SELECT id, public, test_ok FROM wifi WHERE ssid=? AND public='true' AND test_ok='true' LIMIT 1", ssid);
    }

    public final void updateWifiPublic(int wifiId, boolean isPublic)
    {
        exec("UPDATE wifi SET public=?, test_ok='true' WHERE id=?", Boolean.toString(isPublic), wifiId);
    }

    // ---------------------------------------------------------------- plans

    /** Plans whose period has ended get the end of their next period. */
    public final void refreshPlans(String subscriberId)
    {
        exec("UPDATE plans SET next_end_date=NULL WHERE subscriber_id=? AND obsolete='false' AND next_end_date<=?",
                subscriberId != null ? subscriberId : getStoredSubscriberId(), nowUtc());
        processPlanEndDates();
    }

    /** The next free plan_id, above the legacy ids 1 to 5; -1 when none is left. */
    public final int nextPlanId()
    {
        long top = queryLong("SELECT MAX(plan_id) FROM plans", 0);
        if (top >= Integer.MAX_VALUE)
        {
            return -1;
        }
        return (int) Math.max(top + 1, 6);
    }

    /** A plan the user set up with the same roaming and interval type, or -1. */
    public final int findMobilePlanId(boolean roaming, int intervalType, String subscriberId)
    {
        return (int) queryLong("SELECT plan_id FROM plans WHERE plan_name=? AND subscriber_id=? AND obsolete='false' AND system_added='false' AND interval_type=? ORDER BY plan_id DESC LIMIT 1",
                -1, roaming ? "Mobile-Roam" : "Mobile-Home", subscriberId, intervalType);
    }

    /** The plan that a new one of this roaming replaces, or -1. */
    public final int findMobilePlanIdFallback(boolean roaming, int intervalType, String subscriberId)
    {
        return findPlan(roaming ? "Mobile-Roam" : "Mobile-Home", subscriberId);
    }

    public final CalendarTime getPlanStartDate(String planName, String subscriberId)
    {
        return parseUtc(queryString("SELECT start_date FROM plans WHERE plan_name=? AND subscriber_id=? AND obsolete='false' ORDER BY plan_id DESC LIMIT 1",
                planName, subscriberId));
    }

    /** The start of the current period of the plan of a kind, or null. */
    public final CalendarTime getPairedPlanStart(int planId, String subscriberId)
    {
        Cursor c = query("SELECT start_date, interval_type, interval_hours FROM plans WHERE plan_name=? AND subscriber_id=? AND obsolete='false' ORDER BY plan_id DESC LIMIT 1",
                planNameOf(planId), subscriberId);
        try
        {
            CalendarTime start = c.moveToFirst() ? parseUtc(c.getString(0)) : null;
            return start == null ? null : PlanReader.periodStartOf(start, c.getInt(1), c.getInt(2));
        }
        finally
        {
            c.close();
        }
    }

    public final void clearNextEndDates(String subscriberId)
    {
        exec("UPDATE plans SET next_end_date=NULL WHERE subscriber_id=?", subscriberId);
    }

    /** Sets the end of the current period of each plan that has none. */
    public final void processPlanEndDates()
    {
        Cursor c = query("SELECT plan_id, start_date, interval_type, interval_hours FROM plans WHERE next_end_date IS NULL AND obsolete='false'");
        try
        {
            while (c.moveToNext())
            {
                CalendarTime start = parseUtc(c.getString(1));
                // A repeating interval of zero hours has no end.
                if (start != null && (c.getInt(3) != 0 || c.getInt(2) == 0 || c.getInt(2) == 4))
                {
                    exec("UPDATE plans SET next_end_date=? WHERE plan_id=?", PlanReader.periodEndOf(start, c.getInt(2), c.getInt(3)).format2(), c.getInt(0));
                }
            }
        }
        finally
        {
            c.close();
        }
    }

    public final void markPlanObsolete(SQLiteDatabase database, int planId)
    {
        exec("UPDATE plans SET obsolete='true' WHERE plan_id=?", planId);
    }

    public final void reassignOperatorPlan(SQLiteDatabase database, int oldPlanId, int newPlanId)
    {
        exec("UPDATE operators SET plan_id=? WHERE plan_id=?", newPlanId, oldPlanId);
    }

    /** Aligns the Wi-Fi plan with the home plan or with calendar months, and re-arms its rules. */
    public final void reEvalWifiPlanRules(SQLiteDatabase database, String subscriberId)
    {
        int wifiPlan = findPlan("Wifi", subscriberId);
        if (wifiPlan < 0)
        {
            return;
        }
        Cursor home = getHomePlanDates(subscriberId);
        try
        {
            if (getWifiAlignment().equals("mobile") && home.moveToFirst())
            {
                exec("UPDATE plans SET start_date=?, interval_type=?, interval_hours=?, next_end_date=NULL WHERE plan_id=?",
                        home.getString(0), home.getInt(1), home.getInt(2), wifiPlan);
            }
            else
            {
                CalendarTime start = new CalendarTime(false, true, false);
                start.setDayOfMonth(1);
                start.clearTime();
                start.toUtcOffset();
                exec("UPDATE plans SET start_date=?, interval_type=0, interval_hours=-1, next_end_date=NULL WHERE plan_id=?", start.format2(), wifiPlan);
            }
        }
        finally
        {
            home.close();
        }
        resetRuleExecuted(5, subscriberId);
        processPlanEndDates();
    }

    /** After a plan's dates or limits change, its rules may fire again. */
    public final void reEvalMonthlyPlanRules(String planName, String subscriberId, SQLiteDatabase database)
    {
        int kind = planKindOf(planName);
        if (kind < 0)
        {
            return;
        }
        resetRuleExecuted(kind, subscriberId);
        if (kind == 1 && getWifiAlignment().equals("mobile"))
        {
            reEvalWifiPlanRules(database, subscriberId);
        }
    }

    /** A pay-as-you-go home plan has no billing day for Wi-Fi to follow: Wi-Fi goes back to months. */
    public final void handleMonthlyHomeToPaygChange(SQLiteDatabase database, String subscriberId)
    {
        if (getWifiAlignment().equals("mobile"))
        {
            setContextValue("wifi_alignment", "calender");
            reEvalWifiPlanRules(database, subscriberId);
        }
    }

    /**
     * The offset is the part of the amount the user gave as already used that the engine had not
     * recorded itself between the period start and the date it was given.
     */
    public final void updatePlanOffset(int planId, String subscriberId, String planName)
    {
        Cursor c = query("SELECT start_date, interval_type, interval_hours, data_limit_already_used, data_limit_used_date FROM plans WHERE plan_id=? AND subscriber_id=?",
                planId, subscriberId);
        try
        {
            if (!c.moveToFirst())
            {
                return;
            }
            CalendarTime start = parseUtc(c.getString(0));
            CalendarTime usedDate = parseUtc(c.getString(4));
            if (start == null || usedDate == null)
            {
                return;
            }
            String periodStart = PlanReader.periodStartOf(start, c.getInt(1), c.getInt(2)).format2();
            long recorded = queryLong("SELECT SUM(bytes_ul + bytes_dl) FROM operator_stats AS os JOIN operators AS o ON os.operator_id=o._id"
                    + " WHERE o.plan_id=? AND os.start_time>=? AND os.start_time<?", 0, planId, periodStart, usedDate.format2());
            exec("UPDATE plans SET offset=? WHERE plan_id=?", c.getLong(3) - recorded, planId);
        }
        finally
        {
            c.close();
        }
    }

    private void toggle(String type, int enabled)
    {
        MdmService service = MdmService.getInstance();
        if (service != null)
        {
            service.enqueueIntent(new Intent("com.velnovel.android.mdm.TOGGLE_BUTTON").putExtra("type", type).putExtra("enabled", enabled));
        }
    }

    public final void handleRoamCheckBox(int enabled)
    {
        toggle("widget_roaming", enabled);
    }

    public final void handleWifiCheckBox(int enabled)
    {
        toggle("widget_wifi", enabled);
    }

    public final void handleNotifCheckBox(int enabled)
    {
        toggle("persistent_notification", enabled);
    }

    // ---------------------------------------------------------------- rules

    /**
     * Whether the kernel extension enforces the rules of a plan kind. The extension is a device
     * driver this build has no part of, so the state is only kept here.
     */
    public static void setPlanInterface(int planId, boolean enabled)
    {
        if (planId >= 0 && planId < interfacePlans.length)
        {
            interfacePlans[planId] = enabled;
        }
    }

    public static boolean hasActiveThresholdRule(int planId, String subscriberId)
    {
        return queryLong("SELECT COUNT(*) FROM plan_mode_rules_table WHERE plan_id=? AND subscriber_id=? AND enabled='true' AND hidden='false'",
                0, planId, subscriberId) > 0;
    }

    /** The uids that the app rules of a plan kind watch. */
    public final int[] getAppUids(int planId, String subscriberId)
    {
        Cursor c = query("SELECT DISTINCT uid FROM plan_mode_app_rules_table WHERE plan_id=? AND subscriber_id=? AND enabled='true' AND hidden='false'",
                planId, subscriberId);
        try
        {
            int[] uids = new int[c.getCount()];
            for (int i = 0; c.moveToNext(); i++)
            {
                uids[i] = c.getInt(0);
            }
            return uids;
        }
        finally
        {
            c.close();
        }
    }

    /** Hands the watched uids to the kernel extension (kept here, see setPlanInterface). */
    public final void updateKEUids(int[] uids)
    {
        keUids = uids.clone();
    }

    public final void resetRuleExecuted(int planId, String subscriberId)
    {
        exec("UPDATE plan_mode_rules_table SET executed='false', ts='' WHERE plan_id=? AND subscriber_id=?", planId, subscriberId);
        exec("UPDATE plan_mode_app_rules_table SET executed='false', ts='' WHERE plan_id=? AND subscriber_id=?", planId, subscriberId);
    }

    public final Cursor getPlansForSubscriber(String subscriberId)
    {
        return query("SELECT plan_id, start_date, interval_type, interval_hours, plan_name FROM plans WHERE subscriber_id=? AND obsolete='false' ORDER BY plan_id",
                subscriberId);
    }

    public final Cursor getHomePlanDates(String subscriberId)
    {
        return query("SELECT start_date, interval_type, interval_hours FROM plans WHERE plan_name='Mobile-Home' AND subscriber_id=? AND obsolete='false' ORDER BY plan_id DESC LIMIT 1",
                subscriberId);
    }

    public final Cursor getPlanForOperator(int planId)
    {
        return query("SELECT plan_id, plan_name, data_limit, offset, start_date, interval_type, interval_hours, system_added FROM plans WHERE plan_id=?", planId);
    }

    /** The armed threshold rules of a plan kind: rule_id, threshold, abs_value, disable_data, interval, _id. */
    public final Cursor getPlanRulesToCheck(int planId, String subscriberId)
    {
        return query("SELECT rule_id, threshold, abs_value, disable_data, interval, _id FROM plan_mode_rules_table"
                + " WHERE plan_id=? AND subscriber_id=? AND trigger=1 AND enabled='true' AND executed='false' AND hidden='false' ORDER BY threshold",
                planId, subscriberId);
    }

    private static long sumOperatorStats(String where, Object... args)
    {
        return queryLong("SELECT SUM(MAX(0, os.bytes_ul) + MAX(0, os.bytes_dl)) FROM operator_stats AS os JOIN operators AS o ON os.operator_id=o._id"
                + " JOIN plans AS p ON o.plan_id=p.plan_id WHERE " + where, 0, args);
    }

    /** Bytes recorded on the plans of that name from start, up to end if given. */
    public final long getPlanUsage(CalendarTime start, String planName, String subscriberId, CalendarTime end)
    {
        return end == null
                ? sumOperatorStats("p.plan_name=? AND p.subscriber_id=? AND os.start_time>=?", planName, subscriberId, utc(start))
                : sumOperatorStats("p.plan_name=? AND p.subscriber_id=? AND os.start_time>=? AND os.start_time<?", planName, subscriberId, utc(start), utc(end));
    }

    /** Bytes recorded on the plans of that name in the current calendar month. */
    public final long getMonthlyUsage(String planName, String subscriberId)
    {
        CalendarTime month = new CalendarTime(false, true, false);
        month.setDayOfMonth(1);
        month.clearTime();
        month.toUtcOffset();
        return getPlanUsage(month, planName, subscriberId, null);
    }

    public final void resetRulesBefore(int planId, String subscriberId, CalendarTime periodStart)
    {
        exec("UPDATE plan_mode_rules_table SET executed='false', ts='' WHERE plan_id=? AND subscriber_id=? AND executed='true' AND (ts IS NULL OR ts<?)",
                planId, subscriberId, utc(periodStart));
    }

    public final void resetNotifExecuted(String subscriberId, CalendarTime periodStart)
    {
        exec("UPDATE operator_notif_table SET executed='false' WHERE subscriber_id=? AND executed='true' AND (ts IS NULL OR ts<?)",
                subscriberId, utc(periodStart));
    }

    /** An amount given as already used before the period started no longer counts. */
    public final void resetPlanDataLimit(int planId, CalendarTime periodStart)
    {
        exec("UPDATE plans SET data_limit_already_used=0, offset=0 WHERE plan_id=? AND data_limit_used_date<?", planId, utc(periodStart));
    }

    public final void updateRuleExecuted(int planId, int ruleId, String subscriberId)
    {
        exec("UPDATE plan_mode_rules_table SET executed='true', ts=? WHERE plan_id=? AND rule_id=? AND subscriber_id=?", nowUtc(), planId, ruleId, subscriberId);
    }

    public final Cursor getUnexecutedNotifRules(String subscriberId)
    {
        return query("SELECT rule_id, enabled, ts FROM operator_notif_table WHERE subscriber_id=? AND enabled='true' AND executed='false' ORDER BY rule_id", subscriberId);
    }

    public final Cursor getNotifRulesExecuted(String subscriberId)
    {
        return query("SELECT rule_id, enabled, ts FROM operator_notif_table WHERE subscriber_id=? AND executed='true' ORDER BY rule_id", subscriberId);
    }

    public final void updateNotifExecuted(SQLiteDatabase database, int ruleId, String subscriberId)
    {
        exec("UPDATE operator_notif_table SET executed='true', ts=? WHERE rule_id=? AND subscriber_id=?", nowUtc(), ruleId, subscriberId);
    }

    /** The app that used the most mobile data since start. */
    public final NamedTotal getTopAppsForMobile(CalendarTime start, String subscriberId)
    {
        NamedTotal top = new NamedTotal();
        Cursor c = query("SELECT pk.app_name, pk.package_name, SUM(MAX(0, a.bytes_ul) + MAX(0, a.bytes_dl)) AS total FROM app_stats AS a"
                + " JOIN operators AS o ON a.operator_id=o._id JOIN plans AS p ON o.plan_id=p.plan_id JOIN packages AS pk ON a.package_id=pk.id"
                + " WHERE p.net_type='mobile' AND p.subscriber_id=? AND a.start_time>=? GROUP BY a.package_id ORDER BY total DESC LIMIT 1",
                subscriberId, utc(start));
        try
        {
            if (c.moveToFirst())
            {
                top.label = c.getString(0);
                top.detail = c.getString(1);
                top.bytes = c.getLong(2);
            }
        }
        finally
        {
            c.close();
        }
        return top;
    }

    /** Bytes the apps used on Wi-Fi since start. */
    public final long getWifiAppUsage(CalendarTime start)
    {
        return queryLong("SELECT SUM(MAX(0, a.bytes_ul) + MAX(0, a.bytes_dl)) FROM app_stats AS a JOIN operators AS o ON a.operator_id=o._id"
                + " JOIN plans AS p ON o.plan_id=p.plan_id WHERE p.net_type='WIFI' AND a.start_time>=?", 0, utc(start));
    }

    /** Day-rollover work: plan periods move on and the rules of a new period are re-armed. */
    public final void onDayRollover(String subscriberId)
    {
        refreshPlans(subscriberId);
        RuleManager.getInstance(context);
        RuleManager.applyRules(subscriberId);
    }

    /** Records where a plan stands at the end of a cycle. */
    public final void processPlan(CalendarTime now, int planId)
    {
        Cursor c = query("SELECT start_date, interval_type, interval_hours, data_limit, offset FROM plans WHERE plan_id=?", planId);
        try
        {
            CalendarTime start = c.moveToFirst() ? parseUtc(c.getString(0)) : null;
            if (start == null)
            {
                return;
            }
            int type = c.getInt(1);
            int hours = c.getInt(2);
            long limit = c.getLong(3);
            long offset = c.getLong(4);
            long consumed = offset + sumOperatorStats("p.plan_id=? AND os.start_time>=?", planId, PlanReader.periodStartOf(start, type, hours).format2());
            long hoursRemain = (PlanReader.periodEndOf(start, type, hours).getEpochMillis() - now.getEpochMillis()) / 3600000L;
            exec("INSERT INTO plan_progress (plan_id, end_time, gmt_offset, hours_remain, bytes_consumed, bytes_remaining, bytes_correction) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    planId, utc(now), CalendarTime.getLocalOffset(), Math.max(0, hoursRemain), consumed, limit == -1 ? -1 : Math.max(0, limit - consumed), offset);
        }
        finally
        {
            c.close();
        }
    }

    // ---------------------------------------------------------------- stats

    private static String hourOf(CalendarTime time)
    {
        CalendarTime hour = new CalendarTime(true, time.getEpochMillis());
        hour.zeroMinuteAndBelow();
        return hour.format2();
    }

    /** _id, bytes_dl and bytes_ul of an operator's hour. */
    public final Cursor getOperatorStats(int operatorId, int netTypeId, int wifiId, CalendarTime hour, int gmtOffset)
    {
        return query("SELECT _id, bytes_dl, bytes_ul FROM operator_stats WHERE operator_id=? AND net_type_id=? AND wifi_id=? AND start_time=?",
                operatorId, netTypeId, wifiId, hourOf(hour));
    }

    /** The raw counters persisted for an interface: bytes_dl, bytes_ul, operator_id. */
    public final Cursor getStatPersist(String ifname, int netTypeId, int wifiId)
    {
        return query("SELECT bytes_dl, bytes_ul, operator_id FROM stat_persist_table WHERE ifname=? AND net_type_id=? AND wifi_id=?", ifname, netTypeId, wifiId);
    }

    public final void updateStatPersist(SQLiteDatabase database, long bytesUl, long bytesDl, String ifname, int operatorId, int netTypeId, int wifiId)
    {
        exec("UPDATE stat_persist_table SET bytes_ul=?, bytes_dl=?, operator_id=?, net_type_id=?, wifi_id=? WHERE ifname=?",
                bytesUl, bytesDl, operatorId, netTypeId, wifiId, ifname);
    }

    public final void resetStatPersist()
    {
        exec("UPDATE stat_persist_table SET bytes_ul=0, bytes_dl=0, operator_id=0");
    }

    /**
     * Writes an operator's totals for the hour of record.range: state is the operator,
     * startIndex the network type, endIndex the Wi-Fi id, durationMillis the bytes down and bytes
     * the bytes up.
     */
    public final void upsertOperatorStats(SQLiteDatabase database, SQLiteStatement insert, SQLiteStatement update, IntervalRecord record,
            Context context, int gmtOffset, boolean sync)
    {
        SQLiteDatabase target = database != null ? database : getDatabase();
        SQLiteStatement inserter = insert != null ? insert : compileOperatorStatsInsert(target);
        SQLiteStatement updater = update != null ? update : compileOperatorStatsUpdate(target);
        String hour = hourOf(record.range);
        String now = nowUtc();
        updater.bindLong(1, record.bytes);
        updater.bindLong(2, record.durationMillis);
        updater.bindLong(3, record.enabled ? 1 : 0);
        updater.bindString(4, now);
        updater.bindLong(5, record.state);
        updater.bindLong(6, record.startIndex);
        updater.bindLong(7, record.endIndex);
        updater.bindString(8, hour);
        if (updater.executeUpdateDelete() == 0)
        {
            inserter.bindLong(1, record.state);
            inserter.bindLong(2, record.startIndex);
            inserter.bindLong(3, record.endIndex);
            inserter.bindString(4, hour);
            inserter.bindLong(5, gmtOffset);
            inserter.bindLong(6, record.bytes);
            inserter.bindLong(7, record.durationMillis);
            inserter.bindLong(8, record.enabled ? 1 : 0);
            inserter.bindString(9, now);
            inserter.executeInsert();
        }
        if (insert == null)
        {
            inserter.close();
        }
        if (update == null)
        {
            updater.close();
        }
    }

    public final void addActivityTrack(int appCount, int operatorId, int netTypeId, String wifiPublic)
    {
        exec("INSERT INTO activity_track (operator_id, start_time, gmt_offset, activity_count, app_count, net_type_id, wifi_id, wifi_public) VALUES (?, ?, ?, 1, ?, ?, ?, ?)",
                operatorId, nowUtc(), CalendarTime.getLocalOffset(), appCount, netTypeId, ContextManager.getActiveWifiId(), wifiPublic);
    }

    // ---------------------------------------------------------------- packages and locations

    private static final String PACKAGE_COLUMNS = "SELECT id, uid, package_name, app_name, version, app_group FROM packages WHERE ";

    private static SQLiteDatabase orDefault(SQLiteDatabase database)
    {
        return database != null ? database : db();
    }

    private static AppRegistry.AppRecord readPackage(SQLiteDatabase database, String where, String... args)
    {
        Cursor c = orDefault(database).rawQuery(PACKAGE_COLUMNS + where + " ORDER BY id LIMIT 1", args);
        try
        {
            if (!c.moveToFirst())
            {
                return null;
            }
            AppRegistry.AppRecord r = AppRegistry.getInstance().new AppRecord();
            r.rowId = c.getInt(0);
            r.uid = c.getInt(1);
            r.packageName = c.getString(2);
            r.label = c.getString(3);
            r.version = c.getString(4);
            r.origin = c.getInt(5);
            return r;
        }
        finally
        {
            c.close();
        }
    }

    /** The stored record of a package under an origin (app_group), or null. */
    public final AppRegistry.AppRecord findPackageByName(String packageName, int origin, SQLiteDatabase database)
    {
        return readPackage(database, "package_name=? AND app_group=?", packageName, Integer.toString(origin));
    }

    /** The writable copy (origin 1) of a record, or null. */
    public final AppRegistry.AppRecord findPackage(AppRegistry.AppRecord record, SQLiteDatabase database)
    {
        return findPackageByName(record.packageName, 1, database);
    }

    public final AppRegistry.AppRecord findPackageById(int rowId, SQLiteDatabase database)
    {
        return readPackage(database, "id=?", Integer.toString(rowId));
    }

    private static ContentValues packageValues(AppRegistry.AppRecord record)
    {
        ContentValues values = new ContentValues();
        values.put("uid", record.uid);
        values.put("package_name", record.packageName);
        values.put("app_name", record.label);
        values.put("version", record.version);
        values.put("app_group", record.origin);
        return values;
    }

    public final void insertPackage(AppRegistry.AppRecord record, SQLiteDatabase database)
    {
        record.rowId = (int) orDefault(database).insert("packages", null, packageValues(record));
    }

    public final void updatePackage(AppRegistry.AppRecord record, SQLiteDatabase database)
    {
        orDefault(database).update("packages", packageValues(record), "id=?", new String[] {Integer.toString(record.rowId)});
    }

    /** The id of the stored location, or -1. */
    public final int findLocationId(int latitudeE6, int longitudeE6, int accuracy)
    {
        return (int) queryLong("SELECT id FROM location WHERE latitude=? AND longitude=? AND granularity=?", -1, latitudeE6, longitudeE6, accuracy);
    }

    public final long insertLocation(LocationFix fix)
    {
        ContentValues values = new ContentValues();
        values.put("latitude", fix.getLatitudeE6());
        values.put("longitude", fix.getLongitudeE6());
        values.put("granularity", fix.getAccuracy());
        return getDatabase().insert("location", null, values);
    }
}
