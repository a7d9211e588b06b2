package com.velnovel.android.mdm.client.common.interfaces;

import android.os.Parcelable;

import com.velnovel.android.mdm.common.sdk.entities.App;
import com.velnovel.android.mdm.common.sdk.entities.Location;

import java.util.Date;

/**
 * One usage record with direction byte counts, an app and a location; parcelable and comparable.
 */
public interface IUsageStat extends Parcelable, Comparable<IUsageStat> {

    String getName();

    /**
     * Timestamp as a long; getDate returns it as a Date.
     */
    void setTimestamp(long timestamp);

    Date getDate();

    void setTotalBytes(long totalBytes);

    long getBytesIn();

    long getBytesOut();

    /**
     * Total bytes, set separately through setTotalBytes.
     */
    long getBytesTotal();

    App getApp();

    Location getLocation();

}
