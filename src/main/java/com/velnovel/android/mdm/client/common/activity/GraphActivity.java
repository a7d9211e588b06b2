package com.velnovel.android.mdm.client.common.activity;

import android.os.Bundle;

import com.velnovel.android.mdm.client.common.data.BarGraphSeries;
import com.velnovel.android.mdm.client.common.fragment.GraphFragment;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.wifidata.view.R;

/**
 * Shows the usage of the displayed series as a bar graph.
 */
public class GraphActivity extends DrawerActivity
{
	private GraphFragment graphFragment;
	private boolean showDateRange;
    
    public GraphActivity()
    {
    	// The arguments in order: Graph title, graph icon, navigation enabled, drawer indicator
    	// enabled, list view layout, no transition animations. The two boolean flags are static in
    	// DrawerActivity, so this constructor also sets them for every other screen.
    	super(R.string.Title_Graph,R.drawable.graph,true,true,R.layout.phone_layout_list_view,false);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// These flags are set after super.onCreate, so anything the base onCreate reads from them
		// still sees their old values.
		showDateHeader 	= true;
		showLegend 		= true;
		showDateRange 	= true;
		hasPlanSelector = true;
		hasProgressBar 	= true;
		hasPlanData		= false;
		useTotals 		= true;    	
        
        this.graphFragment = new GraphFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,graphFragment).commit();
    }	
        
	@Override
	protected void onDestroy()
	{	
		super.onDestroy();

        // The call below is made only when the activity is destroyed for a configuration change,
        // not when it is finishing.
        if (!isFinishing())
        {	
            storeOrientationStartDate();
        }
	}

    @Override
    protected final boolean shouldRefresh()
    {
        return false;
    }

    //Create and return a BarGraphSeries instance on demand
    @Override
    protected final IUsageSeries createUsageSeries(PlanConfig plan)
    {	    	
        return new BarGraphSeries(plan);
    }
    
	//This method is the callback which triggers after all totals have been
	//computed for the displayed series
	@Override
	protected final void computeTotals()
	{
		// When isServiceConnected is false the graph is not refreshed and the drawer is not unlocked,
		// but the progress bar is still stopped.
		if(isServiceConnected())
		{		    
			super.computeTotals();
			
	        //Refresh the legend view
	        getLegendFragment().refreshLegend();
	        
	        graphFragment.setDateRange(this.getStartDate(), this.getEndDate(), this.getIntervalType(),this.getAlignedPlanDate());
	        graphFragment.refreshGraph();
	        // Every series is assumed to be a BarGraphSeries, which holds because
	        // createUsageSeries only ever creates that type.
	        for(IUsageSeries series : this.getSeries())
	        	graphFragment.setSeries((BarGraphSeries)series);
	        	       
	        graphFragment.redraw();
		}
        
        //Stop the progress bar
		setLoading(false);
	}

	@Override
	final IntervalTypeEnum getIntervalType() 
	{
		IntervalTypeEnum myType = IntervalTypeEnum.Daily;
		PlanConfig config = getAlignedPlan();
		if(config != null)
		{
			if(config.getIntervalType() == IntervalTypeEnum.Hourly)
			{
				myType = IntervalTypeEnum.Hourly;
			}
			else if(config.getIntervalType() == IntervalTypeEnum.Daily)
			{
				// A plan billed in 1-day intervals, with no plan, or a daily default is shown in
				// hourly bars. Other daily counts, like 30 days, stay daily.
				if(config.getIntervalCount() == 1)
					myType = IntervalTypeEnum.Hourly;
			}
		}
		else
		{
			if(getDefaultInterval() == IntervalTypeEnum.Daily)
				myType = IntervalTypeEnum.Hourly;
		}
		return myType;
	}

	@Override
	public final boolean isSupported(IntervalTypeEnum interval) 
	{
		boolean res = false;
		if(interval != null){
			switch(interval){
			// Hourly is not listed, so it reports unsupported, even though getIntervalType can
			// return it. A null interval also gives false.
			case Daily:
			case Monthly:
			case Weekly:
				res = true;
				break;
			}
		}		
		return res;
	}
}
