/*
 * Stand-in for Google Play services location's LocationClient (old client API), which no registry
 * serves. It hands the work on to Android's LocationManager: connect() connects, isConnected()
 * tells whether connected, isConnecting() whether connecting, requestLocationUpdates(request,
 * listener, looper) asks for fixes (GPS for high accuracy, else the network provider) and
 * removeLocationUpdates(listener) stops them.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationClient {
    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connected;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        callbacks = connectionCallbacks;
    }

    public void connect() {
        connected = true;
        callbacks.onConnected();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return false;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener, Looper looper) {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        removeLocationUpdates(listener);
        final android.location.LocationListener forward = new android.location.LocationListener() {
            @Override public void onLocationChanged(Location location) { listener.onLocationChanged(location); }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
            @Override public void onProviderEnabled(String provider) { }
            @Override public void onProviderDisabled(String provider) { }
        };
        final String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        listeners.put(listener, forward);
        locationManager.requestLocationUpdates(provider, request.intervalMillis, 0f, forward, looper);
    }

    public void removeLocationUpdates(LocationListener listener) {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        final android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }
}
