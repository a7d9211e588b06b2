package com.velnovel.android.mdm.client.common.interfaces;

/**
 * Receives a boolean flag.
 */
public interface FlagListener {
    void setFlag(boolean flag);
}
