package com.velnovel.android.mdm.client.common.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.velnovel.android.mdm.Host;
import com.velnovel.android.mdm.client.common.data.SummarySeries;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.wifidata.view.R;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The plan states a Summary page tells apart, besides the figures the Summary job shows: unlimited, not yet started, ended. */
@RunWith(RobolectricTestRunner.class)
public class SummaryFragmentTest {
    private static final long MB = 1 << 20, HOUR = 3600000L, DAY = 24 * HOUR;

    @Test
    public void unlimitedNotStartedAndEndedPlans() {
        ActivityController<SherlockFragmentActivity> controller = Robolectric.buildActivity(SherlockFragmentActivity.class);
        // The theme must be set before setup() creates the activity and inflates its views.
        controller.get().setTheme(R.style.LightTheme);
        SherlockFragmentActivity activity = controller.setup().get();
        long now = System.currentTimeMillis();

        // A limit of -1 gives the unlimited state: no remaining amount, and the unlimited
        // container is shown.
        List<String> unlimited = summaryOf(activity, plan(-1, now - 10 * DAY, true));
        assertTrue(!unlimited.contains(activity.getString(R.string.Summary_PlanRemainingAmount)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.unlimitedContainer).getVisibility());
        // a whole day or more ahead counts in days, the part day included
        assertTrue(summaryOf(activity, plan(MB, now + 3 * DAY + 12 * HOUR, true))
                .contains(String.format(activity.getString(R.string.Summary_Plan_DaysTillPlanStart), 4)));
        // a pre-paid period of 30 days that began 40 days ago has ended
        assertTrue(summaryOf(activity, plan(MB, now - 40 * DAY, false)).contains(activity.getString(R.string.Summary_Plan_Expired)));
    }

    private static PlanConfig plan(long limit, long start, boolean recurring) {
        PlanConfig plan = new PlanConfig();
        plan.setPlanMode(PlanModeTypeEnum.Mobile);
        plan.setActive(true);
        plan.setRecurring(recurring);
        plan.setIntervalType(recurring ? IntervalTypeEnum.Monthly : IntervalTypeEnum.Daily);
        plan.setIntervalCount(recurring ? 1 : 30);
        plan.setBytesUsed(limit);
        plan.setStartDate(new Date(start));
        // The end date is set to the start date.
        plan.setEndDate(new Date(start));
        return plan;
    }

    private static List<String> summaryOf(SherlockFragmentActivity activity, PlanConfig plan) {
        SummarySeries series = new SummarySeries(plan, new Date());
        // Half a MB of use gives the page figures to show in every state.
        series.addPrimary(MB / 2);
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, SummaryFragment.newInstance(series)).commit();
        // The commit is asynchronous, so it is run now to make the fragment's views exist before
        // their texts are read.
        activity.getSupportFragmentManager().executePendingTransactions();
        return Host.texts(activity.findViewById(android.R.id.content));
    }
}
