package com.velnovel.android.mdm.client.common.interfaces;

/**
 * Receives an enabled or disabled flag: the availability of the synchronous (message 1) and the
 * asynchronous (message 2) service.
 */
public interface ToggleListener {
    void onSyncServiceAvailable(boolean enabled);

    void onAsyncServiceAvailable(boolean enabled);
}
