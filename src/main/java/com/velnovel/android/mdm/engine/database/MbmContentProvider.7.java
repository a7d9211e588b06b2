package com.velnovel.android.mdm.engine.database;

import android.content.ContentProvider;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.velnovel.android.mdm.engine.KEInterface;
import com.velnovel.android.mdm.engine.context.ContextManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

public class MbmContentProvider extends ContentProvider
{   
    protected static boolean initialized = false;
    /**
     * For {@link #instance}
     */
    private static MbmContentProvider instance = null;
    private static ContextManager subscriberInfo = null;
    /**
     * Opens the underlying database.
     */
    private static DatabaseHelper databaseHelper = null;
    private static DatabaseManager planManager = null;
    private static String engineBuildTag = "";
    
    /**
     * A {@link UriMatcher} object.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    private static HashMap<String, String> columnTypeMap;
    private static HashMap<String, String> columnDefaultMap;
    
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
        planManager.refreshPlans(subscriberId);
        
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
                    table = "plan_mode_rules_table";
                    plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
                    where = "plan_id='" + plan_id
                            + "' AND subscriber_id='" + subscriberId
                            + "' AND hidden='false'"
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                    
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
                    
                    if (KEInterface.getInstance().getState() > 0 && ContextManager.getInterfaceCode() == plan_id)
                    {
                        plan_selected = true;
                    }
                    break;
                case 203:
                    plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
                    mode_id = Integer.parseInt(uri.getPathSegments().get(3));
                    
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
            
            count = databaseHelper.getWritableDatabase().delete(table, where, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        }
        
        if (rules == true)
        {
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
            cutoffStart = dateFormat_UTC.parse(start).getTime();
            cutoffEnd = dateFormat_UTC.parse(end).getTime();
        } catch (ParseException e) {
            // An unparsable time leaves its cut-off at 0
        }
            
        // Build column selectors that bound a session by the cut-off times
        String adjustedStart = String.format("(MAX(%d, strftime(\"%%s\", ft.start_time) * 1000))", cutoffStart);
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
        query.append("LEFT JOIN operators AS o ON ft.operator_id = o._id ");
        query.append("LEFT JOIN plans AS p ON o.plan_id = p.plan_id ");
        query.append("LEFT JOIN packages AS pk ON ft.package_id = pk.id ");
        
        // Build out the WHERE clause's time interval
        query.append("WHERE start_time < ");
        query.append(DatabaseUtils.sqlEscapeString(end));
        query.append(" AND end_time > ");
        query.append(DatabaseUtils.sqlEscapeString(start));
        
        // If present, append the entire contents of the WHERE argument
        if (!TextUtils.isEmpty(where)) {
            query.append(" AND ");
            query.append(where);
        }
        
        // Keep only positive durations, ordered by session or grouped by plan and uid
        if (detail) {
            query.append(" AND duration > 0 ORDER BY start_time ASC");
        } else {
            query.append(" GROUP BY plan_id, uid HAVING duration > 0");
        }
        
        // Return this query loaded and ready to go
        String result = query.toString();
        return result;
    }
}
