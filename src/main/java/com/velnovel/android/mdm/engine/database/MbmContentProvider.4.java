package com.velnovel.android.mdm.engine.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.context.AppRegistry;
import com.velnovel.android.mdm.engine.context.ContextManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * A {@link ContentProvider} class to manage all of the {@link SQLiteDatabase} transactions.
 */
public class MbmContentProvider extends ContentProvider
{
    // ========================
    // Member Variables
    // ========================

    /**
     * A flag to indicate if the provider has been initialized
     */
    protected static boolean initialized = false;

    /**
     * The {@link MbmContentProvider} instance.
     */
    private static MbmContentProvider instance = null;

    /**
     * The {@link ContextManager} instance
     */
    private static ContextManager subscriberInfo = null;

    /**
     * {@link DatabaseHelper} to help manage sqlite database
     */
    private static DatabaseHelper databaseHelper = null;

    /**
     * {@link DatabaseManager} used to look up and refresh plans
     */
    private static DatabaseManager planManager = null;

    /**
     * A static {@link UriMatcher} that matches provided content Uris and associates them with a task or an update
     * of the database
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static HashMap<String, String> cacheMap1;
    private static HashMap<String, String> appRuleColumns;
    private static HashMap<String, String> columnTypeMap;
    private static HashMap<String, String> columnDefaultMap;
    private static HashMap<String, String> alertRuleColumns;
    private static HashMap<String, String> alertColumns;
    private static HashMap<String, String> appProjectionMap2;

    // ===============================================================
    // ContentProvider Implementation
    // ===============================================================
    /**
     * This method is used to query data from our {@link MbmContentProvider}
     */
    @Override
    public Cursor query(Uri uri, String[] projection1, String selection, String[] selectionArgs, String sortOrder)
    {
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

        Cursor myCursor1 = null;

        if (MdmService.isServiceRunning() && isInitialized())
        {
            SQLiteQueryBuilder qBuilder1 = new SQLiteQueryBuilder();
            SQLiteDatabase database;
            String subscriberId = ContextManager.getSubscriberId();
            String errString1 = null;
            myCursor1 = null;
            int uriType = uriMatcher.match(uri);
            planManager.refreshPlans(subscriberId);
            switch (uriType)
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
                case 27:
                case 28:
                case 29:
                    // a single context entry, looked up by name
                    qBuilder1.setTables("context_table");
                    qBuilder1.setProjectionMap(cacheMap1);
                    qBuilder1.appendWhere("name=");
                    qBuilder1.appendWhereEscapeString(uri.getPathSegments().get(1));
                    break;
                case 50:
                    try
                    {
                        myCursor1 = queryAppMatch(projection, selection, selectionArgs, sortOrder, subscriberId);
                    }
                    catch (IllegalArgumentException e)
                    {
                        errString1 = e.getMessage();
                    }
                    break;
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
                        myCursor1 = queryAppStats(uriType, uri, projection, selection, selectionArgs, sortOrder,
                                        subscriberId);
                    }
                    catch (IllegalArgumentException e)
                    {
                        errString1 = e.getMessage();
                    }
                    break;
                case 401:
                    qBuilder1.setTables("app_list_table");
                    qBuilder1.setProjectionMap(appProjectionMap2);
                    break;
                case 403:
                    qBuilder1.setTables("app_list_table");
                    qBuilder1.setProjectionMap(appProjectionMap2);
                    qBuilder1.appendWhere("exposed" + "=" + 1);
                    break;
                case 200:
                {
                    int plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
                    qBuilder1.setTables("plan_mode_rules_table");
                    qBuilder1.setProjectionMap(alertRuleColumns);
                    String query = "plan_id=" + plan_id;
                    query += " and hidden='false'";
                    qBuilder1.appendWhere(query);
                    query = " and subscriber_id='" + subscriberId + "'";
                    qBuilder1.appendWhere(query);
                    break;
                }
                case 202:
                {
                    int plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
                    qBuilder1.setTables("plan_mode_app_rules_table");
                    qBuilder1.setProjectionMap(alertColumns);
                    String query = "plan_id=" + plan_id;
                    query += " and hidden='false'";
                    qBuilder1.appendWhere(query);
                    query = " and subscriber_id='" + subscriberId + "'";
                    qBuilder1.appendWhere(query);
                    break;
                }

                case 201:
                {
                    int plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
                    int alert_id = DatabaseManager.adjustOffset(Integer.parseInt(uri.getPathSegments().get(1).trim()),
                                    Integer.parseInt(uri.getPathSegments().get(3)));
                    qBuilder1.setTables("plan_mode_rules_table");
                    qBuilder1.setProjectionMap(alertRuleColumns);
                    String query = "plan_id=" + plan_id;
                    query += " and rule_id='" + alert_id + "'";
                    query += " and hidden='false'";

                    qBuilder1.appendWhere(query);
                    query = " and subscriber_id='" + subscriberId + "'";
                    qBuilder1.appendWhere(query);
                    break;
                }
                case 203:
                {
                    int plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
                    int alert_id = DatabaseManager.adjustOffset(Integer.parseInt(uri.getPathSegments().get(1).trim()),
                                    Integer.parseInt(uri.getPathSegments().get(3)));
                    qBuilder1.setTables("plan_mode_app_rules_table");
                    qBuilder1.setProjectionMap(alertColumns);
                    String query = "plan_id=" + plan_id;
                    query += " and _id='" + alert_id + "'";
                    query += " and hidden='false'";

                    qBuilder1.appendWhere(query);
                    query = " and subscriber_id='" + subscriberId + "'";
                    qBuilder1.appendWhere(query);
                    break;
                }

                case 402:
                    qBuilder1.setTables("app_stats");
                    qBuilder1.setProjectionMap(appProjectionMap2);
                    qBuilder1.appendWhere("_id=");
                    qBuilder1.appendWhereEscapeString(uri.getPathSegments().get(1));
                    break;
                case 101:
                    qBuilder1.setTables("plans");
                    qBuilder1.setProjectionMap(columnTypeMap);
                    break;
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
                        errString1 = e.getMessage();
                        break;
                    }
                    qBuilder1.setTables("plans");
                    qBuilder1.setProjectionMap(columnTypeMap);
                    qBuilder1.appendWhere("plan_id=" + value);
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
                        errString1 = e.getMessage();
                        break;
                    }
                    qBuilder1.setTables("plans");
                    qBuilder1.setProjectionMap(columnTypeMap);
                    qBuilder1.appendWhere("plan_id=" + value);
                    break;
                }

                case 104:
                    qBuilder1.setTables("plans");
                    qBuilder1.setProjectionMap(columnTypeMap);
                    qBuilder1.appendWhere("plan_name=?"
                                    + " AND subscriber_id=?"
                                    + " AND system_added=?");
                    selectionArgs = new String[] {"Mobile-Home", subscriberId, "false"};
                    sortOrder = "plan_id DESC LIMIT 1";
                    break;
                case 105:
                    qBuilder1.setTables("plans");
                    qBuilder1.setProjectionMap(columnTypeMap);
                    qBuilder1.appendWhere("plan_name=?"
                                    + " AND subscriber_id=?"
                                    + " AND system_added=?");
                    selectionArgs = new String[] {"Mobile-Roam", subscriberId, "false"};
                    sortOrder = "plan_id DESC LIMIT 1";
                    break;
                case 106:
                    qBuilder1.setTables("plans");
                    qBuilder1.setProjectionMap(columnTypeMap);
                    qBuilder1.appendWhere("plan_name=?"
                                    + " AND subscriber_id=?"
                                    + " AND system_added=?");
                    selectionArgs = new String[] {"Wifi", subscriberId, "false"};
                    break;
                case 60:
                    qBuilder1.setTables("operators");
                    qBuilder1.setProjectionMap(appRuleColumns);
                    break;
                case 61:
                    qBuilder1.setTables("operators");
                    qBuilder1.setProjectionMap(appRuleColumns);
                    qBuilder1.appendWhere("_id=");
                    qBuilder1.appendWhereEscapeString(uri.getPathSegments().get(1));
                    break;

                case 70: // do nothing
                    break;

                case 1150:
                {
                    int rule_id = Integer.parseInt(selectionArgs[0]);
                    int plan_id = Integer.parseInt(selectionArgs[1]);
                    int interval = Integer.parseInt(selectionArgs[2]);
                    String tempSubId = selectionArgs[3];
                    String setVal = String.format("INSERT INTO plan_mode_rules_table (rule_id,plan_id,trigger,interval,threshold,threshold_type,severity,action,enabled,hidden,owner,executed,ts,offset,subscriber_id,disable_data,abs_value) VALUES ("
                                    + rule_id + ", " + plan_id + ", 1, " + interval
                                    + ", 0, 'mb', 1, 1, 'false', 'false', 'System', 'false', '', 0, ?, 'false', '0 MB')");
                    database = databaseHelper.getWritableDatabase();
                    database.execSQL(setVal, new Object[] {String.valueOf(tempSubId)});

                    break;
                }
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
                    myCursor1 = database.rawQuery(delQuery, new String[] {String.valueOf(tempSubId)});
                    break;
                }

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
                    myCursor1 = database.rawQuery(updateQuery, new String[] {String.valueOf(tempSubId)});
                    break;
                }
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
                    myCursor1 = database.rawQuery(updateQuery, new String[] {String.valueOf(tempSubId)});
                    break;
                }
                case 1153:
                {
                    Boolean enabled = Boolean.parseBoolean(selectionArgs[0]);
                    String tempSubId = selectionArgs[1];

                    String updateQuery;
                    updateQuery = "UPDATE plan_mode_rules_table";
                    updateQuery += " SET enabled='" + enabled + "'";
                    updateQuery += " WHERE subscriber_id=?";
                    database = databaseHelper.getWritableDatabase();
                    myCursor1 = database.rawQuery(updateQuery, new String[] {String.valueOf(tempSubId)});
                    break;
                }
                case 1154:
                {
                    int plan_id = Integer.parseInt(selectionArgs[0]);
                    String tempSubId = selectionArgs[1];
                    String[] subIdArgs = new String[] {String.valueOf(tempSubId)};
                    database = databaseHelper.getReadableDatabase();
                    String selectQuery = "SELECT * FROM plan_mode_rules_table WHERE plan_id=" + plan_id
                                    + " AND subscriber_id=?";
                    myCursor1 = database.rawQuery(selectQuery, subIdArgs);
                    int count = myCursor1.getCount();
                    // rebuild the rule set unless all three rules are present
                    if (count != 3)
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
                        myCursor1 = database.rawQuery(selectQuery, subIdArgs);
                    }
                    break;
                }

                case 1156:
                {
                    String tempSubId = selectionArgs[0];
                    database = databaseHelper.getReadableDatabase();
                    String selectQuery = "SELECT * FROM plan_mode_rules_table WHERE subscriber_id=?"
                                    + " AND executed='true'";
                    myCursor1 = database.rawQuery(selectQuery, new String[] {String.valueOf(tempSubId)});
                    break;
                }
                case 1157:
                {
                    int plan_id = Integer.parseInt(selectionArgs[0]);
                    String tempSubId = selectionArgs[1];
                    database = databaseHelper.getReadableDatabase();
                    String selectQuery = "SELECT * FROM plan_mode_rules_table WHERE plan_id=" + plan_id
                                    + " AND subscriber_id=?" + " AND executed='true'";
                    myCursor1 = database.rawQuery(selectQuery, new String[] {String.valueOf(tempSubId)});
                    break;
                }
                case 1158:
                {
                    int plan_id = Integer.parseInt(selectionArgs[0]);
                    String tempSubId = selectionArgs[1];
                    database = databaseHelper.getWritableDatabase();
                    String selectQuery = "UPDATE plan_mode_rules_table SET executed = 'false' WHERE plan_id = "
                                    + plan_id + " AND subscriber_id = ?";
                    myCursor1 = database.rawQuery(selectQuery, new String[] {String.valueOf(tempSubId)});
                    break;
                }
                case 1160:
                {
                    Boolean enabled = Boolean.parseBoolean(selectionArgs[0]);
                    String tempSubId = selectionArgs[1];

                    String updateQuery;
                    updateQuery = "UPDATE context_table";
                    updateQuery += " SET value='" + enabled + "'";
                    updateQuery += " WHERE name=?";
                    database = databaseHelper.getWritableDatabase();
                    myCursor1 = database.rawQuery(updateQuery, new String[] {"enable_alarms_" + tempSubId});
                    break;
                }

                case 1000:
                    database = databaseHelper.getReadableDatabase();
                    myCursor1 = database.rawQuery(
                                    "SELECT * FROM plans WHERE net_type = 'mobile' AND roam_allowed = 'false' AND obsolete = 'false' AND subscriber_id = '"
                                                    + subscriberId + "'", null);
                    break;
                case 1001:
                    database = databaseHelper.getReadableDatabase();
                    myCursor1 = database.rawQuery(
                                    "SELECT * FROM plans WHERE net_type = 'mobile' AND roam_allowed = 'true' AND obsolete = 'false' AND subscriber_id = '"
                                                    + subscriberId + "'", null);
                    break;
                case 1002:
                    database = databaseHelper.getReadableDatabase();
                    myCursor1 = database.rawQuery(
                                    "SELECT * FROM plans WHERE net_type = 'WIFI' AND roam_allowed = 'false' AND obsolete = 'false' AND subscriber_id = '"
                                                    + subscriberId + "'", null);
                    break;
                case 1004:
                {
                    String tempSubId = selectionArgs[0];
                    database = databaseHelper.getReadableDatabase();
                    myCursor1 = database.rawQuery("SELECT * FROM plans WHERE obsolete = 'false' AND subscriber_id = ?",
                                    new String[] {String.valueOf(tempSubId)});
                    break;
                }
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
                    myCursor1 = database.rawQuery(sql,
                                    new String[] {String.valueOf(dateUsed), String.valueOf(startDate)});
                    break;
                }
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
                    myCursor1 = database.rawQuery(sql, null);
                    break;
                }
                case 1010:
                    if (selectionArgs == null)
                    {
                        database = databaseHelper.getReadableDatabase();
                        myCursor1 = database.rawQuery("SELECT _id,name,value FROM context_table", null);
                    }
                    else
                    {
                        database = databaseHelper.getReadableDatabase();
                        myCursor1 = database.rawQuery("SELECT _id,name,value FROM context_table WHERE name =?",
                                        new String[] {String.valueOf(selectionArgs[0])});
                    }
                    break;
                case 1011:
                {
                    String name = selectionArgs[0];
                    String newValue = selectionArgs[1];
                    database = databaseHelper.getWritableDatabase();
                    database.execSQL("UPDATE context_table SET value = ? WHERE name = ?",
                                    new Object[] {String.valueOf(newValue), String.valueOf(name)});
                    myCursor1 = database.rawQuery("SELECT value FROM context_table WHERE name = ?",
                                    new String[] {String.valueOf(name)});
                    break;
                }
                case 1012:
                {
                    String name = selectionArgs[0];
                    String value = selectionArgs[1];
                    database = databaseHelper.getWritableDatabase();
                    database.execSQL("INSERT INTO context_table (name,value) VALUES (?, ?)",
                                    new Object[] {String.valueOf(name), String.valueOf(value)});
                    myCursor1 = database.rawQuery("SELECT _id FROM context_table WHERE name = ?",
                                    new String[] {String.valueOf(name)});
                    break;
                }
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

                    myCursor1 = database.rawQuery(selectionQuery, null);
                    break;
                }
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
                    myCursor1 = database.rawQuery(selectionQuery,
                                    new String[] {String.valueOf(startDateStr), String.valueOf(endDateStr)});
                    break;
                }
                case 1057:
                {
                    String startDateStr = selectionArgs[0];
                    String endDateStr = selectionArgs[1];
                    boolean bUseGeo = Boolean.parseBoolean(selectionArgs[2]);
                    String plans = joinPlanIds(selectionArgs, 3);
                    myCursor1 = databaseHelper.getReadableDatabase().rawQuery(
                                    buildUsageQuery(startDateStr, endDateStr, bUseGeo, "p.plan_id IN (" + plans + ")"),
                                    null);
                    break;
                }
                case 1058:
                {
                    String startDateStr = selectionArgs[0];
                    String endDateStr = selectionArgs[1];
                    boolean bUseGeo = Boolean.parseBoolean(selectionArgs[2]);
                    String whereClause = "ft.operator_id = -1";
                    myCursor1 = databaseHelper.getReadableDatabase().rawQuery(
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
                    myCursor1 = database.rawQuery(selectionQuery,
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
                    myCursor1 = database.rawQuery(selectionQuery,
                                    new String[] {String.valueOf(startDateStr), String.valueOf(endDateStr)});
                    break;
                }
                case 1051:
                {
                    String startDateStr_op = selectionArgs[0];
                    String endDateStr_op = selectionArgs[1];
                    long interval_op = Long.parseLong(selectionArgs[2].trim());
                    String plans_op = joinPlanIds(selectionArgs, 3);
                    // app level stats, grouped by package and ordered by total bytes
                    myCursor1 = databaseHelper.getReadableDatabase().rawQuery(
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
                case 1052:
                {
                    String startDateStr = selectionArgs[0];
                    String endDateStr = selectionArgs[1];
                    String tempSubId = selectionArgs[2];
                    myCursor1 = databaseHelper.getReadableDatabase().rawQuery(
                                    "SELECT strftime(\"%s\", aps.start_time) as starttime,strftime(\"%s\", aps.timestamp) as timestamp,aps.gmt_offset as offset,MAX(0, aps.bytes_ul) as upload, MAX(0, aps.bytes_dl) as download, p.net_type as net,p.roam_allowed as roaming,o.mcc as mcc,o.mnc as mnc,pk.package_name as app FROM app_stats AS aps JOIN operators AS o ON aps.operator_id = o._id JOIN plans AS p ON o.plan_id = p.plan_id JOIN packages AS pk ON aps.package_id = pk.id WHERE p.subscriber_id = ? AND timestamp > ? AND timestamp <= ? AND (upload > 0 OR download > 0) ORDER BY timestamp ASC",
                                    new String[] {String.valueOf(tempSubId), String.valueOf(startDateStr),
                                                    String.valueOf(endDateStr)});
                    break;
                }
                case 1053:
                {
                    database = databaseHelper.getWritableDatabase();
                    database.execSQL("DELETE FROM operator_stats");
                    myCursor1 = database.rawQuery("DELETE FROM app_stats", null);
                    break;
                }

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
                        try
                        {
                            date = sdf.parse(record.get("usageTimestamp"));
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                        Date endDate = new Date(date.getTime() + 3600000L);
                        String startTime = mdmSdf.format(date);
                        String endTime = mdmSdf.format(endDate);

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
                            Log.e("MbmContentProvider", e.getMessage());
                        }
                    }
                    // the last operator lookup is returned
                    myCursor1 = cr;
                    dumpDatabase("qa.db");
                    break;
                }
                case 1101:
                    myCursor1 = databaseHelper.getReadableDatabase().rawQuery("SELECT sdk_version FROM context_table",
                                    null);
                    dumpDatabase("qa");
                    break;
                case 1050:
                {
                    String startDateStr = selectionArgs[0];
                    String endDateStr = selectionArgs[1];
                    long interval = Long.parseLong(selectionArgs[2].trim());
                    String plans = joinPlanIds(selectionArgs, 3);
                    // operator level usage, grouped into buckets of the given interval
                    myCursor1 = databaseHelper.getReadableDatabase().rawQuery(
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
                    errString1 = "Unknown URI " + uri;
                    break;
            }
            if (errString1 != null)
            {
                if (myCursor1 != null && myCursor1.isClosed() == false)
                    myCursor1.close();
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                throw new IllegalArgumentException(errString1);
            }

            // If we had a query and didn't populate the cursor, try the query builder for a hard query
            if (myCursor1 == null)
            {
                myCursor1 = qBuilder1.query(databaseHelper.getReadableDatabase(), projection, selection, selectionArgs,
                                null, null, sortOrder, null);
            }

            // Make sure that potential listeners are getting notified
            myCursor1.setNotificationUri(getContext().getContentResolver(), uri);

            if (myCursor1 != null)
            {
                final int pkgIdx = myCursor1.getColumnIndex("app_package");
                final int nameIdx = myCursor1.getColumnIndex("app_name");
                if (pkgIdx >= 0 && nameIdx >= 0)
                {
                    final AppRegistry ar = AppRegistry.getInstance();
                    myCursor1 = new CursorWrapper(myCursor1)
                    {
                        @Override
                        public String getString(int columnIndex)
                        {
                            String sReturn = super.getString(columnIndex);
                            if (columnIndex == nameIdx)
                            {
                                // prefer the name the registry knows for this package
                                String sOverride = ar.getAppName(super.getString(pkgIdx));
                                if (!TextUtils.isEmpty(sOverride))
                                {
                                    return sOverride;
                                }
                            }
                            return sReturn;
                        }

                    };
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
        return myCursor1;
    }

    /**
     * Joins the numeric plan ids in args, starting at the given index, into a comma separated list.
     */
    private static String joinPlanIds(String[] args, int start)
    {
        StringBuilder sb = new StringBuilder();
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

}
