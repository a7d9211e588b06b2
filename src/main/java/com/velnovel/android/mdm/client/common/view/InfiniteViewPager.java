/*
 * Adds an index shift, swipe locking and scroll reporting to the support-library pager. When the
 * adapter passed to setInfiniteAdapter implements them, it also supplies the real item count and
 * receives scroll progress. The public item getters and setters translate between real indexes and
 * shifted raw positions, while the page-step methods move raw positions directly.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnovel.android.mdm.client.common.interfaces.CategoryProvider;
import com.velnovel.android.mdm.client.common.interfaces.IntProvider;
import com.velnovel.android.mdm.client.common.view2.WeightedEntry;

/**
 * ViewPager that shifts positions by count * 10000 so swiping either way appears endless;
 * getCurrentItem() maps back into 0..count-1.
 */
public class InfiniteViewPager extends ViewPager {
	
	private IntProvider infiniteAdapter;
	private CategoryProvider scrollListener;
	private ViewGroup container = null;
	private boolean swipeEnabled = true;
	
	public InfiniteViewPager(Context context) {
		super(context);
	}
	
	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public final void setInfiniteAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		try {
			
			this.infiniteAdapter = (IntProvider) adapter;
			// If the first cast fails, neither field is set; if only the second fails, index
			// mapping works but no scroll progress is reported.
			this.scrollListener = (CategoryProvider) adapter;
			
		} catch (ClassCastException cce) {
			Log.w("InfiniteViewPager", "Adapter does not support IInfinitePageAdapter");
		}
		// With three real items this lands on raw position 30000, which getCurrentItem reports as
		// 0.
		setCurrentItem(0);
	}
	
	@Override
	public final void setCurrentItem(final int item, final boolean smoothScroll) {
		super.setCurrentItem((this.infiniteAdapter != null ? item + this.getInfiniteOffset() : item), smoothScroll);
	}
	
	@Override
	public final void setCurrentItem(final int item) {
		super.setCurrentItem((this.infiniteAdapter != null ? item + this.getInfiniteOffset() : item));
	}
	
	@Override
	public final int getCurrentItem() {
		
		int result;
		
		if (this.infiniteAdapter != null) {
			
			int size = this.infiniteAdapter.getRealCount();
			// Example: raw position 30004 with three items gives 30004 % 3 = 1, and an empty
			// adapter yields 0 rather than dividing by zero.
			result = size == 0 ? 0 : super.getCurrentItem() % size;
		} else {
			result = super.getCurrentItem();
		}
		
		return result;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(swipeEnabled){
		    try {
		        return super.onTouchEvent(ev);
		    } catch (Exception e) {
		    	// Exceptions from the pager's own touch handling are logged and the event is
		    	// reported as not consumed.
		    	Log.e("InfiniteViewPager", String.format("Caught a touch event handler exception: %s", e.getMessage()));
		    }
		}
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(swipeEnabled){
			return super.onInterceptTouchEvent(ev);
		}else{
			return false;
		}
	}
	
	@Override
	protected final void onPageScrolled(int current, float  offset, int pixelsOffset) {
		
        super.onPageScrolled(current, offset, pixelsOffset);
        
        if (this.scrollListener != null) {
            
            // current is the raw shifted position, not the real index.
            final WeightedEntry value = new WeightedEntry(current, offset, pixelsOffset);
            this.scrollListener.setCategory(value);
            ((LinearLayout) this.getParent()).invalidate();
        }
    }
	
	public final void setSwipeEnabled(boolean swipeEnabled){
		this.swipeEnabled = swipeEnabled;
	}
	
	public final void moveToNextPage(){
		// Steps the raw position by exactly one page without animation, bypassing the shift that
		// the overridden setters would add.
		super.setCurrentItem(super.getCurrentItem() + 1, false);
	}
	
	public final void moveToPreviousPage(){
		super.setCurrentItem(super.getCurrentItem() - 1, false);
	}
	
	private int getInfiniteOffset() {
		// Ten thousand rounds of the real items, so that the pager can move both ways from its start
		return (this.infiniteAdapter != null ? this.infiniteAdapter.getRealCount() * 10000 : 0);
	}
}
