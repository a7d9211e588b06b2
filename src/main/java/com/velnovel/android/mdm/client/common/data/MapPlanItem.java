/*
 * Pairs a usage stat with a plan mode so the pair can be handed around as a MapItem. The position
 * is read from the stat's location on each call rather than stored. Two items are equal when their
 * plan modes are identical (compared with ==) and their stats' keys are equal, and the hash is
 * built from the key alone.
 */
package com.velnovel.android.mdm.client.common.data;

import com.google.android.gms.maps.model.LatLng;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.client.common.map.MapItem;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

public final class MapPlanItem
    implements MapItem
{
    // Member Data
    private final IUsageStat usageStat;
    private final PlanModeTypeEnum planMode;

    public MapPlanItem(IUsageStat usageStat, PlanModeTypeEnum planMode)
    {
        this.usageStat = usageStat;
        this.planMode = planMode;
    }

    // MapItem
    @Override
    public LatLng getLatLng()
    {
        return usageStat.getLocation().getLatLng();
    }

    @Override
    public PlanModeTypeEnum getPlanMode()
    {
        return planMode;
    }

    @Override
    public IUsageStat getUsageStat()
    {
        return usageStat;
    }

    // Object
    @Override
    public boolean equals(Object obj)
    {
        boolean equal = false;

        if (obj != null && obj instanceof MapPlanItem)
        {
            MapPlanItem other = (MapPlanItem) obj;
            equal = planMode == other.planMode && usageStat.getKey().equals(other.usageStat.getKey());
        }

        return equal;
    }

    @Override
    public int hashCode()
    {
        // Hashing only the key stays consistent with equals, because equal items always share a
        // key; items that differ only in plan mode land in the same bucket.
        return usageStat.getKey().hashCode();
    }
}
