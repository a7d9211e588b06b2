/*
 * Merges the response, toggle and flag callbacks so one object can implement all three.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface CombinedResponseListener extends ResponseListener, ToggleListener, FlagListener {
}
