/*
 * Exposes a list of IUsageSeries and accepts new series through addSeries.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import java.util.List;

public interface UsageSeriesListener {
    List<IUsageSeries> getSeries();

    void addSeries(IUsageSeries values);
}
