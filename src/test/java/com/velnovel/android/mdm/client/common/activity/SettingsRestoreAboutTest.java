package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovel.android.mdm.Host;
import com.velnovel.android.mdm.client.common.application.Screen;
import com.velnovel.android.mdm.config.AppConfig;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.database.DatabaseManager;
import com.wifidata.view.R;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Settings, Restore, About, Debug and the drawer's share button, used from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRestoreAboutTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The directory the engine writes backups to and the restore screen lists.
     */
    private final File backups = new File(Environment.getExternalStorageDirectory(), "mdm/backup");
    private Host host;
    private Activity activity;

    @After
    public void stop() {
        // host is null when a test fails before start() sets it.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void eachSettingsToggleReachesTheEngine() {
        start();
        open(Screen.PlansAndAlarms);
        open(Screen.Settings);
        assertEquals("0", setting("status_icon"));
        assertEquals("1", setting("map_location"));
        assertEquals("1", setting("reporter_enabled"));
        assertTrue(checkBox(R.string.Settings_Toggle_AnonymousReporting).isChecked());

        tap(R.string.Settings_Toggle_StatusBarIcon);
        tap(R.string.Settings_Toggle_LocationBasedUsage);
        tap(R.string.Settings_Toggle_AnonymousReporting);
        tap(R.string.Settings_Toggle_EnableDataPrompt);
        assertEquals("1", setting("status_icon"));
        assertEquals("0", setting("map_location"));
        assertEquals("0", setting("reporter_enabled"));
        // The preference defaults to true here, so false shows that the toggle wrote it.
        assertFalse(app.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).getBoolean("data_disabled_msg", true));
        tap(R.string.Settings_Toggle_AnonymousReporting);
        assertEquals("1", setting("reporter_enabled"));
    }

    @Test
    public void turningThePersistentNotificationOffAsksFirst() {
        start();
        open(Screen.Settings);
        CheckBox box = checkBox(R.string.Settings_Toggle_PersistentNotification);
        assertTrue(box.isChecked());

        tap(R.string.Settings_Toggle_PersistentNotification);
        dialogButton(R.id.btn2); // Enable: kept on
        assertEquals("1", setting("notif_check_box_state"));
        assertTrue(box.isChecked());

        // The status bar icon is turned on first, so the last check shows that disabling the
        // notification turns it off again.
        tap(R.string.Settings_Toggle_StatusBarIcon);
        tap(R.string.Settings_Toggle_PersistentNotification);
        // Until the dialog is answered, the setting keeps its old value.
        assertEquals("1", setting("notif_check_box_state"));
        dialogButton(R.id.btn1); // Disable: off, and the status bar icon with it
        assertEquals("0", setting("notif_check_box_state"));
        assertEquals("0", setting("status_icon"));
    }

    @Test
    public void lightAndDarkThemesApply() {
        start();
        open(Screen.Settings);
        tap(R.string.Settings_Toggle_Dark);
        assertEquals(1, app.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).getInt("ThemeIndex", 0));
        // Themes are compared by their resolved app_background value, since the activity's Theme
        // object is not the style itself.
        assertEquals(background(R.style.DarkTheme), background(activity.getTheme()));
        open(Screen.About);
        assertEquals(background(R.style.DarkTheme), background(activity.getTheme()));

        open(Screen.Settings);
        tap(R.string.Settings_Toggle_Light);
        assertEquals(background(R.style.LightTheme), background(activity.getTheme()));
        // This guards the comparisons above: with equal backgrounds they would pass for either
        // theme.
        assertTrue(background(R.style.LightTheme) != background(R.style.DarkTheme));
    }

    @Test
    public void backUpToSdWritesABackupAndShowsItsResult() {
        start();
        open(Screen.Settings);
        File backup = backUp();
        // The name is a run of digits, then _mbm.db; the restore test reads the digits as the
        // backup time in milliseconds.
        assertTrue(backup.getName().matches("\\d+_mbm\\.db"));
        List<String> shown = Host.texts(dialog().getDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.Backup_ResultSuccess)));
    }

    @Test
    public void restoreListsTheBackupsNewestFirstAndImportsTheTappedOne() throws Exception {
        start();
        open(Screen.Settings);
        // With no backup written yet, restore shows its no-backups message.
        tap(R.string.Settings_Caption_RestoreFromSDCard);
        activity = host.follow();
        assertTrue(Host.texts(activity.findViewById(R.id.content_frame)).contains(activity.getString(R.string.Restore_CanceledNoBackups)));

        open(Screen.Settings);
        File newest = backUp();
        // The copy is named one day earlier: 86400000 ms = 24 h.
        long newestTime = Long.parseLong(newest.getName().split("_")[0]), olderTime = newestTime - 86400000L;
        Files.copy(newest.toPath(), new File(backups, olderTime + "_mbm.db").toPath());
        assertTrue(new File(backups, "notes.txt").createNewFile());
        // This closes the backup result dialog so the next tap reaches the settings row.
        dialogButton(R.id.btn1);
        tap(R.string.Settings_Caption_RestoreFromSDCard);
        activity = host.follow();

        ListView list = activity.findViewById(R.id.restore_list);
        assertEquals(2, list.getAdapter().getCount()); // notes.txt is no backup
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.restore_item_name);
        // The 12-hour pattern is formatted in the default locale and zone, as the list is expected
        // to show it.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(new Date(newestTime)), first.getText().toString());
        // Each row's id is its backup's time; the second row is the older one.
        assertEquals(olderTime, list.getAdapter().getItemId(1));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        activity.onBackPressed(); // blocked while the import runs
        assertFalse(activity.isFinishing());
        // The result dialog appears when the import finishes; only then does back finish the
        // screen.
        awaitDialog();
        assertTrue(Host.texts(dialog().getDialog().getWindow().getDecorView()).contains(activity.getString(R.string.Restore_ResultSuccess)));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndBuildAndOpensTheirLinks() {
        start();
        open(Screen.About);
        List<String> shown = Host.texts(activity.findViewById(R.id.content_frame));
        assertTrue(shown.contains("Version 4.2.0"));
        // BuildIdentifier is formatted with the guid setting the engine holds.
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.BuildIdentifier, setting("guid"))));

        activity.findViewById(R.id.rate_our_app).performClick();
        assertEquals("market://details?id=com.velnovel.android.mdm", started().getDataString());
        activity.findViewById(R.id.send_us_feedback).performClick();
        // The feedback mail arrives wrapped as EXTRA_INTENT of the started intent.
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getDataString().startsWith("mailto:feedback%40vendor.example?subject="));
        assertEquals("http://www.vendor.example/faq/#aa1", link(R.id.help_center)); // Linkify lower-cases the given scheme
        assertEquals("http://www.vendor.example/privacy-policy/", link(R.id.privacy_policy));

        activity.findViewById(R.id.re_play_intro).performClick();
        assertTrue(activity.isFinishing());
        host.followAll(false);
        assertTrue(host.current() instanceof WelcomeActivity);
    }

    @Test
    public void debugButtonsRunTheirHandlers() {
        // The flag is set before start(), so the app runs as a debuggable build from its launch.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        start();
        open(Screen.Debug);
        find(activity.getWindow().getDecorView(), activity.getString(R.string.Debug_DisplayNotification)).performClick();
        find(activity.getWindow().getDecorView(), activity.getString(R.string.Debug_DisplaySurvey)).performClick();
        // Only the first broadcast with this action is checked. getIntExtra falls back to 0, so a
        // missing extra fails too.
        Intent command = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.velnovel.android.mdm.DEBUG_COMMANDS".equals(i.getAction())).findFirst().get();
        assertEquals(3, command.getIntExtra("debug_cmd_id", 0));
    }

    @Test
    public void shareSendsTheMessageWithTheStoreLink() {
        start();
        activity.findViewById(R.id.BtnShareApp).findViewById(R.id.button_text).performClick(); // its label takes the tap
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Track your mobile, roaming and Wi-Fi data with My Data Manager: market://details?id=com.velnovel.android.mdm",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The engine running with the terms accepted and Play services there; the app started from its icon. */
    private void start() {
        // An installed package record is enough for the package manager to report Play services
        // present.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // initialized is static and can be left true by an earlier test in the same JVM. Clearing
        // it makes the await below wait for this test's engine.
        ReflectionHelpers.setStaticField(MdmService.class, "initialized", false);
        host = new Host();
        await(MdmService::isInitialized);
        app.sendBroadcast(new Intent("com.velnovel.android.mdm.TERMS_OF_USE").putExtra("accepted", true));
        // setting returns "" for a missing key, so a non-empty value means the engine stored the
        // acceptance.
        await(() -> !setting(AppConfig.termsAcceptedKey).isEmpty());
        host.launch();
        activity = host.followAll(false);
        host.settle(500);
    }

    /** The screen opened from the drawer, as a tap on its row does */
    private void open(Screen screen) {
        ListView drawer = activity.findViewById(R.id.list_view_left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            // Rows are matched by tag identity, and the position doubles as the item id.
            if (row.getTag() == screen) {
                drawer.performItemClick(row, i, i);
                activity = host.follow();
                host.settle(500);
                return;
            }
        }
        throw new AssertionError("no drawer row for " + screen);
    }

    /** A tap on the row that shows the text */
    private void tap(int text) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(text));
        // The label usually has no click listener; the first ancestor with one takes the tap, as a
        // tap on the row would.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        host.settle(200);
    }

    private CheckBox checkBox(int text) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(text));
        // This climbs to the nearest group holding a checkbox, so the box beside the label is
        // returned.
        while (!(view instanceof ViewGroup) || ((ViewGroup) view).findViewById(R.id.checkbox) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(R.id.checkbox);
    }

    private static View find(View view, String text) {
        // contentEquals compares a Spanned text by its characters; isShown skips hidden views that
        // carry the same text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // Only the top call, at the root, turns a miss into a failure; inner calls return null so
        // the search goes on. fail never returns, and its return type lets it sit in the
        // expression.
        return view == view.getRootView() ? fail(text) : null;
    }

    private static View fail(String text) {
        throw new AssertionError("not shown: " + text);
    }

    /** Back up to SD card, tapped; the file the engine wrote */
    private File backUp() {
        tap(R.string.Settings_Caption_BackupToSDCard);
        awaitDialog();
        File[] files = backups.listFiles();
        assertNotNull(files);
        // This is only right with one file in the directory; the restore test calls it before
        // adding any other file.
        return files[0];
    }

    private DialogFragment dialog() {
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private void awaitDialog() {
        await(() -> dialog() != null);
    }

    private void dialogButton(int id) {
        dialog().getDialog().findViewById(id).performClick();
        host.settle(200);
    }

    private String link(int id) {
        TextView text = activity.findViewById(id);
        URLSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // Only the first link is clicked, and the started intent must carry the same URL.
        spans[0].onClick(text);
        assertEquals(spans[0].getURL(), started().getDataString());
        return spans[0].getURL();
    }

    private Intent started() {
        // Each call takes the next started intent off the queue, so calls match starts in order.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String setting(String name) {
        String value = DatabaseManager.getInstance().getContextValue(name);
        // Null becomes "" so callers can call isEmpty or compare without a null check.
        return value == null ? "" : value;
    }

    private int background(int style) {
        Resources.Theme theme = app.getResources().newTheme();
        // true forces the style over any attribute values the new theme already has.
        theme.applyStyle(style, true);
        return background(theme);
    }

    private static int background(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.app_background, value, true);
        return value.data;
    }

    private void await(java.util.function.BooleanSupplier done) {
        // The limit is 15 s of wall-clock time; each pass advances the host by 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.settle(20);
        }
    }
}
