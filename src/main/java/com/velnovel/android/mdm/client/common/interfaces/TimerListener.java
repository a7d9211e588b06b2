/*
 * Host callback for TimerFragment: onStartStop gets the new running state, and onCancel is called
 * on reset.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface TimerListener {

    public void onCancel();

    public void onStartStop(boolean start);
    
}
