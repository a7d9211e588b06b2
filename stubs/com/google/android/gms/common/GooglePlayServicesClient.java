/*
 * Stand-in for Google Play services' GooglePlayServicesClient, which no registry serves: its two
 * callback interfaces, ConnectionCallbacks (connected, disconnected) and OnConnectionFailedListener
 * (the connection failed).
 */
package com.google.android.gms.common;

public final class GooglePlayServicesClient {
    public interface ConnectionCallbacks {
        void onConnected();

        void onDisconnected();
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
