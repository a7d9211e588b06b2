package com.velnovel.android.mdm.client.common.interfaces;

import android.os.Parcelable;

import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

import java.util.List;

/**
 * A series of usage stats, ordered by Comparable and passed between components as a Parcelable.
 */
public interface IUsageSeries extends Parcelable,
        Comparable<IUsageSeries> {
    
    /**
     * Adds one stat to the series.
     */
    public void addStat(IUsageStat value);

    /**
     * The first plan of the series, and its plan mode (null when there is no plan).
     */
    public PlanConfig getFirstConfig();

    public PlanModeTypeEnum getMode();

    public List<PlanConfig> getPlanConfigs();

    public void addPlanConfig(PlanConfig plan);

    public boolean isEnabled();

    public void setEnabled(boolean enabled);

    /**
     * Total bytes for the series.
     */
    public long getTotal();

    public List<IUsageStat> getStats();
}
