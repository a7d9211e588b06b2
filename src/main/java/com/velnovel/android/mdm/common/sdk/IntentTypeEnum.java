package com.velnovel.android.mdm.common.sdk;

import android.content.Intent;

/**
 * Defines intent source enum types
 * <p>Does not support parcelization
 */
public enum IntentTypeEnum {
    /**
     * Holds an empty action string, so fromValue returns Unknown both for "" and for any action
     * not listed.
     */
    Unknown(""),

    /**
     * System system time changed intent
     */
    SystemTimeChanged(Intent.ACTION_TIME_CHANGED),

    /**
     * Service system date changed intent
     */
    SystemDateChanged(Intent.ACTION_DATE_CHANGED),

    /**
     * Service system time zone changed intent
     */
    SystemTimeZoneChanged(Intent.ACTION_TIMEZONE_CHANGED),

    /**
     * Service system locale changed intent
     */
    SystemLocaleChanged(Intent.ACTION_LOCALE_CHANGED),

    /**
     * Signals that the service should be started
     */
    EngineStarted("com.velnovel.android.mdm.START_SERVICE"),

    /**
     * Version update
     */
    AppUpdated("com.velnovel.android.mdm.APP_UPDATE"),

    /**
     * Version update
     */
    AppForceUpdated("com.velnovel.android.mdm.APP_FORCE_UPDATE"),

    /**
     * Service status update
     */
    AlertReceived("com.velnovel.android.mdm.SERVICE_NOTIFICATION"),

    /**
     * Intent to request backup
     */
    BackupRequest("com.velnovel.android.mdm.REQUEST_BACKUP"),

    /**
     * Intent to notify that backup was successful
     */
    BackupSuccess("com.velnovel.android.mdm.BACKUP_SUCCESS"),

    /**
     * Intent to notify that backup failed
     */
    BackupFail("com.velnovel.android.mdm.BACKUP_FAIL"),

    /**
     * Intent to request import
     */
    ImportRequest("com.velnovel.android.mdm.REQUEST_IMPORT"),

    /**
     * Intent to notify that import was successful
     */
    ImportSuccess("com.velnovel.android.mdm.IMPORT_SUCCESS"),

    /**
     * Intent to notify that import failed
     */
    ImportFail("com.velnovel.android.mdm.IMPORT_FAIL"),

    /**
     * Intent that fires after we've handled connectivity change
     */
    ConnectivityChangeHandled("com.velnovel.android.mdm.AFTER_CONNECTIVITY_CHANGE_HANDLED"),

    /**
     * Intent fired when app is installed
     */
    InstallReferrer("com.android.vending.INSTALL_REFERRER"),

    /**
     * Hour rollover intent
     */
    HourRollover("com.velnovel.android.mdm.HOUR_ROLLOVER");

    /**
     * Action string compared by fromValue; two constants sharing a value would make the first
     * declared one win.
     */
    private final String value;

    private IntentTypeEnum(String v) {
        value = v;
    }

    /**
     * Maps an intent action string to its constant; unmatched actions give Unknown, and a null v
     * throws NullPointerException.
     */
    public static IntentTypeEnum fromValue(String v) {
        IntentTypeEnum t = Unknown;
        for (IntentTypeEnum candidate : IntentTypeEnum.values()) {
            if (v.equals(candidate.value)) {
                t = candidate;
                break;
            }
        }

        return t;
    }
}
