/*
 * Stand-in for Google Play services' ConnectionResult (shrunk name): the error code of a failed
 * connection.
 */
package com.google.android.gms.common;

public final class a_2 {
    public final int errorCode;

    public a_2(int code) {
        errorCode = code;
    }
}
