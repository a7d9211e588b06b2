package com.velnovel.android.mdm.client.common.interfaces;

/**
 * Toggle screen state: ready, loading, progress, visibility and start/stop enabling.
 */
public interface SettingsToggles {

    /**
     * Returns a boolean result for cancel and done.
     */
    public boolean onCancel();

    public boolean onDone();

    public boolean isReady();

    public boolean isLoading2();

    public void showProgress();

    public void hideProgress();

    public void setStartEnabled(boolean enabled);

    public void setStopEnabled(boolean enabled);

    public void setReady(boolean ready);

    public boolean isSelected();

    public void setLoading3(boolean loading);

    public void setVisible(boolean visible);
}
