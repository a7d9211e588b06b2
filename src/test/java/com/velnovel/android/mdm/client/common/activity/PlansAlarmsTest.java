package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import com.velnovel.android.mdm.Host;
import com.velnovel.android.mdm.client.common.application.Screen;
import com.velnovel.android.mdm.client.common.dialog.PlanValidationDialog;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.engine.MdmService;
import com.wifidata.view.R;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Plans & Alarms, plan setup, alarms and Wi-Fi alignment, each run from the app's start through
 * the engine and the SDK service, as the user taps them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlansAlarmsTest {
    // Plans & Alarms rows: header, plan, alarms, display in widget; plan setup rows: container one
    // holds header, pre-paid/recurring, interval, start date; container two header, unlimited,
    // limit, data used, header, start hour, clear plan
    private static final int ONE = R.id.plan_container_one, TWO = R.id.plan_container_two, THREE = R.id.plan_container_three;
    private Host host;
    private Activity shown;

    @Before
    public void startOnPlansAndAlarms() {
        use(0);
        host = new Host();
        host.launch();
        host.followAll(false);
        host.current().findViewById(R.id.BtnLetsGetStarted).performClick();
        host.settle(2000);
        host.followAll(false);
        open(Screen.PlansAndAlarms);
    }

    @After
    public void end() {
        host.stop();
    }

    @Test
    public void monthlyPlanIsStoredAndShown() {
        tap(row(ONE, 1));
        Calendar start = setUpMonthlyPlan();
        back();

        PlanConfig plan = stored(PlanModeTypeEnum.Mobile);
        assertTrue(plan.isActive() && plan.isRecurring());
        assertEquals(IntervalTypeEnum.Monthly, plan.getIntervalType());
        assertEquals(1, plan.getIntervalCount());
        assertEquals(start.getTime(), plan.getEndDate());
        assertEquals(2L << 30, plan.getBytesUsed());
        assertEquals(100L << 20, plan.getBytesAllowed());
        assertEquals("Renews on the 5th of each month, 2 GB", description(row(ONE, 1)));
        // made unlimited and limited again, the plan keeps its 2 GB
        tap(row(ONE, 1));
        tap(row(TWO, 1));
        tap(row(TWO, 1));
        back();
        assertEquals(2L << 30, stored(PlanModeTypeEnum.Mobile).getBytesUsed());
        open(Screen.Summary);
        List<String> texts = Host.texts(shown.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("100") && texts.contains("used this cycle") && texts.contains("1.9") && texts.contains("remaining"));
    }

    @Test
    public void prePaidWeeklyAndUnlimitedPlans() {
        tap(row(ONE, 1));
        tap(row(ONE, 1).findViewById(R.id.switch_text_one));
        type(row(ONE, 2), "10");
        pickStartDate();
        type(row(TWO, 2), "500");
        back();
        tap(row(TWO, 1));
        tap(row(ONE, 1).findViewById(R.id.switch_text_two));
        pickInterval(1);
        Calendar start = pickStartDate();
        tap(row(TWO, 1));
        back();

        PlanConfig prePaid = stored(PlanModeTypeEnum.Mobile), weekly = stored(PlanModeTypeEnum.Roaming);
        assertFalse(prePaid.isRecurring());
        assertEquals(IntervalTypeEnum.Daily, prePaid.getIntervalType());
        assertEquals(10, prePaid.getIntervalCount());
        assertEquals(500L << 20, prePaid.getBytesUsed());
        assertTrue(weekly.isRecurring());
        assertEquals(IntervalTypeEnum.Weekly, weekly.getIntervalType());
        assertEquals(-1, weekly.getBytesUsed());
        assertEquals("Pre-paid, 10 days, 500 MB", description(row(ONE, 1)));
        assertEquals(String.format("Renews every %tA, Unlimited", start), description(row(TWO, 1)));
    }

    @Test
    public void clearingAPlanRemovesItAfterItsConfirmation() {
        tap(row(ONE, 1));
        setUpMonthlyPlan();
        back();
        tap(row(ONE, 1));
        tap(row(TWO, 6).findViewById(R.id.button_text));
        assertTrue(stored(PlanModeTypeEnum.Mobile).isActive());
        tap(dialog().findViewById(R.id.btn1));
        back();

        assertFalse(stored(PlanModeTypeEnum.Mobile).isActive());
        assertEquals(-1, stored(PlanModeTypeEnum.Mobile).getBytesUsed());
        assertEquals("Choose plan settings", description(row(ONE, 1)));
    }

    @Test
    public void leavingWithAnEmptyLimitShowsTheValidationDialogAndStoresNothing() {
        tap(row(ONE, 1));
        tap(row(ONE, 1).findViewById(R.id.switch_text_two));
        pickStartDate();
        back();

        assertTrue(fragment("dialog") instanceof PlanValidationDialog);
        assertFalse(shown.isFinishing());
        tap(dialog().findViewById(R.id.btn1));
        shown = host.followAll(false);
        assertTrue(shown instanceof PlansAndAlarmsActivity);
        assertFalse(stored(PlanModeTypeEnum.Mobile).isActive());
    }

    @Test
    public void alarmsAreStoredAndReadBack() throws Exception {
        tap(row(ONE, 1));
        setUpMonthlyPlan();
        back();
        tap(row(ONE, 2));
        // rows: header, alarm 1, its disable box, alarm 2, its disable box, daily alarm, its box
        type(row(R.id.root, 1), "500");
        tap(row(R.id.root, 3).findViewById(R.id.switch_text_two));
        type(row(R.id.root, 3), "1");
        tap(row(R.id.root, 4));
        type(row(R.id.root, 5), "50");
        back();

        List<AlertRule> rules = ((DataManagerServiceActivity) shown).getAlertRules(stored(PlanModeTypeEnum.Mobile));
        assertEquals(500L << 20, rules.get(0).getLimitBytes());
        assertEquals(1L << 30, rules.get(1).getLimitBytes());
        assertTrue(rules.get(1).isActive() && !rules.get(0).isActive());
        assertEquals(IntervalTypeEnum.Daily, rules.get(2).getInterval());
        assertEquals(50L << 20, rules.get(2).getLimitBytes());
        assertEquals("500 MB, 1 GB, 50 MB", description(row(ONE, 2)));
        tap(row(ONE, 2));
        assertEquals("1", ((TextView) row(R.id.root, 3).findViewById(R.id.edit_text)).getText().toString());
        assertTrue(((CheckBox) row(R.id.root, 4).findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) row(R.id.root, 6).findViewById(R.id.checkbox)).isChecked());

        // the engine checks the alarms as it closes a usage cycle: use below them shows no alert
        // in its notification, use past the daily 50 MB does
        TimeZone zone = TimeZone.getDefault();
        try {
            use(20 << 20);
            Host.tick();
            closeCycle("GMT+05:00");
            assertFalse(mobileRow().startsWith("Usage alert"));
            use(40 << 20);
            Host.tick();
            closeCycle("GMT+01:00");
            assertEquals("Usage alert: 50 MB", mobileRow());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The mobile row of the engine's persistent notification */
    private static String mobileRow() {
        Notification shown = shadowOf(MdmService.getInstance()).getLastForegroundNotification();
        View views = shown.contentView.apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) views.findViewById(R.id.home_text_data)).getText().toString();
    }

    private int mobileBytes;

    /** The device's mobile counters go up by the given use */
    private void use(int bytes) {
        mobileBytes += bytes;
        ShadowTrafficStats.setMobileRxBytes(mobileBytes);
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(mobileBytes);
        ShadowTrafficStats.setTotalTxBytes(0);
    }

    /** The user moves to another time zone, so the engine's next tick closes its usage cycle */
    private void closeCycle(String zone) throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        Host.tick();
    }

    @Test
    public void displayInWidgetReachesTheEngine() {
        assertEquals(0, MdmService.widgetRoamingEnabled);
        tap(row(TWO, 3));
        tap(row(THREE, 3));
        host.settle(2000);

        assertEquals(1, MdmService.widgetRoamingEnabled);
        assertEquals(0, MdmService.widgetWifiEnabled);
        assertEquals("1", ((DataManagerServiceActivity) shown).queryString("roam_check_box_state", ""));
    }

    @Test
    public void wifiAlignmentIsStoredAndTheWifiPlanFollowsIt() {
        tap(row(ONE, 1));
        Calendar start = setUpMonthlyPlan();
        back();
        tap(row(THREE, 1));
        tap(row(R.id.root_layout, 2));
        back();

        assertEquals("mobile", ((DataManagerServiceActivity) shown).queryString("wifi_alignment", ""));
        assertEquals("Counted by mobile plan cycle", description(row(THREE, 1)));
        assertEquals(start.get(Calendar.DAY_OF_MONTH), day(stored(PlanModeTypeEnum.Wifi)));
        tap(row(THREE, 1));
        tap(row(R.id.root_layout, 1));
        back();
        assertEquals("calender", ((DataManagerServiceActivity) shown).queryString("wifi_alignment", ""));
        assertEquals(1, day(stored(PlanModeTypeEnum.Wifi)));
    }

    /** On plan setup: recurring each month from the 5th at 8 AM, a 2 GB limit, 100 MB used */
    private Calendar setUpMonthlyPlan() {
        tap(row(ONE, 1).findViewById(R.id.switch_text_two));
        pickInterval(3);
        Calendar start = pickStartDate();
        tap(row(TWO, 5).findViewById(R.id.button_text));
        ((NumberPicker) dialog().findViewById(R.id.number_picker)).setValue(7);
        tap(dialog().findViewById(R.id.button_set).findViewById(R.id.button_text));
        tap(row(TWO, 2).findViewById(R.id.switch_text_two));
        type(row(TWO, 2), "2");
        type(row(TWO, 3), "100");
        start.set(Calendar.HOUR_OF_DAY, 8);
        return start;
    }

    private void pickInterval(int index) {
        tap(row(ONE, 2).findViewById(R.id.button_text));
        ((NumberPicker) dialog().findViewById(R.id.number_picker)).setValue(index);
        tap(dialog().findViewById(R.id.number_button_set).findViewById(R.id.button_text));
    }

    /** The 5th of this month, or of the month before until this month's has passed, at the start of the day */
    private Calendar pickStartDate() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -5);
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 5, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        tap(row(ONE, 3).findViewById(R.id.button_text));
        ((DatePicker) dialog().findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 5);
        tap(dialog().findViewById(R.id.button_set).findViewById(R.id.button_text));
        return day;
    }

    private void open(Screen screen) {
        ((DrawerActivity) host.current()).navigateTo(screen);
        shown = host.followAll(false);
    }

    private void tap(View view) {
        view.performClick();
        host.settle();
        shown = host.followAll(false);
    }

    private void back() {
        shown.onBackPressed();
        host.settle();
        shown = host.followAll(false);
    }

    private View row(int container, int index) {
        return ((ViewGroup) shown.findViewById(container)).getChildAt(index);
    }

    private static void type(View row, String text) {
        ((TextView) row.findViewById(R.id.edit_text)).setText(text);
    }

    private static String description(View row) {
        return ((TextView) row.findViewById(R.id.description)).getText().toString();
    }

    private Object fragment(String tag) {
        return ((FragmentActivity) shown).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Dialog dialog() {
        return ((DialogFragment) fragment("dialog")).getDialog();
    }

    private PlanConfig stored(PlanModeTypeEnum mode) {
        return ((DataManagerServiceActivity) shown).getPlanConfigsByMode(mode).get(0);
    }

    private static int day(PlanConfig plan) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(plan.getEndDate());
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
