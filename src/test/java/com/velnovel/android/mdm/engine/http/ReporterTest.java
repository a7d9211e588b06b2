package com.velnovel.android.mdm.engine.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.velnovel.android.mdm.Host;
import com.velnovel.android.mdm.config.AppConfig;
import com.velnovel.android.mdm.config.IntervalConfig;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.context.AppRegistry;
import com.velnovel.android.mdm.engine.database.DatabaseManager;
import com.velnovel.android.mdm.engine.database.MbmContentProvider;
import com.velnovel.android.mdm.util.CalendarTime;

import example.vendor.mdmserver.ReportServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The reporter's jobs, run by the engine against the local report server. */
@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
    private static final long HOUR = 3600000L;
    private Application app;
    private ReportServer server;
    private ServiceController<MdmService> service;
    private final int interval = IntervalConfig.reportIntervalSec, granular = IntervalConfig.reportGranularitySec;
    private final long history = IntervalConfig.reportMaxHistorySec;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.localServer();
        clearStatics();
        Host.connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setSimOperator("310260");
        phone.setNetworkOperator("310260");
        phone.setNetworkOperatorName("Carrier");
        phone.setSubscriberId("310260000000001");
        phone.setLine1Number("5551234567");
    }

    /** The reporter's state outlives an engine in this JVM, and the engine drops a start within 3 s of the last. */
    private static void clearStatics() {
        for (String flag : new String[] {"checkInPending", "reportPending", "registerPending", "certificateFailure"}) {
            ReflectionHelpers.setStaticField(DataReporter.class, flag, false);
        }
        ReflectionHelpers.setStaticField(DataReporter.class, "nextTransmitMillis", 0L);
        ReflectionHelpers.setStaticField(DataReporter.class, "retryDelayMillis", 0L);
        ReflectionHelpers.setStaticField(DataReporter.class, "retryCount", 0);
        Host.newProcess();
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        clearStatics();
        server.stop();
        IntervalConfig.reportIntervalSec = interval;
        IntervalConfig.reportGranularitySec = granular;
        IntervalConfig.reportMaxHistorySec = history;
    }

    private void startEngine() throws Exception {
        Robolectric.setupContentProvider(MbmContentProvider.class, "com.velnovel.android.mdm.CONTENT_PROVIDER");
        service = Robolectric.buildService(MdmService.class, new Intent("com.velnovel.android.mdm.REGISTER_SERVICE")).create().startCommand(0, 1);
        await(() -> MdmService.isInitialized());
    }

    /** The active network, with the type name a device reports. */
    private void acceptTerms() {
        app.sendBroadcast(new Intent("com.velnovel.android.mdm.TERMS_OF_USE").putExtra("accepted", true));
    }

    private void checkIn() {
        app.sendBroadcast(new Intent("com.velnovel.android.mdm.REPORTER_CHECK_IN"));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        Host.await(10000, condition);
    }

    /** Every row the server received in that table, over all posts. */
    private List<Map<String, String>> received(String table) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (ReportServer.Post post : server.posts()) {
            rows.addAll(post.rows(table));
        }
        return rows;
    }

    private static String context(String name) {
        return DatabaseManager.getInstance().getContextValue(name);
    }

    private static String utcHour(long millis) {
        CalendarTime time = new CalendarTime(true, millis);
        time.zeroMinuteAndBelow();
        return time.format2();
    }

    /**
     * Usage of two apps two hours ago on the operator the engine found, and the reporter state of
     * a report sent a day ago, so the next one is due now.
     */
    private void storeUsageAndReportDue() throws Exception {
        long now = System.currentTimeMillis();
        DatabaseManager database = DatabaseManager.getInstance();
        await(() -> DatabaseUtils.longForQuery(database.getDatabase(), "SELECT COUNT(*) FROM operators WHERE mcc=310", null) > 0);
        String[][] apps = {{"com.example.maps", "10101", "1111", "22222"}, {"com.example.news", "10102", "3333", "44444"}};
        for (String[] a : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = a[0];
            info.versionName = "2.1";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = a[0];
            info.applicationInfo.uid = Integer.parseInt(a[1]);
            info.applicationInfo.nonLocalizedLabel = a[0].substring(12);
            shadowOf(app.getPackageManager()).installPackage(info);
            int rowId = AppRegistry.getInstance().getRecordByPackage(a[0]).rowId;
            database.getDatabase().execSQL("INSERT INTO app_stats (operator_id, net_type_id, wifi_id, package_id, location_id, start_time, gmt_offset, bytes_ul, bytes_dl)"
                    + " SELECT _id, 3, -1, ?, -1, ?, 0, ?, ? FROM operators WHERE mcc=310 LIMIT 1",
                    new Object[] {rowId, utcHour(now - 2 * HOUR), Long.parseLong(a[2]), Long.parseLong(a[3])});
        }
        database.setContextValue("last_stat_sent", utcHour(now - 5 * HOUR));
        database.setContextValue("last_transmit", new CalendarTime(true, now - 24 * HOUR - 60000).format2());
    }

    @Test
    public void checkInAfterTermsPostsTheStoredCheckInsAndClearsThemOnOk() throws Exception {
        startEngine();
        acceptTerms();
        await(() -> received("checkin").stream().anyMatch(c -> "6".equals(c.get("reason"))));
        Map<String, String> enabled = received("checkin").stream().filter(c -> "6".equals(c.get("reason"))).findFirst().get();
        assertEquals("310", enabled.get("sim_mcc"));
        assertEquals("260", enabled.get("sim_mnc"));
        assertEquals(DatabaseManager.hashSubscriber("310260000000001"), enabled.get("sub_sha256"));
        // on the OK the reporter keeps the server's time and deletes what it sent
        await(() -> !DatabaseManager.hasCheckIns() && server.posts().stream()
                .anyMatch(p -> p.reply.contains("servertime=\"" + context("last_command") + "\"")));
    }

    @Test
    public void dailyReportPostsTheDaysUsageOfTwoApps() throws Exception {
        startEngine();
        storeUsageAndReportDue();
        String lastStatSent = context("last_stat_sent");
        acceptTerms();
        await(() -> !received("appstats").isEmpty() && !lastStatSent.equals(context("last_stat_sent")));
        Map<String, String> packages = new HashMap<>();
        for (Map<String, String> a : received("app")) {
            packages.put(a.get("id"), a.get("apppackage"));
        }
        Map<String, String> bytes = new HashMap<>();
        for (Map<String, String> a : received("appstats")) {
            bytes.put(packages.get(a.get("idapp")), a.get("bytes_ul") + "/" + a.get("bytes_dl") + " " + a.get("mcc") + a.get("mnc"));
        }
        assertEquals("1111/22222 310260", bytes.get("com.example.maps"));
        assertEquals("3333/44444 310260", bytes.get("com.example.news"));
        assertEquals(2, bytes.size());
        assertFalse(received("sim").isEmpty());
        assertEquals(3, received("planconfig").size());
        assertEquals("310", received("planoperator").get(0).get("mcc"));
    }

    @Test
    public void queuedCommandsSetIntervalConfigAndAreAppliedAgainOnStart() throws Exception {
        server.queueCommand("report_interval", "7200");
        server.queueCommand("report_granular", "900");
        server.queueCommand("report_max_hist", "86400");
        startEngine();
        await(() -> IntervalConfig.reportIntervalSec == 7200 && IntervalConfig.reportGranularitySec == 900 && IntervalConfig.reportMaxHistorySec == 86400);
        IntervalConfig.reportIntervalSec = interval;
        IntervalConfig.reportGranularitySec = granular;
        IntervalConfig.reportMaxHistorySec = history;
        // starting the reporter applies the commands it stored
        acceptTerms();
        await(() -> IntervalConfig.reportIntervalSec == 7200 && IntervalConfig.reportGranularitySec == 900 && IntervalConfig.reportMaxHistorySec == 86400);
    }

    @Test
    public void registrationIsRefusedAndLeavesDemoExpiryUnset() throws Exception {
        List<String> answers = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra("status"));
            }
        }, new IntentFilter("com.velnovel.android.mdm.REGISTER_RESPONSE"));
        startEngine();
        app.sendBroadcast(new Intent("com.velnovel.android.mdm.REGISTER").putExtra("email", "user@example.com"));
        await(() -> !answers.isEmpty());
        assertEquals("fail", answers.get(0));
        assertEquals("user@example.com", server.posts().stream().map(p -> p.element("register")).filter(r -> r != null).findFirst().get().get("email"));
        assertEquals("", context("demo_expiry"));
    }

    @Test
    public void noReportWhileTermsAreNotAcceptedNorWhileRoaming() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        startEngine();
        storeUsageAndReportDue();
        String lastStatSent = context("last_stat_sent");
        // terms not accepted: only anonymous check-ins go out
        checkIn();
        await(() -> !received("checkin").isEmpty() && !DatabaseManager.hasCheckIns());
        for (Map<String, String> checkIn : received("checkin")) {
            assertEquals("U/A", checkIn.get("sub_sha256"));
            assertEquals("-1", checkIn.get("sim_mcc"));
        }
        // accepted, but roaming on a build that is not a debug build
        acceptTerms();
        await(() -> received("checkin").stream().anyMatch(c -> "6".equals(c.get("reason"))) && !DatabaseManager.hasCheckIns());
        checkIn();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received("appstats").isEmpty());
        assertTrue(received("sim").isEmpty());
        assertEquals(lastStatSent, context("last_stat_sent"));
    }

    @Test
    public void failedPostKeepsTheCheckInsAndALaterOneSendsThem() throws Exception {
        int port = server.getPort();
        server.stop();
        startEngine();
        acceptTerms();
        await(() -> DatabaseManager.hasCheckIns() && context("reporter_enabled").equals("1"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DatabaseManager.hasCheckIns());
        server = new ReportServer(port, AppConfig.signingHash);
        await(() -> {
            checkIn();
            Thread.sleep(100);
            return received("checkin").stream().anyMatch(c -> "11".equals(c.get("reason")));
        });
        List<String> reasons = new ArrayList<>();
        for (Map<String, String> checkIn : received("checkin")) {
            reasons.add(checkIn.get("reason"));
        }
        assertTrue(reasons.toString(), reasons.containsAll(java.util.Arrays.asList("1", "11", "6")));
        await(() -> !DatabaseManager.hasCheckIns());
    }

    private void joinWifi(String bssid, String ssid) {
        Host.connect(ConnectivityManager.TYPE_WIFI, "WIFI");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID(bssid);
        shadowOf(wifi).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static String wifiPublic(String bssid) {
        return DatabaseUtils.stringForQuery(DatabaseManager.getInstance().getDatabase(),
                "SELECT COALESCE(MAX(public || '/' || test_ok), '') FROM wifi WHERE bssid=?", new String[] {bssid});
    }

    @Test
    public void wifiProbeTellsAPrivateHotspotFromOneThatAnswersOtherwise() throws Exception {
        startEngine();
        joinWifi("00:11:22:33:44:55", "Home");
        await(() -> wifiPublic("00:11:22:33:44:55").equals("false/true"));
        ReportServer portal = new ReportServer(0, "<html>Sign in</html>");
        AppConfig.wifiTestUrl = "127.0.0.1:" + portal.getPort() + ReportServer.WIFI_TEST_PATH;
        joinWifi("66:77:88:99:aa:bb", "Cafe");
        try {
            await(() -> wifiPublic("66:77:88:99:aa:bb").equals("true/true"));
        } finally {
            portal.stop();
        }
    }
}
