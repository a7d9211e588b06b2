package com.velnovel.android.mdm.client.common.interfaces;

/**
 * Receives an enabled or disabled flag.
 */
public interface ToggleListener {
    void setEnabledFlag(boolean enabled);
}
