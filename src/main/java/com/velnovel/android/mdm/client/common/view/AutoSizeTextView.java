/*
 * Shrinks a single-line, centred label's font one pixel at a time until the text fits the view's
 * inner width. Each fit starts again from the size the view had when it was built. Text changes,
 * width changes and measure passes all call the same fit routine.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

public class AutoSizeTextView extends CustomTextView {
	
	private float minTextSize;
	
	private float maxTextSize;
	
	public AutoSizeTextView(Context context) {
		super(context);
		this.init();
	}
	
	public AutoSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}
	
	private void init(){
		this.setSingleLine();
		this.setGravity(Gravity.CENTER);
		// Read after the superclass has applied the XML attributes, so each fit restarts from the
		// declared size and the text can grow back when it gets shorter.
		this.maxTextSize = this.getTextSize();
	}
	
	/**
	 * Resize the font so the specified text fits in the text box assuming the text box is the
	 * specified width.
	 */
	private void fitTextToWidth(String text, int textViewWidth) {
		// getWidth() is zero before the first layout, so calls made before then leave the size
		// alone.
		if (textViewWidth > 0) {
			int availableWidth = textViewWidth - this.getPaddingLeft() - this.getPaddingRight();
			
			float trySize = this.maxTextSize;
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
			// Example: a width of 300 with 10 px padding on each side gives 280, and each pass
			// drops 1 px and measures again until the text is at most 280 px wide or the floor is
			// reached.
			while ((trySize > this.minTextSize) && (this.getPaint().measureText(text) > availableWidth)) {
				
				trySize--;
				if (trySize <= this.minTextSize) {
					trySize = this.minTextSize;
					break;
				}
				this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
			}
			
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
		}
	}
	
	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		this.fitTextToWidth(text.toString(), this.getWidth());
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		if (w != oldw) {
			this.fitTextToWidth(this.getText().toString(), w);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		this.fitTextToWidth(this.getText().toString(), parentWidth);
	}
}
