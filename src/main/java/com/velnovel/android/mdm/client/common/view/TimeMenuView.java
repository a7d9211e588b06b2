/*
 * Builds a popup menu of interval choices: one row for each interval type the listener supports,
 * then one row per named custom interval from the listener. Rows before fixedCount are tagged with
 * the type's name, and later rows with the custom interval's number. updateHighlight reads those
 * tags to mark either the current interval type or the selected custom interval, never both.
 * setListener must run before the setters and clearSelection, which repaint through the list it
 * builds, and setPopup must run before any row is clicked.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.interfaces.IntervalListener;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.wifidata.view.R;

import java.util.ArrayList;
import java.util.List;

public final class TimeMenuView extends LinearLayout {

	//~Instance fields============================================================================================

	private Context context;
	
	private LayoutInflater inflater;
	
	private LinearLayout container;
	
	private List<View> items;

	private IntervalListener listener;
	
	/**
	 * Count of interval-type rows at the head of items; custom rows follow.
	 */
	private int fixedCount;
	
	/**
	 * Custom interval number, or -1 while an interval type is in effect.
	 */
	private int selectedIndex;
	
	private IntervalTypeEnum interval;
	
	private Resources resources;
	
	private PopupWindow popup;
	
	//~Constructor================================================================================================
	
	public TimeMenuView(Context context) {
		super(context);
		selectedIndex = -1;
		interval = IntervalTypeEnum.Daily;
		resources = getResources();
		this.context = context;
		inflater = LayoutInflater.from(context);
		inflate(context, R.layout.time_menu_popup, this);
		container = (LinearLayout) findViewById(R.id.root);		
	}
	
	//~Methods====================================================================================================
	
	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		// The valid range is the custom row count: with 4 type rows and 3 custom rows, 0 to 2 are
		// kept and anything else becomes -1.
		if (selectedIndex < 0 || selectedIndex >= items.size() - fixedCount) {
			selectedIndex = -1;
		}
		if (this.selectedIndex != selectedIndex) {
			this.selectedIndex = selectedIndex;
			updateHighlight();
		}
	}

	public IntervalTypeEnum getInterval() {
		return interval;
	}

	public void setInterval(IntervalTypeEnum interval) {
		// Unknown is ignored, so interval stays a real type.
		if (this.interval != interval && interval != IntervalTypeEnum.Unknown) {
			this.interval = interval;
			updateHighlight();
		}
	}

	public void setListener(IntervalListener listener) {
		this.listener = listener;
		rebuildItems();
	}
	
	public void rebuildItems() {
		if (listener != null) {
			container.removeAllViews();
			items = new ArrayList<View>();
			for (IntervalTypeEnum ite : IntervalTypeEnum.values()) {
				int resource = 0;
				// Unknown and unsupported types get no row, so fixedCount can be below the number
				// of enum values.
				if (ite != IntervalTypeEnum.Unknown && listener.isSupported(ite)) {
					switch (ite) {
					case Hourly:
						resource = R.string.DateTimeSelector_Hour;
						break;
					case Daily:
						resource = R.string.DateTimeSelector_Day;
						break;
					case Weekly:
						resource = R.string.DateTimeSelector_Week;
						break;
					case Monthly:
						resource = R.string.DateTimeSelector_Month;
						break;
					default:
						break;
					}
					View item = ListRowFactory.createUppercaseRow(
							getContext(), getContext().getResources().getString(resource), inflater);
					item.setTag(ite.name());
					items.add(item);
				}
			}
			fixedCount = items.size();
			// Count of custom intervals from listener.getInterval(); null names are skipped, so
			// the numbers in tags can have gaps.
			int count = listener.getInterval();
			String name;
			for (int i = 0; i < count; i++) {
				name = listener.getIntervalName(i);
				if (name != null) {
					View item = ListRowFactory.createUppercaseRow(
							getContext(), name, inflater);
					item.setTag(String.valueOf(i));					
					items.add(item);
				}
			}
			for (int i = 0; i < items.size(); i++) {
				items.get(i).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemSelected(v);
						// The popup closes 100 ms after the selection is applied; popup must
						// already be set here.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								popup.dismiss();	
							}				
						}, 100);
					}
				});
				container.addView(items.get(i));
			}
			updateHighlight();
		}
	}

	public void setPopup(PopupWindow popup) {
		this.popup = popup;
	}

	public void clearSelection() {
		if (selectedIndex >= 0) {
			setSelectedIndex(-1);
		} else {
			updateHighlight();
		}
	}

	private void updateHighlight() {
		int index = 0;
		for (View item : items) {
			boolean highlighted = false;
			if (index < fixedCount) {
				// A type row is lit only while no custom interval is selected.
				highlighted = (selectedIndex < 0 && item.getTag().equals(interval.name()));
			} else {
				highlighted = (Integer.parseInt(item.getTag().toString()) == selectedIndex);
			}
			Context context = this.context;
			LinearLayout background = (LinearLayout) item.findViewById(R.id.menu_background);
			TextView text = (TextView) item.findViewById(R.id.menu_text);
			int backgroundResource = highlighted ? R.attr.button_background_highlighted :
				R.attr.time_scale_menu_button_background;
			int textResource = highlighted ? R.attr.button_text_highlighted : 
				R.attr.text_auxiliary;
			background.setBackgroundColor(ListRowFactory.resolveThemeColor(context, backgroundResource));
			text.setTextColor(ListRowFactory.resolveThemeColor(context, textResource));
			index++;
		}
	}

	public void onItemSelected(View view) {
		int index = items.indexOf(view);
		// The position in items decides the kind of row; a type row sets the interval and clears
		// any custom selection before the repaint and the listener call.
		if (index < fixedCount) {
			interval = IntervalTypeEnum.valueOf(view.getTag().toString());
			selectedIndex = -1;
		} else {
			// Uses the tag, not the list position; these differ when a name was null.
			selectedIndex = Integer.parseInt(view.getTag().toString());
		}
		updateHighlight();
		if (listener != null) {
			listener.refreshInterval();
		}
	}
	
}
