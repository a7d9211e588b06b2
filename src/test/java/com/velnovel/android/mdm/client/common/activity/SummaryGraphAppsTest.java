package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.velnovel.android.mdm.Host;
import com.velnovel.android.mdm.client.common.adapter.SummaryPagerAdapter;
import com.velnovel.android.mdm.client.common.adapter.PieLegendAdapter;
import com.velnovel.android.mdm.client.common.application.Screen;
import com.velnovel.android.mdm.client.common.data.UsageDetail;
import com.velnovel.android.mdm.client.common.dialog.SummaryTipDialog;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.client.common.view.InfiniteViewPager;
import com.velnovel.android.mdm.client.common.view.PieChartDrawable;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.velnovel.android.mdm.engine.context.ContextManager;
import com.velnovel.android.mdm.engine.database.DatabaseManager;
import com.wifidata.view.R;


import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The Summary, Graph and Apps screens, from the app's start, over plans and usage the engine stores. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SummaryGraphAppsTest {
    private static final long MB = 1 << 20, HOUR = 3600000L, DAY = 24 * HOUR;
    private final Application app = RuntimeEnvironment.getApplication();
    private TimeZone zone;
    private Host host;
    /** The start of today, UTC */
    private long today;

    @Before
    public void startEngine() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        today = System.currentTimeMillis() / DAY * DAY;
        // the app is on the device's system image, so the engine may follow the app in front
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        host = new Host();
        // the engine has seen the phone's mobile network, and the terms are accepted
        long end = System.currentTimeMillis() + 10000;
        while (DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().getDatabase(), "operators") == 0) {
            assertTrue("the engine did not start", System.currentTimeMillis() < end);
            host.settle(20);
        }
        app.sendBroadcast(new Intent("com.velnovel.android.mdm.TERMS_OF_USE").putExtra("accepted", true));
        host.settle(500);
    }

    @After
    public void stop() {
        host.stop();
        TimeZone.setDefault(zone);
    }

    private static String utc(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** A monthly plan through the provider (plan mode 1 is mobile); its cycle starts on the day given */
    private void storePlan(int mode, long limit, long start) {
        ContentValues plan = new ContentValues();
        plan.put("data_limit", limit);
        plan.put("start_date", utc(start, "yyyy-MM-dd HH:mm:ss"));
        plan.put("interval_type", 4);
        plan.put("interval_hours", -1);
        app.getContentResolver().insert(Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/plan_mode/" + mode), plan);
    }

    /** Usage through the provider's test-data route: rows of mode, app (1002 Chrome, 1004 Facebook, 1005 WhatsApp), hour, bytes */
    private void storeUsage(Object... rows) throws Exception {
        // the phone has joined Wi-Fi: the engine attaches the network to its Wi-Fi plan, where the route puts the wi-fi rows
        DatabaseManager.getInstance().saveOperator("WIFI", "310", "260", ContextManager.getSubscriberId(), "Home", "us", false);
        StringBuilder csv = new StringBuilder("planModeType,appIdentifier,servingMCC,servingMNC,usageTimestamp,timeZoneOffset,uplinkUsage,downlinkUsage\n");
        for (int i = 0; i < rows.length; i += 4) {
            csv.append(rows[i]).append(',').append(rows[i + 1]).append(",310,260,").append(utc((Long) rows[i + 2], "yyyy/MM/dd HH:mm"))
                    .append(",0,0,").append(rows[i + 3]).append('\n');
        }
        byte[] body = csv.toString().getBytes("UTF-8");
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/usage.csv", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        try {
            Cursor c = app.getContentResolver().query(Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/write_csv_data"),
                    null, null, new String[] {"http://127.0.0.1:" + files.getAddress().getPort() + "/usage.csv", "true"}, null);
            c.getCount();
            c.close();
        } finally {
            files.stop(0);
        }
    }

    /** The app started from its icon, in a new process, and the screen it shows once loaded */
    private Activity launch() {
        host.launch();
        Activity shown = host.followAll(false);
        host.settle(1000);
        return shown;
    }

    /** A swipe across the pager: to the next page, or back to the one before */
    private void swipe(View pager, boolean next) {
        float from = pager.getWidth() * (next ? 0.9f : 0.1f), to = pager.getWidth() * (next ? 0.1f : 0.9f), y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
        idle(500);
    }

    /** A finger on the view for the time given, then lifted */
    private void tap(View view, long millis) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The Summary page shown: its title and its texts */
    private static List<String> page(ViewPager pager) {
        List<String> texts = Host.texts(((SummaryPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView());
        texts.add(0, pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString().trim());
        return texts;
    }

    private static List<String> amount(Context context, long bytes) {
        return Arrays.asList(DataFormatter.formatBytes(context, bytes).split(" "));
    }

    /** The figures of a 2 GB plan with 500 MB used, Wi-Fi and Roaming beside it, a tap on a panel and the tip */
    @Test
    public void summaryShowsThePlanFiguresWiFiAndRoaming() throws Exception {
        long cycleStart = today - 10 * DAY;
        storePlan(1, 2048 * MB, cycleStart);
        storeUsage("mobile", 1002, today - 3 * DAY, 300 * MB, "mobile", 1004, today - 3 * DAY, 150 * MB,
                "mobile", 1005, today, 50 * MB, "wi-fi", 1002, today, 1500 * MB);
        SummaryActivity summary = (SummaryActivity) launch();
        ViewPager pager = (ViewPager) summary.findViewById(R.id.pager);

        // the tip shows on the first visit
        SummaryTipDialog tip = (SummaryTipDialog) summary.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(tip.getDialog().isShowing());

        List<String> mobile = page(pager);
        assertEquals("Mobile", mobile.get(0));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(cycleStart);
        end.add(Calendar.MONTH, 1);
        long now = summary.lastLoadTime.getTime(), left = end.getTimeInMillis() - now;
        // used this cycle, remaining, used today
        assertEquals(amount(summary, 500 * MB), mobile.subList(1, 3));
        assertEquals(summary.getString(R.string.Summary_Usage_UsedThisCycle), mobile.get(3));
        assertTrue(mobile.containsAll(amount(summary, 1548 * MB)));
        assertEquals(amount(summary, 50 * MB), mobile.subList(mobile.indexOf(summary.getString(R.string.Summary_Usage_UsedToday)) + 1, mobile.indexOf(summary.getString(R.string.Summary_Usage_UsedToday)) + 3));
        // days left, rounded up
        assertEquals(String.valueOf((left + DAY - 1) / DAY), mobile.get(mobile.indexOf(summary.getString(R.string.Summary_Plan_PluralDaysLeft)) - 1));
        // the forecast: the use per day since the first use (three days ago) for the days left
        long window = (now / HOUR + 1) * HOUR - (today - 3 * DAY);
        int forecast = mobile.indexOf(summary.getString(R.string.Summary_Usage_Forecast));
        assertEquals(amount(summary, (long) (500 * MB + left * (500.0 * MB / window))), mobile.subList(forecast + 1, forecast + 3));
        // the daily budget: what was left this morning, spread over the days left, less today's use
        int budget = mobile.indexOf(summary.getString(R.string.Summary_BudgetRemaining));
        assertEquals(amount(summary, (long) ((2048 - 450) * MB * ((float) DAY / (end.getTimeInMillis() - today))) - 50 * MB), mobile.subList(budget + 1, budget + 3));

        // swiping shows Wi-Fi against the mobile use, then Roaming, which has no plan
        swipe(pager, true);
        List<String> wifi = page(pager);
        assertEquals("Wi-Fi", wifi.get(0));
        assertEquals(amount(summary, 1500 * MB), wifi.subList(1, 3));
        assertEquals(summary.getString(R.string.Summary_Usage_UsedThisMonth), wifi.get(3));
        assertTrue(wifi.contains("Wi-Fi\n75%"));
        swipe(pager, true);
        List<String> roaming = page(pager);
        assertEquals("Roaming", roaming.get(0));
        assertTrue(roaming.contains(summary.getString(R.string.Summary_Configure)));

        // a tap on a panel opens its plan's setup, or Wi-Fi alignment, once
        tap(panel(pager), 150);
        List<Intent> started = started();
        assertEquals(1, started.size());
        assertEquals(PlanConfigurationActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(PlanModeTypeEnum.Roaming, started.get(0).getParcelableExtra("planType"));
        swipe(pager, false);
        tap(panel(pager), 150);
        started = started();
        assertEquals(1, started.size());
        assertEquals(WifiAlignmentActivity.class.getName(), started.get(0).getComponent().getClassName());

        // the tip's two screens; once it is put off it does not show again
        tip.getDialog().findViewById(R.id.dialog_summary_first_screen).performClick();
        assertEquals(View.VISIBLE, tip.getDialog().findViewById(R.id.dialog_summary_second_screen).getVisibility());
        tip.getDialog().findViewById(R.id.thanks_do_it_later).findViewById(R.id.button_text).performClick();
        idle(100);
        assertTrue(tip.getDialog() == null || !tip.getDialog().isShowing());
        summary = (SummaryActivity) launch();
        assertEquals(null, summary.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /** A plan over its limit shows the overage in place of what remains */
    @Test
    public void summaryShowsTheOverage() throws Exception {
        storePlan(1, 200 * MB, today - 10 * DAY);
        storeUsage("mobile", 1002, today, 300 * MB);
        SummaryActivity summary = (SummaryActivity) launch();
        List<String> mobile = page((ViewPager) summary.findViewById(R.id.pager));
        assertEquals(amount(summary, 300 * MB), mobile.subList(1, 3));
        assertTrue(mobile.contains(summary.getString(R.string.Summary_Usage_Overage)));
        assertTrue(!mobile.contains(summary.getString(R.string.Summary_PlanRemainingAmount)));
        int overage = mobile.indexOf(summary.getString(R.string.Summary_Usage_Overage));
        assertEquals(amount(summary, 100 * MB), mobile.subList(overage + 1, overage + 3));
    }

    /** Opens a screen from the drawer, as a tap on its row does */
    private Activity open(Activity from, Screen screen) {
        ListView drawer = (ListView) from.findViewById(R.id.list_view_left_drawer);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (drawer.getChildAt(i).getTag() == screen) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
            }
        }
        Activity shown = host.follow();
        host.settle(1000);
        return shown;
    }

    /** The bars of a series: their start times and megabytes */
    private static Map<Long, Long> bars(UsageViewBaseActivity screen, PlanModeTypeEnum mode) {
        Map<Long, Long> bars = new TreeMap<>();
        for (IUsageSeries series : screen.getSeries()) {
            for (IUsageStat stat : series.getMode() == mode ? series.getStats() : new ArrayList<IUsageStat>()) {
                bars.put(stat.getDate().getTime(), stat.getTotalBytes() / MB);
            }
        }
        return bars;
    }

    private static Map<Long, Long> bars(long... timesAndMegabytes) {
        Map<Long, Long> bars = new TreeMap<>();
        for (int i = 0; i < timesAndMegabytes.length; i += 2) {
            bars.put(timesAndMegabytes[i], timesAndMegabytes[i + 1]);
        }
        return bars;
    }

    /** How many pixels of the chart have the colour of the theme attribute */
    private static int pixels(GraphActivity graph, int attr) {
        View chart = graph.findViewById(R.id.graph);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                count += bitmap.getPixel(x, y) == graph.getThemeColor(attr) ? 1 : 0;
            }
        }
        return count;
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle(1000);
    }

    /** Hourly bars of the day from the stored usage, a step back and forward, the week from the time menu, a series hidden and shown */
    @Test
    public void graphShowsTheBarsStepsAndHidesASeries() throws Exception {
        storePlan(1, 2048 * MB, today - 10 * DAY);
        storeUsage("mobile", 1002, today - DAY + 10 * HOUR, 30 * MB, "mobile", 1004, today, 20 * MB, "mobile", 1002, today + HOUR, 10 * MB,
                "wi-fi", 1002, today, 40 * MB);
        GraphActivity graph = (GraphActivity) open(launch(), Screen.Graph);
        TextView header = (TextView) graph.findViewById(R.id.date);
        assertEquals(graph.getString(R.string.DateTimeScale_Today), header.getText().toString());
        assertEquals(bars(today, 20, today + HOUR, 10), bars(graph, PlanModeTypeEnum.Mobile));
        assertEquals(bars(today, 40), bars(graph, PlanModeTypeEnum.Wifi));
        assertTrue(pixels(graph, R.attr.mobile) > 0);

        click(graph, R.id.arrow_left);
        assertEquals(graph.getString(R.string.DateTimeScale_Yesterday), header.getText().toString());
        assertEquals(bars(today - DAY + 10 * HOUR, 30), bars(graph, PlanModeTypeEnum.Mobile));
        click(graph, R.id.arrow_right);
        assertEquals(graph.getString(R.string.DateTimeScale_Today), header.getText().toString());

        // the week from the time menu: a bar a day
        click(graph, R.id.time_menu_button);
        LinearLayout rows = (LinearLayout) graph.getPlanSelectorView().findViewById(R.id.root);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (IntervalTypeEnum.Weekly.name().equals(rows.getChildAt(i).getTag())) {
                rows.getChildAt(i).performClick();
            }
        }
        host.settle(1000);
        long start = graph.getStartDate().getTime();
        assertEquals(7 * DAY, graph.getEndDate().getTime() - start);
        assertTrue(start <= today && today < start + 7 * DAY);
        assertEquals(start < today ? bars(today - DAY, 30, today, 30) : bars(today, 30), bars(graph, PlanModeTypeEnum.Mobile));
        assertTrue(header.getText().toString().contains(new SimpleDateFormat("MMM d", Locale.US).format(new Date(start)).toUpperCase(Locale.US)));

        // the legend's Mobile entry hides the mobile bars, and shows them again
        View mobile = legendEntry(graph, "Mobile");
        mobile.performClick();
        host.settle(500);
        assertTrue(!graph.getSeries().get(0).isEnabled());
        assertEquals(0, pixels(graph, R.attr.mobile));
        legendEntry(graph, "Mobile").performClick();
        host.settle(500);
        assertTrue(pixels(graph, R.attr.mobile) > 0);
    }

    @Test
    @Config(qualifiers = "w180dp")
    public void graphDrawsItsBarsOnANarrowScreen() throws Exception {
        storePlan(1, 2048 * MB, today - 10 * DAY);
        storeUsage("mobile", 1004, today, 20 * MB);
        GraphActivity graph = (GraphActivity) open(launch(), Screen.Graph);
        assertTrue(pixels(graph, R.attr.mobile) > 0);
    }

    private static View legendEntry(UsageViewBaseActivity screen, String title) {
        ViewGroup legend = (ViewGroup) screen.getLegendFragment().getView().findViewById(R.id.root);
        for (int i = 0; i < legend.getChildCount(); i++) {
            if (((TextView) legend.getChildAt(i).findViewById(R.id.legend_text)).getText().toString().equals(title)) {
                return legend.getChildAt(i).findViewById(R.id.selector_container);
            }
        }
        return null;
    }

    /** The apps' rows shown: name, then use and share */
    private static List<String> rows(AppsActivity apps) {
        return Host.texts(apps.findViewById(R.id.list_view));
    }

    /** The legend page shown under the pie: its label and value */
    private static UsageDetail legend(InfiniteViewPager pager) {
        int position = (Integer) ReflectionHelpers.getField(pager, "mCurItem");
        for (int i = 0; i < pager.getChildCount(); i++) {
            if ((Integer) ReflectionHelpers.getField(pager.getChildAt(i).getLayoutParams(), "position") == position) {
                return ReflectionHelpers.getField(((ImageView) pager.getChildAt(i).findViewById(R.id.legend)).getDrawable(), "currentData");
            }
        }
        return null;
    }

    /** The slice at the top of the pie, as its rotation puts it */
    private static int sliceOnTop(AppsActivity apps) {
        ImageView pie = (ImageView) apps.findViewById(R.id.pie);
        return ((PieChartDrawable) pie.getDrawable()).indexAt(((90 - pie.getRotation()) % 360 + 360) % 360);
    }

    /** The app brought to the front: an installed app whose activity is the device's top task */
    private void bringToFront(String packageName, int uid, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(task.topActivity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
    }

    /** Each app's use and share for the range, largest first; the pie of the same apps, a swipe picks one; Data and Time */
    @Test
    public void appsShowTheListAndThePie() throws Exception {
        // Chrome in front for one tick, then Facebook for two, before the app is opened
        bringToFront("com.android.chrome", 25002, "Chrome");
        Host.tick();
        bringToFront("com.facebook.katana", 25004, "Facebook");
        Host.tick();
        Host.tick();
        bringToFront("com.whatsapp", 25005, "WhatsApp");
        Host.tick();
        Host.tick();
        storePlan(1, 2048 * MB, today - 10 * DAY);
        storeUsage("mobile", 1002, today, 30 * MB, "mobile", 1004, today, 60 * MB, "mobile", 1005, today, 10 * MB, "mobile", 1002, today - DAY, 5 * MB);
        AppsActivity apps = (AppsActivity) open(launch(), Screen.Apps);
        assertEquals(Arrays.asList("Facebook", "60 MB - 60%", "Chrome", "30 MB - 30%", "WhatsApp", "10 MB - 10%"), rows(apps));
        click(apps, R.id.arrow_left);
        assertEquals(Arrays.asList("Chrome", "5 MB - 100%"), rows(apps));
        // with the mobile network left out of the legend there is no usage
        legendEntry(apps, "Mobile").performClick();
        host.settle(500);
        assertEquals(View.VISIBLE, apps.findViewById(R.id.no_usage).getVisibility());
        assertEquals(Arrays.asList(), rows(apps));
        legendEntry(apps, "Mobile").performClick();
        click(apps, R.id.arrow_right);

        // the pie of the same apps: the legend shows the first, a swipe shows the next and turns its slice to the top
        click(apps, R.id.apps_icon_button);
        InfiniteViewPager legend = (InfiniteViewPager) apps.findViewById(R.id.view_pager);
        assertEquals(3, ((PieLegendAdapter) legend.getAdapter()).getRealCount());
        assertEquals("Facebook", legend(legend).getLabel());
        assertEquals(60 * MB, legend(legend).getTotal());
        assertEquals(60, legend(legend).getRatio(), 0.01);
        swipe(legend, true);
        idle(1500);
        assertEquals(1, legend.getCurrentItem());
        assertEquals("Chrome", legend(legend).getLabel());
        assertEquals(1, sliceOnTop(apps));
        // a swipe back from the first wraps round to the last
        swipe(legend, false);
        swipe(legend, false);
        idle(1500);
        assertEquals("WhatsApp", legend(legend).getLabel());
        assertEquals(2, sliceOnTop(apps));

        // Time in place of Data, and back
        TextView data = (TextView) apps.findViewById(R.id.data_button), time = (TextView) apps.findViewById(R.id.time_button);
        assertEquals(apps.getString(R.string.DataCaption), time.getText().toString());
        click(apps, R.id.time_button);
        assertEquals(apps.getString(R.string.TimeCaption), data.getText().toString());
        // the foreground time the engine stored, in seconds: Facebook's two ticks, then Chrome's one
        assertEquals(2, ((PieLegendAdapter) legend.getAdapter()).getRealCount());
        assertEquals("Facebook", legend(legend).getLabel());
        assertEquals(30, legend(legend).getTotal(), 2);
        swipe(legend, true);
        idle(1500);
        assertEquals("Chrome", legend(legend).getLabel());
        assertEquals(15, legend(legend).getTotal(), 2);
        assertEquals(1, sliceOnTop(apps));
        click(apps, R.id.data_button);
        assertEquals(apps.getString(R.string.DataCaption), time.getText().toString());
        assertEquals(DataFormatter.format(apps, 100 * MB, DataFormatter.forBytes(100 * MB), false) + DataFormatter.forBytes(100 * MB).getLabel(apps), data.getText().toString());
    }

    private static View panel(ViewPager pager) {
        return ((SummaryPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView().findViewById(R.id.top_container);
    }

    /** The activities the app started since the last look */
    private List<Intent> started() {
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started;
    }
}
