/*
 * Usage series tagged with one usage category that can be carried across Android parcels. The
 * category is written after the base series state and read back in the same order, so CREATOR can
 * rebuild the whole object.
 */
package com.velnovel.android.mdm.client.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.UsageCategoryEnum;

/**
 * Represents a series for application data
 */
public class AppSeries extends UsageSeries {

    private UsageCategoryEnum category;

    public AppSeries(PlanConfig planConfig, UsageCategoryEnum category)
    {
        super(planConfig);
        this.category = category;
    }

    public AppSeries(Parcel in) {
        super(in);
        // This read must come after super(in), because the category sits after every field the
        // base class writes.
        this.category = in.readParcelable(UsageCategoryEnum.class.getClassLoader());
    }

    @Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(category, flags);
	}
	
	  /* Parcelable interface implementation */
	public static final Parcelable.Creator<AppSeries> CREATOR = new Parcelable.Creator<AppSeries>() {
	    public AppSeries createFromParcel(Parcel in) {
	        return new AppSeries(in);
	    }

	    public AppSeries[] newArray(int size) {
	        return new AppSeries[size];
	    }
	};

}
