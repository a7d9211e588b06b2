package com.velnovel.android.mdm.service;

import android.content.ContentResolver;
import android.content.Intent;

import com.velnovel.android.mdm.service.usage.PersistentContextController;

/**
 * Responsible for broadcasting internal service state to the application UI.
 */
public final class StateBroadcasterImpl implements StateBroadcaster {

    /**
     * Constructor.
     *
     * @param service The service host to bind to.
     */
    public StateBroadcasterImpl(ServiceHost service) {
        host = service;
    }

    /**
     * The service host to bind to.
     */
    private ServiceHost host;

    /**
     * Broadcasts the state of application feature toggles to the UI.
     */
    @Override
    public final void broadcastToggles() {
        // One broadcast is sent per toggle, in enum declaration order, each carrying the toggle's
        // type name and its stored state.
        for (WidgetToggle stateKey : WidgetToggle.values()) {
            // A toggle with no stored value reads as 1, so it is reported as enabled.
            int toggleStatus = getIntSetting(stateKey.getStateKey());
            Intent updateIntent = new Intent("com.velnovel.android.mdm.TOGGLE_BUTTON");
            updateIntent.putExtra("type", stateKey.getTypeName());
            updateIntent.putExtra("enabled", toggleStatus);
            host.getContext().sendBroadcast(updateIntent);
        }
    }

    /**
     * Broadcasts the usage reporter state to the UI.
     */
    @Override
    public final void broadcastReporterState() {
        int isEnabled = getIntSetting("reporter_enabled");
        // Only a stored value of exactly 1 enables the reporter; any other integer disables it,
        // and a missing value enables it.
        host.getContext().sendBroadcast(new Intent(isEnabled == 1 ? "com.velnovel.android.mdm.ENABLE_REPORTER"
                : "com.velnovel.android.mdm.DISABLE_REPORTER"));
    }

    /**
     * Broadcasts the install referrer code.
     * This fires the event only once.
     */
    @Override
    public final void broadcastReferrer() {
        String referrer = getSetting("referrer_install", null);

        // The referrer is sent only once: the sent flag is stored after broadcasting, and a
        // missing flag parses as false so the first call goes through.
        if (referrer != null
                && !Boolean.parseBoolean(getSetting("has_sent_referrer_install_checkin", String.valueOf(false)))) {
            Intent intent = new Intent("com.velnovel.android.mdm.REFERRER_INSTALL");
            intent.putExtra("referrer", referrer);
            host.getContext().sendBroadcast(intent);
            // The flag is written after the broadcast, so a failure between the two can cause a
            // second broadcast on the next call.
            PersistentContextController.setPreference(getResolver(), "has_sent_referrer_install_checkin", String.valueOf(true));
        }
    }

    /**
     * Broadcasts the location services state to the UI.
     */
    @Override
    public final void broadcastLocationState() {
        int isEnabled = getIntSetting("map_location");
        // As with the reporter, a missing setting defaults to 1 and therefore to enabled.
        host.getContext().sendBroadcast(new Intent(isEnabled == 1 ? "com.velnovel.android.mdm.ENABLE_LOCATION_SERVICES"
                : "com.velnovel.android.mdm.DISABLE_LOCATION_SERVICES"));
    }

    /**
     * Gets the service content resolver to use for data access.
     *
     * @return Reference to the service's content resolver.
     */
    private ContentResolver getResolver() {
        return host.getContext().getContentResolver();
    }

    /**
     * Gets the specified application preference setting as an integer.
     *
     * @param key The key name for the preference setting to get.
     * @return The integer value of the application preference.
     */
    private int getIntSetting(String key) {
        // Throws NumberFormatException if the stored value is not an integer; missing values
        // default to 1.
        return Integer.parseInt(getSetting(key, String.valueOf(1)));
    }

    /**
     * Gets the specified application preference setting.
     *
     * @param key          The key name for the preference setting to get.
     * @param defaultValue The default value to use if no value is set.
     * @return The string value of the application preference.
     */
    private String getSetting(String key, String defaultValue) {
        // Values come from the cached preference store, so a value just written may be served from
        // the cache.
        return PersistentContextController.getCachedPreference(getResolver(), key, defaultValue);
    }
}
