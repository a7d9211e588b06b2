/*
 * Shows a wheel of labels supplied by the host activity and reports the chosen position back to
 * it. newInstance stores a start date as epoch milliseconds in the arguments. onCreateDialog reads
 * that date, fills a NumberPicker with the listener's labels and preselects the entry for the
 * date's hour. The listener is taken from the host in onAttach, which runs before onCreateDialog,
 * so the host must implement CalendarListener.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.velnovel.android.mdm.client.common.interfaces.CalendarListener;
import com.velnovel.android.mdm.client.common.view.CustomButton;
import com.wifidata.view.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

public final class HourPickerDialog extends AbstractBaseDialogFragment {
	private Date startDate;
	/**
	 * Set in onAttach from the host activity; stays null when the activity does not implement
	 * CalendarListener.
	 */
	private CalendarListener listener;

	public static HourPickerDialog newInstance(final Date date) {
		final HourPickerDialog hourPickerDialog = new HourPickerDialog();

		final Bundle bundle = new Bundle();
		bundle.putLong("StartDate", date.getTime());

		hourPickerDialog.setArguments(bundle);

		return hourPickerDialog;
	}
	
	public HourPickerDialog() {
        super(DialogType.HourPickerDialog);
    }
    
    @Override
    public final Dialog onCreateDialog(final Bundle savedState) {
        final Dialog result = super.onCreateDialog(savedState);
        
		// The arguments are kept across recreation, so "StartDate" is always read from them, as
		// epoch milliseconds, as newInstance stores it.
        Bundle bundle = getArguments();
		startDate = new Date(bundle.getLong("StartDate"));
		
		List<String> labels = listener.getLabels();
		
		result.requestWindowFeature(Window.FEATURE_NO_TITLE);
		result.setContentView(R.layout.dialog_hour_picker);
		
		final NumberPicker numberPicker = (NumberPicker) result.findViewById(R.id.number_picker);
		// Keeps the picker's inner text field from taking focus, so the value changes by scrolling
		// rather than by typing.
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPicker.setMinValue(0);
		// Indexes run from 0 to labels.size()-1, one per label, in the order the listener returned
		// them.
		numberPicker.setMaxValue(labels.size()-1);
		
		final String[] valueSet = new String[labels.size()];
		labels.toArray(valueSet);
		numberPicker.setDisplayedValues(valueSet);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		// Maps the hour to a zero-based index. A start date at 14:30 gives HOUR_OF_DAY 14 and
		// preselects index 13, the fourteenth label.
		numberPicker.setValue(cal.get(Calendar.HOUR_OF_DAY)-1);
		
		final CustomButton setBtn = (CustomButton) result.findViewById(R.id.button_set);
		final CustomButton dismissBtn = (CustomButton) result.findViewById(R.id.button_dismiss);

		setBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Converts back by adding one, so index 13 is reported as 14, matching the
				// subtraction used when preselecting.
				listener.setDayOfMonth(numberPicker.getValue() + 1);
				result.dismiss();
			}
		});

		dismissBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				result.dismiss();
			}
		});
		
 		return result;
    }
	
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (CalendarListener) activity;
		} catch (final ClassCastException e) {
			Log.e("DatePickerDialogFragment",
					"Underlying class must implement the IDatePickerDialogFragment interface");
		}
	}
 
}
