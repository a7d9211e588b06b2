/*
 * Edit field that replaces its typeface with one of the AvenirFont variants, chosen by an XML
 * attribute. Only the constructors that receive attributes apply a font; the context-only one
 * keeps the platform default.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.velnovel.android.mdm.ResourceIds;
import com.velnovel.android.mdm.client.common.AvenirFont;
import com.velnovel.android.mdm.client.common.FontLoader;

public class CustomEditText extends EditText {
	
	public CustomEditText(final Context context) {
		super(context);
	}
	
	public CustomEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.applyFont(context, attrs);
	}
	
	public CustomEditText(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.applyFont(context, attrs);
	}
	
	private void applyFont(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.iconAttrs);
		
		// Index into AvenirFont's values, falling back to the first variant when the attribute is
		// absent.
		int fontID = a.getInt(0, 0);
		
		Typeface typeFace = FontLoader.getTypeface(context, AvenirFont.values()[fontID]);
		// When loading fails, the default typeface stays and only a warning is logged.
		if (typeFace == null) {
			Log.w("CustomEditText", String.format("Unable to load custom font [%s]", fontID));
		} else {
			this.setTypeface(typeFace);
		}
		
		a.recycle();
	}
}
