package com.velnovel.android.mdm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.velnovel.android.mdm.Host;
import com.velnovel.android.mdm.config.StoreConstants;
import com.velnovel.android.mdm.engine.context.ContextManager;
import com.velnovel.android.mdm.engine.context.LocationInfoManager;
import com.velnovel.android.mdm.engine.context.PlanStatsManager;
import com.velnovel.android.mdm.engine.context.ReporterWakeLock;
import com.velnovel.android.mdm.engine.database.DatabaseManager;
import com.velnovel.android.mdm.engine.database.MbmContentProvider;
import com.velnovel.android.mdm.general.UiConstants;
import com.velnovel.android.mdm.util.CalendarTime;
import com.velnovel.android.mdm.util.PlanStatsReader;
import com.wifidata.view.R;

import example.vendor.mdmserver.ReportServer;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine's jobs, run as Android runs them: the provider is created, the service is started
 * with REGISTER_SERVICE, the system's broadcasts reach the manifest receiver, and each tick is the
 * wake alarm firing at the scheduled sync.
 */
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
        zone = TimeZone.getDefault();
        app = RuntimeEnvironment.getApplication();
        use(0, 0);
        server = Host.localServer();
        Host.connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        Host.newProcess();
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

    private static void await(Callable<Boolean> condition) throws Exception {
        Host.await(10000, condition);
    }

    private long planUsage(UiConstants.NetworkType type) {
        return PlanStatsReader.getDataSum(app.getContentResolver(), new CalendarTime(true, 0L),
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
        Host.awaitConnectivityHandled(() -> app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void aTickStoresTheUseOfEachNetworkAgainstItsPlan() throws Exception {
        long mobile = planUsage(UiConstants.NetworkType.MOBILE);
        use(300000, 20000);
        Host.tick();
        await(() -> planUsage(UiConstants.NetworkType.MOBILE) > mobile);
        assertEquals(mobile + 320000, planUsage(UiConstants.NetworkType.MOBILE));

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        wifiManager.setWifiEnabled(true);
        Host.connect(ConnectivityManager.TYPE_WIFI, "WIFI");
        onWifi = true;
        changeConnectivity();
        long wifiUse = planUsage(UiConstants.NetworkType.WIFI);
        use(50000, 4000);
        Host.tick();
        await(() -> planUsage(UiConstants.NetworkType.WIFI) > wifiUse);
        assertEquals(wifiUse + 54000, planUsage(UiConstants.NetworkType.WIFI));
        assertEquals(mobile + 320000, planUsage(UiConstants.NetworkType.MOBILE));

        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance());
        wifiManager.setWifiEnabled(false);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        Host.connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        onWifi = false;
        changeConnectivity();
        long roaming = planUsage(UiConstants.NetworkType.ROAMING);
        use(70000, 7000);
        Host.tick();
        await(() -> planUsage(UiConstants.NetworkType.ROAMING) > roaming);
        assertEquals(roaming + 77000, planUsage(UiConstants.NetworkType.ROAMING));
        assertEquals(mobile + 320000, planUsage(UiConstants.NetworkType.MOBILE));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A query as Android's ContentResolver makes it, which runs the cursor's statement at once. */
    private Cursor newapi(String route, String... args) {
        Cursor cursor = app.getContentResolver().query(Uri.parse(PROVIDER + "newapi/" + route), null, null, args, null);
        cursor.getCount();
        return cursor;
    }

    /** A write through the SDK's alert routes, which AlertController makes the same way. */
    private void alertController(String route, String... args) {
        try {
            newapi(route, args).close();
        } catch (IllegalStateException e) {
            // the route has written its row; AlertController ignores what the query then throws
        }
    }

    /** The user's home plan, as the plan screen stores it: 1 GB a calendar month from the 1st. */
    private void configureHomePlan() throws Exception {
        CalendarTime start = new CalendarTime(true, true, false);
        start.setDayOfMonth(1);
        start.clearTime();
        configureHomePlan(start, 0, 0);
    }

    /** A home plan renewed every 24 hours from today's midnight (UTC). */
    private void configureDailyHomePlan() throws Exception {
        CalendarTime start = new CalendarTime(true, true, false);
        start.clearTime();
        configureHomePlan(start, 1, 24);
    }

    private void configureHomePlan(CalendarTime start, int intervalType, int intervalHours) throws Exception {
        ContentValues plan = new ContentValues();
        plan.put("start_date", start.format2());
        plan.put("data_limit", 1L << 30);
        plan.put("interval_type", intervalType);
        plan.put("interval_hours", intervalHours);
        Host.awaitConnectivityHandled(() -> app.getContentResolver().insert(Uri.parse(PROVIDER + "plan_mode/1"), plan));
    }

    /** The user changes the time zone, so the engine's next tick starts a new usage cycle. */
    private void changeTimeZone(String id) {
        TimeZone.setDefault(TimeZone.getTimeZone(id));
        send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
    }

    /** Sleeps past the next whole hour if it comes within the given time */
    private static void awaitPastHourEndWithin(long millis) throws InterruptedException {
        long toHourEnd = 3600000L - System.currentTimeMillis() % 3600000L;
        if (toHourEnd < millis) {
            Thread.sleep(toHourEnd + 1000);
        }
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
        alertController("add_alert", "1", "1", "2", subscriber);
        alertController("update_alert", "1", "1", String.valueOf(100L << 20), "true", "false", subscriber);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // an hour's end among the ticks below would end the usage cycle with the 50 MB in it
        awaitPastHourEndWithin(45000);
        use(60 << 20, 0);
        Host.tick();
        changeTimeZone("GMT+05:00");
        use(50 << 20, 0);
        Host.tick();
        Cursor triggered = newapi("fetch_all_triggered_alerts_for_plan", "1", subscriber);
        assertEquals(0, triggered.getCount());
        triggered.close();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        changeTimeZone("GMT+01:00");
        Host.tick();
        await(() -> shadowOf(notifications).getAllNotifications().size() > 0);
        triggered = newapi("fetch_all_triggered_alerts_for_plan", "1", subscriber);
        assertEquals(1, triggered.getCount());
        triggered.close();
    }

    private void toggle(String type, int enabled) {
        Intent toggle = new Intent("com.velnovel.android.mdm.TOGGLE_BUTTON");
        toggle.putExtra("type", type);
        toggle.putExtra("enabled", enabled);
        send(toggle);
    }

    /** The text a row of the persistent notification shows. */
    private static String row(Notification notification, int id) {
        View views = notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) views.findViewById(id)).getText().toString();
    }

    @Test
    public void thePersistentNotificationShowsTheUseOfEachPlanUntilItIsTurnedOff() throws Exception {
        toggle("widget_roaming", 1);
        use(3 << 20, 0);
        Host.tick();
        ShadowService foreground = shadowOf(service.get());
        await(() -> foreground.getLastForegroundNotification() != null
            && row(foreground.getLastForegroundNotification(), R.id.home_text_data).contains("3"));
        Notification shown = foreground.getLastForegroundNotification();
        assertTrue(row(shown, R.id.home_text_data), row(shown, R.id.home_text_data).startsWith("3 MB"));
        assertTrue(row(shown, R.id.roaming_text_data).length() > 0);
        assertTrue(row(shown, R.id.wifi_text_data).length() > 0);

        toggle("persistent_notification", 0);
        await(() -> foreground.isForegroundStopped());
        assertTrue(foreground.getNotificationShouldRemoved());
    }

    private String contextValue(String name) {
        Cursor cursor = app.getContentResolver().query(Uri.parse(PROVIDER + "context/" + name), null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("value")) : null;
        } finally {
            cursor.close();
        }
    }

    /** Sends the request and returns the answer the engine broadcasts, of one of the given actions. */
    private Intent answer(Intent request, String... actions) throws Exception {
        final Intent[] answer = {null};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { answer[0] = intent; }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        app.registerReceiver(receiver, filter);
        send(request);
        await(() -> answer[0] != null);
        app.unregisterReceiver(receiver);
        return answer[0];
    }

    @Test
    public void acceptingTheTermsOfUseStoresItAndTurnsTheReporterOn() throws Exception {
        assertEquals("0", contextValue("reporter_enabled"));
        Intent terms = new Intent("com.velnovel.android.mdm.TERMS_OF_USE");
        terms.putExtra("accepted", true);
        send(terms);
        await(() -> MdmService.isReporterEnabled());
        assertEquals("1", contextValue("reporter_enabled"));
        assertEquals("4.2.0", DatabaseManager.getInstance().getContextValue("terms_of_use_accepted"));
    }

    @Test
    public void aBackupIsWrittenAndImportedBack() throws Exception {
        Intent backup = new Intent("com.velnovel.android.mdm.REQUEST_BACKUP");
        backup.putExtra("version", StoreConstants.marketName);
        Intent written = answer(backup, "com.velnovel.android.mdm.BACKUP_SUCCESS", "com.velnovel.android.mdm.BACKUP_FAIL");
        assertEquals("com.velnovel.android.mdm.BACKUP_SUCCESS", written.getAction());
        String file = new File(written.getStringExtra("import_file")).getName();
        assertTrue(file, new File(written.getStringExtra("import_file")).length() > 0);

        ContentValues alignment = new ContentValues();
        alignment.put("value", "mobile");
        app.getContentResolver().update(Uri.parse(PROVIDER + "context/wifi_alignment"), alignment, null, null);
        String changed = contextValue("wifi_alignment");

        Intent restore = new Intent("com.velnovel.android.mdm.REQUEST_IMPORT");
        restore.putExtra("version", StoreConstants.marketName);
        restore.putExtra("import_file", Long.parseLong(file.substring(0, file.indexOf('_'))));
        Intent imported = answer(restore, "com.velnovel.android.mdm.IMPORT_SUCCESS", "com.velnovel.android.mdm.IMPORT_FAIL");
        assertEquals("com.velnovel.android.mdm.IMPORT_SUCCESS", imported.getAction());
        await(() -> MdmService.isInitialized());
        assertEquals("mobile", changed);
        assertEquals("calender", contextValue("wifi_alignment"));

        restore.putExtra("import_file", 1L);
        assertEquals("com.velnovel.android.mdm.IMPORT_FAIL",
            answer(restore, "com.velnovel.android.mdm.IMPORT_SUCCESS", "com.velnovel.android.mdm.IMPORT_FAIL").getAction());
    }

    @Test
    public void locationServicesTurnLocationTrackingOffAndOn() throws Exception {
        LocationInfoManager tracker = LocationInfoManager.getInstance(app);
        assertTrue(tracker.isEnabled());
        send(new Intent("com.velnovel.android.mdm.DISABLE_LOCATION_SERVICES"));
        await(() -> !tracker.isEnabled());
        assertEquals(-1, tracker.getCurrentRecordId());
        send(new Intent("com.velnovel.android.mdm.ENABLE_LOCATION_SERVICES"));
        await(() -> tracker.isEnabled());
    }

    /**
     * The wall clock cannot be moved under the JVM, so the engine's past is moved back instead:
     * its last tick, the usage cycle it counts in and the plan's dates, as if the clock had moved
     * forward by that much since the last tick.
     */
    private void moveClockForward(long millis) {
        long lastTick = ReflectionHelpers.getStaticField(MdmService.class, "lastTickMillis");
        ReflectionHelpers.setStaticField(MdmService.class, "lastTickMillis", lastTick - millis);
        CalendarTime cycle = ReflectionHelpers.getStaticField(PlanStatsManager.class, "currentCycle");
        cycle.addSeconds((int) (-millis / 1000));
        String shift = "'-" + millis / 1000 + " seconds'";
        DatabaseManager.getInstance().getDatabase().execSQL("UPDATE plans SET start_date=DATETIME(start_date, " + shift
            + "), next_end_date=DATETIME(next_end_date, " + shift + ")");
    }

    private String nextEndOfHomePlan() {
        Cursor plan = DatabaseManager.getInstance().getDatabase().rawQuery(
            "SELECT next_end_date FROM plans WHERE plan_name='Mobile-Home' AND obsolete='false' AND system_added='false'", null);
        try {
            plan.moveToFirst();
            return plan.getString(0);
        } finally {
            plan.close();
        }
    }

    private long homeUse(CalendarTime from, CalendarTime to) {
        return PlanStatsReader.getDataSum(app.getContentResolver(), from, to, UiConstants.NetworkType.MOBILE);
    }

    @Test
    public void aDayRolloverStartsNewHourAndDayRecordsAndThePlansNextCycle() throws Exception {
        configureDailyHomePlan();
        // the pass that took the plan in ends before the clock moves, so that only the ticks below see the new day
        Host.tick();
        String cycleEnd = nextEndOfHomePlan();
        final boolean[] rolledOver = {false};
        BroadcastReceiver hourRollover = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { rolledOver[0] = true; }
        };
        app.registerReceiver(hourRollover, new IntentFilter("com.velnovel.android.mdm.HOUR_ROLLOVER"));

        CalendarTime hourBefore = new CalendarTime(true, true, false);
        hourBefore.zeroMinuteAndBelow();
        moveClockForward(86400000L);
        assertTrue(nextEndOfHomePlan().compareTo(cycleEnd) < 0);
        use(4 << 20, 0);
        Host.tick();
        await(() -> rolledOver[0]);
        use(1 << 20, 0);
        Host.tick();

        long hour = 3600000L;
        CalendarTime today = new CalendarTime(true, hourBefore.getEpochMillis());
        CalendarTime yesterday = new CalendarTime(true, hourBefore.getEpochMillis() - 86400000L - hour);
        CalendarTime yesterdayEnd = new CalendarTime(true, hourBefore.getEpochMillis() - 86400000L + hour);
        await(() -> homeUse(today, new CalendarTime(true, today.getEpochMillis() + 2 * hour)) > 0);
        assertEquals(4 << 20, homeUse(yesterday, yesterdayEnd));
        assertEquals(1 << 20, homeUse(today, new CalendarTime(true, today.getEpochMillis() + 2 * hour)));
        assertEquals(cycleEnd, nextEndOfHomePlan());
    }

    @Test
    public void countersThatFallBackAfterARebootAreANewBaseline() throws Exception {
        long before = planUsage(UiConstants.NetworkType.MOBILE);
        rx = tx = mobileRx = mobileTx = 100;
        use(0, 0);
        Host.tick();
        assertEquals(before, planUsage(UiConstants.NetworkType.MOBILE));
        use(200000, 0);
        Host.tick();
        await(() -> planUsage(UiConstants.NetworkType.MOBILE) > before);
        assertEquals(before + 200000, planUsage(UiConstants.NetworkType.MOBILE));
    }

    /** The received and sent bytes stored for the app's uid */
    private long[] appUse() {
        Cursor use = DatabaseManager.getInstance().getDatabase().rawQuery("SELECT TOTAL(bytes_dl), TOTAL(bytes_ul) FROM app_stats"
            + " JOIN packages ON package_id=packages.id WHERE package_name=?", new String[] {app.getPackageName()});
        try {
            use.moveToFirst();
            return new long[] {use.getLong(0), use.getLong(1)};
        } finally {
            use.close();
        }
    }

    /** The uid's byte counters as the kernel's uid_stat files, under the root taken as the file separator */
    private void uidStat(File root, String received, String sent) throws Exception {
        File dir = new File(root + "/proc" + root + "/uid_stat" + root + "/" + app.getApplicationInfo().uid);
        dir.mkdirs();
        Files.write(new File(dir, "tcp_rcv").toPath(), received.getBytes());
        Files.write(new File(dir, "tcp_snd").toPath(), sent.getBytes());
    }

    @Test
    public void aUidWhoseCounterCannotBeReadIsLeftOutOfThatTick() throws Exception {
        File root = Files.createTempDirectory("counters").toFile();
        String separator = System.getProperty("file.separator");
        System.setProperty("file.separator", root + "/");
        try {
            uidStat(root, "1000", "500");
            Host.tick();
            long[] before = appUse();
            uidStat(root, "n/a", "800");
            Host.tick();
            uidStat(root, "1500", "800");
            Host.tick();
            long[] after = appUse();
            assertEquals(500, after[0] - before[0]);
            assertEquals(300, after[1] - before[1]);
            // neither file read for a tick: the uid is left out, and its bytes are stored once after
            uidStat(root, "n/a", "n/a");
            Host.tick();
            uidStat(root, "1600", "900");
            Host.tick();
            after = appUse();
            assertEquals(600, after[0] - before[0]);
            assertEquals(400, after[1] - before[1]);
        } finally {
            System.setProperty("file.separator", separator);
        }
    }

    @Test
    public void theEngineStopsBeforeItsFirstStartAndStartedAgainHoldsTheCpuForTheReporter() throws Exception {
        service.destroy();
        Robolectric.buildService(MdmService.class).create().destroy();
        Host.newProcess();
        service = Robolectric.buildService(MdmService.class, new Intent("com.velnovel.android.mdm.REGISTER_SERVICE")).create().startCommand(0, 1);
        await(() -> MdmService.isInitialized());
        ReporterWakeLock.acquire();
        try {
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        } finally {
            ReporterWakeLock.release();
        }
    }

    @Test
    public void registerServiceStartsTheEngine() throws Exception {
        assertTrue(MdmService.isServiceRunning());
        assertTrue(MbmContentProvider.getInstance().isInitialized());
        assertTrue(DatabaseManager.getInstance().getDatabase().isOpen());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        await(() -> alarms.peekNextScheduledAlarm() != null);
    }
}
