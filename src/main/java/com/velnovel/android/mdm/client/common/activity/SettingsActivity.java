/*
 * Builds the settings screen from four fragments (settings, theme, backup, advanced) and
 * implements their SettingsToggles callbacks. Most toggles are stored as "1"/"0" strings through
 * getIntPreference and putIntPreference and are followed by cancelAllRequests. The data-prompt
 * flag is instead a boolean in the "mdm_preferences" SharedPreferences. Once the service is
 * connected, loadData refreshes every fragment, and an engine data change sets loading back to
 * true. Backups start at most once every five seconds, export results appear in a
 * BackupResultDialog, and the restore screen is opened from here.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.velnovel.android.mdm.client.common.data.ValueObject;
import com.velnovel.android.mdm.client.common.dialog.BackupResultDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.dialog.NotificationWarningDialog;
import com.velnovel.android.mdm.client.common.events.EventHub;
import com.velnovel.android.mdm.client.common.fragment.AdvancedFragment;
import com.velnovel.android.mdm.client.common.fragment.BackupFragment;
import com.velnovel.android.mdm.client.common.fragment.SettingsFragment;
import com.velnovel.android.mdm.client.common.fragment.ThemeFragment;
import com.velnovel.android.mdm.client.common.interfaces.SettingsToggles;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.wifidata.view.R;

/**
 * Settings screen. Each section is managed by its own fragment, which communicates with the activity via callbacks.
 */
public class SettingsActivity extends DrawerActivity implements SettingsToggles
{
    /**
     * Static so the constructor can hand them to super() before any instance field exists.
     */
    private static boolean showHomeUp = true;
    private static boolean showTitle = true;

    private SettingsFragment settingsFragment;
    private ThemeFragment themeFragment;
    private BackupFragment backupFragment;
    private AdvancedFragment advancedFragment;

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    public SettingsActivity()
    {
        super(R.string.Title_Settings, R.drawable.settings, showHomeUp, showTitle, R.layout.phone_layout_list_view, true);
        hasProgressBar = true;
    }

    /**
     * Passes the flag straight to the other DrawerActivity constructor; preferences and fragments
     * are still only set up in onCreate.
     */
    public SettingsActivity(boolean flag) { super(flag); }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Same "mdm_preferences" file that SummaryActivity reads and writes.
        preferences = getSharedPreferences("mdm_preferences", MODE_PRIVATE);
        // One editor is made here and reused by every setDataPromptEnabled call.
        preferencesEditor = getSharedPreferences("mdm_preferences", MODE_PRIVATE).edit();

        settingsFragment = SettingsFragment.newInstance(isPlayServicesAvailable());
        themeFragment = new ThemeFragment();
        backupFragment = new BackupFragment();
        advancedFragment = new AdvancedFragment();

        addFragment(settingsFragment);
        addFragment(themeFragment);
        addFragment(backupFragment);
        addFragment(advancedFragment);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Fires on every pause, so listeners hear about settings changes when the user leaves the
        // screen.
        EventHub.spareSignal.fire();
    }

    @Override
    protected final boolean shouldRefresh() { return false; }

    @Override
    protected final void loadData()
    {
        // The fragments are refreshed only with a connected service, but loading is cleared either
        // way.
        if (isServiceConnected())
        {
            settingsFragment.refreshState();
            themeFragment.show();
            backupFragment.show();
            advancedFragment.refreshToggles();
        }
        setLoading(false);
    }

    @Override
    protected final void onEngineDataChanged()
    {
        super.onEngineDataChanged();
        // Called after the base handling so the screen shows as loading again.
        setLoading(true);
    }

    @Override
    protected final ValueObject createDataRequest() { return null; }

//region Settings
    @Override
    public final boolean isSelected()
    {
        // Whether the persistent notification is enabled.
        return getIntPreference("notif_check_box_state", 1) == 1;
    }

    @Override
    public final boolean onCancel()
    {
        // Whether the status icon is shown.
        return getIntPreference("status_icon", 1) == 1;
    }

    @Override
    public final boolean onDone()
    {
        // Whether map location is enabled.
        return getIntPreference("map_location", 1) == 1;
    }

    @Override
    public final boolean isReporterEnabled()
    {
        // Enable/disable reporter
        return getIntPreference("reporter_enabled", 1) == 1;
    }

    @Override
    public final boolean isDataPromptEnabled() {
        // Defaults to true when the flag has never been written.
        return preferences.getBoolean("data_disabled_msg", true);
    }

    @Override
    public final void attachFragment(DialogType dialogType)
    {
        super.attachFragment(dialogType);
        DialogType persistentDialog = DialogType.PersistentNotificationDialog;
    }

    @Override
    public final void showFragment(DialogType dialogType, Bundle bundle)
    {
        super.showFragment(dialogType, bundle);
        // Only the persistent-notification dialog type triggers this; other types get only the
        // base handling.
        if (dialogType == DialogType.PersistentNotificationDialog)
        {
            // Turn off the persistent notification
            setNotificationEnabled(false);
            settingsFragment.disableStatusBarIcon();
        }
    }

    @Override
    public final void hideFragment(DialogType dialogType, Bundle bundle)
    {
        super.hideFragment(dialogType, bundle);
        if (dialogType == DialogType.PersistentNotificationDialog)
        {
            // Re-reads the stored values so the switches match what was saved while the dialog was
            // up.
            settingsFragment.refreshState();
        }
    }
//endregion

//region Notification
    @Override
    public final void setStartEnabled(boolean isChecked)
    {
        // Turning the notification off first shows a warning dialog
        if (isChecked == false)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            NotificationWarningDialog dialog = NotificationWarningDialog.newInstance();
            dialog.show(ft, "dialog");
        }
        else
        {
            // The status bar appearance is updated before the new value is stored and the state is
            // refreshed.
            settingsFragment.updateStatusBarAppearance();
            setNotificationEnabled(isChecked);
        }
    }

    private void setNotificationEnabled(boolean isChecked)
    {
        // Stores the value, cancels outstanding requests, then redraws the settings rows from the
        // stored state.
        putIntPreference("notif_check_box_state", isChecked ? 1 : 0);
        cancelAllRequests();
        settingsFragment.refreshState();
    }

    @Override
    public final void setStopEnabled(boolean isChecked)
    {
        putIntPreference("status_icon", isChecked ? 1 : 0);
        cancelAllRequests();
    }
//endregion

//region Map
    @Override
    public final void setReady(boolean isChecked)
    {
        putIntPreference("map_location", isChecked ? 1 : 0);
        cancelAllRequests();
    }
//endregion

//region Data
    @Override
    public final void setReporterEnabled(boolean isChecked)
    {
        // Compares with the stored value so requests are cancelled only on a real change; for
        // example, stored "1" with isChecked true does nothing.
        int value = getIntPreference("reporter_enabled", 1);
        if (value != (isChecked ? 1 : 0))
        {
            putIntPreference("reporter_enabled", isChecked ? 1 : 0);
            cancelAllRequests();
        }
    }

    @Override
    public final void setDataPromptEnabled(boolean isChecked)
    {
        // commit writes synchronously and returns a result that is not checked.
        preferencesEditor.putBoolean("data_disabled_msg", isChecked);
        preferencesEditor.commit();
    }
//endregion

//region Backup
    @Override
    public final void showProgress()
    {
        // Open the restore screen
        startActivity(new Intent(this, RestoreActivity.class));
    }

    /**
     * Starts at 0, so the first backup always passes the interval check.
     */
    private long lastBackupTime;
    private static final long MINIMUM_BACKUP_INTERVAL_MS = 5000;

    @Override
    public final void hideProgress()
    {
        // Backup settings
        long now = System.currentTimeMillis();
        // The comparison is strict: a backup at t=10000 followed by one at t=15000 is skipped
        // (5000 is not > 5000), while one at t=15001 runs.
        if ((now - lastBackupTime) > MINIMUM_BACKUP_INTERVAL_MS)
        {
            lastBackupTime = now;
            refreshUsage();
        }
        else
        {
            String.format("Minimum interval between backup operations is [%dms], current interval [%dms]", MINIMUM_BACKUP_INTERVAL_MS, now - lastBackupTime);
        }
    }

    @Override
    public final void onExportComplete(ImportExportResponse response)
    {
        // The base handling runs first, then the result dialog is shown.
        super.onExportComplete(response);

        // Show the result of backup operation
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        BackupResultDialog dialog = BackupResultDialog.newInstance(response.isSuccess(), response.getMessage());
        dialog.show(ft, "dialog");
    }
//endregion

//region Helpers
    @Override
    final int getIntPreference(String key, int defValue) { return Integer.parseInt(getPreference(key, String.valueOf(defValue))); }

    @Override
    final void putIntPreference(String key, int value) { putPreference(key, String.valueOf(value)); }
//endregion

    public final void initLegend()
    {
        // Reapplies the action bar icon and style, then has each fragment restyle its rows; the
        // fragments come from onCreate, so that must already have run.
        getSupportActionBar().setIcon(getMenuIcon(iconResId));
        getEndBoundaryDate();

        applyActionBarStyle();

        countVisibleSeries();

        settingsFragment.showSettingsRows();
        themeFragment.hideRows();
        backupFragment.hideSettings();
        advancedFragment.applyRowThemes();

        // Asks the framework to rebuild the options menu with the new styling.
        invalidateOptionsMenu();
    }
}
