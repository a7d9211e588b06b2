/*
 * Supplies an int count through its one method, getRealCount.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface IntProvider {
    int getRealCount();
}
