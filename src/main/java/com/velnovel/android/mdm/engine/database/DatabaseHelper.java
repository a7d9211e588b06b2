/*
 * Creates, seeds and upgrades the app's SQLite database "mbm.db" through Android's
 * SQLiteOpenHelper. onCreate builds every table in its current form and fills context_table with
 * one row per setting name. onUpgrade replays numbered version steps in ascending order, so an old
 * install reaches the same schema step by step. The private static create helpers are shared by
 * both paths, so fresh and upgraded databases get identical table definitions. migrateHourlyStats
 * is a separate pass, run with a DatabaseManager, that moves the old per-day plan and app
 * statistics into operator_stats and app_stats one day per transaction, stores its progress in
 * context_table and reports it through broadcasts. generateGuid builds the device identifier
 * stored when the database is created.
 */
package com.velnovel.android.mdm.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.velnovel.android.mdm.engine.context.AppRegistry;
import com.velnovel.android.mdm.general.PersistentLog;
import com.velnovel.android.mdm.util.CalendarTime;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;

final public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Application context kept for the life of the helper; onUpgrade uses it for the telephony
     * service and GUID generation, and the migration code uses it to send progress and completion
     * broadcasts.
     */
    Context context;
    
    //Upgrade to hourly
    private static final String PLAN_STATS_TABLE = "plan_stats_table";
    /**
     * Name of the old per-day app statistics table that migrateAppStats reads from;
     * migrateHourlyStats drops it, together with the plan statistics table, once every day has
     * been copied.
     */
    private static final String APP_STATS_TABLE = "app_stats_table";
    /**
     * Name of the context_table row that holds how many days the hourly migration has finished, so
     * an interrupted run can resume; -1 means nothing has been migrated yet.
     */
    private static final String UPGRADE_TRACKER_KEY = "upgrade_id_tracker";
        
    /**
     * Constructor
     * @param context call super with parameters
     */
    DatabaseHelper(Context context)
    {
        // Opens "mbm.db" at schema version 66 with the default cursor factory. SQLiteOpenHelper
        // calls onCreate for a new file and onUpgrade when the stored version is lower, so raising
        // this number needs a matching upgrade block and the same change in onCreate.
        super(context, "mbm.db", null, 66);
        this.context = context;
    }
    
    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        //System Context Table
        db.execSQL("CREATE TABLE context_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,name VARCHAR(255),value VARCHAR(255));");
        
        // context_table works as a name/value store that other code reads by name. A fresh install
        // gets all of its rows here, while onUpgrade adds the same names in its version blocks, so
        // a new setting needs an insert both here and in a new upgrade step.
        db.execSQL("insert into context_table(name,value) values ('sdk_version',-1);");
        db.execSQL("insert into context_table(name,value) values ('active_interface',-1);");
        db.execSQL("insert into context_table(name,value) values ('subscriber_id','-1');");
        db.execSQL("insert into context_table(name,value) values ('last_known_subscriber_id','-1');");
        db.execSQL("insert into context_table(name,value) values ('phone_number','-1');");
        db.execSQL("insert into context_table(name,value) values ('mcc','-1');");
        db.execSQL("insert into context_table(name,value) values ('mnc','-1');");
        db.execSQL("insert into context_table(name,value) values ('block_cap',0);");
        db.execSQL("insert into context_table(name,value) values ('shape_cap',0);");
        
        // The alignment setting starts at the literal 'calender'; the upgrade from version 1
        // inserts the same text, so any code comparing against it must use this exact spelling.
        db.execSQL("insert into context_table(name,value) values ('wifi_alignment','calender');");

        db.execSQL("insert into context_table(name,value) values ('engine_build_tag','unknown');");
        db.execSQL("insert into context_table(name,value) values ('roam_check_box_state','0');");
        db.execSQL("insert into context_table(name,value) values ('wifi_check_box_state','1');");
        db.execSQL("insert into context_table(name,value) values ('notif_check_box_state','1');");
        db.execSQL("insert into context_table(name,value) values ('demo_expiry','');");
        db.execSQL("insert into context_table(name,value) values ('highest_uid','-1');");
        db.execSQL("insert into context_table(name,value) values ('licensed','0');");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_checkin','');"); 
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_transmit','');");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_command','');");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_stat_sent','')");
        // The GUID is computed once, when the database file is created, and stays in context_table
        // from then on; it is built from the Android ID followed by the creation time, as
        // generateGuid shows.
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('guid','"+DatabaseHelper.generateGuid(context)+"')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('reporter_enabled','0')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('terms_of_use_accepted','')");
        //rate prompt
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('rate_answered','0')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_rate_ask','')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('num_rate_ask','0')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('outstanding_rate_ask','0')");
        // survey
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('survey_answered','0')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_survey_ask','')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('num_survey_ask','0')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('outstanding_survey_ask','0')");
        // upgrade
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('upgrade_answered','0')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_upgrade_ask','')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('num_upgrade_ask','0')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('outstanding_upgrade_ask','0')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('auto_plan_config_sim','0')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('roaming_fudge','0')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('restore_other','0')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('device_id','-1')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('enable_facetime','1')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('status_icon','0')");
        
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('device_imei','-1')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('device_wifi_mac_addr','-1')");
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('device_android_id','-1')");
        
        db.execSQL("INSERT INTO context_table(name,value) VALUES ('map_location','1')");
        
        //Battery-related tables
        createBatteryHourly(db);
        // The battery tables are created with IF NOT EXISTS, so these helpers can also run from
        // onUpgrade without failing when the tables are already there.
        createBatteryCurrent(db);

        //Debug Table
        db.execSQL("CREATE TABLE debug (_id INTEGER PRIMARY KEY AUTOINCREMENT,version VARCHAR(16),function_name VARCHAR(64),line_number INTEGER,error_domain INTEGER,error_code INTEGER,error_desc VARCHAR(500),timestamp timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP)");
                
        //Check in Table
        createCheckIn(db);
        
        //NetworkInfo Table
        db.execSQL("CREATE TABLE network_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,mcc_mnc INTEGER,cell_id INTEGER,lac INTEGER,nwk_type INTEGER,lattitude VARCHAR(16),longitude VARCHAR(16),min_rssi INTEGER,ts_min_rssi timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,max_rssi INTEGER,ts_max_rssi timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,min_ber INTEGER,ts_min_ber timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,max_ber INTEGER,ts_max_ber timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP)");

        //Create the WiFi table
        createWifi(db);      
                
        //PLANS
        db.execSQL("CREATE TABLE plans (_id INTEGER PRIMARY KEY AUTOINCREMENT, plan_id INTEGER,plan_name VARCHAR(255),data_limit INTEGER,data_limit_already_used INTEGER,data_limit_used_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,roam_allowed BOOLEAN,hidden BOOLEAN,obsolete BOOLEAN,net_type VARCHAR(10),interface VARCHAR(15), start_date timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,interval_type INTEGER,interval_hours INTEGER,system_added BOOLEAN NOT NULL DEFAULT false,sim_mcc INTEGER,sim_mnc INTEGER,subscriber_id VARCHAR(64),phone_number VARCHAR(64),tether_allowed BOOLEAN NOT NULL DEFAULT false,offset INTEGER DEFAULT 0,next_end_date TIMESTAMP)");

        // plan_progress already includes end_time here, which is why the later upgrade step that
        // adds that column only runs for databases that were at version 30 or above.
        createPlanProgress(db);
        
        //OPERATORS
        createOperators(db);
        
        //OPERATOR STATS 
        db.execSQL("CREATE TABLE operator_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, operator_id INTEGER,net_type_id INTEGER,wifi_id INTEGER,start_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,gmt_offset INTEGER DEFAULT 0,bytes_ul INTEGER,bytes_dl INTEGER,active INTEGER, timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        
        //PACKAGES
        createPackages(db);
        
        //APP STATS
        db.execSQL("CREATE TABLE app_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, operator_id INTEGER,net_type_id INTEGER,wifi_id INTEGER,package_id INTEGER,location_id INTEGER,start_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,gmt_offset INTEGER DEFAULT 0,bytes_ul INTEGER,bytes_dl INTEGER,timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,hidden BOOLEAN NOT NULL DEFAULT false)");

        //PLAN RULES
        db.execSQL("CREATE TABLE plan_mode_rules_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, rule_id INTEGER,plan_id INTEGER,trigger INTEGER,interval INTEGER,threshold INTEGER,threshold_type VARCHAR(16),severity INTEGER,action INTEGER,enabled BOOLEAN DEFAULT 'false',hidden BOOLEAN,owner VARCHAR(255),executed BOOLEAN DEFAULT false,ts timestamp,offset INTEGER DEFAULT 0,subscriber_id VARCHAR(64),disable_data BOOLEAN DEFAULT 'false',abs_value VARCHAR(16))");

        //APP RULES
        db.execSQL("CREATE TABLE plan_mode_app_rules_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, plan_id INTEGER,uid INTEGER,trigger INTEGER,interval INTEGER,threshold INTEGER,threshold_type VARCHAR(16),severity INTEGER,action INTEGER,enabled BOOLEAN DEFAULT 'true',hidden BOOLEAN,owner VARCHAR(255),executed BOOLEAN DEFAULT false,ts timestamp,subscriber_id VARCHAR(64))");

        //APP LIST
        db.execSQL("CREATE TABLE app_list_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER,package_name VARCHAR(255),app_name VARCHAR(255),exposed INTEGER DEFAULT 1);");
        
        // app_char_table holds a loop count and a second count per package_id; the same statement
        // is repeated in the upgrade steps that create or rebuild it, so the definitions must be
        // kept identical.
        db.execSQL("CREATE TABLE app_char_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_id INTEGER,loop_count INTEGER,second_count INTEGER )");
        
        //REPORTER TRIGGERS
        createReporterTrigger(db);
        
        //STAT_PERSIST_TABLE
        createStatPersist(db);
        
        //FaceTime TABLE
        createFaceTime(db);        

        //Notification Queue 
        db.execSQL("CREATE TABLE operator_notif_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, rule_id INTEGER,enabled BOOLEAN DEFAULT 'true',executed BOOLEAN DEFAULT false,ts timestamp,subscriber_id VARCHAR(64)  DEFAULT '-1')");

        //EVENTS
        createEvents(db);

        //ACTIVITY TRACK
        createActivityTrack(db);
        
        //LOCATION
        createLocation(db);
        
        // Indexes are built last, once every table they cover exists; each index statement is
        // wrapped on its own, so one that fails does not stop the others.
        createIndexes(db);
    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // One cursor variable is reused by several upgrade blocks below; each block assigns it a
        // new query result.
        Cursor cur = null;
                
        // The blocks below run in ascending version order. Each one is guarded by oldVersion not
        // above the step's start and newVersion at least its end, so an install several versions
        // behind runs every later block in turn. SQLiteOpenHelper wraps this call in one
        // transaction, so an uncaught exception from any statement rolls back all steps and leaves
        // the stored version unchanged.
        if (newVersion > oldVersion)
        {
            // Applies only to a database exactly at version 1; unlike the other steps it uses
            // equality, so it is skipped for every other starting version.
            if (oldVersion==1 && newVersion>=2) 
            { 
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('wifi_alignment','calender')");

                // Three system rules are added for plan 5, differing only in their threshold
                // values 0, 1 and 2, all disabled and not hidden.
                db.execSQL("INSERT INTO plan_mode_rules_table (plan_id,trigger,interval,threshold,threshold_type,severity,action,enabled,hidden,owner) values (5,1,2,0,'mb',1,1, 'false', 'false', 'System')");
                db.execSQL("INSERT INTO plan_mode_rules_table (plan_id,trigger,interval,threshold,threshold_type,severity,action,enabled,hidden,owner) values (5,1,2,1,'mb',1,1, 'false', 'false', 'System')");
                db.execSQL("INSERT INTO plan_mode_rules_table (plan_id,trigger,interval,threshold,threshold_type,severity,action,enabled,hidden,owner) values (5,1,2,2,'mb',1,1, 'false', 'false', 'System')");

                db.execSQL("delete from app_stats_table where plan_id = 5");
                db.execSQL("delete from plan_stats_table where plan_id = 5");
                
            }
            
            //Add the subscriber id to the plan and rule tables and rescale the data limits
            if (oldVersion<=2 && newVersion>=3) 
            {               
                // The subscriber ID from the telephony service tags the existing plans and rules;
                // when it is null or blank the placeholder "0" is used so the column is never left
                // empty.
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String subscriberID = manager.getSubscriberId();
                
                if (subscriberID==null || subscriberID.trim().equalsIgnoreCase(""))
                    subscriberID="0";
                
                //Add the rule_id field
                db.execSQL("ALTER TABLE plan_mode_rules_table ADD COLUMN rule_id INTEGER");
                // Rules of other plans take their _id as rule_id
                db.execSQL("UPDATE plan_mode_rules_table SET rule_id=_id WHERE plan_id!=5");
                // Rules of plan #5 are numbered 1 to 3
                db.execSQL("UPDATE plan_mode_rules_table SET rule_id=(_id%3) WHERE plan_id=5");
                //Set rule id  0 to 3
                db.execSQL("UPDATE plan_mode_rules_table SET rule_id=3 WHERE rule_id=0");
                //Add Sub ID to all tables -- apart from plan_stats_table and app_stats_table
                db.execSQL("ALTER TABLE plan_mode_table ADD COLUMN subscriber_id VARCHAR(64)");
                // The subscriber column is added to the plan table and to both rule tables before
                // any of them is filled, since the UPDATE statements below need it to exist.
                db.execSQL("ALTER TABLE plan_mode_rules_table ADD COLUMN subscriber_id VARCHAR(64)");
                db.execSQL("ALTER TABLE plan_mode_app_rules_table ADD COLUMN subscriber_id VARCHAR(64)"); 
                //Populate subscriber fields
                db.execSQL("UPDATE plan_mode_table SET subscriber_id=? WHERE plan_id!=5", new String[]{subscriberID});
                // Plan 5 and its rules get subscriber '-1' instead of the device subscriber,
                // keeping that plan unbound to any SIM.
                db.execSQL("UPDATE plan_mode_table SET subscriber_id='-1' WHERE plan_id=5");
                db.execSQL("UPDATE plan_mode_rules_table SET subscriber_id=? WHERE plan_id!=5", new String[]{subscriberID});
                db.execSQL("UPDATE plan_mode_rules_table SET subscriber_id='-1' WHERE plan_id=5");
                db.execSQL("UPDATE plan_mode_app_rules_table SET subscriber_id=? WHERE plan_id!=5", new String[]{subscriberID});
                db.execSQL("UPDATE plan_mode_app_rules_table SET subscriber_id='-1' WHERE plan_id=5");
                //Rescale data limit and used values
                db.execSQL("UPDATE plan_mode_table SET data_limit=(data_limit*1024/1000*1024/1000),data_limit_already_used=(data_limit_already_used*1024/1000*1024/1000)");
            }
            
            //version 3 to 4 add app char table
            if (oldVersion<=3 && newVersion>=4) 
            { 
                // Creates the same app_char_table definition used by onCreate; the 25→26 step
                // later drops and recreates it with that definition again.
                db.execSQL("CREATE TABLE app_char_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_id INTEGER,loop_count INTEGER,second_count INTEGER )");
            }

            //version 4 to 5 add licensing = false
            if (oldVersion<=4 && newVersion>=5) 
            { 
                // Each of these single-row steps adds one context_table setting name with its
                // starting value, matching a row that onCreate seeds for new installs.
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('licensed','0')");
            }
            
            //version 5 to 6 add exposed column = true
            if (oldVersion<=5 && newVersion>=6) 
            { 
                db.execSQL("ALTER TABLE app_list_table ADD COLUMN exposed INTEGER DEFAULT 1");
            }

            //version 6 to 7 add reporter tables
            if (oldVersion<=6 && newVersion>=7) 
            { 
                // Adds the reporter bookkeeping rows and a freshly generated GUID, then builds the
                // reporter trigger table through the same helper onCreate uses.
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_transmit','')");
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_command','')");
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_update','')");
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('guid','" + DatabaseHelper.generateGuid(context) + "')");
                createReporterTrigger(db);
            }
            
            //version 7 to 8 
            if (oldVersion<=7 && newVersion>=8) 
            { 
                // Adds the wifi checkbox setting with its starting value '1'.
                db.execSQL("insert into context_table(name,value) values ('wifi_check_box_state','1');");
            }
            
            //version 8 to 9 
            if (oldVersion<=8 && newVersion>=9) 
            { 
                // Adds the demo expiry setting as an empty string.
                db.execSQL("insert into context_table(name,value) values ('demo_expiry','');");
            }
            
            //version 9 to 10 
            if (oldVersion<=9 && newVersion>=10) 
            { 
                // Adds the notification checkbox setting with value '1'; the 17→18 step later
                // forces it to '1' again for installs that were below 18.
                db.execSQL("insert into context_table(name,value) values ('notif_check_box_state','1');");
            }
            //version 10 to 11  Phone Number
            if (oldVersion<=10 && newVersion>=11) 
            { 
                // Adds the phone number setting as '-1'; the 29→30 step later hashes it if it
                // holds a real value.
                db.execSQL("insert into context_table(name,value) values ('phone_number','-1');");
            }
            
            //version 12 to 13  
            if (oldVersion<=12 && newVersion>=13) 
            { 
                // Adds an active column to the old plan statistics table; migrateOperatorStats
                // later copies this column into operator_stats.
                db.execSQL("ALTER TABLE plan_stats_table ADD COLUMN active INTEGER");
            }
            
            //version 13 to 14  
            if (oldVersion<=13 && newVersion>=14) 
            { 
                // Adds the SIM country and network codes as '-1' plus a registered flag; the 34→35
                // step deletes the registered row again.
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('mcc','-1');");
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('mnc','-1');");
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('registered','0');");
            }
         
            // Overwrites whatever value the notification checkbox holds with '1', rather than
            // inserting a row.
            if (oldVersion<=17 && newVersion>=18) 
            { 
                // Default notifications ON
                db.execSQL("UPDATE context_table SET value='1' WHERE name=='notif_check_box_state'");
            }

            // The GMT offset row added here is removed again by the 20→21 step.
            if (oldVersion<=18 && newVersion>=19) 
            { 
                // Default GMT Offset to empty
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('gmt_offset','')");
            }
            
            // Deletes the days_history setting; if no such row exists the DELETE simply changes
            // nothing.
            if (oldVersion<=19 && newVersion>=20) 
            { 
                // Remove Days history setting
                db.execSQL("DELETE FROM context_table WHERE name='days_history'");
            }
            
            if (oldVersion<=20 && newVersion>=21) 
            { 
                // Adds a phone number column to the old plan table before that table's data is
                // imported in the 29→30 step.
                db.execSQL("ALTER TABLE plan_mode_table ADD COLUMN phone_number VARCHAR(24)");

                // IF EXISTS keeps these drops from failing when the reporter tables are absent.
                db.execSQL("DROP TABLE IF EXISTS plan_stats_reporter_table");
                db.execSQL("DROP TABLE IF EXISTS app_stats_reporter_table");
                db.execSQL("DELETE FROM context_table WHERE name='gmt_offset'");
                db.execSQL("DELETE FROM context_table WHERE name='last_update'");
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_stat_sent','')");
                // The hourly migration tracker starts at '-1', which migrateHourlyStats reads as
                // no days migrated yet.
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('upgrade_id_tracker','-1')");
                // Empties the transmit and command timestamps so the reporter starts from a blank
                // state after this step.
                db.execSQL("UPDATE context_table SET value='' WHERE name='last_transmit'");
                db.execSQL("UPDATE context_table SET value='' WHERE name='last_command'"); 
            }

            //version 23 to 24
            if (oldVersion<=23 && newVersion>=24) 
            { 
                // Adds the active interface setting with the numeric value -1.
                db.execSQL("insert into context_table(name,value) values ('active_interface',-1);");
            }
            
            //version 25 to 26
            //Recreate the App Characteristics table with a loop count
            //and a second count
            if (oldVersion<=25 && newVersion>=26) 
            { 
                // Drops and rebuilds app_char_table, discarding all of its rows, with the same
                // definition used in onCreate.
                db.execSQL("DROP TABLE IF EXISTS app_char_table");
                db.execSQL("CREATE TABLE app_char_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_id INTEGER,loop_count INTEGER,second_count INTEGER )");
            }
            
            //version 28 to 29
            if (oldVersion<=28 && newVersion>=29) 
            {
                //Add network info table
                db.execSQL("CREATE TABLE network_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,mcc_mnc INTEGER,cell_id INTEGER,lac INTEGER,nwk_type INTEGER,lattitude VARCHAR(16),longitude VARCHAR(16),min_rssi INTEGER,ts_min_rssi timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,max_rssi INTEGER,ts_max_rssi timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,min_ber INTEGER,ts_min_ber timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,max_ber INTEGER,ts_max_ber timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP)");
               
                //Add Notification Queue
                db.execSQL("CREATE TABLE operator_notif_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, rule_id INTEGER,enabled BOOLEAN DEFAULT 'true',executed BOOLEAN DEFAULT false,ts timestamp,subscriber_id VARCHAR(64)  DEFAULT '-1')");
                
                // Builds the events table with the same helper as onCreate, together with the
                // network info and notification queue tables created just above.
                createEvents(db);
                
                //Add auto sim config
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('auto_plan_config_sim','0')");
            }
            
            // version 29 to 30 
            if (oldVersion<=29 && newVersion>=30) 
            {
                //Delete the call log table
                db.execSQL("DROP TABLE IF EXISTS call_log_table");

                //Remove old values
                db.execSQL("DELETE FROM context_table WHERE name=?", new String[]{"active_plan"});
                // These setting names are removed before the new plan and operator tables replace
                // the single old plan table.
                db.execSQL("DELETE FROM context_table WHERE name=?", new String[]{"roaming_state"});
                db.execSQL("DELETE FROM context_table WHERE name=?", new String[]{"billing_day"});
                db.execSQL("DELETE FROM context_table WHERE name=?", new String[]{"fudge_mode"});
                db.execSQL("DELETE FROM context_table WHERE name=?", new String[]{"active_home_plan"});
                db.execSQL("DELETE FROM context_table WHERE name=?", new String[]{"active_roam_plan"});

                // Get current Subscriber
                String subscriber = null;
                // The current subscriber ID and phone number are read from context_table so they
                // can be replaced by their hashed forms.
                String subscriberAlt = null;
                // Each query yields the value of the named setting when a row exists; a missing
                // row leaves the variable null and skips its hashing step below.
                cur = db.rawQuery("SELECT value FROM context_table WHERE name=?", new String[]{"subscriber_id"});
                // Only the first matching row is read, so duplicate rows with the same name would
                // not be looked at.
                if (cur != null && cur.moveToFirst())
                {
                    subscriber = cur.getString(0);
                }
                // The cursor variable is reassigned here to the phone number query.
                cur = db.rawQuery("SELECT value FROM context_table WHERE name=?", new String[]{"phone_number"});
                if (cur != null && cur.moveToFirst())
                {
                    subscriberAlt = cur.getString(0);
                }                
                // Hash Active Sub ID
                if (subscriber!=null && !subscriber.equals("-1") && !subscriber.equals("0"))
                {
                    // A subscriber value of null, '-1' or '0' is left as is; any other value is
                    // replaced by DatabaseManager.hashSubscriber of it.
                    db.execSQL("UPDATE context_table SET value=? WHERE name=?", new String[]{DatabaseManager.hashSubscriber(subscriber), "subscriber_id"});
                }
                // Hash Active Phone #
                if (subscriberAlt!=null && !subscriberAlt.equals("-1") && !subscriberAlt.equals("0"))
                {
                    // The phone number is hashed with hashSubscriberAlt, a different function from
                    // the one used for the subscriber ID, under the same '-1' and '0' exclusions.
                    db.execSQL("UPDATE context_table SET value=? WHERE name=?", new String[]{DatabaseManager.hashSubscriberAlt(subscriberAlt), "phone_number"});
                }
                //Create the _new_ packages table
                createPackages(db);

                //Create a new _plans_ table
                db.execSQL("CREATE TABLE plans (_id INTEGER PRIMARY KEY AUTOINCREMENT, plan_id INTEGER,plan_name VARCHAR(255),data_limit INTEGER,data_limit_already_used INTEGER,data_limit_used_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,roam_allowed BOOLEAN,hidden BOOLEAN,obsolete BOOLEAN,net_type VARCHAR(10),interface VARCHAR(15), start_date timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,interval_type INTEGER,interval_hours INTEGER,system_added BOOLEAN NOT NULL DEFAULT false,sim_mcc INTEGER,sim_mnc INTEGER,subscriber_id VARCHAR(64),phone_number VARCHAR(64),tether_allowed BOOLEAN NOT NULL DEFAULT false,offset INTEGER DEFAULT 0,next_end_date TIMESTAMP)");

                // Create plan progress
                createPlanProgress(db);

                //Create a new _ operators_ table
                createOperators(db);

                //Create a new _ operator_stats_ table
                db.execSQL("CREATE TABLE operator_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, operator_id INTEGER,net_type_id INTEGER,wifi_id INTEGER,start_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,gmt_offset INTEGER DEFAULT 0,bytes_ul INTEGER,bytes_dl INTEGER,active INTEGER, timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)");

                // Create new app_stats table
                db.execSQL("CREATE TABLE app_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, operator_id INTEGER,net_type_id INTEGER,wifi_id INTEGER,package_id INTEGER,location_id INTEGER,start_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,gmt_offset INTEGER DEFAULT 0,bytes_ul INTEGER,bytes_dl INTEGER,timestamp TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,hidden BOOLEAN NOT NULL DEFAULT false)");

                //Import the plans from the old plan_mode_table
                importPlans(db);

                //Reset the "hourly progress" record
                db.execSQL("UPDATE context_table SET value='-1' WHERE name='"+UPGRADE_TRACKER_KEY+"'");

                // Delete old plan tables
                db.execSQL("DROP TABLE IF EXISTS plan_mode_table");
            }               
            // 30 to 31
            if (oldVersion <=30 && newVersion >= 31)
            {
               
                // Walks every rule row and hashes its subscriber_id in place, updating by _id.
                cur = db.rawQuery("SELECT _id,subscriber_id FROM plan_mode_rules_table", null);
                if (cur!=null && cur.moveToFirst())
                {
                    // Each row is examined once; the do-while runs only when moveToFirst found at
                    // least one row.
                    do 
                    {						
                        //Hash Active Sub ID
                        String subscriberAlt=cur.getString(1);
                        // Empty values, '-1', '0' and values of 64 characters or more are left as
                        // they are; only shorter real values are hashed, so a value at the
                        // column's 64-character width is not processed again.
                        if (!TextUtils.isEmpty(subscriberAlt) && (subscriberAlt.length()<64) && !subscriberAlt.equals("-1") && !subscriberAlt.equals("0"))
                        {
                            db.execSQL("UPDATE plan_mode_rules_table SET subscriber_id=? WHERE _id=?", new String[]{DatabaseManager.hashSubscriber(subscriberAlt),Integer.toString(cur.getInt(0))});
                        }
                    }
                    while(cur.moveToNext());
                    // The cursor is closed only when it had rows.
                    cur.close();
                }

            } 
            //31 to 32
            if (oldVersion <=31 && newVersion >= 32)
            {
                // Both columns must exist before the loop below fills abs_value and before rules
                // can carry disable_data.
                db.execSQL("ALTER TABLE plan_mode_rules_table ADD COLUMN abs_value VARCHAR(16)");
                db.execSQL("ALTER TABLE plan_mode_rules_table ADD COLUMN disable_data BOOLEAN DEFAULT 'false'");
                //Build Absolute_values                
                String[] selectionArgs = new String[]{"mb"};
                // Selects only rules whose threshold is in megabytes, which are then rewritten as
                // byte counts.
                cur = db.rawQuery("SELECT _id,threshold FROM plan_mode_rules_table WHERE threshold_type=?", selectionArgs); 
                // When no rows match, moveToFirst leaves the cursor after the last row and the
                // loop below does not run.
                cur.moveToFirst();

                while (!cur.isAfterLast())
                {
                    // Each rule keeps its original MB figure as text in abs_value and gets its
                    // threshold in bytes; for example 5 becomes "5 MB" and 5*1024*1024=5242880.
                    long id = cur.getLong(0);
                    long threshold = cur.getLong(1);
                    String absValue = String.valueOf(threshold) + " MB";               
                    
                    ContentValues cv = new ContentValues();
                    cv.put("abs_value", absValue);
                    // The multiplication is on a long, so thresholds up to very large MB values do
                    // not overflow.
                    threshold = threshold * 1024 * 1024;
                    cv.put("threshold", threshold);
                    // Rules with _id 3 or 6 are also reset to disabled, not executed and interval
                    // 1 in the same update.
                    if ( (3L == id) || (6L == id) ) { 
                      cv.put("enabled", "false"); 
                      cv.put("executed", "false"); 
                      cv.put("interval", 1);
                    }
                    // Each row is updated by its own _id, so rules sharing a threshold are not
                    // touched more than once.
                    db.update("plan_mode_rules_table", cv, "_id=?", new String[]{Long.toString(id)});        
                    cur.moveToNext();
                }
                if(cur != null && !cur.isClosed())
                    cur.close();
            }

            //32 to 33
            if (oldVersion <=32 && newVersion >= 33)
            {
                // Creates face_time with its current columns and then all indexes; createIndexes
                // swallows the error for any index that cannot be created.
                createFaceTime(db);
                createIndexes(db);
            }
            //33 to 34
            if (oldVersion <=33 && newVersion >= 34)
           {              
                // The three reporter prompt rows are removed, then the rate and survey prompt
                // settings are inserted with the same defaults onCreate uses.
                db.execSQL("DELETE FROM context_table WHERE name=?", new String[]{"last_reporter_ask"});
                db.execSQL("DELETE FROM context_table WHERE name=?", new String[]{"num_reporter_ask"});
                db.execSQL("DELETE FROM context_table WHERE name=?", new String[]{"outstanding_ask"});  

                // rate prompt
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('rate_answered','0')");
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_rate_ask','')");
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('num_rate_ask','0')");
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('outstanding_rate_ask','0')");
                // Survey
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('survey_answered','0')");
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_survey_ask','')");
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('num_survey_ask','0')");
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('outstanding_survey_ask','0')");         
           }
            //34 to 35 add checkin table
            if (oldVersion <=34 && newVersion >= 35)
            {              
                // Removes the registered flag added in the 13→14 step and creates the check_in
                // table.
                db.execSQL("DELETE FROM context_table WHERE name=?", new String[]{"registered"});                
                createCheckIn(db);
            }
            // 35 to 36 remove browser url table
            if (oldVersion <=35 && newVersion >= 36)
            {
                // IF EXISTS makes both drops succeed whether or not the table is present.
                db.execSQL("DROP TABLE IF EXISTS browser_url");
                db.execSQL("DROP TABLE IF EXISTS browser_url");
            }             
            // 36 to 37
            if (oldVersion <=36 && newVersion >= 37)
            {
                // Drops stat_persist_table with all its counters and recreates it with the three
                // seeded interface rows.
                db.execSQL("DROP TABLE IF EXISTS stat_persist_table");
                createStatPersist(db);
            }
            
            // from 30 to 37 add plan progress end time
            if (oldVersion <= 37 && oldVersion >= 30 && newVersion >= 38)
            {
               // Limited to databases from version 30 up, because for older ones the 29→30 step
               // above has just created plan_progress through createPlanProgress, which already
               // includes end_time.
               db.execSQL("ALTER TABLE plan_progress ADD COLUMN end_time INTEGER");
            }
            
            
            if (oldVersion <= 38 && oldVersion >= 30 && newVersion >= 39)
            {
               // Same reasoning: the plans table created in the 29→30 step already has
               // next_end_date, so only databases that were at 30 or above need the column added.
               db.execSQL("ALTER TABLE plans ADD COLUMN next_end_date TIMESTAMP");
            }

            // version 39 to 40 remove the adv_insertion_status
            if (oldVersion <=39 && newVersion >= 40)
            {
                // Deletes the insertion status setting; an absent row is not an error.
                db.execSQL("DELETE FROM context_table WHERE name=?", new String[]{"adv_insertion_status"});                
            }

            // version 40 to 41 add last_checkin if missing
            if (oldVersion <=40 && newVersion >= 41)
            {
                // Inserts an empty last_checkin row only when none exists, so repeating the step
                // never creates a duplicate name.
                cur = db.rawQuery("SELECT * FROM context_table WHERE name=?", new String[]{"last_checkin"});
                if (cur == null || cur.getCount() <= 0)             
                {
                    db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_checkin','')");

                }
                // The cursor is closed whether or not a row was inserted.
                if(cur != null && !cur.isClosed())
                    cur.close();
                 
            }
            
            //42 to 43 
            if (oldVersion <= 42 && newVersion >= 43)
            {
                
                // Drop the server stats
                db.execSQL("DROP TABLE IF EXISTS server_stats");
                
                // These columns and the start date rewrite apply only to databases above 29; for
                // older ones the plans and operators tables were just created in the 29→30 step
                // with these columns already present.
                if (oldVersion>29)
                {
                    //Complete operators table with roaming override
                    db.execSQL("ALTER TABLE operators ADD COLUMN roaming_override BOOLEAN");

                    //Clear out server stats
                    db.execSQL("DROP TABLE IF EXISTS server_stats");
                    
                    //Modify plans table to add an interval type and hours to it
                    db.execSQL("ALTER TABLE plans ADD COLUMN interval_type INTEGER");
                    // Both interval columns are added before the loop below writes them for every
                    // plan.
                    db.execSQL("ALTER TABLE plans ADD COLUMN interval_hours INTEGER");
                    
                    //Reform the start dates of the plans in case they are in the future
                    cur = db.rawQuery("SELECT plan_id,recurring,start_date,bill_start_day,valid_for_days FROM plans", null);
                    // The current time is taken once and compared against each plan's start date
                    // in the loop.
                    CalendarTime currentTime = new CalendarTime(true,true,false);
                    if (cur!=null && cur.moveToFirst())
                    {
                        // Each plan row gets one UPDATE keyed by plan_id, so two rows sharing a
                        // plan_id would both receive the last values written.
                        do
                        {                       
                            // Boolean.parseBoolean is true only for the text "true" in any case,
                            // so a null or any other text counts as non-recurring.
                            boolean recurring = Boolean.parseBoolean(cur.getString(1));
                            CalendarTime startDate;
                            try
                            {
                                // A start date that cannot be parsed is replaced by the time built
                                // by CalendarTime(true, true, false).
                                startDate = new CalendarTime(true, cur.getString(2), true);
                            }
                            catch (ParseException e)
                            {
                                startDate=new CalendarTime(true,true,false);
                            }
                            
                            //Generate SQL query
                            int planID = cur.getInt(0);
                            // Both interval values start at -1; recurring plans set only the type
                            // and non-recurring plans set only the hours, leaving the other at -1.
                            int intervalType=-1;
                            int intervalHours=-1;
                            if (recurring)
                            {
                                //Month
                                int billStartDay = cur.getInt(3);
                                // A billing day outside 1 to 31, including 0 or a negative value,
                                // falls back to the 1st.
                                if (billStartDay<=0 || billStartDay>31)
                                    billStartDay=1;
                                
                                //Ensure date is in the past!
                                startDate = new CalendarTime(false, startDate.getEpochMillis());
                                // The start is moved to hour 0 before its month is compared with
                                // the current one.
                                startDate.setHourOfDay(0);
                                // If the start falls in the current month and the billing day is
                                // today or later, the start is moved one month back so the
                                // computed start is not in the future.
                                if (CalendarTime.isSameMonth(startDate, currentTime) && (billStartDay>=currentTime.getDayOfMonth()))
                                    startDate.addMonths(-1);
                                // Steps back a month at a time until the month has enough days for
                                // the billing day; for example billing day 31 with a 30-day month
                                // moves to the month before. failSafe stops the loop after at most
                                // 13 steps back.
                                int failSafe=0;
                                while (startDate.getMaxDayOfMonth()<billStartDay)
                                {
                                    startDate.addMonths(-1);
                                    if (++failSafe>12)
                                        break;
                                }
                                
                                //Fix day and timezone
                                startDate.setDayOfMonth(billStartDay);
                                // The day is set only after a month long enough was found, then
                                // the time is converted by toUtcOffset before being written.
                                startDate.toUtcOffset();
                                intervalType = 4;
                            }
                            else
                            {
                                // valid_for days
                                int validDays = cur.getInt(4);
                                // A non-recurring plan with no positive number of valid days gets
                                // 30 days, so intervalHours becomes 30*24=720.
                                if (validDays<=0)
                                    validDays=30;
                                
                                // Build hours representation of the interval
                                intervalHours = validDays * 24; 

                                // Just strip off minutes and seconds to normalize it
                                startDate.setMinute(0);
                            }
                            
                            //Execute
                            db.execSQL("UPDATE plans SET start_date=?,interval_type=?,interval_hours=? WHERE plan_id=?", 
                                    new String[] {startDate.format2(),Integer.toString(intervalType),Integer.toString(intervalHours),Integer.toString(planID)});
                        }
                        while(cur.moveToNext());
                    }
                    if(cur != null && !cur.isClosed())
                        cur.close();
                }
                
                /// Add new Wi-Fi plan that is permanent
                CalendarTime startDate = new CalendarTime(false, true, false);
                startDate.setHourOfDay(0);
                startDate.setDayOfMonth(1);
                startDate.toUtcOffset();
                // Holds the 17 values bound to the 17 placeholders of the insert below, in column
                // order.
                String[] insArgs = new String[17];
                // The new plan id is one above the highest existing plan_id; with no plans it is
                // 1.
                int nextPlan=1;
                // Sorting by plan_id descending with LIMIT 1 returns the highest plan id in a
                // single row.
                cur = db.rawQuery("SELECT plan_id FROM plans ORDER BY plan_id DESC LIMIT 1", null);
                if (cur.moveToFirst())
                {
                    nextPlan = cur.getInt(0);
                    // Incrementing is skipped at Integer.MAX_VALUE, where the id would overflow;
                    // the id is then -1 and only logged.
                    if (nextPlan < Integer.MAX_VALUE)
                        ++nextPlan;
                    else
                    {
                        Log.e("DatabaseHelper", "Ran out of PlanIDs");
                        nextPlan = -1;
                    }
                }
                else
                {
                    nextPlan = 1;
                    Log.e("DatabaseHelper", "Next available planId is:" + nextPlan);
                }
                if (cur != null && ! cur.isClosed())
                  cur.close();
                // Any id from 1 to 5, for example 3, is raised to 6, so the Wi-Fi plan never takes
                // an id below 6; -1 is kept as is.
                if (nextPlan!=-1 && nextPlan<6)
                  nextPlan=6;

                // Values in order: id, name, no limit (-1), no usage (-1), roaming allowed, not
                // hidden, not obsolete, WIFI net type, interface, start date, interval type 0,
                // interval hours -1, not system added, and -1 for SIM codes, subscriber and phone
                // number.
                insArgs[0] = Integer.toString(nextPlan);
                insArgs[1] = "Wifi";           
                insArgs[2] = Integer.toString(-1); // No limit
                insArgs[3] = Integer.toString(-1); // No usage
                insArgs[4] = Boolean.toString(true); // Roaming allowed
                insArgs[5] = Boolean.toString(false);  
                insArgs[6] = Boolean.toString(false);  
                insArgs[7] = "WIFI";
                insArgs[8] = "if_wifi";
                insArgs[9] = startDate.format2();
                insArgs[10] = Integer.toString(0);
                insArgs[11] = Integer.toString(-1);
                insArgs[12] = "false";
                insArgs[13] = "-1"; // sim_mcc
                insArgs[14] = "-1"; // sim_mnc
                insArgs[15] = "-1"; // subscriber id
                insArgs[16] = "-1"; // phone number
 
                try
                {
                    // The start date is passed through SQLite's datetime() to store it in that
                    // function's normalized form.
                    db.execSQL("INSERT INTO plans (plan_id,plan_name,data_limit,data_limit_already_used,roam_allowed,hidden,obsolete,net_type,interface,start_date,interval_type,interval_hours,system_added,sim_mcc,sim_mnc,subscriber_id,phone_number) values (?, ?, ?, ?, ?, ?, ?, ?, ?, datetime(?), ?, ?, ?, ?, ?, ?, ?)", insArgs);
                }
                catch (SQLException e)
                {
                    // A failed insert is only logged, so the upgrade continues without the Wi-Fi
                    // plan instead of rolling back.
                    Log.e("DatabaseHelper","Could not insert WIFI Roaming Plan during upgrade: " + e.getMessage()); 
                }                
            }
                    
            //43 to 44
            if (oldVersion <= 43 && newVersion >= 44)
            {
                // Adds the roaming adjustment setting with value '0'.
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('roaming_fudge', '0')");
            }  
            //44 to 45
            if (oldVersion <= 44 && newVersion >= 45)
            {
                // Only databases above 32 had face_time before this point; older ones get it from
                // the 32→33 step with operator_id already included.
                if (oldVersion > 32){
                    db.execSQL("ALTER TABLE face_time ADD COLUMN operator_id INTEGER");
                }
            }                    
                    
            // 45 to 46 add a new Debug table
            if (oldVersion <= 45 && newVersion >= 46)
            {
                //Debug Table
                db.execSQL("CREATE TABLE debug (_id INTEGER PRIMARY KEY AUTOINCREMENT,version VARCHAR(16),function_name VARCHAR(64),line_number INTEGER,error_domain INTEGER,error_code INTEGER,error_desc VARCHAR(500),timestamp timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP)");             
            }                    
            // 46 to 47 add offset field
            if (oldVersion <= 46 && newVersion >= 47)
            {
                // Adds the offset column with default 0, so existing rules read 0 until changed.
                db.execSQL("ALTER TABLE plan_mode_rules_table ADD COLUMN offset INTEGER DEFAULT 0");
                
                // Add a default Last checkin if it is missing
                cur = db.rawQuery("SELECT * FROM context_table WHERE name=?", new String[]{"last_checkin"});
                if (cur == null || cur.getCount() <= 0)             
                {          
                    db.execSQL("INSERT INTO context_table(name,value) VALUES (?, ?)",new String[]{"last_checkin", ""});
                }     
            }     
            // 47 to 48 default restore_other to 0
            if (oldVersion <= 47 && newVersion >= 48)
            {
                // Adds the restore setting with value '0'.
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('restore_other','0')");
            }
            
            // 48 to 49 Create Activity Track Table
            if (oldVersion <= 48 && newVersion >= 49)
            {
                // The activity_track table created here already has net_type_id, wifi_id and
                // wifi_public, which is why the later steps add those columns only for databases
                // at 49 or above.
                createActivityTrack(db);
            }
            
            // 49 to 50 Create Upgrade
            if (oldVersion <= 49 && newVersion >= 50)
            {
                //upgrade
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('upgrade_answered','0')");
                // The four upgrade prompt rows match the ones seeded in onCreate.
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('last_upgrade_ask','')");
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('num_upgrade_ask','0')");
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('outstanding_upgrade_ask','0')");                   
            }
            
            // 50 to 51 Add Context Items
            if (oldVersion <= 50 && newVersion >=  51 )
            {
                // Adds the device ID setting as '-1'.
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('device_id','-1')");
            }
                        
            // 51 to 52 Add Context Items
            if (oldVersion <= 51 && newVersion >= 52 )
            {
                // Adds the FaceTime setting as '1'; the 55→56 step sets it to '1' again.
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('enable_facetime','1')");
            }
                        
            // 52 to 53 Add Context Items
            if (oldVersion <= 52 && newVersion >= 53 )
            {
                // Adds the status icon setting as '0'.
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('status_icon','0')");   
            }

            // 53 to 54
            // App_Groups
            if (oldVersion >=  30 && oldVersion <= 53 && newVersion >=  54)
            {
                // Only databases at 30 or above have a packages table without app_group; the 29→30
                // step creates it with the column.
                db.execSQL("ALTER TABLE packages ADD COLUMN app_group INTEGER DEFAULT 0");              
            }
            
            // 54 to 55 Add idx on Packages
            if (oldVersion >=  33 && oldVersion <= 54 && newVersion >=  55)
            {
                try
                {
                  // The index may already exist from createIndexes in the 32→33 step, so a failure
                  // is caught and ignored rather than stopping the upgrade.
                  db.execSQL("CREATE INDEX packages_package_id_idx ON packages (id)"); 
                } 
                catch (Exception ingore) {};               
            } 
            
            // 55 to 56 Put system.media as app-group 1
            if (oldVersion <= 55 && newVersion >=  56)
            {
                try
                {
                  // Puts the package named "system.media" into app group 1 and turns the FaceTime
                  // setting on; any error from either statement is swallowed.
                  db.execSQL("UPDATE packages SET app_group=? WHERE package_name=?", new Object[]{Integer.valueOf(1), "system.media"});
                  //enable facetime
                  db.execSQL("UPDATE context_table SET value='1' WHERE name='enable_facetime'"); 
                }
                catch (Exception ingore) {};                 
            } 
          
            //57 to 58 create battery tables
            if (oldVersion <= 57 && newVersion >= 58)
            {
             
                // Add the new battery tables
                createBatteryHourly(db);
                // Both battery helpers use IF NOT EXISTS, so this step is harmless if the tables
                // already exist.
                createBatteryCurrent(db);
                
            }
            
            // 58->59 Add Wifi support
            if (oldVersion <= 58 && newVersion >= 59) {
                // Creates the wifi table with ssid and test_ok already present, then its BSSID
                // index, whose failure is ignored.
                createWifi(db);
                try { db.execSQL("CREATE INDEX wifi_bssid_idx ON wifi (bssid)"); } catch (Exception i) { }
                
                // from Stats_Persist -> Add network id and wifi id and default to 0
                if (oldVersion >= 37) {
                    // Databases below 37 get stat_persist_table from the 36→37 step with these
                    // columns, so only those at 37 or above need them added and zeroed.
                    db.execSQL("ALTER TABLE stat_persist_table ADD COLUMN net_type_id INTEGER");
                    db.execSQL("ALTER TABLE stat_persist_table ADD COLUMN wifi_id INTEGER");
                    db.execSQL("UPDATE stat_persist_table SET net_type_id=?", new String[]{"0"});
                    db.execSQL("UPDATE stat_persist_table SET wifi_id=?", new String[]{"0"});
                }
                
                // from 30 -> OperatorStats + AppStats
                if (oldVersion >= 30) {
                    // The stats tables created in the 29→30 step already include these columns, so
                    // only databases at 30 or above need them added here.
                    db.execSQL("ALTER TABLE operator_stats ADD COLUMN net_type_id INTEGER");
                    db.execSQL("ALTER TABLE operator_stats ADD COLUMN wifi_id INTEGER");
                    
                    db.execSQL("ALTER TABLE app_stats ADD COLUMN net_type_id INTEGER");
                    db.execSQL("ALTER TABLE app_stats ADD COLUMN wifi_id INTEGER");                                                                        
                }
            }
            
            // 59 -> 60 Add network type and wifi id to the activity track
            if (oldVersion <= 59 && newVersion >= 60 ) {
                // The columns are added only if activity_track existed before this step; the 48→49
                // step creates it with them.
                if (oldVersion >= 49 ) {
                    db.execSQL("ALTER TABLE activity_track ADD COLUMN net_type_id INTEGER");
                    db.execSQL("ALTER TABLE activity_track ADD COLUMN wifi_id INTEGER");
                } 
            }
                 
            // 60 -> 61 add test_ok to the wifi table
            if (oldVersion <= 60 && newVersion >= 61 && oldVersion >= 59) {
                // Runs only when the wifi table predates this step and was created without test_ok
                // at that point, that is for old versions 59 and 60.
                db.execSQL("ALTER TABLE wifi ADD COLUMN test_ok BOOLEAN");
            }
            // 61-> 62
            if (oldVersion <= 61 && newVersion >= 62 ) {
                // Every wifi row is removed before ssid is added, so old BSSID rows without an
                // SSID do not remain.
                db.execSQL("DELETE FROM  wifi");
                // The ssid column is added only when the wifi table existed before the 58→59 step,
                // which creates it with ssid already present.
                if (oldVersion >= 59 ){
                    db.execSQL("ALTER TABLE wifi ADD COLUMN ssid VARCHAR(128)"); 
                }
                if (oldVersion >= 49) {
                    db.execSQL("ALTER TABLE activity_track ADD COLUMN wifi_public BOOLEAN");
                }
            }
            // 62 -> 63 Insert a default entry in the wifi table
            if (oldVersion <= 62 && newVersion >= 63) {
                // Inserts one default wifi row and uses its new id to tag existing statistics.
                ContentValues values = new ContentValues();
                values.put("bssid", "00:00:00:00:00:00");
                values.put("ssid", "mdm_default");
                values.put("public", "false");
                values.put("test_ok", "false");
                // SQLiteDatabase.insert returns the new row id, or -1 on error, cast here to int.
                int wifi_id = (int) db.insert("wifi", null, values);                
                // Statistics from operators whose plan is of net type WIFI get the default wifi
                // id; those on "mobile" plans get -1.
                db.execSQL("UPDATE app_stats SET wifi_id=? WHERE operator_id IN ( SELECT operators._id FROM operators JOIN plans ON plans.plan_id=operators.plan_id WHERE net_type=?)", new String[]{Integer.toString(wifi_id), "WIFI"});
                db.execSQL("UPDATE app_stats SET wifi_id=? WHERE operator_id IN ( SELECT operators._id FROM operators JOIN plans ON plans.plan_id=operators.plan_id WHERE net_type=?)", new String[]{Integer.toString(-1), "mobile"});
                db.execSQL("UPDATE operator_stats SET wifi_id=? WHERE operator_id IN ( SELECT operators._id FROM operators JOIN plans ON plans.plan_id=operators.plan_id WHERE net_type=?)", new String[]{Integer.toString(wifi_id), "WIFI"});
                db.execSQL("UPDATE operator_stats SET wifi_id=? WHERE operator_id IN ( SELECT operators._id FROM operators JOIN plans ON plans.plan_id=operators.plan_id WHERE net_type=?)", new String[]{Integer.toString(-1), "mobile"});
                // Activity rows of WIFI operators are marked as not public.
                db.execSQL("UPDATE activity_track SET wifi_public=? WHERE operator_id IN ( SELECT operators._id FROM operators JOIN plans ON plans.plan_id=operators.plan_id WHERE net_type=?)", new String[]{"false", "WIFI"});       
                // All rows in the three statistics tables get net_type_id 0, with no filter.
                String[] sqlArgs = new String[]{Integer.toString(0)};
                db.execSQL("UPDATE app_stats SET net_type_id=?", sqlArgs);
                db.execSQL("UPDATE operator_stats SET net_type_id=?", sqlArgs);
                db.execSQL("UPDATE activity_track SET net_type_id=?", sqlArgs);
            }
              // Add the device_imei and device_wifi_mac_addr to the device identification information
              if (oldVersion <=63 && newVersion >= 64) {
                  // Adds the IMEI and Wi-Fi MAC address settings as '-1'.
                  db.execSQL("INSERT INTO context_table(name,value) VALUES ('device_imei','-1')");
                  db.execSQL("INSERT INTO context_table(name,value) VALUES ('device_wifi_mac_addr','-1')");
              }
              // Add the android_id to the device identification information
              if (oldVersion <=64 && newVersion >= 65) {
                // Adds the Android ID setting, then copies the current subscriber_id value into a
                // new last_known_subscriber_id row.
                db.execSQL("INSERT INTO context_table(name,value) VALUES ('device_android_id','-1')");
                // The subquery is assembled with String.format and evaluates to the value of the
                // subscriber_id row when the insert runs.
                final String INSERT_LAST_SUBSCRIBER_ID = "INSERT INTO context_table(name,value) VALUES ('last_known_subscriber_id',"
                        + String.format("(SELECT %s FROM %s WHERE %s='%s')", "value", "context_table", "name", "subscriber_id") + ")";
                // A failed copy is only logged, so this step does not roll back the upgrade.
                try {
                    db.execSQL(INSERT_LAST_SUBSCRIBER_ID);
                } catch (Exception e) {
                    Log.e("DatabaseHelper",String.format("<--> [%s]", e.getMessage()));
                }
              }   
              //65 -> 66 add location table
              if (oldVersion <= 65 && newVersion >= 66) {
                  // createLocation uses IF NOT EXISTS, so running it on a database that already
                  // has the table does not fail.
                  createLocation(db);
                  // face_time created in the 32→33 step already has the location columns, so only
                  // databases above 32 need them added.
                  if (oldVersion > 32) {
                      db.execSQL("ALTER TABLE face_time ADD COLUMN start_loc_id INTEGER");
                      db.execSQL("ALTER TABLE face_time ADD COLUMN end_loc_id INTEGER");
                  }
                  // app_stats created in the 29→30 step already has location_id, so only databases
                  // at 30 or above need the column.
                  if (oldVersion >= 30) {
                      db.execSQL("ALTER TABLE app_stats ADD COLUMN location_id INTEGER");
                  }
                  // Adds the map location setting with value '1'.
                  db.execSQL("INSERT INTO context_table(name,value) VALUES ('map_location','1')");
              }
        }
    }
    
    /**
     * Moves the old per-day plan and app statistics into operator_stats and app_stats, working
     * backwards one day at a time from today. It returns false when the old plan statistics table
     * does not exist and true otherwise, including when there are no days to move. Each day runs
     * in its own transaction and the tracker row is updated after it, so a run that stops can
     * resume later from the stored day count.
     */
    protected final boolean migrateHourlyStats(SQLiteDatabase db, DatabaseManager dm) {
        //Make sure the db actually needs upgrading
        Cursor checkCur = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name=?", new String[]{PLAN_STATS_TABLE});
        
        // With no such table in sqlite_master there is nothing to migrate, so the method returns
        // false without touching the tracker.
        if (!checkCur.moveToFirst()) {
            if (!checkCur.isClosed())
                checkCur.close();
            return false;
        }
        
        if (!checkCur.isClosed())
            checkCur.close();
        checkCur = null;
    
        //How many records to clear
        int upgradeProgress = dm.getContextValueInt(UPGRADE_TRACKER_KEY);
        // A stored value of 0 leads to inserting a tracker row holding '-1' while counting
        // continues from 0; a stored -1 is likewise treated as 0 days done; any other value is the
        // number of days already migrated.
        if (0 == upgradeProgress) {
            db.execSQL("INSERT INTO context_table(name,value) VALUES ('"+UPGRADE_TRACKER_KEY+"','-1')");
        } else if (-1 == upgradeProgress) {
            upgradeProgress = 0;
        }
        
        // OUT_OF is the total number of days to walk; with 0 the method returns true at once and
        // the old tables are kept.
        final int OUT_OF = DatabaseHelper.countUpgradeDays(db);
        if (0 == OUT_OF) {
            return true;
        }
        // Sends the starting progress before any day is processed.
        sendUpgradeProgress(upgradeProgress / OUT_OF);
            
        //The dates we are dealing with
        final String gmtOffset = Integer.toString(CalendarTime.getLocalOffset());
        // startDate and endDate bound a one-day window from hour 0 of one day to hour 0 of the
        // next; the old rows are selected with date at or after startDate and before endDate.
        final CalendarTime startDate = new CalendarTime(System.currentTimeMillis());
        startDate.setHourOfDay(0); 
        final CalendarTime endDate = new CalendarTime(System.currentTimeMillis());
        endDate.setHourOfDay(0);
        endDate.addDays(1);
        // actual is noon today after toUtcOffset and is used only to measure how far back the
        // current day is.
        final CalendarTime actual = new CalendarTime(System.currentTimeMillis());
        actual.setHourOfDay(12);
        actual.toUtcOffset();
        // savedEndDate is the time written as start_time and timestamp on every migrated row; it
        // is noon of the day being processed, converted by toUtcOffset, which also returns the
        // offset used below.
        final CalendarTime savedEndDate = new CalendarTime(System.currentTimeMillis());
        //Convert to UTC BEFORE retrieving the local hour
        savedEndDate.setHourOfDay(12);
        int currentOffset = savedEndDate.toUtcOffset();
        
        //This map is for remembering calls to the database that have already been made
        final HashMap<String, String> operIdMap = new HashMap<String, String>();
        
        //Track progress
        int lastProgress = -1;
        // On a resumed run all three dates are moved back by the days already done; for example
        // with 3 days done the first window processed is three days before today.
        int day = upgradeProgress;
        startDate.addDays(-day);
        endDate.addDays(-day);
        savedEndDate.addDays(-day);
                
        // On a resumed run the windows are first moved back by the days already done, as
        // restored from the tracker.
        while (day < OUT_OF) {
            
            // Only the day being processed first on a fresh run may have its saved hour adjusted,
            // and only when CalendarTime((byte)0) reports an hour below 13.
            if (day == 0) {
                CalendarTime first = new CalendarTime((byte)0);
                final int firstHour = first.getHour();
                if (firstHour < 13 && upgradeProgress == 0) {
                    //Determine the hourly offset from the first entry
                    int shift = -currentOffset / 3600;
                    if (firstHour == 0) {
                        savedEndDate.setHourOfDay(shift);
                    } else {
                        savedEndDate.setHourOfDay(firstHour + shift - 1);
                    }
                }
            }
            
            //Nest in a transaction for safety
            db.beginTransaction();
            // The operator and app rows of a day are committed together; if either call throws,
            // endTransaction rolls the day back and the exception leaves the method before the
            // tracker is advanced.
            try {
                //Migrate the stats
                migrateOperatorStats(db, operIdMap, "SELECT net_type,roam_allowed,subscriber_id FROM plans WHERE plan_id=?", "SELECT plan_id FROM plans WHERE net_type=? AND roam_allowed=? AND obsolete=? AND subscriber_id=?", "SELECT _id FROM operators WHERE plan_id=?", "SELECT * FROM " + PLAN_STATS_TABLE + " WHERE date>=DATETIME(?) AND date<DATETIME(?)", "INSERT INTO operator_stats(operator_id, start_time, gmt_offset, bytes_ul, bytes_dl, active, timestamp) VALUES (?, DATETIME(?), ?, ?, ? , ?, DATETIME(?))", startDate, endDate, savedEndDate, gmtOffset);
                migrateAppStats(db, operIdMap, "SELECT net_type,roam_allowed,subscriber_id FROM plans WHERE plan_id=?", "SELECT plan_id FROM plans WHERE net_type=? AND roam_allowed=? AND obsolete=? AND subscriber_id=?", "SELECT _id FROM operators WHERE plan_id=?", "SELECT * FROM " + APP_STATS_TABLE + " WHERE date>=DATETIME(?) AND date<DATETIME(?)", "INSERT INTO app_stats(operator_id, package_id, start_time, gmt_offset, bytes_ul, bytes_dl, timestamp, hidden) VALUES (?, ?, DATETIME(?), ?, ?, ?, DATETIME(?), ?)", startDate, endDate, savedEndDate, gmtOffset);
                // Without this call endTransaction would roll back the day's inserts.
                db.setTransactionSuccessful();
                
            } finally {
                db.endTransaction();
            }
            
            if (day == 0) {
                // After the first day, the saved hour goes back to noon for all remaining days.
                savedEndDate.setHourOfDay(12);
            }
            
            //Update the progress record
            ++upgradeProgress;
            // The count is saved right after the day is committed, so a restart resumes with the
            // next day back.
            dm.setContextIntValue(UPGRADE_TRACKER_KEY, upgradeProgress);
            startDate.addDays(-1);
            endDate.addDays(-1);
            savedEndDate.addDays(-1);
            
            // Percentage of days done; for example 3 of 12 days gives 100*0.25=25.
            int progress = (int)(100.0 * ((double)upgradeProgress / OUT_OF));
            
            //Update the progress dialog
            if (progress > lastProgress) {
                sendUpgradeProgress(progress);
            }
            
            // Progress is broadcast on every day, in addition to the call above when it has grown.
            sendUpgradeProgress(progress);
            
            //Manually tell user of an app stats update (if needed)
            if (actual.hoursBetween(savedEndDate) == 24) {
                //Day
                Intent broadcast = new Intent();
                // An update broadcast is sent when the processed day lies exactly 24 hours or
                // exactly 744 hours (31*24) back from noon today.
                broadcast.setAction("com.velnovel.android.mdm.APP_UPDATE");
                context.sendBroadcast(broadcast);
            } else if (actual.hoursBetween(savedEndDate) == 744) {
                //Month
                Intent broadcast = new Intent();
                broadcast.setAction("com.velnovel.android.mdm.APP_UPDATE");
                context.sendBroadcast(broadcast);
            }
            // The loop ends once day reaches OUT_OF, after every day back to the oldest has been
            // processed.
            ++day;
            lastProgress = progress;
        }
        
        //Save progress
        dm.setContextIntValue(UPGRADE_TRACKER_KEY, upgradeProgress);
        
        //If we get this far, we can safely remove the old data
        db.execSQL("DROP TABLE IF EXISTS " + PLAN_STATS_TABLE);
        // Both old tables are dropped only after the loop completes, so a partly migrated run
        // keeps its source data for the next attempt.
        db.execSQL("DROP TABLE IF EXISTS " + APP_STATS_TABLE);
        
        Intent thread = new Intent();
        // A SHOW_DIALOG broadcast with type "hourly_upgrade_done" reports that the migration
        // finished.
        thread.setAction("com.velnovel.android.mdm.SHOW_DIALOG");
        thread.putExtra("type", "hourly_upgrade_done");
        context.sendBroadcast(thread, null);
        
        return true;
    }
    
    /**
     * Populate operator_stats
     * @param db
     * @param operIdMap
     * @param savedEndDate
     * @param gmtOffset
     * @param startDate
     * @param endDate
     */
    private static void migrateOperatorStats(SQLiteDatabase db, HashMap<String, String> operIdMap, String rawPlanSelect, String planSelect, String oidSelect, String rawStatSelect, String opInsert, CalendarTime startDate, CalendarTime endDate, CalendarTime savedEndDate, String gmtOffset) {
        
        //Pull source stats
        Cursor stsCur = null;
        // Copies one day's rows of the old plan statistics into operator_stats, resolving each
        // row's plan id to an operator id first. Query failures and rows that cannot be resolved
        // or inserted are logged and skipped, so one bad row does not stop the rest.
        String oid;
        
        String[] insArgs;
        
        // Both window bounds are formatted with format2 and bound to the DATETIME(?) placeholders
        // of the stat query.
        String[] statArgs = new String[]{startDate.format2(), endDate.format2()};
        
        try {
            // A failing query is logged and leaves the cursor null, which ends the method below.
            stsCur = db.rawQuery(rawStatSelect, statArgs);
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Query exception:  " + e.getMessage());
        }
        
        if (null == stsCur) {
            return;
        }
        
        // An empty window closes the cursor and returns without inserting anything.
        if (!stsCur.moveToFirst()) {
            stsCur.close();
            return;
        }
        
        //Get column index values
        final int PLAN_ID = stsCur.getColumnIndex("plan_id");
        final int UL = stsCur.getColumnIndex("bytes_ul");
        final int DL = stsCur.getColumnIndex("bytes_dl");
        final int ACTIVE = stsCur.getColumnIndex("active");
        
        // Each old row gives at most one operator_stats row.
        do {
            
            //First, pull proper operator id given the plan id
            oid = findOperatorId(db, stsCur.getString(PLAN_ID), operIdMap,  rawPlanSelect, planSelect, oidSelect);
            // In a do-while, continue jumps to the moveToNext condition, so the row is skipped and
            // the loop goes on.
            if (oid == null) {
                Log.e("DatabaseHelper", "Null operator ID");
                continue;
            }
            
            //Insert into operator_stats
            insArgs = new String[]{oid, savedEndDate.format2(), gmtOffset, stsCur.getString(UL), stsCur.getString(DL), stsCur.getString(ACTIVE), savedEndDate.format2()};
            
            try {
                // Inserts start_time and timestamp from the same savedEndDate value; an
                // SQLException is logged and the row skipped.
                db.execSQL(opInsert, insArgs);
            } catch (SQLException e) {
                Log.e("DatabaseHelper", "Insert exception: " + e.getMessage());
                continue;
            }
            
        } while (stsCur.moveToNext());
        
        // The cursor is closed after the last row on every path that reached the loop.
        stsCur.close();
        
    }
    
    /**
     * Populate app_stats and the packages table
     * @param db
     * @param operIdMap
     * @param rawPlanSelect
     * @param planSelect
     * @param oidSelect
     * @param rawStatSelect
     * @param appInsert
     * @param startDate
     * @param endDate
     * @param savedEndDate
     * @param gmtOffset
     */
    private static void migrateAppStats(SQLiteDatabase db, HashMap<String, String> operIdMap, String rawPlanSelect, String planSelect, String oidSelect, String rawStatSelect, String appInsert, CalendarTime startDate, CalendarTime endDate, CalendarTime savedEndDate, String gmtOffset) {
        
        // Copies one day's rows of the old app statistics into app_stats, resolving both the
        // package and the operator for each row. AppRegistry supplies the package record, whose
        // row id becomes package_id; rows without a package record or operator id are skipped.
        final AppRegistry registry = AppRegistry.getInstance();
        
        //Pull source stats
        Cursor stsCur = null;
        String oid;
        
        String[] insArgs;
        // The same one-day window as the operator migration, bound to the two DATETIME(?)
        // placeholders.
        String[] statArgs = new String[]{startDate.format2(), endDate.format2()};
        
        try {
            stsCur = db.rawQuery(rawStatSelect, statArgs);
        } catch (Exception e) {
            Log.e("DatabaseHelper", "Query exception:  " + e.getMessage());
        }
        
        if (null == stsCur) {
            return;
        }
        
        // An empty window closes the cursor and returns without inserting anything.
        if (!stsCur.moveToFirst()) {
            stsCur.close();
            return;
        }
        
        //Get column index values
        final int PACKAGE_NAME = stsCur.getColumnIndex("package_name");
        // The old table's app_name is used to fill in a package label when the registry only has
        // the package name as label.
        final int APP_NAME = stsCur.getColumnIndex("app_name");
        final int PLAN_ID = stsCur.getColumnIndex("plan_id");
        final int UL = stsCur.getColumnIndex("bytes_ul");
        final int DL = stsCur.getColumnIndex("bytes_dl");
        final int HIDDEN = stsCur.getColumnIndex("hidden");
        
        AppRegistry.AppRecord rec;
        
        // Each old row gives at most one app_stats row.
        do {
            
            //First, get package id
            rec = registry.getRecordInDatabase(stsCur.getString(PACKAGE_NAME), db);
            
            // A row whose package has no registry record is skipped.
            if (null == rec) {
                continue;
            }
            
            // When the stored label is only the package name and the old row has a different app
            // name, that name becomes the label and the record is saved before the insert.
            if (rec.packageName.equals(rec.label)) {
                String label = stsCur.getString(APP_NAME);
                if (!rec.packageName.equals(label)) {
                    rec.label = label;
                    AppRegistry.saveRecord(rec, db);
                }
            }
            
            // The operator lookup is shared with migrateOperatorStats through operIdMap, so a plan
            // resolved for operator stats is not queried again here.
            oid = findOperatorId(db, stsCur.getString(PLAN_ID), operIdMap,  rawPlanSelect, planSelect, oidSelect);
            if (oid == null)
                continue;
            
            //Insert into app_stats
            insArgs = new String[]{oid, Integer.toString(rec.rowId), savedEndDate.format2(),gmtOffset, stsCur.getString(UL), stsCur.getString(DL), savedEndDate.format2(), stsCur.getString(HIDDEN)};            
            
            try {
                // An SQLException is logged and the row skipped; continue goes to the moveToNext
                // condition of the do-while.
                db.execSQL(appInsert, insArgs);
            } catch (SQLException e) {
                Log.e("DatabaseHelper", "Insert exception: " + e.getMessage());
                continue;
            }
            
        } while (stsCur.moveToNext());
        
        stsCur.close();
        
    }
    
    /**
     * Find operator id, may have to populate the hash map
     * @param db
     * @return operator id if found, null if database problems or does not exist
     */
    private static String findOperatorId(SQLiteDatabase db, String rawPlanId, HashMap<String, String> operIdMap, String rawPlanSelect, String planSelect, String oidSelect) {
        // Resolves an old plan id to an operator id in three queries: the plan's net type, roaming
        // flag and subscriber; the non-obsolete plan with those same values; and the first
        // operator of that plan. Only a successful result is cached in operIdMap, so a plan that
        // fails is queried again the next time it appears.
        String rtn = null;
        // A cached plan id returns at once without any query.
        if (operIdMap.containsKey(rawPlanId)) {
            //Easy!
            rtn = operIdMap.get(rawPlanId);
        } else {
            //Go into plan table to get net_type and roam_allowed
            Cursor planCur = null;
            
            String[] rawPlanArgs = new String[]{rawPlanId};
            
            try {
                // A query that throws is logged and leaves the cursor null, which returns null
                // below.
                planCur = db.rawQuery(rawPlanSelect, rawPlanArgs);
            } catch (Exception e) {
                Log.e("DatabaseHelper", "Could not find plan ID " + rawPlanId);
            }
            
            if (null == planCur) {
                Log.e("DatabaseHelper", "NULL, Could not find plan ID " + rawPlanId);
                return rtn;
            }
            
            // No plan with that id means null is returned.
            if (!planCur.moveToFirst()) {
                Log.e("DatabaseHelper", "EMPTY, Could not find plan ID " + rawPlanId);
                planCur.close();
                return rtn;
            }
            
            // The net type and roaming flag are kept for the second query and for its log
            // messages.
            String netType = planCur.getString(0);
            String roamAllowed = planCur.getString(1);
            
            //Now find which plan has the above net_type, roam_allowed, obsolete false
            String[] planArgs = new String[]{netType, roamAllowed, "false", planCur.getString(2)};
            
            // Finds the current replacement plan: for example an obsolete WIFI plan with roaming
            // allowed resolves to the non-obsolete WIFI plan with the same roaming flag and
            // subscriber.
            try {
                planCur = db.rawQuery(planSelect, planArgs);
            } catch (Exception e) {
                Log.e("DatabaseHelper", "Could not find plan type " + netType + ", " + roamAllowed);
            }
            
            if (null == planCur) {
                Log.e("DatabaseHelper", "NULL, Could not find plan type " + netType + ", " + roamAllowed);
                return rtn;
            }
            
            // If no non-obsolete plan matches those values, null is returned.
            if (!planCur.moveToFirst()) {
                Log.e("DatabaseHelper", "EMPTY, Could not find plan type " + netType + ", " + roamAllowed);
                planCur.close();
                return rtn;
            }
            
            // Only the first matching plan is used when several match.
            String activePlan = planCur.getString(0);
            
            //Now find operator(s) with the above plan
            String[] operArgs = new String[]{activePlan};
            
            try {
                planCur = db.rawQuery(oidSelect, operArgs);
            } catch (Exception e) {
                Log.e("DatabaseHelper", "Could not find active plan ID " + activePlan);
            }
            
            if (null == planCur) {
                Log.e("DatabaseHelper", "NULL, Could not find active plan ID " + activePlan);
                return rtn;
            }
            
            // A plan with no operator row also yields null.
            if (!planCur.moveToFirst()) {
                Log.e("DatabaseHelper", "EMPTY, Could not find active plan ID " + activePlan);
                planCur.close();
                return rtn;
            }
            
            //Now pull the operator id!
            rtn = planCur.getString(0);
            
            //Put it in the map
            operIdMap.put(rawPlanId, rtn);
            
            if(planCur != null && !planCur.isClosed())
                planCur.close();
        }
        
        return rtn;
    }
    
    private static int countUpgradeDays(SQLiteDatabase db) {
        // Counts the days the hourly migration must walk: the days between the reference time
        // CalendarTime(false, false, false) and the earliest date in the old plan statistics, plus
        // 2. No result row gives 0 and an unparsable date gives 1.
        int rtn = 0;
        // MIN(date) scans the old table for its earliest date.
        Cursor cur = db.rawQuery("SELECT MIN(date) FROM " + PLAN_STATS_TABLE, null);
        if (!cur.moveToFirst()) {
            cur.close();
            return rtn;
        }
        
        final String first = cur.getString(0);
        cur.close();
        // The reference time is built before parsing the earliest date, which daysBetween then
        // measures against.
        final CalendarTime OLD_EPOCH = new CalendarTime(false, false, false);
        
        CalendarTime check;
        try {
            check = new CalendarTime(false, first, false);
        } catch (ParseException e1) {
            // A date that cannot be parsed counts as a single day, so the migration still runs
            // once.
            return ++rtn;
        }
        
        // The count is raised by 2; for example an earliest date 10 days back gives 12 days to
        // walk.
        return OLD_EPOCH.daysBetween(check) + 2;
    }
    
    private void sendUpgradeProgress(int progress) {
        // Each progress update is a SHOW_DIALOG broadcast of type "hourly_upgrade" carrying the
        // percentage under the extra "percent".
        Intent broadcast = new Intent();
        broadcast.setAction("com.velnovel.android.mdm.SHOW_DIALOG");
        broadcast.putExtra("type", "hourly_upgrade");
        broadcast.putExtra("percent", progress);
        context.sendBroadcast(broadcast, null);
    }

    
/**
 * Description: Creates Operator table
 */
   private static void createOperators(SQLiteDatabase db){
       // operators links a network, given by its country and network codes, name and country, to a
       // plan through plan_id; importPlans fills it from the old plan table.
       db.execSQL("CREATE TABLE operators (_id INTEGER PRIMARY KEY AUTOINCREMENT, mcc INTEGER, mnc INTEGER, network_name VARCHAR(64), network_country VARCHAR(2), plan_id INTEGER, roaming_override BOOLEAN)");
   }
/**
 * Description: Creates Plan_Progress table
 */
 private static void createPlanProgress(SQLiteDatabase db){
     // plan_progress keeps one row per plan period with its end time, hours and bytes remaining;
     // end_time is part of the definition here, which the upgrade steps rely on.
     db.execSQL("CREATE TABLE plan_progress (_id INTEGER PRIMARY KEY AUTOINCREMENT, plan_id INTEGER, end_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,gmt_offset INTEGER DEFAULT 0,hours_remain INTEGER,bytes_consumed INTEGER,bytes_remaining INTEGER,bytes_correction INTEGER)");  
    
 }

/**
 * Shared by onCreate and the 6→7 upgrade step; the table keeps one row per command through its
 * UNIQUE constraint.
 */
private static void createReporterTrigger(SQLiteDatabase db){
    //Reporter Trigger Table
    db.execSQL("CREATE TABLE reporter_trigger_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, command VARCHAR(255),argument VARCHAR(255),date timestamp NOT NULL, UNIQUE ('command'))");
}


/**
 * face_time has no primary key and already includes operator_id and the location columns, so the
 * later upgrade steps only add those columns to older tables.
 */
private static void createFaceTime(SQLiteDatabase db){
    //FaceTime Table
    db.execSQL("CREATE TABLE face_time (operator_id INTEGER, package_id INTEGER, start_time TIMESTAMP, end_time TIMESTAMP, start_loc_id INTEGER, end_loc_id INTEGER, gmt_offset INTEGER, subscriber_id VARCHAR(64))");
}

private static void createLocation(SQLiteDatabase db) {
    // IF NOT EXISTS lets onCreate and the 65→66 step both call this without failing.
    db.execSQL("CREATE TABLE IF NOT EXISTS location (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude INTEGER, longitude INTEGER, granularity INTEGER)");
}

/**
 * Shared by onCreate and the 57→58 step; IF NOT EXISTS keeps a second call from failing.
 */
private static void createBatteryHourly(SQLiteDatabase db){
    //Battery Hourly Table
    db.execSQL("CREATE TABLE IF NOT EXISTS battery_hourly (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_id INTEGER NOT NULL, start_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, gmt_offset INTEGER NOT NULL, duration INTEGER NOT NULL, power_used REAL )");    
}

/**
 * Holds each battery reading with its charge, status and health and the elapsed times since
 * unplugging and charging; the NOT NULL columns must all be supplied on insert.
 */
private static void createBatteryCurrent(SQLiteDatabase db){
    //Battery Current Table
    db.execSQL("CREATE TABLE IF NOT EXISTS battery_current (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_id INTEGER NOT NULL, start_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, gmt_offset INTEGER NOT NULL, power_used REAL, battery_event INTEGER NOT NULL, battery_charge INTEGER NOT NULL, battery_status INTEGER NOT NULL, battery_health INTEGER NOT NULL, realtime_since_unplugged LONG, batt_realtime_since_unplugged LONG, realtime_since_charged LONG, batt_realtime_since_charged LONG )");    
}

private static void createActivityTrack(SQLiteDatabase db){

    // activity_track already includes net_type_id, wifi_id and wifi_public, the columns that later
    // upgrade steps add only to tables created before them.
    db.execSQL("CREATE TABLE activity_track (_id INTEGER PRIMARY KEY AUTOINCREMENT, operator_id INTEGER, start_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, gmt_offset INTEGER, activity_count INTEGER, app_count INTEGER, net_type_id INTEGER, wifi_id INTEGER, wifi_public BOOLEAN)");        
}

private static void createCheckIn(SQLiteDatabase db){
    // check_in keeps a record per check-in with reason, SIM codes, OS version and the subscriber
    // value in subscriber_sha2.
    db.execSQL("CREATE TABLE check_in (_id INTEGER PRIMARY KEY AUTOINCREMENT, time TIMESTAMP NOT NULL, reason INTEGER, sim_mcc INTEGER, sim_mnc INTEGER, os_version VARCHAR(32), subscriber_sha2 VARCHAR(64) )");
}


private static void createEvents(SQLiteDatabase db){
    // The events table's key column is spelled _ID, which SQLite treats the same as _id because
    // column names are not case sensitive.
    db.execSQL("CREATE TABLE events (_ID INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER, owner_id INTEGER, tag_id INTEGER, interface_id INTEGER, timestamp TIMESTAMP NOT NULL, value_1 VARCHAR(255), value_2 VARCHAR(64))");
}


/**
 * Creates the persisted counter table and seeds one zeroed row per interface name, "mobile",
 * "WIFI" and "WiMax"; both onCreate and the 36→37 step rely on these three rows being present.
 */
private static void createStatPersist(SQLiteDatabase db){
    //Stat Persist Table
    db.execSQL("CREATE TABLE stat_persist_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,ifname VARCHAR(28),bytes_dl INTEGER,bytes_ul INTEGER,net_type_id INTEGER,wifi_id INTEGER,operator_id INTEGER)");
    
    //Initialize STAT PERSIST TABLE
    db.execSQL("insert into stat_persist_table (ifname,bytes_dl,bytes_ul,net_type_id,wifi_id,operator_id) values ('mobile',0,0,0,0,0)");
    db.execSQL("insert into stat_persist_table (ifname,bytes_dl,bytes_ul,net_type_id,wifi_id,operator_id) values ('WIFI',0,0,0,0,0)");
    db.execSQL("insert into stat_persist_table (ifname,bytes_dl,bytes_ul,net_type_id,wifi_id,operator_id) values ('WiMax',0,0,0,0,0)");
}

private static void createPackages(SQLiteDatabase db){
    // The key column of packages is named id, not _id; the packages_package_id_idx index and
    // AppRegistry record row ids refer to it.
    db.execSQL("CREATE TABLE packages (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, package_name VARCHAR(255), app_name VARCHAR(255), version VARCHAR(64),app_group INTEGER DEFAULT 0)");    
}

private static void createWifi(SQLiteDatabase db){
    // Wifi Table
    db.execSQL("CREATE TABLE wifi (id INTEGER PRIMARY KEY AUTOINCREMENT, bssid VARCHAR(18), ssid VARCHAR(128), public BOOLEAN, test_ok BOOLEAN)");
}

private static void createIndexes(SQLiteDatabase db) {
    // Each index is created in its own try block, so an index that already exists or whose table
    // is missing is skipped without stopping the rest.
    try { db.execSQL("CREATE INDEX operator_stats_start_time_idx ON operator_stats (start_time)"); } catch (Exception i) { }
    try { db.execSQL("CREATE INDEX app_start_time_idx ON app_stats (start_time)"); } catch (Exception i) { }
    try { db.execSQL("CREATE INDEX packages_package_name_idx ON packages (package_name)"); } catch (Exception i) { }
    // This index is also created by the 54→55 step, which catches the same failure.
    try { db.execSQL("CREATE INDEX packages_package_id_idx ON packages (id)"); } catch (Exception i) { }
    try { db.execSQL("CREATE INDEX face_start_time_idx ON face_time (start_time)"); } catch (Exception i) { }
    try { db.execSQL("CREATE INDEX face_end_time_idx ON face_time (end_time)"); } catch (Exception i) { }
    try { db.execSQL("CREATE INDEX app_char_package_id_idx ON app_char_table (package_id)"); } catch (Exception i) { }
    try { db.execSQL("CREATE INDEX wifi_bssid_idx ON wifi (bssid)"); } catch (Exception i) { }
}

/**
 * Description: Imports the plans of plan_mode_table into the plans and operators tables
 */
private static void importPlans(SQLiteDatabase db){
    // Import Plans
    
    Cursor cur = db.rawQuery("SELECT * FROM plan_mode_table", null);
    
    // Copies every row of the old plan_mode_table into the new plans table, and for each
    // non-obsolete plan adds an operators row built from its operator code. Start dates are
    // normalized the same way as the 42→43 upgrade step, subscriber and phone values are hashed
    // except for plan 5, and an empty old table leaves both new tables empty.
    if (null == cur) {
        PersistentLog.logDebug("DatabaseHelper", "Could not query plans for import");
        return;
    }
    
    // No rows means nothing to import; the method returns without closing the cursor.
    if (!cur.moveToFirst()) {
        PersistentLog.logDebug("DatabaseHelper", "No plans found to import");
        return;
    }
    
    // Column positions are looked up by name, so the import does not depend on the old table's
    // column order.
    final int PLAN_ID_COL = cur.getColumnIndex("plan_id");
    final int PLAN_NAME_COL = cur.getColumnIndex("plan_name");
    final int DATA_LIMIT_COL = cur.getColumnIndex("data_limit");
    final int DATA_USED_COL = cur.getColumnIndex("data_limit_already_used");
    final int USED_DATE_COL = cur.getColumnIndex("data_limit_used_date");
    final int ROAMING_COL = cur.getColumnIndex("roam_allowed");
    final int HIDDEN_COL = cur.getColumnIndex("hidden");
    final int OBSOLETE_COL = cur.getColumnIndex("obsolete");
    final int TYPE_COL = cur.getColumnIndex("net_type");        
    final int OPERATOR_ID_COL = cur.getColumnIndex("oper_id");        
    final int OPERATOR_NAME_COL = cur.getColumnIndex("oper_name");        
    final int COUNTRY_COL = cur.getColumnIndex("oper_country");           
    final int BILL_START_COL = cur.getColumnIndex("bill_start_day");        
    final int INTERFACE_COL = cur.getColumnIndex("interface");         
    final int START_DATE_COL = cur.getColumnIndex("start_date");         
    final int RECURRING_COL = cur.getColumnIndex("recurring");         
    final int VALID_DAYS_COL = cur.getColumnIndex("valid_for_days");         
    final int SYSTEM_ADDED_COL = cur.getColumnIndex("system_added");         
    final int SUB_ID_COL = cur.getColumnIndex("subscriber_id");         
    final int NUM_COL = cur.getColumnIndex("phone_number");         
    
    int planId;
    String planName;
    String dataLimit;
    int dataUsed;
    String usedDate;
    String roaming;
    String hidden;
    String obsolete;
    String type;
    String operId;
    String operName;
    String country;
    int dayOfMonth;
    String interf;     
    String startDate;        
    boolean recurring;
    int validDays;
    String sysAdded;
    String subId;
    String phoneNum;
    
    String mcc;        
    String mnc;                
   
    CalendarTime calendarTime;  
    // The current time is taken once and compared against every plan's start month.
    CalendarTime currentTime = new CalendarTime(true, true, false);
    
    // Each old plan row produces exactly one plans row and at most one operators row.
    do {
        
        planId = cur.getInt(PLAN_ID_COL);
        planName = cur.getString(PLAN_NAME_COL); 
        dataLimit = cur.getString(DATA_LIMIT_COL); 
        dataUsed = cur.getInt(DATA_USED_COL); 
        usedDate = cur.getString(USED_DATE_COL); 
        roaming = cur.getString(ROAMING_COL); 
        hidden = cur.getString(HIDDEN_COL); 
        obsolete = cur.getString(OBSOLETE_COL); 
        type = cur.getString(TYPE_COL);
        operId = cur.getString(OPERATOR_ID_COL);
        operName = cur.getString(OPERATOR_NAME_COL);
        country = cur.getString(COUNTRY_COL);
        dayOfMonth = cur.getInt(BILL_START_COL);
        interf = cur.getString(INTERFACE_COL);         
        startDate = cur.getString(START_DATE_COL);
        // Boolean.parseBoolean is true only for "true" in any case, so null or other text makes
        // the plan non-recurring.
        recurring = Boolean.parseBoolean(cur.getString(RECURRING_COL));
        validDays = cur.getInt(VALID_DAYS_COL);
        sysAdded = cur.getString(SYSTEM_ADDED_COL);
        subId = cur.getString(SUB_ID_COL);
        phoneNum = cur.getString(NUM_COL);        
        
        //Get the (in-plan) start date for the plan
        try {
            // The stored start date is parsed and converted with toUtc; a date that fails to parse
            // is replaced by CalendarTime(true, true, false).
            calendarTime = new CalendarTime(startDate);
            calendarTime.toUtc();
        } catch (ParseException e) {
            calendarTime = new CalendarTime(true, true, false);
        }
        
        //Normalize start date and interval type
        int intervalType;
        int intervalHours;
        // Recurring plans get interval type 4 with -1 hours; others get type -1 with a number of
        // hours.
        if (recurring) {
            //Monthly
            if (dayOfMonth<=0 || dayOfMonth>31)
                dayOfMonth=1;
            
            //Ensure date is in the past!
            calendarTime = new CalendarTime(false, calendarTime.getEpochMillis());
            // The same stepping as the 42→43 upgrade step: hour 0, one month back when the start
            // is in the current month and the billing day is today or later, then back until the
            // month has that many days, at most 13 steps.
            calendarTime.setHourOfDay(0);
            if (CalendarTime.isSameMonth(calendarTime, currentTime) && (dayOfMonth>=currentTime.getDayOfMonth()))
                calendarTime.addMonths(-1);
            int failSafe=0;
            while (calendarTime.getMaxDayOfMonth()<dayOfMonth)
            {
                calendarTime.addMonths(-1);
                if (++failSafe>12)
                    break;
            }
            
            //Fix day and timezone
            calendarTime.setDayOfMonth(dayOfMonth);
            // The day of month is set after the month is found, then the date is converted with
            // toUtcOffset.
            calendarTime.toUtcOffset();
            intervalHours = -1;
            intervalType = 4;
        } else {
            //Daily
            if (validDays<=0)
                validDays=30;
            
            // Just strip off minutes and seconds to normalize it
            calendarTime.setMinute(0);

            // Build hours representation of the interval
            intervalHours = validDays * 24; 
            intervalType = -1;
        }                
        
        //Hash subscriber and number
        if (planId == 5 ) {
            // Plan 5 is stored with '-1' for both subscriber and phone number, so it stays unbound
            // to any SIM.
            subId = phoneNum = "-1";
        } else {
            // Other plans store the hashed subscriber and the phone number hashed with the
            // alternate function, matching how the context values are hashed in the 29→30 step.
            subId = DatabaseManager.hashSubscriber(subId);
            phoneNum = DatabaseManager.hashSubscriberAlt(phoneNum);
        }
        
        //Normalize data used
        if (dataUsed == -1) {
            // A usage of -1 becomes 0 before it is stored both as the used amount and as the
            // offset.
            dataUsed = 0;
        }
        
        // The 20 placeholders take, in order, id, name, limit, used, used date, roaming, hidden,
        // obsolete, type, interface, start date, interval type and hours, system added, SIM codes
        // '-1' and '-1', subscriber, phone, tether 'false' and the offset, which repeats the used
        // amount.
        db.execSQL("INSERT INTO plans(plan_id, plan_name, data_limit, data_limit_already_used, data_limit_used_date, roam_allowed, hidden, obsolete, net_type, interface, start_date, interval_type, interval_hours, system_added, sim_mcc, sim_mnc, subscriber_id, phone_number, tether_allowed, offset) VALUES (?, ?, ?, ?, DATETIME(?), ?, ?, ?, ?, ?, DATETIME(?), ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new String[]{Integer.toString(planId), planName, dataLimit, Integer.toString(dataUsed), usedDate, roaming,
                hidden, obsolete, type, interf, calendarTime.format2(), Integer.toString(intervalType), Integer.toString(intervalHours),
                sysAdded, "-1", "-1", subId, phoneNum, "false", Integer.toString(dataUsed)});

        // Only plans whose obsolete value is exactly "false" get an operators row.
        if (obsolete.equals("false")) {
            
            //The operator id holds the mcc followed by the mnc
            if (!TextUtils.isEmpty(operId) && operId.length() >= 5) {
                // The operator code is split after its third character; for example "12345" gives
                // mcc "123" and mnc "45". A code shorter than 5 characters, or empty, gives "0"
                // for both.
                mcc = operId.substring(0, 3);
                mnc = operId.substring(3, operId.length());
            } else {
                mcc = mnc = "0";                
            }
            
            // The operators row links the network name and country to the plan id just imported.
            db.execSQL("INSERT INTO operators(network_name, network_country, plan_id, mcc, mnc) VALUES (?, ?, ?, ?, ?)",
                    new String[]{operName, country, Integer.toString(planId), mcc, mnc});
        }
        
    } while(cur.moveToNext());
}

/**
 * 
 * Description: generate GUID
 */

public static String generateGuid(Context context){
    // The device identifier is the Android ID left-padded with zeros to at least 16 characters,
    // followed by the current time in milliseconds, also padded to at least 16 digits. A missing
    // Android ID becomes an empty string, so that part is all zeros; for example "abc" becomes
    // "0000000000000abc".
    String id = Settings.Secure.getString(context.getContentResolver(), "android_id");
    if (null != id)
        id = id;
    else
        id = "";

    while (id.length()<16){
        id = "0"+id;
    }
    // The English-locale format without grouping and with at least 16 integer digits produces the
    // time as plain digits; for example 123456789 becomes "0000000123456789".
    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
    nf.setGroupingUsed(false);
    nf.setMinimumIntegerDigits(16);

    String timeStamp = nf.format(System.currentTimeMillis());

    if (null != timeStamp)
        timeStamp = timeStamp;
    else
        timeStamp = "";

    // Pads the time string again to 16 characters in case the formatter returned fewer.
    while (timeStamp.length() < 16) {
        timeStamp = "0" + timeStamp;
    }
        
    // The result is the two padded parts joined, at least 32 characters long.
    return(id+timeStamp);
}

/**
 * Returns the Android ID as read from the secure settings, without the padding that generateGuid
 * adds.
 */
public static String getAndroidId(Context context){
    return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
}
}
