package com.velnovel.android.mdm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.velnovel.android.mdm.Host;
import com.velnovel.android.mdm.common.sdk.IAsyncService;
import com.velnovel.android.mdm.common.sdk.ICallback;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.TimestampResponse;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponse;
import com.velnovel.android.mdm.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.database.DatabaseManager;
import com.velnovel.android.mdm.engine.database.MbmContentProvider;
import com.velnovel.android.mdm.service.usage.PersistentContextController;

import example.vendor.mdmserver.ReportServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SdkServiceTest
{
    /**
     * Prefix shared by the bind actions and by the interface descriptor the sync binder reports.
     */
    private static final String SDK = "com.velnovel.android.mdm.common.sdk.";
    private ServiceController<MdmService> engine;
    private ServiceController<MyDataManagerService> host;
    private ReportServer server;
    private ISyncService sync;
    private IAsyncService async;

    @Before
    public void startEngineAndService() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Host.connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        // The operator code 310260 is MCC 310 and MNC 260, the same pair the usage test stores in
        // its operators row.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
        Host.newProcess();
        server = Host.localServer();
        Robolectric.setupContentProvider(MbmContentProvider.class, "com.velnovel.android.mdm.CONTENT_PROVIDER");
        engine = Robolectric.buildService(MdmService.class, new Intent("com.velnovel.android.mdm.REGISTER_SERVICE")).create().startCommand(0, 1);
        // The service is built only once the engine is initialized, so its binders talk to a
        // running engine.
        await(() -> MdmService.isInitialized());
        host = Robolectric.buildService(MyDataManagerService.class).create();
        sync = ISyncService.Stub.asInterface(bind("ISyncService", "synchronous"));
        async = IAsyncService.Stub.asInterface(bind("IAsyncService", "asynchronous"));
    }

    @After
    public void stopEngineAndService() throws Exception
    {
        // The service's start is over (the engine answered its GUI_OPEN), and the engine sends
        // no more, before the service stops
        await(() -> sync.isSyncEnabled());
        engine.destroy();
        // Runs what the engine's destroy left queued on the main looper before the service itself
        // is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        host.destroy();
        server.stop();
        Host.newProcess();
    }

    private static void await(Callable<Boolean> condition) throws Exception
    {
        // Each wait gives up after 20000 ms, 20 s.
        Host.await(20000, condition);
    }

    /** The intent a caller binds with. */
    private static Intent intent(String service, String category)
    {
        // For example ("ISyncService", "synchronous") gives action
        // com.velnovel.android.mdm.common.sdk.ISyncService with category
        // android.intent.category.mydatamanager_synchronous; both must match for onBind to give a
        // binder.
        return new Intent(SDK + service).addCategory("android.intent.category.mydatamanager_" + category);
    }

    /** The binder the service gives for the intent. */
    private IBinder bind(String service, String category)
    {
        return host.get().onBind(intent(service, category));
    }

    @Test
    public void eachIntentGivesItsServiceAndAnotherCategoryNone() throws Exception
    {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals(MyDataManagerService.class.getName(), packages.resolveService(intent("ISyncService", "synchronous"), 0).serviceInfo.name);
        assertEquals(MyDataManagerService.class.getName(), packages.resolveService(intent("IAsyncService", "asynchronous"), 0).serviceInfo.name);
        // asInterface returns the local object when the binder lives in this process, so calls in
        // these tests run straight on SyncService and AsyncService without parceling.
        assertTrue(sync instanceof SyncService);
        assertTrue(async instanceof AsyncService);
        assertEquals(SDK + "ISyncService", bind("ISyncService", "synchronous").getInterfaceDescriptor());
        // The right action with another category, or with no category at all, gives no binder.
        assertNull(bind("ISyncService", "other"));
        assertNull(host.get().onBind(new Intent(SDK + "ISyncService")));
    }

    /**
     * A caller's callback: the service answers each request through one of its methods, whose
     * name keys the answer here.
     */
    private static final class Answers extends ICallback.Stub
    {
        /**
         * Callbacks arrive on other threads, so every access to this map holds its lock; each
         * method has one slot.
         */
        private final Map<String, Object> answers = new HashMap<String, Object>();

        private void put(String method, Object value)
        {
            synchronized (answers)
            {
                // An answer not yet taken is replaced by a later one of the same method.
                answers.put(method, value);
            }
        }

        /** Waits for the answer of the given method and takes it. */
        @SuppressWarnings("unchecked")
        <T> T take(String method) throws Exception
        {
            await(() -> {
                synchronized (answers)
                {
                    return answers.containsKey(method);
                }
            });
            synchronized (answers)
            {
                // Removing it makes the next take of the same method wait for a new answer.
                return (T) answers.remove(method);
            }
        }

        public void setServiceRunning(boolean value) { put("setServiceRunning", value); }
        public void onMobileSubscriber(MobileSubscriber value) { put("onMobileSubscriber", value); }
        public void onPlanConfig(PlanConfig value) { put("onPlanConfig", value); }
        public void onPlanConfigs(List<PlanConfig> value) { put("onPlanConfigs", value); }
        public void onPlanConfigListUpdated(List<PlanConfig> value) { put("onPlanConfigListUpdated", value); }
        public void setSyncing(boolean value) { put("setSyncing", value); }
        public void onPlanConfigUpdated(PlanConfig value) { put("onPlanConfigUpdated", value); }
        public void setNotifying(boolean value) { put("setNotifying", value); }
        public void setAlertsActive(boolean value) { put("setAlertsActive", value); }
        public void setWifiOnly(boolean value) { put("setWifiOnly", value); }
        public void setMonitoring(boolean value) { put("setMonitoring", value); }
        public void onAlertRules(List<AlertRule> value) { put("onAlertRules", value); }
        public void onAlertRule(AlertRule value) { put("onAlertRule", value); }
        public void onTriggeredAlerts(List<TriggeredAlert> value) { put("onTriggeredAlerts", value); }
        public void onTriggeredAlertsCleared(List<TriggeredAlert> value) { put("onTriggeredAlertsCleared", value); }
        public void setBackgroundEnabled(boolean value) { put("setBackgroundEnabled", value); }
        public void onMessage(String value) { put("onMessage", value); }
        public void setDebugMode(boolean value) { put("setDebugMode", value); }
        public void setTrackingEnabled(boolean value) { put("setTrackingEnabled", value); }
        public void onUsageResponse(UsageResponse value) { put("onUsageResponse", value); }
        public void onUsageResponseUpdated(UsageResponse value) { put("onUsageResponseUpdated", value); }
        public void onUsageReport(UsageResponse value) { put("onUsageReport", value); }
        public void onUsageSummary(UsageResponse value) { put("onUsageSummary", value); }
        public void onTimestampResponse(TimestampResponse value) { put("onTimestampResponse", value); }
        public void setLoggingEnabled(boolean value) { put("setLoggingEnabled", value); }
        public void onImportExportResponse(ImportExportResponse value) { put("onImportExportResponse", value); }
        public void onImportExportCompleted(ImportExportResponse value) { put("onImportExportCompleted", value); }
        public void setCompressed(boolean value) { put("setCompressed", value); }
        public void setDirty(boolean value) { put("setDirty", value); }
    }

    private PlanConfig plan(PlanModeTypeEnum mode) throws Exception
    {
        List<PlanConfig> plans = sync.getPlansByMode(mode);
        assertEquals(1, plans.size());
        return plans.get(0);
    }

    /** A date some days back, at whole seconds as the provider keeps dates. */
    private static Date daysAgo(int days)
    {
        // Truncates to whole seconds, then goes back days × 86400 s; e.g. 1700000123456 ms now and
        // 20 days give (1700000123 − 1728000) × 1000 = 1698272123000 ms. The L keeps the product a
        // long.
        return new Date((System.currentTimeMillis() / 1000 - days * 86400L) * 1000);
    }

    private static void change(PlanConfig plan, long limit, Date anchor, IntervalTypeEnum interval, int count)
    {
        // The limit is stored through bytes-used, which is what assertPlan reads back.
        plan.setBytesUsed(limit);
        plan.setEndDate(anchor);
        plan.setRecurring(true);
        plan.setIntervalType(interval);
        plan.setIntervalCount(count);
    }

    private static void assertPlan(PlanConfig plan, long limit, Date anchor, IntervalTypeEnum interval, int count)
    {
        assertEquals(limit, plan.getBytesUsed());
        assertEquals(anchor, plan.getEndDate());
        assertEquals(interval, plan.getIntervalType());
        assertEquals(count, plan.getIntervalCount());
        // Every plan checked this way must also be active.
        assertTrue(plan.isActive());
    }

    /** Whether usage is tracked against a plan the user set up, as requestStatus and hasPlans answer. */
    private boolean tracking(Answers answers) throws Exception
    {
        async.requestStatus(answers);
        boolean tracking = answers.take("setTrackingEnabled");
        // The callback's answer and hasPlans must agree.
        assertEquals(tracking, sync.hasPlans());
        return tracking;
    }

    @Test
    public void theMobilePlanIsUpdatedReadBackAndReset() throws Exception
    {
        // Waits until the engine's start is over before the first callback is registered.
        await(() -> sync.isSyncEnabled());
        Answers answers = new Answers();
        async.registerCallback(answers);
        assertEquals(true, answers.take("setServiceRunning"));
        // The engine's own plans are not set up by the user
        assertFalse(tracking(answers));
        // Answers with all the engine's plans, in the order getAllPlans gives them.
        async.clearStatusCallbacks(answers);
        List<PlanConfig> plans = answers.take("onPlanConfigs");
        assertEquals(3, plans.size());
        assertEquals(plans.get(0).getPlanId(), sync.getAllPlans().get(0).getPlanId());
        async.unregisterCallback(answers);
        // The callback still gets the subscriber answer after unregisterCallback.
        assertEquals(sync.getSubscriber().getHashedImsi(), answers.<MobileSubscriber>take("onMobileSubscriber").getHashedImsi());

        // plan() also asserts that exactly one plan has the mode.
        PlanConfig mobile = plan(PlanModeTypeEnum.Mobile);
        Date anchor = daysAgo(20);
        // 2147483648 is 2^31 bytes, 2 GiB, one past Integer.MAX_VALUE, so the limit must stay a
        // long all the way through.
        change(mobile, 2147483648L, anchor, IntervalTypeEnum.Weekly, 2);
        assertTrue(sync.savePlanConfig(mobile));
        assertPlan(plan(PlanModeTypeEnum.Mobile), 2147483648L, anchor, IntervalTypeEnum.Weekly, 2);
        assertTrue(tracking(answers));
        // On a mobile network the active plan is the mobile one
        assertEquals(mobile.getPlanId(), sync.getActivePlan().getPlanId());
        async.clearCallbacks(answers);
        assertEquals(mobile.getPlanId(), answers.<PlanConfig>take("onPlanConfig").getPlanId());

        // Updating resets the plan: bytes-used -1, inactive, and tracking off.
        PlanConfig reset = sync.updatePlanConfig(mobile);
        assertEquals(mobile.getPlanId(), reset.getPlanId());
        assertEquals(-1, reset.getBytesUsed());
        assertFalse(reset.isActive());
        assertFalse(plan(PlanModeTypeEnum.Mobile).isActive());
        assertFalse(tracking(answers));

        async.setPlanMode(PlanModeTypeEnum.Mobile, answers);
        // The first plan of the updated list is the mobile plan just reset.
        mobile = answers.<List<PlanConfig>>take("onPlanConfigListUpdated").get(0);
        // 1073741824 is 2^30 bytes, 1 GiB.
        change(mobile, 1073741824L, anchor, IntervalTypeEnum.Monthly, 1);
        async.addPlan(mobile, answers);
        assertEquals(true, answers.take("setSyncing"));
        assertPlan(plan(PlanModeTypeEnum.Mobile), 1073741824L, anchor, IntervalTypeEnum.Monthly, 1);
        assertTrue(tracking(answers));
        async.updatePlan(mobile, answers);
        // updatePlan resets the plan the same way updatePlanConfig does.
        assertEquals(-1, answers.<PlanConfig>take("onPlanConfigUpdated").getBytesUsed());
        assertFalse(plan(PlanModeTypeEnum.Mobile).isActive());
    }

    @Test
    public void wifiPlansFollowTheCalendarMonthOrTheMobilePlan() throws Exception
    {
        // With "mobile" alignment the wifi plan takes the mobile plan's anchor, interval and
        // count, with -1 in bytes-used.
        assertTrue(sync.setSetting("wifi_alignment", "mobile"));
        PlanConfig mobile = plan(PlanModeTypeEnum.Mobile);
        Date anchor = daysAgo(40);
        change(mobile, 2147483648L, anchor, IntervalTypeEnum.Weekly, 2);
        assertTrue(sync.savePlanConfig(mobile));
        assertPlan(plan(PlanModeTypeEnum.Wifi), -1, anchor, IntervalTypeEnum.Weekly, 2);

        // The engine's word for calendar months
        assertTrue(sync.setSetting("wifi_alignment", "calender"));
        Calendar month = Calendar.getInstance();
        month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
        // Calendar.set with date and time keeps the milliseconds from getInstance, so they are
        // zeroed apart; the expected date is the first of the current month at midnight in the
        // default zone.
        month.set(Calendar.MILLISECOND, 0);
        assertPlan(plan(PlanModeTypeEnum.Wifi), -1, month.getTime(), IntervalTypeEnum.Monthly, 1);
    }

    /** A rule as the engine keeps it, or null when there is none. */
    private String rule(String label, String column)
    {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/plan_mode/1/rule/" + label), null, null, null, null);
        try
        {
            // No row gives null.
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
        finally
        {
            c.close();
        }
    }

    @Test
    public void alertRulesAreAddedUpdatedSwitchedAndRemoved() throws Exception
    {
        PlanConfig mobile = plan(PlanModeTypeEnum.Mobile);
        Answers answers = new Answers();
        // The first read gives the plan its three rules
        async.resetPlan(mobile, answers);
        assertEquals(3, answers.<List<AlertRule>>take("onAlertRules").size());
        assertEquals(3, sync.getAlertRules(mobile).size());

        // An update keeps the rule, with its new values
        AlertRule first = sync.getAlertRule(mobile, "1", false);
        // 524288000 is 500 × 1048576 bytes, 500 MiB; the async update below moves it to 629145600,
        // 600 MiB.
        first.setLimitBytes(524288000L);
        first.setEnabled(true);
        assertTrue(sync.updateAlertRule(first));
        AlertRule updated = sync.getAlertRule(mobile, "1", false);
        assertEquals(524288000L, updated.getLimitBytes());
        assertTrue(updated.isEnabled());
        first.setLimitBytes(629145600L);
        async.updateAlertRule(first, answers);
        assertEquals(true, answers.take("setAlertsActive"));
        // The async update is checked through setPlanOptions, which answers with the rule as
        // stored.
        async.setPlanOptions(mobile, "1", false, answers);
        assertEquals(629145600L, answers.<AlertRule>take("onAlertRule").getLimitBytes());

        // Turning background sync off disables rule 1, and setAutoSync(true) enables it again.
        assertTrue(sync.setBackgroundSync(false));
        assertFalse(sync.getAlertRule(mobile, "1", false).isEnabled());
        async.setAutoSync(true, answers);
        assertEquals(true, answers.take("setMonitoring"));
        assertTrue(sync.getAlertRule(mobile, "1", false).isEnabled());

        AlertRule daily = sync.getAlertRule(mobile, "3", false);
        assertTrue(sync.deleteAlertRule(daily));
        // After deletion the provider has no row for rule 3.
        assertNull(rule("3", "rule_id"));
        assertTrue(sync.saveAlertRule(daily));
        // Saving it back stores it with interval "1".
        assertEquals("1", rule("3", "interval"));
        async.removeAlertRule(daily, answers);
        assertEquals(true, answers.take("setWifiOnly"));
        assertNull(rule("3", "rule_id"));
        async.addAlertRule(daily, answers);
        assertEquals(true, answers.take("setNotifying"));
        assertEquals("1", rule("3", "interval"));

        // A fourth rule: each read gives the same four rules
        assertTrue(sync.saveAlertRule(first));
        List<Integer> rules = sync.getAlertRules(mobile).stream().map(AlertRule::getRuleId).toList();
        assertEquals(4, rules.size());
        async.resetPlan(mobile, answers);
        assertEquals(rules, answers.<List<AlertRule>>take("onAlertRules").stream().map(AlertRule::getRuleId).toList());
    }

    @Test
    public void preferencesAreWrittenAndRead() throws Exception
    {
        // An unset key gives the default.
        assertEquals("none", sync.getSetting("billing_day", "none"));
        assertTrue(sync.setSetting("billing_day", "15"));
        assertEquals("15", sync.getSetting("billing_day", "none"));
        Answers answers = new Answers();
        // Stores "20" for the key and answers through setDebugMode.
        async.removePlanLabel("billing_day", "20", answers);
        assertEquals(true, answers.take("setDebugMode"));
        // Reads the key with "none" as default and answers the value through onMessage.
        async.setPlanLabel("billing_day", "none", answers);
        assertEquals("20", answers.take("onMessage"));
        // Stored by the engine, not only in the service's cache
        assertEquals("20", PersistentContextController.getPreference(RuntimeEnvironment.getApplication().getContentResolver(), "billing_day", null));
    }

    private static long utc(String date) throws Exception
    {
        // Parsed in UTC, so the strings in store and the expected millis agree in any device zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date).getTime();
    }

    /** Stores an hour of an app's use on the plan, as the engine does, at a location or none (-1). */
    private static void store(long operator, String start, long upload, long download, int location)
    {
        ContentValues row = new ContentValues();
        row.put("operator_id", operator);
        // Every row is for the same app, package 1.
        row.put("package_id", 1);
        row.put("location_id", location);
        row.put("start_time", start);
        row.put("bytes_ul", upload);
        row.put("bytes_dl", download);
        DatabaseManager.getInstance().getDatabase().insert("app_stats", null, row);
    }

    @Test
    public void usageOfAPlanBetweenTwoDatesInTotalAndSinceWhen() throws Exception
    {
        PlanConfig mobile = plan(PlanModeTypeEnum.Mobile);
        ContentValues network = new ContentValues();
        network.put("mcc", 310);
        network.put("mnc", 260);
        network.put("plan_id", mobile.getPlanId());
        long operator = DatabaseManager.getInstance().getDatabase().insert("operators", null, network);
        // The first two rows fall between from and to; the third is two days after to.
        store(operator, "2024-03-01 10:00:00", 1000, 9000, -1);
        store(operator, "2024-03-02 10:00:00", 2000, 18000, 7);
        store(operator, "2024-03-05 10:00:00", 100, 900, 7);
        List<PlanConfig> plans = Collections.singletonList(mobile);
        long from = utc("2024-03-01 00:00:00");
        long to = utc("2024-03-03 00:00:00");

        // Data counts upload and download: 1000 + 9000 + 2000 + 18000 = 30000; up to April the
        // third row adds 100 + 900 for 31000.
        assertEquals(30000, sync.getUsageSum(from, to, plans, UsageCategoryEnum.Data));
        assertEquals(31000, sync.getUsageSum(from, utc("2024-04-01 00:00:00"), plans, UsageCategoryEnum.Data));
        assertEquals(0, sync.getUsageSum(from, to, plans, UsageCategoryEnum.FaceTime));
        // Raw usages carry only the download bytes, 9000 and 18000, of the two rows in range.
        List<Usage> raw = sync.getUsage(from, to, plans, UsageCategoryEnum.Data).getRawUsages();
        assertEquals(2, raw.size());
        assertEquals(utc("2024-03-01 10:00:00"), raw.get(0).getDate().getTime());
        assertEquals(9000, raw.get(0).getBytesUsed());
        assertEquals(18000, raw.get(1).getBytesUsed());
        // The earliest use of all plans, and the earliest that has a location
        assertEquals(utc("2024-03-01 10:00:00"), sync.getTotalUsage(null));
        assertEquals(utc("2024-03-02 10:00:00"), sync.getPlanUsageTotal(null));

        Answers answers = new Answers();
        async.requestUsageSummary("summary", from, to, plans, UsageCategoryEnum.Data, answers);
        UsageResponse summary = answers.take("onUsageSummary");
        assertEquals("summary", summary.getResponseId());
        assertEquals(UsageResponseTypeEnum.TotalUsage, summary.getResponseType());
        // The summary's sum comes back in its timestamp field.
        assertEquals(30000, summary.getTimestamp());
        async.requestUsageSummary("facetime", from, to, plans, UsageCategoryEnum.FaceTime, answers);
        assertEquals(UsageResponseTypeEnum.Empty, answers.<UsageResponse>take("onUsageSummary").getResponseType());
        // Answers as getTotalUsage does, with the request name as payload.
        async.setPlanConfigs("earliest", null, answers);
        TimestampResponse earliest = answers.take("onTimestampResponse");
        assertEquals("earliest", earliest.getPayload());
        assertEquals(utc("2024-03-01 10:00:00"), earliest.getTimestamp());
        // Answers as getPlanUsageTotal does.
        async.removePlanConfigs("located", plans, answers);
        assertEquals(utc("2024-03-02 10:00:00"), answers.<TimestampResponse>take("onTimestampResponse").getTimestamp());
    }

    @Test
    public void aPlanNameCheckCancelsTheRequestOfThatName() throws Exception
    {
        List<PlanConfig> plans = sync.getAllPlans();
        Answers answers = new Answers();
        // With no request of that name running, the check keeps the name from starting
        assertFalse(sync.checkPlanName("usage"));
        async.requestUsageData("usage", 0, System.currentTimeMillis(), plans, UsageCategoryEnum.Data, answers);
        assertEquals(UsageResponseTypeEnum.Empty, answers.<UsageResponse>take("onUsageResponseUpdated").getResponseType());
        // That refused request has ended, so the name starts again
        async.requestUsageData("usage", 0, System.currentTimeMillis(), plans, UsageCategoryEnum.Data, answers);
        assertEquals(UsageResponseTypeEnum.RawUsage, answers.<UsageResponse>take("onUsageResponseUpdated").getResponseType());
        async.removePlan("detail", answers);
        assertEquals(false, answers.take("setCompressed"));

        // A request of that name that is running is interrupted
        CountDownLatch started = new CountDownLatch(1);
        // A one-slot array because the lambda cannot assign a local.
        boolean[] interrupted = new boolean[1];
        Thread running = new Thread(() -> {
            // Registers this thread as the running request named "usage".
            host.get().isAllowed("usage");
            started.countDown();
            try
            {
                // Only an interrupt ends this sleep early; without one, join takes the full 20 s
                // and the assertion fails.
                Thread.sleep(20000);
            }
            catch (InterruptedException e)
            {
                interrupted[0] = true;
            }
        });
        running.start();
        // The check runs only after the name is registered, else it would find nothing running and
        // return false.
        started.await();
        assertTrue(sync.checkPlanName("usage"));
        running.join();
        assertTrue(interrupted[0]);
    }

    @Test
    public void anExportWritesABackupThatImportsBack() throws Exception
    {
        assertTrue(sync.setSetting("billing_day", "15"));
        Answers answers = new Answers();
        Answers second = new Answers();
        async.loadPlanByName(null, answers);
        // One export at a time
        async.loadPlanByName(null, second);
        // The second export, started while the first runs, fails.
        assertFalse(second.<ImportExportResponse>take("onImportExportResponse").isSuccess());
        ImportExportResponse exported = answers.take("onImportExportResponse");
        assertTrue(exported.isSuccess());
        File backup = new File(exported.getMessage());
        // Backups go to mdm/backup under external storage, named "<stamp>_mbm.db".
        assertEquals(new File(Environment.getExternalStorageDirectory(), "mdm/backup"), backup.getParentFile());
        assertTrue(backup.length() > 0);

        assertTrue(sync.setSetting("billing_day", "20"));
        // For example "1700000000000_mbm.db" gives the stamp "1700000000000"; it must parse as a
        // long for the failing import below.
        String stamp = backup.getName().replace("_mbm.db", "");
        // Importing brings back the 15 stored before the export, over the 20 set since.
        async.loadPlanById(stamp, 0, answers);
        assertTrue(answers.<ImportExportResponse>take("onImportExportCompleted").isSuccess());
        assertEquals("15", sync.getSetting("billing_day", null));

        // One past the stamp names a backup that does not exist, so the import fails.
        async.loadPlanById(String.valueOf(Long.parseLong(stamp) + 1), 0, answers);
        assertFalse(answers.<ImportExportResponse>take("onImportExportCompleted").isSuccess());
    }

    @Test
    public void theEngineAnswersReachTheWaitingCalls() throws Exception
    {
        // Only the engine's APP_UPDATE, its answer to the service's GUI_OPEN, lets a caller that
        // waits for the engine go on
        Answers answers = new Answers();
        // Registered on its own thread because registerCallback waits for the engine; this thread
        // takes the answer.
        new Thread(() -> register(answers)).start();
        assertEquals(true, answers.take("setServiceRunning"));

        // A backup the engine cannot write
        File backups = new File(Environment.getExternalStorageDirectory(), "mdm/backup");
        // A plain file at the backup folder's path keeps the export from creating its file there.
        backups.getParentFile().mkdirs();
        assertTrue(backups.createNewFile());
        async.loadPlanByName(null, answers);
        assertFalse(answers.<ImportExportResponse>take("onImportExportResponse").isSuccess());

        // A backup that is gone when the engine imports it; callers wait for the import's end
        assertTrue(backups.delete() && backups.mkdir());
        File copy = new File(backups, "1_mbm.db");
        // One byte, enough for the file to exist.
        Files.write(copy.toPath(), new byte[] {1});
        async.loadPlanById("1", 0, answers);
        // Deleted right after the import is requested, so the engine finds it gone.
        assertTrue(copy.delete());
        // While the import runs, sync is off.
        assertFalse(sync.isSyncEnabled());
        Answers waiting = new Answers();
        // This registration waits for the import's end before its callback gets setServiceRunning.
        new Thread(() -> register(waiting)).start();
        assertFalse(answers.<ImportExportResponse>take("onImportExportCompleted").isSuccess());
        assertEquals(true, waiting.take("setServiceRunning"));
    }

    private void register(Answers answers)
    {
        try
        {
            async.registerCallback(answers);
        }
        catch (RemoteException e)
        {
            throw new AssertionError(e);
        }
    }
}
