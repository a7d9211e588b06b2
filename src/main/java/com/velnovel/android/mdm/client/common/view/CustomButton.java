/*
 * Compound button whose inner text view carries the label, styled from XML attributes and theme
 * colours. Construction inflates the layout and reads the label text, text size and font index
 * from the attributes. It then sets a divider drawable as the background and applies the theme
 * text colour. The enabled colour is kept in a field so that setClickable can switch between it
 * and the theme's disabled colour. Click listeners go to the inner label.
 */
package com.velnovel.android.mdm.client.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.ResourceIds;
import com.velnovel.android.mdm.client.common.AvenirFont;
import com.velnovel.android.mdm.client.common.FontLoader;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

public class CustomButton extends LinearLayout {
	
	private Context		context;
	private AttributeSet	attrs;
	private TextView		textView;
	/**
	 * Colour shown while clickable; set from the theme in init and replaced by setLabelColor.
	 */
	private int					textColor;
	
	public CustomButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.attrs = attrs;
		this.init();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CustomButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.attrs = attrs;
		this.init();
	}
	
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.sizeAttrs, 0, 0);
		if (clickable) {
			// Restores the colour last given to setLabelColor; before any such call this is the
			// theme colour set in init.
			textView.setTextColor(textColor);
		} else {
			textView.setTextColor(ListRowFactory.resolveThemeColor(getContext(), R.attr.disabled));
		}
		textView.setClickable(clickable);
		a.recycle();
	}
	
	@Override
	public void setOnClickListener(final OnClickListener listener) {
		// The listener is attached to the inner label, not to this layout.
		textView.setOnClickListener(listener);
	}
	
	public final void setLabel(final CharSequence label) {
		textView.setText(label);
	}
	
	private void init() {
		this.inflate(this.context, R.layout.custom_button, this);
		
		TypedArray a = this.context.obtainStyledAttributes(this.attrs, ResourceIds.Styleable.sizeAttrs, 0, 0);
		final String text = a.getString(1);
		final float textSize = a.getDimension(2, 0);
		// Is -1 when the attribute is absent, and the range check below then keeps the layout's
		// own font.
		final int titleFont = a.getInt(0, -1);
		
		// Bind to view
		this.textView = (TextView) this.getRootView().findViewById(R.id.button_text);
		LinearLayout root = (LinearLayout) this.getRootView().findViewById(R.id.root);
		
		// Background
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			root.setBackground(ListRowFactory.createDividerDrawable(this.context));
		} else {
			root.setBackgroundDrawable(ListRowFactory.createDividerDrawable(this.context));
		}
        
		this.textView.setText(text);
		this.textColor = ListRowFactory.resolveThemeColor(getContext(), R.attr.text_color_stock_dialog);
		this.textView.setTextColor(this.textColor);
		
		if (titleFont >= 0 && titleFont < AvenirFont.values().length) {
			Typeface tf = FontLoader.getTypeface(this.context, AvenirFont.values()[titleFont]);
			if (tf != null) {
				this.textView.setTypeface(tf);
			}
		}
		// getDimension returns pixels, hence the pixel unit; the zero default keeps the size from
		// the layout.
		if (textSize > 0) {
			this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		
		a.recycle();
	}
	
	public final void setLabelColor(int color) {
		// Stored as well as applied so that a later setClickable(true) restores this colour.
		this.textColor = color;
		this.textView.setTextColor(color);
	}
}
