package com.velnovel.android.mdm.client.common.map;

/**
 * Represents the current state of a user touch gesture.
 */
public enum GestureState {
    /**
     * The state of the gesture is unknown, or has not
     * yet been initialized.
     */
    Unknown,
    /**
     * The gesture is currently in progress.
     */
    InProgress,
    /**
     * The gesture has completed.
     */
    Ended
}
