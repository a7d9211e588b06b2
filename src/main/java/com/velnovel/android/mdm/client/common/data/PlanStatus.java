/*
 * Declares six plan status constants with no fields or behaviour of their own.
 */
package com.velnovel.android.mdm.client.common.data;

public enum PlanStatus {
    NotStarted,
    Expired,
    OnTrack,
    InOverage,
    OverForecast,
    Unconfigured;
}
