package com.velnovel.android.mdm.client.common.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnovel.android.mdm.client.common.data.UsageDetail;
import com.velnovel.android.mdm.client.common.interfaces.CategoryProvider;
import com.velnovel.android.mdm.client.common.interfaces.IntProvider;
import com.velnovel.android.mdm.client.common.view.PieLegendView;
import com.velnovel.android.mdm.client.common.view2.WeightedEntry;
import com.wifidata.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter is responsible for managing {@link PieLegendView}s
 * 
 */
public final class PieLegendAdapter extends PagerAdapter implements
        IntProvider, CategoryProvider {

    /**
     * Pool of detached legend views. destroyItem adds to it and instantiateItem takes from it, so
     * only a few views are ever inflated.
     */
    private List<PieLegendView> pieViews;
    private LayoutInflater inflater;
    private List<UsageDetail> data;
    private WeightedEntry listener;

    /**
     * This pie legend, for each trackable, will show the previous, current and next percentage in relation to a trackable.
     * @param inflater
     *      requires a layout inflater
     */
    public PieLegendAdapter(final LayoutInflater inflater) {
        this.inflater = inflater;
        this.pieViews = new ArrayList<PieLegendView>();

    }

    /**
     * Sets the percentage data.
     * 
     * @param data
     */
    public final void setData(final List<UsageDetail> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public int getCount() {
        int result = 0;
        /*
         * with no data there are no pages.
         * with more than one item, show a continuous list based on the number of items in the list.
         * for single item, do not offer the ability to page through the items.
         */
        int listSize = data != null ? data.size() : 0;

        if (listSize == 0) {
            result = 0;
        } else if (listSize == 1) {
            result = 1;
        } else {
            // The pager then seems endless. instantiateItem wraps each index back into the data
            // with a modulo.
            result = Integer.MAX_VALUE;
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object instantiateItem(ViewGroup container, int index) {
        PieLegendView view = null;
        int dataPosition;

        // With no data there is no legend to show.
        if (data != null && data.size() != 0) {
            // For example, pager index 7 over three items shows item 1.
            dataPosition = index % data.size();

            // reuse a recycled legend view, inflating one if none is left
            if (pieViews.size() == 0) {
                view = (PieLegendView) this.inflater.inflate(
                        R.layout.apps_pie_title, null, false);
                view.bind(this);
                pieViews.add(view);
            }
            
            
            // When the pool was empty, this takes back the view inflated just above.
            view = pieViews.remove(0);
            // Gets the raw pager index, not the wrapped data position.
            view.setSelectedSlice(index);
            // Neighbours wrap around, so the first item's previous is the last item and the last
            // item's next is the first.
            view.setSliceValues(this.getDataAt(dataPosition), this.getDataAt(dataPosition - 1),
                    this.getDataAt(dataPosition + 1));
            container.addView(view, 0);
        }

        return view;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        String.format("destroyItem [%d]", position);
        
       
        ((ViewPager) container).removeView((View) object);

        // The removed view goes back to the pool for the next instantiateItem.
        if (object != null) {
            pieViews.add((PieLegendView) object);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt on notifyDataSetChanged, so setData refreshes legends already on
        // screen.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page key is the view itself, as returned by instantiateItem.
        return view.equals(object);
    }

    @SuppressWarnings("unused")
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @SuppressWarnings("unused")
    @Override
    public Parcelable saveState() {
        return null;
    }

    @SuppressWarnings("unused")
    @Override
    public void startUpdate(View container) {
    }

    /**
     * Actual number of items, unlike getCount, which reports Integer.MAX_VALUE for two or more.
     * Returns 0 when there is no data.
     */
    @Override
    public final int getRealCount() {
        int result = 0;
        if (data != null) {
          result = data.size();
        }
        
        String.format("getRealCount [%d]", result);
        return result;
    }
    
    /**
     * Wraps by one step only: -1 gives the last item and size gives the first. Data must be
     * non-empty.
     */
    private UsageDetail getDataAt(final int position) {

        UsageDetail result = null;
        if (position < 0) {
            result = data.get(data.size() - 1);
        } else if (position >= data.size()) {
            result = data.get(0);
        } else {
            result = data.get(position);
        }

        return result;
    }

    @Override
    public void setCategory(WeightedEntry category) {
        // Kept for the legend views bound to this adapter.
        this.listener = category;
    }

    @Override
    public WeightedEntry getCategory() {
        return this.listener;
    }
}
