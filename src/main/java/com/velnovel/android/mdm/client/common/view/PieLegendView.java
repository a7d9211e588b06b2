/*
 * Layout that hosts a pie legend image. bind looks up the legend image view, gives it a new
 * PieLegendDrawable built from a category provider and sets its base colour from the theme text
 * colour. The slice and data setters forward to that drawable, so bind must run first, and only
 * once the child views exist.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnovel.android.mdm.client.common.data.UsageDetail;
import com.velnovel.android.mdm.client.common.interfaces.CategoryProvider;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

public class PieLegendView extends LinearLayout {

	private ImageView            legendView;
	private PieLegendDrawable    pieDrawable;
	
	public PieLegendView(final Context context) {
		super(context);
	}
	
	public PieLegendView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PieLegendView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Calling this again attaches a fresh drawable that has not received the earlier setter calls.
	 */
	public final void bind(CategoryProvider categoryProvider) {

		// Reference our UI
		legendView = (ImageView) findViewById(R.id.legend);
		
		// Provide our drawable
		pieDrawable = new PieLegendDrawable(this.getContext(), categoryProvider);
		legendView.setImageDrawable(pieDrawable);
		
		pieDrawable.setBaseColor(ListRowFactory.resolveThemeColor(getContext(), R.attr.text_color));

	}
	
	public final void setSelectedSlice(int slice) {
		// Throws if bind has not run, since the drawable field is still null.
		pieDrawable.setOffset(slice);
	}
		
	public final void setSliceValues(UsageDetail lastHour24, UsageDetail today, UsageDetail yesterday){
		pieDrawable.setData(lastHour24, today, yesterday);
	}
}
