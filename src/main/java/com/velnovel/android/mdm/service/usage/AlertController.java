/*
 * Stores and reads alert rules and triggered alerts through the MDM content provider, using
 * ContentResolver.query as a command channel: each write method packs values into a positional
 * string argument array, sends it to a fixed "newapi" URI, and counts the call as successful when
 * the query does not throw. Read methods walk the returned cursor and turn each row into an
 * AlertRule or TriggeredAlert through readAlertRule and readTriggeredAlert, dropping rows that
 * fail to parse. Most methods first map the plan mode to a provider type id with planModeToType
 * and stop early on -1; getTriggeredAlerts does not. findOrCreateAlert chains getAlerts and
 * addAlert, so it performs a lookup query before any insert.
 */
package com.velnovel.android.mdm.service.usage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.service.ServiceHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Handles the alert rules and triggered alerts kept by the content provider.
 */
final public class AlertController extends CursorUtils {
    /*
     * Adds an alert to be computed and executed when applicable.
     */
    public static boolean addAlert(ContentResolver serviceContentResolver, AlertRule alertRule) {
        // The result stays false unless the provider query returns without throwing; an early
        // return for an unsupported plan mode also leaves it false.
        boolean fRetVal = false;
        Cursor cursor = null;
        PlanConfig planConfig = alertRule.getPlanConfig();
        // Mobile, Roaming and Wifi map to 1, 3 and 5; every other mode yields -1.
        int planType = AlertController.planModeToType(planConfig.getPlanMode());

        // An unsupported plan mode returns false without contacting the provider.
        if (planType == -1) {
            return fRetVal;
        }

        String label = String.valueOf(alertRule.getLabel());
        String type = String.valueOf(planType);

        // Daily is written as 1 and any other interval, including Monthly or Unknown, as 2;
        // readAlertRule reverses this, so an Unknown interval stored here reads back as Monthly.
        int periodType = alertRule.getInterval() == IntervalTypeEnum.Daily ? 1 : 2;

        String interval = String.valueOf(periodType);
        // The plan is identified to the provider by its subscriber's hashed IMSI rather than a
        // plan id.
        String planId = String.valueOf(planConfig.getSubscriber().getHashedImsi());
        // The selection is null, so position alone ties each value to its meaning; the order
        // label, type, interval, plan id must not change.
        String[] args = CursorUtils.arrayOf(label, type, interval, planId);
        try {
            String uriStr = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/add_alert";
            // The projection, selection and sort order are all null; only the URI path and the
            // arguments select the operation.
            cursor = serviceContentResolver.query(Uri.parse(uriStr), null, null, args, null);
            // This query returns no rows; it succeeds unless it throws
            fRetVal = true;
        } catch (Exception e) {
            // Any exception is logged and swallowed, so callers see only a false result.
            Log.e("AlertController", e.toString());
        } finally {
            // Closing in finally releases the cursor on both the success and the exception path.
            if (cursor != null) {
                cursor.close();
            }
        }

        return fRetVal;
    }

    /*
     * Remove an alert from The DB.
     */
    public static boolean removeAlert(ContentResolver serviceContentResolver, AlertRule alertRule) {
        boolean fRetVal = false;
        Cursor cursor = null;
        PlanConfig planConfig = alertRule.getPlanConfig();
        int planType = AlertController.planModeToType(planConfig.getPlanMode());

        if (planType == -1) {
            return fRetVal;
        }

        String label = String.valueOf(alertRule.getLabel());
        String type = String.valueOf(planType);
        String planId = String.valueOf(planConfig.getSubscriber().getHashedImsi());
        // Removal matches on label, type and plan id only; no interval is sent.
        String[] args = CursorUtils.arrayOf(label, type, planId);
        try {
            String uriStr = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/remove_alert";
            cursor = serviceContentResolver.query(Uri.parse(uriStr), null, null, args, null);
            // This query returns no rows; it succeeds unless it throws
            fRetVal = true;
        } catch (Exception e) {
            Log.e("AlertController", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fRetVal;
    }

    /*
     * Resets the alert matching the rule's label to a zero value, not active and not disabled.
     */
    public static boolean updateAlert(ContentResolver serviceContentResolver, AlertRule alertRule) {
        boolean fRetVal = false;
        Cursor cursor = null;
        PlanConfig planConfig = alertRule.getPlanConfig();
        int planType = AlertController.planModeToType(planConfig.getPlanMode());

        if (planType == -1) {
            return fRetVal;
        }

        String label = String.valueOf(alertRule.getLabel());
        String type = String.valueOf(planType);
        // The fixed values reset the alert: current value "0", active "false", disabled "false".
        // The URI is the same one updateAlertSettings uses, so only these three values differ
        // between the two methods.
        String currVal = String.valueOf("0");
        String isActive = String.valueOf("false");
        String isDisabled = String.valueOf("false");
        String planId = String.valueOf(planConfig.getSubscriber().getHashedImsi());
        String[] args = CursorUtils.arrayOf(label, type, currVal, isActive, isDisabled, planId);
        try {
            String uriStr = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/update_alert";
            cursor = serviceContentResolver.query(Uri.parse(uriStr), null, null, args, null);
            // This query returns no rows; it succeeds unless it throws
            fRetVal = true;
        } catch (Exception e) {
            Log.e("AlertController", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fRetVal;
    }

    /*
     * Updates the alert settings in The DB with the ones provided, if a match is found for the label.
     */
    public static boolean updateAlertSettings(ContentResolver serviceContentResolver, AlertRule alertRule) {
        boolean fRetVal = false;
        Cursor cursor = null;
        PlanConfig planConfig = alertRule.getPlanConfig();
        int planType = AlertController.planModeToType(planConfig.getPlanMode());

        if (planType == -1) {
            return fRetVal;
        }

        String label = String.valueOf(alertRule.getLabel());
        String type = String.valueOf(planType);
        // The current value slot carries the rule's byte limit.
        String curVal = String.valueOf(alertRule.getLimitBytes());
        // The isActive slot is filled from isEnabled() and the isDisabled slot from isActive();
        // readAlertRule reads "enabled" into setEnabled and "disable_data" into setActive, so the
        // pairing round-trips.
        String isActive = String.valueOf(alertRule.isEnabled());
        String isDisabled = String.valueOf(alertRule.isActive());
        String planId = String.valueOf(planConfig.getSubscriber().getHashedImsi());
        String[] args = CursorUtils.arrayOf(label, type, curVal, isActive, isDisabled, planId);
        try {
            String uriStr = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/update_alert";
            cursor = serviceContentResolver.query(Uri.parse(uriStr), null, null, args, null);
            // This query returns no rows; it succeeds unless it throws
            fRetVal = true;
        } catch (Exception e) {
            Log.e("AlertController", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fRetVal;
    }

    /*
     * Enables/disables Alerts generally for all existing plans
     */
    public static boolean setAlertsEnabled(ServiceHost serviceHost, boolean isEnabled) {
        boolean fRetVal = false;
        Cursor cursor = null;
        // Here the subscriber id comes from the host instead of a plan's hashed IMSI, so the
        // switch covers all plans of that subscriber in a single call.
        ContentResolver serviceContentResolver = serviceHost.getContext().getContentResolver();
        String deviceId = serviceHost.getSubscriberId();

        String enabled = String.valueOf(isEnabled);
        String[] args = CursorUtils.arrayOf(enabled, String.valueOf(deviceId));
        try {
            String uriStr = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/enable_disable_alerts";
            cursor = serviceContentResolver.query(Uri.parse(uriStr), null, null, args, null);
            // This query returns no rows; it succeeds unless it throws
            fRetVal = true;
        } catch (Exception e) {
            Log.e("AlertController", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fRetVal;
    }

    /*
     * Fetches the alerts defined on the database for a plan
     */
    public static List<AlertRule> getAlerts(ContentResolver serviceContentResolver, PlanConfig planConfig) {
        // The returned list is never null; it is empty for an unsupported plan mode, a failed
        // query or a cursor with no rows.
        List<AlertRule> alerts = new ArrayList<AlertRule>();
        AlertRule alert = null;
        Cursor cursor = null;
        int planType = AlertController.planModeToType(planConfig.getPlanMode());

        if (planType == -1) {
            return alerts;
        }

        String type = String.valueOf(planType);
        String subscriberId = String.valueOf(planConfig.getSubscriber().getHashedImsi());
        String[] args = CursorUtils.arrayOf(type, subscriberId);
        try {
            String uriStr = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/fetch_alerts";
            cursor = serviceContentResolver.query(Uri.parse(uriStr), null, null, args, null);
            // moveToFirst returns false on an empty cursor, which skips the read loop.
            if (cursor != null && cursor.moveToFirst()) {
                // The column name to index map is built once per cursor and reused for every row.
                Map<String, Integer> mapAlertCols = CursorUtils.columnIndexMap(cursor);
                do {
                    alert = AlertController.readAlertRule(cursor, mapAlertCols, planConfig);
                    // Rows that readAlertRule cannot parse come back as null and are skipped, not
                    // added.
                    if (alert != null)
                        alerts.add(alert);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("AlertController", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return alerts;
    }

    /*
     * Fetches the alert of the plan matching a given label.
     * If none exists and shouldCreate is set, a new one is created and added.
     * Returns null if no alert is found or created.
     */
    public static AlertRule findOrCreateAlert(ContentResolver serviceContentResolver, PlanConfig planConfig, String sLabel, boolean shouldCreate) {
        // Each call queries the provider again; there is no caching between lookups.
        List<AlertRule> alerts = AlertController.getAlerts(serviceContentResolver, planConfig);

        AlertRule alert;
        for (AlertRule aRule : alerts) {
            // The comparison is exact and case-sensitive, and the first matching rule wins. sLabel
            // must be non-null, or equals throws before any create is tried.
            if (sLabel.equals(aRule.getLabel())) {
                alert = aRule;
                return alert;
            }
        }

        if (shouldCreate) {
            alert = new AlertRule();
            alert.setLabel(sLabel);
            alert.setPlanConfig(planConfig);
            // The interval comes from the label: "3" or "6" give Daily, while "12" or a
            // non-numeric label such as "abc" give Monthly.
            alert.setInterval(AlertController.parseInterval(sLabel));
            // The new rule is returned only if the insert query did not throw. Its rule id is not
            // read back from the provider, and its limit and flags keep their defaults.
            boolean added = AlertController.addAlert(serviceContentResolver, alert);
            if (added) {
                return alert;
            }
        }

        return null;
    }

    /*
     * Get all triggered alerts, which are held in the system
     */
    public static List<TriggeredAlert> getTriggeredAlerts(ServiceHost serviceHost) {
        ContentResolver serviceContentResolver = serviceHost.getContext().getContentResolver();
        String deviceId = serviceHost.getSubscriberId();

        List<TriggeredAlert> triggeredAlertList = new ArrayList<TriggeredAlert>();
        TriggeredAlert triggeredAlert = null;
        Cursor cursor = null;

        // collect the triggered alerts of every plan
        List<PlanConfig> planConfigList = PlanController.getPlans(serviceContentResolver, deviceId);
        // Each plan gets its own query, and the triggered alerts of all plans are gathered into
        // one list in plan order.
        for (PlanConfig planConfig : planConfigList) {
            // This method has no -1 check, so a plan with an unsupported mode is still queried
            // with type "-1".
            int planType = AlertController.planModeToType(planConfig.getPlanMode());
            try {
                String type = String.valueOf(planType);
                // Every plan is queried with the host's subscriber id, not the plan's own hashed
                // IMSI.
                String subscriberId = String.valueOf(deviceId);
                String[] args = CursorUtils.arrayOf(type, subscriberId);
                String uriStr = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/fetch_all_triggered_alerts_for_plan";
                cursor = serviceContentResolver.query(Uri.parse(uriStr), null, null, args, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Map<String, Integer> mapTriggeredAlertCols = CursorUtils.columnIndexMap(cursor);
                    do {
                        triggeredAlert = AlertController.readTriggeredAlert(cursor, mapTriggeredAlertCols, planConfig);
                        if (triggeredAlert != null) {
                            triggeredAlertList.add(triggeredAlert);
                        }
                    }
                    while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // Each plan has its own try block, so a failure for one plan is logged and the
                // loop moves on to the next plan.
                Log.e("AlertController", e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                    // Resetting to null stops the next iteration's finally from closing this same
                    // cursor again if that plan's query throws before assigning a new one.
                    cursor = null;
                }
            }
        }

        return triggeredAlertList;
    }

    /*
     * Get all triggered alerts, which are held in the system for a given plan
     */
    public static List<TriggeredAlert> getTriggeredAlertsForPlan(ContentResolver serviceContentResolver, PlanConfig planConfig) {
        List<TriggeredAlert> triggeredAlertList = new ArrayList<TriggeredAlert>();
        TriggeredAlert triggeredAlert = null;
        Cursor cursor = null;
        int planType = AlertController.planModeToType(planConfig.getPlanMode());

        if (planType == -1) {
            return triggeredAlertList;
        }

        String type = String.valueOf(planType);
        String subscriberId = String.valueOf(planConfig.getSubscriber().getHashedImsi());
        String[] args = CursorUtils.arrayOf(type, subscriberId);
        try {
            String uriStr = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/fetch_all_triggered_alerts_for_plan";
            cursor = serviceContentResolver.query(Uri.parse(uriStr), null, null, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                Map<String, Integer> mapTriggeredAlertCols = CursorUtils.columnIndexMap(cursor);
                do {
                    triggeredAlert = AlertController.readTriggeredAlert(cursor, mapTriggeredAlertCols, planConfig);
                    if (triggeredAlert != null) {
                        triggeredAlertList.add(triggeredAlert);
                    }
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("AlertController", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return triggeredAlertList;
    }

    /*
     * Resets all triggered alerts of the given plan
     */
    public static boolean resetTriggeredAlerts(ContentResolver serviceContentResolver, PlanConfig planConfig) {
        boolean fRetVal = false;
        Cursor cursor = null;
        int planType = AlertController.planModeToType(planConfig.getPlanMode());

        if (planType == -1) {
            return fRetVal;
        }

        String type = String.valueOf(planType);
        // Unlike the other methods, the hashed IMSI is passed without String.valueOf.
        String subscriberId = planConfig.getSubscriber().getHashedImsi();
        String[] args = CursorUtils.arrayOf(type, subscriberId);
        try {
            String uriStr = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/reset_all_triggered_alerts_for_plan";
            cursor = serviceContentResolver.query(Uri.parse(uriStr), null, null, args, null);
            // This query returns no rows; it succeeds unless it throws
            fRetVal = true;
        } catch (Exception e) {
            Log.e("AlertController", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fRetVal;
    }

    /*
     * Updates triggered alerts data with the rule of the given triggered alert.
     */
    public static boolean updateTriggeredAlert(ContentResolver serviceContentResolver, TriggeredAlert triggeredAlert) {
        boolean fRetVal = false;
        Cursor cursor = null;
        // The triggered alert, its rule and its plan config must be non-null; these calls sit
        // outside the try, so a null throws to the caller instead of returning false.
        AlertRule alert = triggeredAlert.getRule();
        PlanConfig planConfig = alert.getPlanConfig();
        int planType = AlertController.planModeToType(planConfig.getPlanMode());

        if (planType == -1) {
            return fRetVal;
        }

        String label = String.valueOf(alert.getLabel());
        String type = String.valueOf(planType);
        String curVal = String.valueOf(alert.getLimitBytes());
        String isActive = String.valueOf(alert.isEnabled());
        String isDisabled = String.valueOf(alert.isActive());
        String planId = String.valueOf(planConfig.getSubscriber().getHashedImsi());
        String[] args = CursorUtils.arrayOf(label, type, curVal, isActive, isDisabled, planId);
        try {
            String uriStr = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/update_triggered_alerts";
            cursor = serviceContentResolver.query(Uri.parse(uriStr), null, null, args, null);
            // This query returns no rows; it succeeds unless it throws
            fRetVal = true;
        } catch (Exception e) {
            Log.e("AlertController", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fRetVal;
    }

    /*
     * Read data from The DB, Cursor & Map, produce Record at The Model.
     */
    private static TriggeredAlert readTriggeredAlert(Cursor cursor, Map<String, Integer> triggeredAlertsColumnMap,
                                                     PlanConfig planConfig) {
        TriggeredAlert triggeredAlert = new TriggeredAlert();
        // Any exception makes the whole record null, and callers skip null records. This covers a
        // missing column, where map.get returns null and unboxing throws, and a value of the wrong
        // type.
        try { // watch out for cursors returned with invalid data
            triggeredAlert.setAlertId(cursor.getInt(triggeredAlertsColumnMap.get("_id")));
            // The same row is also read as a rule, so triggered-alert rows must carry the rule
            // columns too. If that parse fails, the rule is set to null but the triggered alert is
            // still returned.
            triggeredAlert.setRule(AlertController.readAlertRule(cursor, triggeredAlertsColumnMap, planConfig));
            // The "ts" column is parsed as a UTC date string by CursorUtils.
            triggeredAlert.setTriggeredDate(CursorUtils.parseUtcDate(cursor.getString(triggeredAlertsColumnMap.get("ts"))));
            triggeredAlert.setTriggerValue(cursor.getInt(triggeredAlertsColumnMap.get("offset")));
            // The message is built from the integer rule_id column; a value of 7 yields "Triggered
            // Alert Name: 7".
            triggeredAlert.setMessage("Triggered Alert Name: "
                    + String.valueOf(cursor.getInt((triggeredAlertsColumnMap.get("rule_id")))));
            // The "executed" column is stored as text; Boolean.parseBoolean is true only for
            // "true", ignoring case, and false for anything else, including null.
            triggeredAlert.setNotified(Boolean.parseBoolean(cursor.getString((triggeredAlertsColumnMap.get("executed")))));
        } catch (Exception e) {
            triggeredAlert = null;
        }
        return triggeredAlert;
    }

    /*
     * Read data from The DB, Cursor & Map, produce Record at The Model.
     */
    private static AlertRule readAlertRule(Cursor cursor, Map<String, Integer> alertsColumnMap, PlanConfig planConfig) {
        AlertRule rule = new AlertRule();
        try { // watch out for cursors returned with invalid data
            rule.setRuleId(cursor.getInt(alertsColumnMap.get("_id")));
            // The label is read from the rule_id column as a string, while readTriggeredAlert
            // reads the same column as an int to build its message.
            rule.setLabel(cursor.getString(alertsColumnMap.get("rule_id")));
            rule.setPlanConfig(planConfig);
            rule.setEnabled(Boolean.parseBoolean((cursor.getString(alertsColumnMap.get("enabled")))));
            // The threshold is always set to 1, whatever the row holds.
            rule.setThreshold(1);
            IntervalTypeEnum interval;
            // This is the inverse of the encoding in addAlert: 1 gives Daily, 2 gives Monthly, and
            // any other stored value gives Unknown.
            switch (cursor.getInt(alertsColumnMap.get("interval"))) {
                case 1:
                    interval = IntervalTypeEnum.Daily;
                    break;
                case 2:
                    interval = IntervalTypeEnum.Monthly;
                    break;
                default:
                    interval = IntervalTypeEnum.Unknown;
                    break;
            }
            rule.setInterval(interval);
            // The byte limit comes from the threshold column, read as a long.
            rule.setLimitBytes(cursor.getLong((alertsColumnMap.get("threshold"))));
            // The active flag is read from the disable_data column.
            rule.setActive(Boolean.parseBoolean((cursor.getString((alertsColumnMap.get("disable_data"))))));
            rule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
        } catch (Exception e) {
            rule = null;
        }
        return rule;
    }

    /*
     * Parses the provided String for a valid IntervalTypeEnum entry.
     */
    private static IntervalTypeEnum parseInterval(String sValue) {
        try { // check value
            // A null or non-numeric string throws NumberFormatException, which is caught, so the
            // method falls through to the Monthly default.
            int iValue = Integer.parseInt(sValue);
            switch (iValue) {
                // Only the labels "3" and "6" are treated as Daily.
                case 3: // consider these two options as Daily instead
                case 6:
                    return IntervalTypeEnum.Daily;
                default:
                    break;
            }
        } catch (NumberFormatException nfe) {
        }
        // use this as default
        return IntervalTypeEnum.Monthly;
    }

    /*
     * Converts a PlanModeTypeEnum value into the plan type id used by the content provider.
     */
    private static int planModeToType(PlanModeTypeEnum planMode) {
        // A null plan mode throws NullPointerException from the switch; callers must pass a mode.
        switch (planMode) {
            case Mobile:
                return 1;
            case Roaming:
                return 3;
            case Wifi:
                return 5;
            default:
                break;
        }

        // -1 is the sentinel the public methods check before building any provider arguments.
        return -1;
    }
}
