/*
 * Text view that applies an AvenirFont variant chosen by an XML attribute and turns on linear and
 * subpixel text on its paint. The context-only constructor skips both steps, so views built in
 * code keep the default typeface and paint flags.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.velnovel.android.mdm.ResourceIds;
import com.velnovel.android.mdm.client.common.AvenirFont;
import com.velnovel.android.mdm.client.common.FontLoader;

public class CustomTextView extends TextView {
	
	public CustomTextView(final Context context) {
		super(context);
	}
	
	public CustomTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.applyFont(context, attrs);
	}
	
	public CustomTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.applyFont(context, attrs);		
	}
	
	private void applyFont(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.tintAttrs);
		
		TextPaint textPaint = this.getPaint();
		
		// Index into AvenirFont's values, falling back to the first variant when the attribute is
		// absent.
		int fontID = a.getInt(0, 0);
		
		Typeface typeFace = FontLoader.getTypeface(context, AvenirFont.values()[fontID]);
		if (typeFace == null) {
			Log.w("CustomTextView", String.format("Unable to load custom font [%s]", fontID));
		} else {
			this.setTypeface(typeFace);
		}
		// These flags are set whether or not the font loaded, so the paint changes even when the
		// typeface stays the default.
		textPaint.setLinearText(true);
		textPaint.setSubpixelText(true);
		
		a.recycle();
	}
}
