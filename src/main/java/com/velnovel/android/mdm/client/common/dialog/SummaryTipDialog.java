/*
 * Builds a two-screen tip dialog directly on SherlockDialogFragment instead of the
 * CustomAlertDialog base. It opens on a scrolling first screen. A tap on that screen or on the
 * root layout hides it and shows the second screen. That screen's two buttons report the choice to
 * the host activity through PlanModeListener and then dismiss. The views are looked up once in
 * onCreateDialog and kept in fields that the click listeners read.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.velnovel.android.mdm.client.common.interfaces.PlanModeListener;
import com.velnovel.android.mdm.client.common.view.CustomButton;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

public final class SummaryTipDialog extends SherlockDialogFragment {
	private CustomButton setPlansButton;
	private CustomButton doItLaterButton;
	private LinearLayout firstScreen;
	private LinearLayout secondScreen;
	private LinearLayout rootLayout;
	private ScrollView firstScreenScroll;
	private PlanModeListener listener;
	
	/**
	 * Only calls the superclass, as do onDestroy and onDestroyOptionsMenu below.
	 */
	@Override
	public final void dismiss () {
		super.dismiss();
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public final void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
	}
 
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_summary);
		dialog.setCanceledOnTouchOutside(false);
		
		rootLayout = (LinearLayout) dialog.findViewById(R.id.dialog_summary_root);
		
		firstScreen = (LinearLayout) dialog.findViewById(R.id.dialog_summary_first_screen);
		firstScreenScroll = (ScrollView) dialog.findViewById(R.id.scroll_view_first);
		secondScreen = (LinearLayout) dialog.findViewById(R.id.dialog_summary_second_screen);		
		
		setPlansButton = (CustomButton) dialog.findViewById(R.id.set_plans);
		doItLaterButton = (CustomButton) dialog.findViewById(R.id.thanks_do_it_later); 
		
		ImageView image = (ImageView) dialog.findViewById(R.id.image_view);
		int iconColor = ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_icon_color);
		image.setColorFilter(iconColor);
		
		int textColor = ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color);
		setPlansButton.setLabelColor(textColor);
		doItLaterButton.setLabelColor(textColor);
		
		setPlansButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Set plans reports onCancel to the host; do it later, below, reports onDone.
				listener.onCancel();
				SummaryTipDialog.this.dismiss();
			}
		});
		
		doItLaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				listener.onDone();
				SummaryTipDialog.this.dismiss();
			}
		});
		
		// Switches from the first screen to the second one
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				int backgroundColor = ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_background_default);
				rootLayout.setBackgroundColor(backgroundColor);
				firstScreenScroll.setVisibility(View.GONE);
				secondScreen.setVisibility(View.VISIBLE);
			}
		};
		
		firstScreen.setOnClickListener(clickListener);
		rootLayout.setOnClickListener(clickListener);
		
		// Every new dialog, including one rebuilt after recreation, starts on the first screen
		// with the default background; which screen was reached is not saved.
		int backgroundColor = ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_background_default);
		rootLayout.setBackgroundColor(backgroundColor);
		firstScreenScroll.setVisibility(View.VISIBLE);
		secondScreen.setVisibility(View.GONE);
		
		return dialog;
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// A host that does not implement PlanModeListener is accepted here and leaves listener
		// null.
		try {
			listener = (PlanModeListener) activity;
		} catch (ClassCastException e) {
			listener = null;
		}
	}
	

	
}
