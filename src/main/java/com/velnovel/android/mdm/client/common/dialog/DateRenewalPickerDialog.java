/*
 * Shows a number picker over labels supplied by the host's SpinnerListener and reports the chosen
 * index back through setSelection. The initial index comes from the fragment arguments. The dialog
 * is built here rather than taken from the base class, but dismissing it still runs the base
 * onDismiss callback.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.velnovel.android.mdm.client.common.interfaces.SpinnerListener;
import com.velnovel.android.mdm.client.common.view.CustomButton;
import com.wifidata.view.R;

import net.simonvt.numberpicker.NumberPicker;

public final class DateRenewalPickerDialog extends AbstractBaseDialogFragment
{
    private SpinnerListener spinnerListener;

    /**
     * Instantiate a new {@code DateRenewalPickerDialog}.
     * @param initialPeriod 	The index of the initially selected period.
     */
    public static DateRenewalPickerDialog newInstance(int initialPeriod)
    {
    	DateRenewalPickerDialog frag = new DateRenewalPickerDialog();
    	Bundle args = new Bundle();
        // The key contains a space and must match the one read in onCreateDialog.
        args.putInt("Initial Period", initialPeriod);
        frag.setArguments(args);
    	return frag;
    }
    
    /**
	 * Use {@code newInstance} to instantiate.
	 */
    public DateRenewalPickerDialog()
    {
    	super(DialogType.DateRenewalPickerDialog);
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Dialog dialog = new Dialog(getSherlockActivity());
		// spinnerListener is set in onAttach; if the host does not implement SpinnerListener this
		// line throws NullPointerException.
		String[] items = spinnerListener.getItems();
		Bundle args = this.getArguments();
		// Defaults to index 0 when there are no arguments or no Initial Period entry.
		int initialPeriod = args != null ? args.getInt("Initial Period", 0) : 0;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_number_picker);

		CustomButton numberPickerUp = (CustomButton) dialog.findViewById(R.id.number_button_set);
		CustomButton numberPickerDown = (CustomButton) dialog.findViewById(R.id.number_button_dismiss);
		final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.number_picker);
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPicker.setMinValue(0);
		// Values run from 0 to items.length - 1, one per label: three items give 0, 1 and 2, which
		// are shown as the labels rather than as numbers.
		numberPicker.setMaxValue(items.length - 1);
		numberPicker.setDisplayedValues(items);
		numberPicker.setValue(initialPeriod);
		numberPickerUp.setLabel(getResources().getString(R.string.PlanConfigScreen_Select_Button));
		numberPickerUp.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reports the index, not the label; the host maps it back through its own items.
				spinnerListener.setSelection(numberPicker.getValue());
				dialog.dismiss();
			}			
		});

		numberPickerDown.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				// Dismiss closes the dialog without reporting a selection.
				dialog.dismiss();
			}
		});

		return dialog;
	}
	
	@Override
	public final void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		try {
			// If the cast fails, spinnerListener stays null and only an error is logged.
			this.spinnerListener = (SpinnerListener) activity;

		}
		catch (ClassCastException e)
		{
			Log.e("DateRenewalPickerDialogFragment", "Underlying dialog must implement the IDateRenewalPickerDialogDelegate");
		}
	}
}
