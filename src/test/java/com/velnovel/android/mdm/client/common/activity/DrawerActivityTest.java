package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.velnovel.android.mdm.Host;
import com.wifidata.view.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer that every screen shows, and the theme every screen applies */
@RunWith(RobolectricTestRunner.class)
public class DrawerActivityTest {
    /**
     * Set by each test before anything else, since stopTheApp uses it.
     */
    private Host host;

    @After
    public void stopTheApp() {
        host.stop();
    }


    @Test
    public void theDrawerOpensAndListsTheScreensAndEachItemOpensItsScreen() {
        host = new Host();
        Activity summary = host.start(new Intent(host.app, SummaryActivity.class));
        DrawerLayout layout = (DrawerLayout) summary.findViewById(R.id.drawer_layout);
        View left = summary.findViewById(R.id.linear_layout_left_drawer);
        ((DrawerActivity) summary).onOptionsItemSelected(new ActionMenuItem(summary, 0, android.R.id.home, 0, 0, ""));
        // The drawer slides open over frames. 1000 ms of 16 ms frames lets it finish before
        // isDrawerOpen is asked.
        host.animate(1000);
        assertTrue(layout.isDrawerOpen(left));
        ListView drawer = (ListView) summary.findViewById(R.id.list_view_left_drawer);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            // getView with a null convertView builds every row, including rows not on screen.
            titles.add(((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.nav_item_title)).getText().toString());
        }
        List<String> expected = new ArrayList<>(Arrays.asList("Summary", "Graph", "Map", "Apps", "Plans & Alarms", "Settings", "About"));
        // Debuggable builds list DEBUG first, shifting every position by one. indexOf below copes
        // with both.
        if ((host.app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            expected.add(0, "DEBUG");
        }
        assertEquals(expected, titles);

        Class<?>[] screens = {GraphActivity.class, MapsActivity.class, AppsActivity.class, PlansAndAlarmsActivity.class,
                SettingsActivity.class, AboutActivity.class, SummaryActivity.class};
        for (Class<?> screen : screens) {
            ListView list = (ListView) host.current().findViewById(R.id.list_view_left_drawer);
            int position = titles.indexOf(screen == SummaryActivity.class ? "Summary" : screen == GraphActivity.class ? "Graph"
                    : screen == MapsActivity.class ? "Map" : screen == AppsActivity.class ? "Apps"
                    : screen == PlansAndAlarmsActivity.class ? "Plans & Alarms" : screen == SettingsActivity.class ? "Settings" : "About");
            // The id passed is the position. followAll then follows the activity the click
            // started.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            assertEquals(screen, host.followAll(false).getClass());
        }
    }

    @Test
    public void theThemeSavedInThePreferencesIsApplied() {
        int[] styles = {R.style.LightTheme, R.style.DarkTheme, R.style.ThirdThemeTheme};
        host = new Host();
        for (int index = 0; index < styles.length; index++) {
            // commit writes synchronously, so the value is saved before the activity reads it.
            host.app.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit().putInt("ThemeIndex", index).commit();
            Activity about = host.start(new Intent(host.app, AboutActivity.class));

            TypedValue expected = new TypedValue();
            // The expected colour is resolved from the style itself, so the test holds no colour
            // values.
            new ContextThemeWrapper(host.app, styles[index]).getTheme().resolveAttribute(R.attr.app_background, expected, true);
            assertEquals(expected.data, ((BaseActivity) about).getThemeColor(R.attr.app_background));
        }
    }
}
