package com.velnovel.android.mdm.client.common.interfaces;

/**
 * Receives a boolean flag: whether the service is running (message 26).
 */
public interface FlagListener {
    void onSyncStatusChanged(boolean flag);
}
