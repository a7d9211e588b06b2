/*
 * Single-method callback that accepts an int value.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface IntListener {
    void setValue(int value);
}
