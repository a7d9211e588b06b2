/*
 * Declares the two theme choices, Light and Dark, as plain constants.
 */
package com.velnovel.android.mdm.client.common.data;

public enum ThemeMode {
    Light,
    Dark;
}
