/*
 * Byte counts of one usage record, identified by its date, app and location. Its download and
 * upload counters can change after creation. getKey builds the key that UsageSeries.addStat merges
 * on, and getTotalBytes sums both counters for ordering and peak tracking. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them.
 */
package com.velnovel.android.mdm.client.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.common.sdk.entities.App;
import com.velnovel.android.mdm.common.sdk.entities.AppVersion;
import com.velnovel.android.mdm.common.sdk.entities.Location;
import com.velnovel.android.mdm.common.sdk.entities.Usage;

import java.util.Date;
import java.util.Locale;

public class UsageStat implements IUsageStat {

    protected App app;
    protected Location location;
    protected Date date;
    protected long downloadBytes;
    protected long uploadBytes;

    public int compareTo(IUsageStat o)
    {
        // Stats are ordered by total bytes. A null other stat returns -1, so this one sorts first.
        IUsageStat otherUsageStat = o;
        if ((otherUsageStat) != null && (this.getTotalBytes() > otherUsageStat.getTotalBytes()))
            return 1;
        else if ((otherUsageStat) != null && (this.getTotalBytes() == otherUsageStat.getTotalBytes()))
            return 0;
        else
            return -1;
    }

    public UsageStat(Usage usage) {

        AppVersion appVersion = usage.getAppVersion();
        downloadBytes = usage.getBytesUsed();
        uploadBytes = usage.getDurationSeconds();
        date = usage.getDate();
        // app stays null when the usage has no app version, and getKey then uses an empty segment
        // for it.
        if (appVersion != null)
            app = appVersion.getApp();
        location = usage.getLocation();
    }

    public UsageStat(IUsageStat usageStat) {
        // Builds a separate stat whose counters can be merged into without changing the source's
        // counters.
        this.downloadBytes = usageStat.getDownloadBytes();
        this.uploadBytes = usageStat.getUploadBytes();
        this.date = usageStat.getDate();
        this.app = usageStat.getApp();
        this.location = usageStat.getLocation();
    }

    public UsageStat(Parcel in) {
        this.downloadBytes = in.readLong();
        this.uploadBytes = in.readLong();
        // A null date is restored as null, matching the flag written by writeToParcel.
        boolean hasDate = in.readByte() != 0;
        // The long is read even when the flag says there is no date, because writeToParcel writes
        // one in both cases.
        long time = in.readLong();
        this.date = hasDate ? new Date(time) : null;
        this.app = in.readParcelable(App.class.getClassLoader());
        this.location = in.readParcelable(Location.class.getClassLoader());
    }

    @Override
    public final String getKey() {
        // Null parts become empty segments. For example, a stat with no date and no location for
        // an app named Mail gets the key "/Mail/". Two stats share a key only when all three
        // segments match.
        String dateKey = date == null ? "" : String.valueOf(date.getTime());
        String appKey = app == null ? "" : app.getName();
        String locKey = location == null ? "" : location.getCoordinateString();
        return String.format(Locale.getDefault(), "%s/%s/%s", dateKey, appKey, locKey);
    }

    @Override
    public final Date getDate() { return date; }

    @Override
    public final long getUploadBytes() { return uploadBytes; }

    @Override
    public final void setUploadBytes(long uploadBytes) {this.uploadBytes = uploadBytes;}

    @Override
    public final long getDownloadBytes() { return downloadBytes; }

    @Override
    public final void setDownloadBytes(long downloadBytes) {
        this.downloadBytes = downloadBytes;
    }

    @Override
    public final long getTotalBytes() { return downloadBytes + uploadBytes; }

    @Override
    public final App getApp() { return app; }

    @Override
    public final Location getLocation() { return location; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.downloadBytes);
        dest.writeLong(this.uploadBytes);
        // A flag records whether the date is present.
        dest.writeByte((byte) (this.date != null ? 1 : 0));
        // 0 is only a placeholder when there is no date, because the flag before it decides what
        // the reader does.
        dest.writeLong(this.date != null ? this.date.getTime() : 0L);
        dest.writeParcelable(this.app, 0);
        dest.writeParcelable(this.location, 0);

    }

    /* Parcelable interface implementation */
    public static final Parcelable.Creator<UsageStat> CREATOR = new Parcelable.Creator<UsageStat>() {
        public UsageStat createFromParcel(Parcel in) {
            return new UsageStat(in);
        }

        public UsageStat[] newArray(int size) {
            return new UsageStat[size];
        }
    };
}
