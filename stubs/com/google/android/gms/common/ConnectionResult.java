/*
 * Stand-in for Google Play services' ConnectionResult: the error code of a failed connection.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public final int errorCode;

    public ConnectionResult(int code) {
        errorCode = code;
    }
}
