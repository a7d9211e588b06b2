package com.velnovel.android.mdm.client.common.data;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.velnovel.android.mdm.general.UiConstants.NetworkType;
import com.velnovel.android.mdm.plan.PlanTimeData;
import com.wifidata.view.R;

/**
 * The home-screen widget: asks the engine for fresh figures when a widget is placed or the engine
 * checks for one, and draws each WIDGET_UPDATE the engine sends through WidgetRenderer.
 */
public class UsageWidgetProvider extends AppWidgetProvider {
    private static final String WIDGET_UPDATE = "com.velnovel.android.mdm.WIDGET_UPDATE";
    private static final String CHECK_WIDGET_EXISTS = "com.velnovel.android.mdm.CHECK_WIDGET_EXISTS";

    /** Keeps the overage state of the rows from one update to the next. */
    private static final WidgetRenderer renderer = new WidgetRenderer();
    /**
     * There are three rows indexed by NetworkType ordinal, so the ordinals of MOBILE, ROAMING and
     * WIFI must lie in 0 to 2. They are static so the rows outlive a single broadcast while the
     * process lives.
     */
    private static final WidgetRenderer.UsageRecord[] records = {
            renderer.new UsageRecord(), renderer.new UsageRecord(), renderer.new UsageRecord() };

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WIDGET_UPDATE.equals(intent.getAction())) {
            draw(context, intent);
        } else if (CHECK_WIDGET_EXISTS.equals(intent.getAction())) {
            // The engine is asked for figures only when a widget is placed, so nothing is
            // refreshed that nobody sees.
            if (getWidgetIds(context).length > 0) {
                requestRefresh(context);
            }
        } else {
            // Other actions, among them the system's own APPWIDGET_UPDATE, go to
            // AppWidgetProvider, which dispatches them to onUpdate.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        requestRefresh(context);
    }

    /** The engine's widget-refresh request (its handler 11), sent to the engine's receiver alone. */
    private static void requestRefresh(Context context) {
        Intent refresh = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Naming the class makes the broadcast explicit, so only the engine's receiver gets it and
        // this provider does not receive its own update action back.
        refresh.setClassName(context.getPackageName(), "com.velnovel.android.mdm.engine.EngineBroadcastReceiver");
        context.sendBroadcast(refresh);
    }

    private static int[] getWidgetIds(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, UsageWidgetProvider.class));
    }

    private static void draw(Context context, Intent intent) {
        int[] ids = getWidgetIds(context);
        if (ids.length == 0) {
            return;
        }
        readPlan(intent, records[NetworkType.MOBILE.ordinal()], "home");
        readPlan(intent, records[NetworkType.ROAMING.ordinal()], "roam");
        WidgetRenderer.UsageRecord wifi = records[NetworkType.WIFI.ordinal()];
        wifi.bytesUsed = intent.getLongExtra("consumed_wifi", 0);
        // A missing extra means Wi-Fi is counted monthly.
        wifi.monthly = intent.getBooleanExtra("is_wifi_monthly", true);
        RemoteViews views = renderer.populateViews(context,
                new RemoteViews(context.getPackageName(), R.layout.widget), records,
                intent.getIntExtra("roaming_enabled", 0), intent.getIntExtra("wifi_enabled", 0));
        AppWidgetManager.getInstance(context).updateAppWidget(ids, views);
    }

    /** Fills a row from the engine's extras for one plan ("home" or "roam"). */
    private static void readPlan(Intent intent, WidgetRenderer.UsageRecord record, String suffix) {
        record.bytesUsed = intent.getLongExtra("consumed_" + suffix, 0);
        // The limit is -1 when the engine sends none.
        record.planLimit = intent.getLongExtra("limit_" + suffix, -1);
        record.planless = intent.getBooleanExtra("is_unlimited_" + suffix, false);
        record.notStarted = intent.getBooleanExtra("is_future_" + suffix, false);
        PlanTimeData cycle = new PlanTimeData();
        cycle.daysLeft = intent.getIntExtra("minutes_in_" + suffix, 0);
        cycle.daysRight = intent.getIntExtra("minutes_left_" + suffix, 0);
        cycle.unitsFirst = intent.getIntExtra("hours_in_" + suffix, 0);
        cycle.unitsSecond = intent.getIntExtra("hours_left_" + suffix, 0);
        cycle.endIndex = intent.getIntExtra("days_in_" + suffix, 0);
        cycle.dayCount = intent.getIntExtra("days_left_" + suffix, 0);
        cycle.nextStart = intent.getIntExtra("hours_in_cycle_" + suffix, 0);
        record.plan = cycle;
    }
}
