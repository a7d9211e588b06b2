package com.velnovel.android.mdm.client.common.map;

/**
 * This interface represents an entity which, given some
 * user interaction with the current screen or content,
 * can report the {@link GestureState} of the interaction.
 */
public interface GestureStateSource {
    /**
     * Gets the current gesture state.
     * @return The current {@link GestureState}
     */
    GestureState getGestureState();
}
