/*
 * Start and stop calls for tracking, plus queries for tracking state, forward navigation and
 * status text.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface ControlCallbacks {

    public void startTracking();

    public void stopTracking();

    public boolean isTracking();

    public boolean canGoForward();

    public String getStatusText();
}
