package com.velnovel.android.mdm.client.common.interfaces;

import android.os.Parcelable;

import com.velnovel.android.mdm.common.sdk.entities.App;
import com.velnovel.android.mdm.common.sdk.entities.Location;

import java.util.Date;

/**
 * One usage record with direction byte counts, an app and a location; parcelable and comparable.
 */
public interface IUsageStat extends Parcelable, Comparable<IUsageStat> {

    /**
     * Stats with the same key are merged into one.
     */
    String getKey();

    Date getDate();

    long getDownloadBytes();

    void setDownloadBytes(long downloadBytes);

    long getUploadBytes();

    void setUploadBytes(long uploadBytes);

    /**
     * Download and upload bytes together.
     */
    long getTotalBytes();

    App getApp();

    Location getLocation();

}
