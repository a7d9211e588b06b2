package com.velnovel.android.mdm.engine.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.velnovel.android.mdm.Host;
import com.velnovel.android.mdm.config.StoreConstants;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.context.ContextManager;
import com.velnovel.android.mdm.general.UiConstants;
import com.velnovel.android.mdm.util.CalendarTime;
import com.velnovel.android.mdm.util.PlanStatsReader;
import com.sun.net.httpserver.HttpServer;

import example.vendor.mdmserver.ReportServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class EngineStorageTest
{
    private static final String BASE = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/";
    private ServiceController<MdmService> service;
    private ContentResolver resolver;
    private ReportServer server;

    @Before
    public void startEngine() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Host.connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
        Host.newProcess();
        server = Host.localServer();
        Robolectric.setupContentProvider(MbmContentProvider.class, "com.velnovel.android.mdm.CONTENT_PROVIDER");
        service = Robolectric.buildService(MdmService.class, new Intent("com.velnovel.android.mdm.REGISTER_SERVICE")).create().startCommand(0, 1);
        await(() -> MdmService.isInitialized());
        resolver = app.getContentResolver();
    }

    @After
    public void stopEngine()
    {
        service.destroy();
        server.stop();
        Host.newProcess();
    }

    private static void await(Callable<Boolean> condition) throws Exception
    {
        Host.await(10000, condition);
    }

    private static Uri uri(String path)
    {
        return Uri.parse(BASE + path);
    }

    /** A column of the first row a route gives, or null without rows. */
    private String read(String path, String column, String... args)
    {
        Cursor c = resolver.query(uri(path), null, null, args.length == 0 ? null : args, null);
        try
        {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
        finally
        {
            c.close();
        }
    }

    /** A route whose work is its statement, which the framework's query runs (Robolectric's does not). */
    private void run(String path, String... args)
    {
        Cursor c = resolver.query(uri(path), null, null, args, null);
        c.getCount();
        c.close();
    }

    /** The start of this month in UTC, as the plan routes take dates. */
    private static String monthStart()
    {
        CalendarTime start = new CalendarTime(true, true, false);
        start.setDayOfMonth(1);
        start.clearTime();
        return start.format2();
    }

    private static ContentValues plan(long dataLimit, int intervalType)
    {
        ContentValues plan = new ContentValues();
        plan.put("data_limit", dataLimit);
        plan.put("start_date", monthStart());
        plan.put("interval_type", intervalType);
        plan.put("interval_hours", -1);
        return plan;
    }

    @Test
    public void contextValuesAreCreatedWrittenAndRead()
    {
        assertEquals("1", read("context/sdk_version", "value"));
        assertEquals("0", read("newapi/fetch_preference", "value", "licensed"));
        assertEquals("calender", read("context/wifi_alignment", "value"));
        // The battery route names no table, so it gives no cursor
        assertNull(resolver.query(uri("battery"), null, null, null, null));

        ContentValues mobile = new ContentValues();
        mobile.put("value", "mobile");
        assertEquals(1, resolver.update(uri("context/wifi_alignment"), mobile, null, null));
        assertEquals("mobile", read("context/wifi_alignment", "value"));

        run("newapi/add_preference", "billing_day", "15");
        assertEquals("15", read("context/billing_day", "value"));

        run("newapi/update_preference", "terms_of_use_accepted", "4.2.0");
        assertEquals("4.2.0", read("newapi/fetch_preference", "value", "terms_of_use_accepted"));
    }

    @Test
    public void plansAreInsertedReadUpdatedAndReset()
    {
        resolver.insert(uri("plan_mode/1"), plan(2147483648L, 4));
        resolver.insert(uri("plan_mode/3"), plan(104857600L, 4));
        assertEquals("2147483648", read("plan_mobile", "data_limit"));
        assertEquals("104857600", read("plan_roaming", "data_limit"));
        // The engine keeps the Wi-Fi plan: its plan_mode route creates it when missing
        String wifi = read("plan_mode/5", "plan_id");
        assertEquals(wifi, read("plan_wifi", "plan_id"));
        assertEquals(wifi, read("newapi/fetch_plan/wifi", "plan_id"));

        ContentValues change = plan(3221225472L, 4);
        change.remove("start_date");
        assertEquals(1, resolver.update(uri("plan_mode/1"), change, null, null));
        assertEquals("3221225472", read("plan_mobile", "data_limit"));
        run("newapi/update_plan", wifi, "5368709120", "0", monthStart(), monthStart(), "0", "-1");
        assertEquals("5368709120", read("newapi/fetch_plan/wifi", "data_limit"));

        String roaming = read("newapi/fetch_plan/roaming", "plan_id");
        Cursor reset = resolver.query(uri("newapi/reset_plan"), null, null, new String[] {roaming, "-1", "0", monthStart(), monthStart(), "0", "-1", monthStart()}, null);
        assertTrue(reset.moveToFirst());
        assertEquals("true", reset.getString(reset.getColumnIndex("system_added")));
        reset.close();
        // A reset plan is the engine's placeholder again, which the plan routes leave out
        assertNull(read("plan_roaming", "data_limit"));

        try
        {
            resolver.insert(uri("plan_mode/2"), plan(1L, 4));
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertEquals("Invalid Plan ID:2", e.getMessage());
        }
    }

    private int count(String path, String... args)
    {
        Cursor c = resolver.query(uri(path), null, null, args, null);
        try
        {
            return c.getCount();
        }
        finally
        {
            c.close();
        }
    }

    @Test
    public void alertRulesAreAddedReadUpdatedSwitchedAndRemoved()
    {
        String subscriber = ContextManager.getSubscriberId();
        // The service's first fetch gives the plan its three rules
        assertEquals(3, count("newapi/fetch_alerts", "1", subscriber));
        run("newapi/update_alert", "1", "1", "524288000", "true", "false", subscriber);
        assertEquals("500 MB", read("plan_mode/1/rule/1", "abs_value"));
        assertEquals("true", read("plan_mode/1/rule/1", "enabled"));

        // A rule that fired is armed again when its threshold is raised
        DatabaseManager.getInstance().updateRuleExecuted(1, 1, subscriber);
        assertEquals(1, count("newapi/fetch_all_triggered_alerts_for_plan", "1", subscriber));
        ContentValues raise = new ContentValues();
        raise.put("threshold", 629145600);
        assertEquals(1, resolver.update(uri("plan_mode/1/rule/1"), raise, null, null));
        assertEquals(0, count("newapi/fetch_all_triggered_alerts_for_plan", "1", subscriber));

        run("newapi/enable_disable_alerts", "false", subscriber);
        assertEquals("false", read("plan_mode/1/rule/1", "enabled"));

        run("newapi/remove_alert", "3", "1", subscriber);
        assertNull(read("plan_mode/1/rule/3", "rule_id"));
        run("newapi/add_alert", "3", "1", "1", subscriber);
        assertEquals("1", read("plan_mode/1/rule/3", "interval"));
        assertEquals(1, resolver.delete(uri("plan_mode/1/rule/2"), null, null));
        assertEquals(2, count("plan_mode/1/rules"));

        try
        {
            resolver.insert(uri("plan_mode/1/rules"), new ContentValues());
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertEquals("Trigger type not specified", e.getMessage());
        }
    }

    @Test
    public void usageOfTwoAppsOverTwoDaysIsReadPerPlanAppAndDay() throws Exception
    {
        // The provider's test-data route fetches its rows over HTTP, here from this machine
        String csv = "planModeType,appIdentifier,servingMCC,servingMNC,usageTimestamp,timeZoneOffset,uplinkUsage,downlinkUsage\n"
                + "mobile,1002,310,260,2024/03/01 10:00,0,1000,9000\n"
                + "mobile,1004,310,260,2024/03/01 10:00,0,500,4500\n"
                + "mobile,1002,310,260,2024/03/02 10:00,0,2000,18000\n"
                + "mobile,1004,310,260,2024/03/02 10:00,0,100,900\n";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/usage.csv", exchange -> {
            exchange.sendResponseHeaders(200, csv.length());
            exchange.getResponseBody().write(csv.getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        try
        {
            run("newapi/write_csv_data", "http://127.0.0.1:" + server.getAddress().getPort() + "/usage.csv", "true");
        }
        finally
        {
            server.stop(0);
        }
        String start = "2024-03-01 00:00:00";
        String end = "2024-03-03 00:00:00";
        String home = read("newapi/fetch_plan/mobile", "plan_id");

        assertEquals(36000, PlanStatsReader.getDataSum(resolver, new CalendarTime(true, start, true), new CalendarTime(true, end, true), UiConstants.NetworkType.MOBILE));

        Cursor apps = resolver.query(uri("appstats_home"), new String[] {"package_name", "SUM(bytes_ul)", "SUM(bytes_dl)"}, null, null, "package_name");
        assertEquals(2, apps.getCount());
        apps.moveToFirst();
        assertEquals("com.android.chrome", apps.getString(0));
        assertEquals(3000 + 27000, apps.getLong(1) + apps.getLong(2));
        apps.moveToNext();
        assertEquals("com.facebook.katana", apps.getString(0));
        assertEquals(600 + 5400, apps.getLong(1) + apps.getLong(2));
        apps.close();

        Cursor days = resolver.query(uri("newapi/fetch_bucketed_usage"), null, null, new String[] {start, end, "86400", home}, null);
        assertEquals(2, days.getCount());
        while (days.moveToNext())
        {
            long total = days.getLong(days.getColumnIndex("upload")) + days.getLong(days.getColumnIndex("download"));
            assertEquals(days.getInt(days.getColumnIndex("bucket")) == 0 ? 15000 : 21000, total);
        }
        days.close();

        assertEquals("3600", read("newapi/fetch_total_usage", "upload", start, end, home));
        assertEquals("32400", read("newapi/fetch_total_usage", "download", start, end, home));
    }

    /** Sends a request as the screens do and returns the engine's answer among the given actions. */
    private Intent request(Intent request, String... answers) throws Exception
    {
        Intent[] answer = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                answer[0] = intent;
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : answers)
        {
            filter.addAction(action);
        }
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(receiver, filter);
        app.sendBroadcast(request.putExtra("version", StoreConstants.marketName));
        await(() -> answer[0] != null);
        app.unregisterReceiver(receiver);
        return answer[0];
    }

    @Test
    public void aBackupIsWrittenAndImportedBack() throws Exception
    {
        run("newapi/add_preference", "billing_day", "15");
        Intent backup = request(new Intent("com.velnovel.android.mdm.REQUEST_BACKUP"),
                "com.velnovel.android.mdm.BACKUP_SUCCESS", "com.velnovel.android.mdm.BACKUP_FAIL");
        assertEquals("com.velnovel.android.mdm.BACKUP_SUCCESS", backup.getAction());
        File copy = new File(backup.getStringExtra("import_file"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "mdm/backup"), copy.getParentFile());
        assertTrue(copy.length() > 0);

        run("newapi/update_preference", "billing_day", "20");
        long stamp = Long.parseLong(copy.getName().replace("_mbm.db", ""));
        Intent restored = request(new Intent("com.velnovel.android.mdm.REQUEST_IMPORT").putExtra("import_file", stamp),
                "com.velnovel.android.mdm.IMPORT_SUCCESS", "com.velnovel.android.mdm.IMPORT_FAIL");
        assertEquals("com.velnovel.android.mdm.IMPORT_SUCCESS", restored.getAction());
        await(() -> MdmService.isInitialized());
        assertEquals("15", read("context/billing_day", "value"));

        Intent missing = request(new Intent("com.velnovel.android.mdm.REQUEST_IMPORT").putExtra("import_file", stamp + 1),
                "com.velnovel.android.mdm.IMPORT_SUCCESS", "com.velnovel.android.mdm.IMPORT_FAIL");
        assertEquals("com.velnovel.android.mdm.IMPORT_FAIL", missing.getAction());
    }

    private void refused(ContentValues plan, String message)
    {
        try
        {
            resolver.insert(uri("plan_mode/1"), plan);
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void aNewHomePlanReplacesTheOldUnlessItRepeatsItOrStartsLater()
    {
        resolver.insert(uri("plan_mode/1"), plan(2147483648L, 4));
        refused(plan(1073741824L, 4), "Plan ID:" + read("plan_mobile", "plan_id") + " already exists with similar characteristics");
        ContentValues later = plan(1073741824L, -1);
        later.put("start_date", "2099-01-01 00:00:00");
        refused(later, "Plan start time is in the future");

        // Pay as you go replaces the monthly plan, and Wi-Fi can no longer follow its billing day
        ContentValues mobile = new ContentValues();
        mobile.put("value", "mobile");
        resolver.update(uri("context/wifi_alignment"), mobile, null, null);
        ContentValues payg = plan(1073741824L, -1);
        payg.put("interval_hours", 720);
        resolver.insert(uri("plan_mode/1"), payg);
        assertEquals(1, count("newapi/fetch_plan/mobile"));
        assertEquals("-1", read("plan_mobile", "interval_type"));
        assertEquals("calender", read("context/wifi_alignment", "value"));
    }
}
