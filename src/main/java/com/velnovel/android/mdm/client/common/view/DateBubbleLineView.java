/*
 * View that, on each draw, passes its measured width in pixels to an optional listener. Without a
 * listener it draws like a plain View.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.velnovel.android.mdm.client.common.interfaces.IntListener;

public class DateBubbleLineView extends View{

	private IntListener listener;
	
	public DateBubbleLineView(Context context) {
		super(context);
	}
	
	public DateBubbleLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DateBubbleLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public final void setListener(IntListener listener){
		this.listener = listener;
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if(listener != null){
			// Runs on every redraw, so the listener may receive the same width many times.
			listener.setValue(getMeasuredWidth());
		}
	}

}
