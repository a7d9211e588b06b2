/*
 * Base series of usage statistics for one or more plan configs, extended by the chart and summary
 * series. Stats passed to addStat are merged by key into statsByKey, while running total and peak
 * byte counts are updated. getMode and getFirstConfig read the first plan config. The base state
 * is written to a Parcel in a fixed order, and subclasses extend it by writing their own fields
 * afterwards.
 */
package com.velnovel.android.mdm.client.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.client.common.interfaces.IUsageStat;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsageSeries implements IUsageSeries {


    protected boolean enabled = true;
    protected List<PlanConfig> planConfigs;
    protected long total = 0;
    protected long peak = 0;
    protected Map<String,IUsageStat> statsByKey = new HashMap<String, IUsageStat>();
    /**
     * Comparable implementation, ordered by plan mode
     */
    public int compareTo(IUsageSeries o)
    {
        IUsageSeries otherUsageSeries = o;
        // Series are ordered by the ordinal of their plan mode. A null other series returns -1, so
        // this one sorts first.
        if ((otherUsageSeries) != null && (this.getMode().ordinal() > otherUsageSeries.getMode().ordinal()))
            return 1;
        else if ((otherUsageSeries) != null && (this.getMode().ordinal() == otherUsageSeries.getMode().ordinal()))
            return 0;
        else
            return -1;
    }
    

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// This field order is the layout the Parcel constructor reads back, and subclasses append
    	// their fields after it.
    	dest.writeTypedList(planConfigs);
    	dest.writeInt(enabled ? 1 : 0);
    	dest.writeMap(statsByKey);
    	dest.writeLong(total);
    	dest.writeLong(peak);
    }
    
    /**
     * Parcelable Constructor
     * 
     * @param in
     */
    @SuppressWarnings("unchecked")
    public UsageSeries(Parcel in) {
    	// getPlanConfigs creates the list on first use, so readTypedList has a list to fill.
    	// statsByKey already exists from its field initializer when readMap runs.
    	in.readTypedList(this.getPlanConfigs(), PlanConfig.CREATOR);
    	enabled = in.readInt() == 0 ? false : true;
    	in.readMap(statsByKey, UsageSeries.class.getClassLoader());
    	total = in.readLong();
    	peak = in.readLong();
    }
    
    public UsageSeries(PlanConfig planConfig)
    {
    	enabled = true;
        this.getPlanConfigs().add(planConfig);
    }

    /** Some convenience getters **/
    @Override
    public final PlanConfig getFirstConfig() { return this.getPlanConfigs().get(0); }
    /**
     * Returns null for an empty config list instead of calling getFirstConfig, whose get(0) would
     * throw.
     */
    @Override
    public final PlanModeTypeEnum getMode() { return this.getPlanConfigs().isEmpty() ? null : getFirstConfig().getPlanMode(); }
    /**END SOME CONVENIENCE GETTERS **/


    
    /**
     * @return the planConfigs
     */
    @Override
	public final List<PlanConfig> getPlanConfigs() { 
    	if (this.planConfigs == null)
    		this.planConfigs = new ArrayList<PlanConfig>();
    	return planConfigs; 
    }
    
    /**
     * @return the enabled
     */
    @Override 
    public final boolean isEnabled() { return enabled; }
    /**
     * @param enabled the enabled to set
     */
    @Override
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }
    
    @Override
    public long getTotal() { return total; }
    
    @Override
    public final List<IUsageStat> getStats() { return new ArrayList<IUsageStat>(statsByKey.values()); }

    @Override
    public final void addPlanConfig(PlanConfig plan) {
        // A non-null plan already in the list (by equals) is not added a second time.
        if (plan == null || !getPlanConfigs().contains(plan))
            getPlanConfigs().add(plan);
    }

    @Override
    public final void addStat(IUsageStat stat) {
        // Stats with the same key merge into the first one stored. That object is kept by
        // reference and mutated by later merges. For example, a stored stat of 100 down and 20 up
        // merged with 50 down and 10 up becomes 150 and 30. Total grows by 60, and peak becomes at
        // least 180.
        IUsageStat existingStat = statsByKey.get(stat.getKey());
        if (existingStat == null) {
            statsByKey.put(stat.getKey(), stat);
            existingStat = stat;
        } else {
            existingStat.setDownloadBytes(existingStat.getDownloadBytes() + stat.getDownloadBytes());
            existingStat.setUploadBytes(existingStat.getUploadBytes() + stat.getUploadBytes());
        }
        total += stat.getTotalBytes();
        peak = Math.max(peak, existingStat.getTotalBytes());
    }

	public static final Parcelable.Creator<UsageSeries> CREATOR = new Parcelable.Creator<UsageSeries>() {
	    public UsageSeries createFromParcel(Parcel in) {
	        return new UsageSeries(in);
	    }

	    public UsageSeries[] newArray(int size) {
	        return new UsageSeries[size];
	    }
	};
}
