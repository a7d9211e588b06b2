/*
 * Attaches, shows or hides a fragment chosen by DialogType; show and hide also pass a Bundle of
 * extras.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import android.os.Bundle;

import com.velnovel.android.mdm.client.common.dialog.DialogType;

public interface FragmentCallbacks {

    public void attachFragment(DialogType type);

    public void showFragment(DialogType type, Bundle extras);

    public void hideFragment(DialogType type, Bundle extras);
}
