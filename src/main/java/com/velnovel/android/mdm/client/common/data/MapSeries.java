/*
 * Usage series with no state or behaviour beyond the base class.
 */
package com.velnovel.android.mdm.client.common.data;

import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;

public class MapSeries extends UsageSeries {

    public MapSeries(PlanConfig planConfig)
    {
        super(planConfig);
    }
}
