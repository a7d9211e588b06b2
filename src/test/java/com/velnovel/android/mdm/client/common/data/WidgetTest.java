package com.velnovel.android.mdm.client.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnovel.android.mdm.Host;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.database.MbmContentProvider;
import com.velnovel.android.mdm.plan.SyncThrottle;
import com.velnovel.android.mdm.util.CalendarTime;
import com.wifidata.view.R;

import example.vendor.mdmserver.ReportServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home-screen widget as a user has it: the engine runs, plans are stored through the
 * provider, a widget is placed on the home screen and each WIDGET_UPDATE the engine sends is
 * drawn into it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final String PROVIDER = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/";
    private static final long GB = 1L << 30, MB = 1L << 20;
    private Application app;
    private ServiceController<MdmService> service;
    private ReportServer server;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void startEngine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.localServer();
        Host.connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        Host.newProcess();
        Robolectric.setupContentProvider(MbmContentProvider.class, "com.velnovel.android.mdm.CONTENT_PROVIDER");
        service = Robolectric.buildService(MdmService.class, new Intent("com.velnovel.android.mdm.REGISTER_SERVICE")).create().startCommand(0, 1);
        await(() -> MdmService.isInitialized());
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void stopEngine() {
        service.destroy();
        server.stop();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        Host.await(10000, condition);
    }

    /**
     * The user's home plan, as the plan screen stores it: 1 GB every 10 days, started a day before
     * the last quarter hour but one, with the amount already used this period.
     */
    private void storeHomePlan(long used) throws Exception {
        long quarter = 15 * 60000L;
        ContentValues plan = new ContentValues();
        // Flooring to the quarter hour, stepping back one quarter and then a day puts the start 1
        // day and 15 to 30 minutes ago. For example, at 10:07 the start is 09:45 the day before,
        // so 9 of the 10 days are left.
        plan.put("start_date", new CalendarTime(true, (System.currentTimeMillis() / quarter - 1) * quarter - 86400000L).format2());
        plan.put("data_limit", GB);
        plan.put("data_limit_already_used", used);
        plan.put("interval_type", 1);
        // 240 hours is the 10-day period, so one elapsed day is 24/240, which the secondary bar
        // shows as 10.
        plan.put("interval_hours", 240);
        // The insert returns before the engine has taken the plan in, so it is wrapped to wait
        // until the engine has handled it.
        Host.awaitConnectivityHandled(() -> app.getContentResolver().insert(Uri.parse(PROVIDER + "plan_mode/1"), plan));
    }

    /**
     * The user places the widget on the home screen and it shows what the engine sends. Some time
     * has passed since the plan was stored: the wall clock cannot be moved under the JVM, so once
     * the engine is idle, the stamps of its plan caches are moved back instead.
     */
    private void placeWidget() throws Exception {
        // The stamps are only zeroed once the worker thread waits, so a pass still in progress
        // cannot write them again afterwards.
        Thread worker = ReflectionHelpers.getStaticField(MdmService.class, "workerThread");
        await(() -> worker.getState() == Thread.State.WAITING);
        for (String stamp : new String[] {"mobileSetAt", "roamingSetAt", "wifiSetAt", "cycleTypeSetAt"}) {
            // 0 puts each stamp as far back as it can go, so each cache counts as set long ago.
            ReflectionHelpers.setStaticField(SyncThrottle.class, stamp, 0L);
        }
        // Like the stamps, the last widget update is put before any real clock reading.
        ReflectionHelpers.setStaticField(MdmService.class, "lastWidgetUpdateMillis", -1L);
        widgetId = widgets.createWidget(UsageWidgetProvider.class, R.layout.widget);
        // The widget is drawn from a broadcast, so the test waits until the text has arrived
        // rather than reading the view at once.
        await(() -> text(R.id.home_text_data).length() > 0);
    }

    private String text(int id) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    /** Whether the view and all that hold it are visible. */
    private boolean shown(int id) {
        View root = widgets.getViewFor(widgetId);
        // The root's own visibility is never checked. An id not found under the root makes
        // findViewById return null, and the loop then throws.
        for (View view = root.findViewById(id); view != root; view = (View) view.getParent()) {
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private int progress(int id) {
        return ((ProgressBar) widgets.getViewFor(widgetId).findViewById(id)).getProgress();
    }

    @Test
    public void theMobileRowShowsThePlansUseDaysLeftAndProgress() throws Exception {
        storeHomePlan(600 * MB);
        placeWidget();
        assertEquals("600 MB used, 9 days left", text(R.id.home_text_data));
        assertTrue(shown(R.id.home_progress_wrapper));
        // 600 MB of a 1024 MB limit is 58.6%, which the bar shows as 59.
        assertEquals(59, progress(R.id.home_progress));
        assertEquals(10, progress(R.id.home_progress_secondary));
        assertTrue(!shown(R.id.home_progress_over_wrapper) && !shown(R.id.home_img_no_plan));
    }

    /** The user turns a row of the widget on or off, as the plans screen stores the setting. */
    private void showInWidget(String setting, int shown) {
        ContentValues value = new ContentValues();
        value.put("value", String.valueOf(shown));
        app.getContentResolver().update(Uri.parse(PROVIDER + "context/" + setting), value, null, null);
    }

    @Test
    public void theRoamingAndWifiRowsAppearWithTheirSettingsAndHideWithout() throws Exception {
        // No plan is stored here, so the roaming row is expected to show its no-plan image.
        placeWidget();
        showInWidget("roam_check_box_state", 1);
        showInWidget("wifi_check_box_state", 1);
        // Settings reach the widget only through the engine's next update, so the test waits for
        // both rows.
        await(() -> shown(R.id.roaming_text_data) && shown(R.id.wifi_text_data));
        assertTrue(shown(R.id.roam_progress_wrapper) && shown(R.id.roaming_img_no_plan) && shown(R.id.wifi_bar));
        assertEquals("0 KB used this month", text(R.id.wifi_text_data));

        showInWidget("roam_check_box_state", 0);
        showInWidget("wifi_check_box_state", 0);
        await(() -> !shown(R.id.roaming_text_data) && !shown(R.id.wifi_text_data));
        assertTrue(!shown(R.id.roam_progress) && !shown(R.id.wifi_bar) && shown(R.id.home_progress));
    }

    @Test
    public void aPlanOverItsLimitShowsTheOverageRow() throws Exception {
        // 1024 MB plus 200 MB is 200 MB past the limit. The over bar is full at 100, and the
        // normal bars are hidden.
        storeHomePlan(GB + 200 * MB);
        placeWidget();
        assertEquals("200 MB over, 9 days left", text(R.id.home_text_data));
        assertTrue(shown(R.id.home_progress_over));
        assertEquals(100, progress(R.id.home_progress_over));
        assertTrue(!shown(R.id.home_progress) && !shown(R.id.home_progress_secondary) && !shown(R.id.home_progress_warn));
    }

    @Test
    public void withoutAPlanTheMobileRowShowsTheNoPlanImage() throws Exception {
        placeWidget();
        assertTrue(shown(R.id.home_img_no_plan));
        assertEquals("0 KB used this month", text(R.id.home_text_data));
    }

    /** The engine's figures for a home plan near its end, under the names MdmService sends them. */
    @Test
    public void theTimeLeftIsToldInHoursWithinADayAndInMinutesWithin90() throws Exception {
        placeWidget();
        Intent update = new Intent("com.velnovel.android.mdm.WIDGET_UPDATE");
        update.putExtra("consumed_home", 600 * MB);
        update.putExtra("limit_home", GB);
        update.putExtra("hours_in_cycle_home", 240);
        update.putExtra("hours_in_home", 230);
        update.putExtra("days_left_home", 1);
        update.putExtra("hours_left_home", 10);
        // 600 minutes is the same 10 hours, which is more than 90 minutes, so the text is given in
        // hours even though days_left is 1.
        update.putExtra("minutes_left_home", 600);
        // onReceive is called directly, so the widget draws exactly these figures and not the
        // engine's own.
        new UsageWidgetProvider().onReceive(app, update);
        assertEquals("600 MB used, 10 hours left", text(R.id.home_text_data));
        // 230 of 240 hours is 95.8%, which shows as 96.
        assertEquals(96, progress(R.id.home_progress_secondary));

        update.putExtra("hours_left_home", 1);
        // 45 minutes is within 90, so the text switches to minutes.
        update.putExtra("minutes_left_home", 45);
        new UsageWidgetProvider().onReceive(app, update);
        assertEquals("600 MB used, 45 minutes left", text(R.id.home_text_data));
    }
}
