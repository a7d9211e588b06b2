package com.velnovel.android.mdm.service;

/**
 * Responsible for broadcasting internal service state to the application UI.
 */
public interface StateBroadcaster {

    /**
     * Broadcasts the state of application feature toggles to the UI.
     */
    void broadcastToggles();

    /**
     * Broadcasts the usage reporter state to the UI.
     */
    void broadcastReporterState();

    /**
     * Broadcasts the install referrer code.
     */
    void broadcastReferrer();

    /**
     * Broadcasts the location services state to the UI.
     */
    void broadcastLocationState();
}
