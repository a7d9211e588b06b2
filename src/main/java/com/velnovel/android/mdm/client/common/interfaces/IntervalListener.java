/*
 * Exposes the current interval as an int, a support check per interval type, a name lookup and a
 * refresh.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;

public interface IntervalListener {
    void refreshInterval();

    int getInterval();

    boolean isSupported(IntervalTypeEnum interval);

    String getIntervalName(int intervalType);
}
