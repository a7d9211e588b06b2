package com.velnovel.android.mdm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.velnovel.android.mdm.config.AppConfig;
import com.velnovel.android.mdm.engine.context.ContextManager;
import com.velnovel.android.mdm.engine.database.MbmContentProvider;
import com.velnovel.android.mdm.general.UiConstants;
import com.velnovel.android.mdm.util.CalendarTime;
import com.velnovel.android.mdm.util.PlanStatsReader;

import example.vendor.mdmserver.ReportServer;

import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.manifest.BroadcastReceiverData;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {
    private static final String PROVIDER = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/";
    private Application app;
    private TimeZone zone;
    private ServiceController<MdmService> service;
    private ReportServer server;
    private int rx = 1000, tx = 500, mobileRx = 1000, mobileTx = 500;
    private boolean onWifi;

    @Before
    public void startEngine() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        zone = TimeZone.getDefault();
        app = RuntimeEnvironment.getApplication();
        // The manifest's receivers, registered as the package manager would deliver to them
        for (BroadcastReceiverData receiver : new AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null).getBroadcastReceivers()) {
            IntentFilter filter = new IntentFilter();
            for (String action : receiver.getActions()) {
                filter.addAction(action);
            }
            app.registerReceiver((BroadcastReceiver) Class.forName(receiver.getName()).newInstance(), filter);
        }
        use(0, 0);
        server = new ReportServer(0, AppConfig.signingHash);
        AppConfig.serverScheme = "http";
        AppConfig.serverHost = "127.0.0.1:" + server.getPort();
        AppConfig.wifiTestScheme = "http";
        AppConfig.wifiTestUrl = "127.0.0.1:" + server.getPort() + ReportServer.WIFI_TEST_PATH;
        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        Robolectric.setupContentProvider(MbmContentProvider.class, "com.velnovel.android.mdm.CONTENT_PROVIDER");
        service = Robolectric.buildService(MdmService.class, new Intent("com.velnovel.android.mdm.REGISTER_SERVICE")).create().startCommand(0, 1);
        await(() -> MdmService.isInitialized());
    }

    @After
    public void stopEngine() {
        service.destroy();
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** The active network, with the type name a device reports. */
    private void connect(int type, String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the next scheduled sync (a whole 15 s since midnight) and fires the wake alarm. */
    private void tick() throws Exception {
        long now = System.currentTimeMillis();
        Thread.sleep((now / 15000 + 1) * 15000 - now + 100);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        await(() -> alarms.peekNextScheduledAlarm() != null);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long planUsage(UiConstants.NetworkType type) {
        return PlanStatsReader.getDataSum2(app.getContentResolver(), new CalendarTime(true, 0L),
            new CalendarTime(true, System.currentTimeMillis() + 86400000L), type);
    }

    /** Raises the counters: mobile ones only off Wi-Fi; the totals always. */
    private void use(int received, int sent) {
        rx += received;
        tx += sent;
        if (!onWifi) {
            mobileRx += received;
            mobileTx += sent;
        }
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
    }

    /** A connectivity change as the system broadcasts it, awaited until the engine has handled it. */
    private void changeConnectivity() throws Exception {
        final boolean[] handled = {false};
        BroadcastReceiver done = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { handled[0] = true; }
        };
        app.registerReceiver(done, new IntentFilter("com.velnovel.android.mdm.AFTER_CONNECTIVITY_CHANGE_HANDLED"));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> handled[0]);
        app.unregisterReceiver(done);
    }

    @Test
    public void aTickStoresTheUseOfEachNetworkAgainstItsPlan() throws Exception {
        long mobile = planUsage(UiConstants.NetworkType.MOBILE);
        use(300000, 20000);
        tick();
        await(() -> planUsage(UiConstants.NetworkType.MOBILE) > mobile);
        assertEquals(mobile + 320000, planUsage(UiConstants.NetworkType.MOBILE));

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        wifiManager.setWifiEnabled(true);
        connect(ConnectivityManager.TYPE_WIFI, "WIFI");
        onWifi = true;
        changeConnectivity();
        long wifiUse = planUsage(UiConstants.NetworkType.WIFI);
        use(50000, 4000);
        tick();
        await(() -> planUsage(UiConstants.NetworkType.WIFI) > wifiUse);
        assertEquals(wifiUse + 54000, planUsage(UiConstants.NetworkType.WIFI));
        assertEquals(mobile + 320000, planUsage(UiConstants.NetworkType.MOBILE));

        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance());
        wifiManager.setWifiEnabled(false);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        onWifi = false;
        changeConnectivity();
        long roaming = planUsage(UiConstants.NetworkType.ROAMING);
        use(70000, 7000);
        tick();
        await(() -> planUsage(UiConstants.NetworkType.ROAMING) > roaming);
        assertEquals(roaming + 77000, planUsage(UiConstants.NetworkType.ROAMING));
        assertEquals(mobile + 320000, planUsage(UiConstants.NetworkType.MOBILE));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cursor newapi(String route, String... args) {
        return app.getContentResolver().query(Uri.parse(PROVIDER + "newapi/" + route), null, null, args, null);
    }

    /** The user's home plan, as the plan screen stores it: 1 GB a calendar month from the 1st. */
    private void configureHomePlan() throws Exception {
        CalendarTime start = new CalendarTime(true, true, false);
        start.setDayOfMonth(1);
        start.clearTime();
        ContentValues plan = new ContentValues();
        plan.put("start_date", start.format2());
        plan.put("data_limit", 1L << 30);
        plan.put("interval_type", 0);
        plan.put("interval_hours", 0);
        final boolean[] inserted = {false};
        BroadcastReceiver done = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { inserted[0] = true; }
        };
        app.registerReceiver(done, new IntentFilter("com.velnovel.android.mdm.AFTER_CONNECTIVITY_CHANGE_HANDLED"));
        app.getContentResolver().insert(Uri.parse(PROVIDER + "plan_mode/1"), plan);
        await(() -> inserted[0]);
        app.unregisterReceiver(done);
    }

    /** The user changes the time zone, so the engine's next tick starts a new usage cycle. */
    private void changeTimeZone(String id) {
        TimeZone.setDefault(TimeZone.getTimeZone(id));
        send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
    }

    @Test
    public void anAlertRuleOnTheMobilePlanFiresOnceUsePassesIt() throws Exception {
        Intent terms = new Intent("com.velnovel.android.mdm.TERMS_OF_USE");
        terms.putExtra("accepted", true);
        send(terms);
        await(() -> MdmService.isReporterEnabled());
        Intent notification = new Intent("com.velnovel.android.mdm.TOGGLE_BUTTON");
        notification.putExtra("type", "persistent_notification");
        notification.putExtra("enabled", 0);
        send(notification);
        configureHomePlan();
        String subscriber = ContextManager.getSubscriberId();
        newapi("add_alert", "1", "1", "2", subscriber).close();
        newapi("update_alert", "1", "1", String.valueOf(100L << 20), "true", "false", subscriber).close();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        use(60 << 20, 0);
        tick();
        changeTimeZone("GMT+05:00");
        use(50 << 20, 0);
        tick();
        Cursor triggered = newapi("fetch_all_triggered_alerts_for_plan", "1", subscriber);
        assertEquals(0, triggered.getCount());
        triggered.close();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        changeTimeZone("GMT+01:00");
        tick();
        await(() -> shadowOf(notifications).getAllNotifications().size() > 0);
        triggered = newapi("fetch_all_triggered_alerts_for_plan", "1", subscriber);
        assertEquals(1, triggered.getCount());
        triggered.close();
    }

    @Test
    public void registerServiceStartsTheEngine() throws Exception {
        assertTrue(MdmService.isServiceRunning());
    }
}
