/*
 * Usage series that also holds an android.graphics.Path for drawing a bar graph. Only the base
 * series state goes into a parcel: the Parcel constructor and the inherited writeToParcel leave
 * the path out. A series rebuilt through CREATOR therefore has a null path until setPath is
 * called.
 */
package com.velnovel.android.mdm.client.common.data;

import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;

/**
 * Represents a series for bar graph data
 */
public class BarGraphSeries extends UsageSeries {
    private Path path;

    public BarGraphSeries(PlanConfig planConfig)
    {
        super(planConfig);
    }

    public BarGraphSeries(Parcel in) {
        super(in);
    }

    public final Path getPath() {
        return path;
    }

    public final void setPath(Path path) {
        this.path = path;
    }
    
    /* Parcelable interface implementation */
	public static final Parcelable.Creator<BarGraphSeries> CREATOR = new Parcelable.Creator<BarGraphSeries>() {
	    public BarGraphSeries createFromParcel(Parcel in) {
	        return new BarGraphSeries(in);
	    }

	    public BarGraphSeries[] newArray(int size) {
	        return new BarGraphSeries[size];
	    }
	};

}
