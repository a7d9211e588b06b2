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

    public void setPlanConfig(PlanConfig config);

    public void setActive(boolean active);

    /**
     * Total bytes for the series.
     */
    public long getTotalBytes();

    public PlanConfig getPlanConfig();

    public PlanModeTypeEnum getPlanMode();

    public List<PlanConfig> getPlanConfigs();

    public boolean isActive();

    public List<IUsageStat> getStats();
}
