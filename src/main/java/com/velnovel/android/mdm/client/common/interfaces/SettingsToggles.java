/*
 * Callbacks for a settings screen. Done and cancel return a boolean, and two feature flags have
 * getters and setters. Progress visibility and the start, stop and ready states can also be set,
 * and the selection state can be queried.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface SettingsToggles {

    public boolean onCancel();

    public boolean onDone();

    public boolean isReporterEnabled();

    public boolean isDataPromptEnabled();

    public void showProgress();

    public void hideProgress();

    public void setStartEnabled(boolean enabled);

    public void setStopEnabled(boolean enabled);

    public void setReady(boolean ready);

    public boolean isSelected();

    public void setReporterEnabled(boolean enabled);

    public void setDataPromptEnabled(boolean enabled);
}
