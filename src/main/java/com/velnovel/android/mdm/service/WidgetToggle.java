package com.velnovel.android.mdm.service;

/**
 * Setting keys and type names of the toggle buttons.
 */
public enum WidgetToggle {
    /**
     * The first argument is the preference key read for the toggle's state; the second is the type
     * name sent in its broadcast.
     */
    PersistentNotification("notif_check_box_state", "persistent_notification"),
    StatusBarIcon("status_icon", "status_icon"),
    WidgetRoaming("roam_check_box_state", "widget_roaming"),
    WidgetWiFi("wifi_check_box_state", "widget_wifi");

    private final String stateKey;
    private final String typeName;

    WidgetToggle(String key, String type) {
        stateKey = key;
        typeName = type;
    }

    /**
     * Gets the key of the setting holding this toggle's state.
     *
     * @return The state key value.
     */
    public final String getStateKey() {
        return stateKey;
    }

    /**
     * Gets the type name sent with toggle broadcasts.
     *
     * @return The type name value.
     */
    public final String getTypeName() {
        return typeName;
    }
}
