package com.velnovel.android.mdm.client.common.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velnovel.android.mdm.client.common.application.MyDataManagerApplication;
import com.velnovel.android.mdm.common.util.CommonUtil;

public final class InstallMetrics {

    /**
     * States are stored in preferences by ordinal, so reordering these constants changes how saved
     * values are read.
     */
    private enum MetricState {
        Unset,  // Metric hasn't been set yet
        Set,    // Metric has been set but we're waiting on conditions for sending it
        Sent,   // Metric has been sent
        Expired // Metric can never be sent and is only retained for tracking purposes
    }

    public static void initialize(Context context) {
        // Resets every metric to Unset, clears the expired flag, and records the first install
        // time.
        SharedPreferences.Editor editor = context.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit();
        editor.putInt("configured_within_24h", MetricState.Unset.ordinal());
        editor.putInt("configured_within_3d", MetricState.Unset.ordinal());
        editor.putInt("returned_within_7_days", MetricState.Unset.ordinal());
        editor.putInt("installed_for_28_days", MetricState.Unset.ordinal());
        editor.putLong("install_timestamp", CommonUtil.getFirstInstallTime(context));
        editor.putBoolean("metrics expired", false);
        editor.commit();
    }

    /**
     * Expects the time since install in milliseconds: 86400000 is 24 hours, 259200000 is 3 days,
     * 604800000 is 7 days and 2419200000 is 28 days. It must run before sendPendingMetrics, which
     * only sends metrics already in the Set state.
     */
    public static void updateStates(long timeFromInstall, SharedPreferences preferences, SharedPreferences.Editor editor) {
        String logString = "hoursSinceInstall=" + String.valueOf(timeFromInstall);
        // Determine whether user configured plan within first 24 hours
        if (timeFromInstall < 86400000L) {
            if (preferences.getInt("configured_within_24h", MetricState.Unset.ordinal()) == MetricState.Unset.ordinal()) {
                // Only marked Set once the app reports ready while still inside the window.
                if (MyDataManagerApplication.getInstance().isReady())
                    editor.putInt("configured_within_24h", MetricState.Set.ordinal()).commit();
            }
        }
        else if (preferences.getInt("configured_within_24h", MetricState.Unset.ordinal()) != MetricState.Expired.ordinal()) {
            // Once the window has passed, an unsent or unset metric can no longer be sent.
            editor.putInt("configured_within_24h", MetricState.Expired.ordinal()).commit();
        }

        // Determine whether user configured plan within first 3 days. pretty much the same as previous.
        if (timeFromInstall < 259200000L) {
            if (preferences.getInt("configured_within_3d", MetricState.Unset.ordinal()) == MetricState.Unset.ordinal()) {
            	if (MyDataManagerApplication.getInstance().isReady())
            		editor.putInt("configured_within_3d", MetricState.Set.ordinal()).commit();
            }
        }
        else if (preferences.getInt("configured_within_3d", MetricState.Unset.ordinal()) != MetricState.Expired.ordinal()) {
            editor.putInt("configured_within_3d", MetricState.Expired.ordinal()).commit();
        }

        // Determine whether user is still installed 7 days later
        if (timeFromInstall < 604800000L && timeFromInstall >= 259200000L) {
            // Set on any check from day 3 up to day 7 unless it was already sent. Outside that
            // window it is marked Expired, including before day 3.
            if (preferences.getInt("returned_within_7_days", MetricState.Unset.ordinal()) != MetricState.Sent.ordinal()) {
                editor.putInt("returned_within_7_days", MetricState.Set.ordinal()).commit();
            }
        }
        else if (preferences.getInt("returned_within_7_days", MetricState.Unset.ordinal()) != MetricState.Expired.ordinal()) {
            editor.putInt("returned_within_7_days", MetricState.Expired.ordinal()).commit();
        }

        // Mark metric once the app has been installed for 28 days
        if (timeFromInstall >= 2419200000L && preferences.getInt("installed_for_28_days", MetricState.Unset.ordinal()) != MetricState.Expired.ordinal()) {
            // A metric already in the Sent state is moved back to Set here, so it is broadcast
            // again on each later pass.
            editor.putInt("installed_for_28_days", MetricState.Set.ordinal()).commit();
            editor.putBoolean("metrics expired", true).commit();
        }
    }

    public static void sendPendingMetrics(Context context, SharedPreferences preferences, SharedPreferences.Editor editor) {
        // Check if plan configured within 24 hours or 3 days
        if (preferences.getInt("configured_within_24h", MetricState.Unset.ordinal()) == MetricState.Set.ordinal()) {
            broadcastReason(context, "configured_within_24h");
            editor.putInt("configured_within_24h", MetricState.Sent.ordinal()).commit();
            // A 24-hour configuration also covers the 3-day metric, so that one is marked Sent and
            // is not broadcast separately.
            editor.putInt("configured_within_3d", MetricState.Sent.ordinal()).commit();
        }

        // Check if plan configured within 3 days
        if (preferences.getInt("configured_within_3d", MetricState.Unset.ordinal()) == MetricState.Set.ordinal()) {
            broadcastReason(context, "configured_within_3d");
            editor.putInt("configured_within_3d", MetricState.Sent.ordinal()).commit();
        }

        // Check if user returned within a week
        if (preferences.getInt("returned_within_7_days", MetricState.Unset.ordinal()) == MetricState.Set.ordinal()) {
            broadcastReason(context, "returned_within_7_days");
            editor.putInt("returned_within_7_days", MetricState.Sent.ordinal()).commit();
        }

        // Check if the app has been installed for 28 days
        if (preferences.getInt("installed_for_28_days", MetricState.Unset.ordinal()) == MetricState.Set.ordinal()) {
            broadcastReason(context, "installed_for_28_days");
            editor.putInt("installed_for_28_days", MetricState.Sent.ordinal()).commit();
        }
    }

    /**
     * Broadcasts an internal metrics intent carrying the given reason.
     * @param context
     * @param reason
     */
    private static void broadcastReason(Context context, String reason)
    {
        Intent intent = new Intent("com.velnovel.android.mdm.INTERNAL_METRICS");
        intent.putExtra("reason", reason);
        context.sendBroadcast(intent);
    }
}
