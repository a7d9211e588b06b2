/*
 * Lets the user pick a plan start date from a spinner-style DatePicker seeded with the date passed
 * to newInstance. Set reports the picked day through CalendarListener.setStartDate after
 * CalendarUtils.toStartOfDay. In prepaid mode an extra Now button moves the picker to today,
 * applies toEndOfDay and reports the result through setEndDate. The listener comes from the host
 * activity in onAttach. Each button dismisses the dialog, which makes the base class notify its
 * delegate.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;

import com.velnovel.android.mdm.client.common.interfaces.CalendarListener;
import com.velnovel.android.mdm.client.common.view.CustomButton;
import com.velnovel.android.mdm.common.util.CalendarUtils;
import com.wifidata.view.R;

import java.util.Calendar;
import java.util.Date;

public final class DatePickerDialog extends AbstractBaseDialogFragment 
{
    private DatePicker 	datePicker;
    private Date 		selectedDate;
    private Date 		today;
    private Date 		startDate;
    private boolean 	nowPressed = false;
    private boolean 	prePaid;
    private CalendarListener 		calendarListener;

    /**
     * Instantiate a new {@code DatePickerDialog}.
     * @param startDate 	The current start date.
     * @param isPrepaidMode True if the plan configuration is set to prepaid mode, false otherwise.
     * 						<code>NOW</code> button is shown if prepaidMode == true.
     */
    public static DatePickerDialog newInstance(Date startDate, boolean isPrepaidMode)
    {
    	DatePickerDialog frag = new DatePickerDialog();
    	Bundle args = new Bundle();
        // Stored as epoch milliseconds and rebuilt into a Date in onCreateDialog; startDate must
        // not be null, or getTime throws.
        args.putLong("StartDate", startDate.getTime());
        args.putBoolean("IsPrePaid", isPrepaidMode);
        frag.setArguments(args);
    	return frag;
    }
    
    /**
	 * Use {@code newInstance} to instantiate.
	 */
    public DatePickerDialog()
    {
    	super(DialogType.DatePickerDialog);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// The arguments are kept across recreation, so StartDate and IsPrePaid are always read
		// from them.
		Bundle args = getArguments();
        // If the arguments lacked StartDate, getLong would return 0 and the picker would open at
        // the epoch.
        startDate = new Date(args.getLong("StartDate"));
        prePaid = args.getBoolean("IsPrePaid");
        
        // save today's date
        Calendar todayCal = Calendar.getInstance();
        CalendarUtils.toEndOfDay(todayCal);
        today = todayCal.getTime();
        
        // calendar containing selected date
        Calendar currentDateCal = Calendar.getInstance();
        currentDateCal.setTime(startDate == null ? today : startDate);
        
        // values to use when initializing the date picker.
        int year = currentDateCal.get(Calendar.YEAR);
        // Calendar months are zero-based, the same convention DatePicker.init and getMonth use, so
        // the values pass through without adjustment.
        int month = currentDateCal.get(Calendar.MONTH);
        int day = currentDateCal.get(Calendar.DAY_OF_MONTH);
        
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_date_picker);

        this.datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
        CustomButton datePickerUp = (CustomButton) dialog.findViewById(R.id.button_set);
		CustomButton datePickerDown = (CustomButton) dialog.findViewById(R.id.button_dismiss);
		CustomButton now = (CustomButton) dialog.findViewById(R.id.button_now);
		
		// Keeps the picker's inner text fields from taking focus, so the soft keyboard does not
		// open and values change only through the spinners.
		this.datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		
		if (prePaid)
		{
		    now.setVisibility(View.VISIBLE);
		    now.setOnClickListener(new OnClickListener()
		    {
		        @Override
		        public void onClick(View v)
		        {
		            DatePickerDialog.this.nowPressed = true;
		            
		            // use "now" as the date
		            Calendar currentDate = Calendar.getInstance();
		            int year = currentDate.get(Calendar.YEAR);
		            int month = currentDate.get(Calendar.MONTH);
		            int day = currentDate.get(Calendar.DAY_OF_MONTH);
        		    CalendarUtils.toEndOfDay(currentDate);
        		    selectedDate = currentDate.getTime();
        		    // Moves the picker to today so that it shows the date being reported before
        		    // the dialog closes.
        		    DatePickerDialog.this.datePicker.init(year, month, day, null);
        		    // Now reports an end date, while Set reports a start date; calendarListener is
        		    // null if the host does not implement CalendarListener.
        		    calendarListener.setEndDate(currentDate);
		            dialog.dismiss();
		        }
		        
		    });
		}
		
		// initialize the calendar
		this.datePicker.init(year, month, day, null);
		datePickerUp.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
			    // Starts from the current time and overwrites only year, month and day, so the
			    // other fields hold the current clock time until toStartOfDay runs.
			    Calendar date = Calendar.getInstance();
			    date.set(Calendar.YEAR, DatePickerDialog.this.datePicker.getYear());
			    date.set(Calendar.MONTH, DatePickerDialog.this.datePicker.getMonth());
			    date.set(Calendar.DAY_OF_MONTH, DatePickerDialog.this.datePicker.getDayOfMonth());
			    CalendarUtils.toStartOfDay(date);
			    calendarListener.setStartDate(date);
				dialog.dismiss();
			}			
		});
		
		datePickerDown.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel reports nothing to the listener; only the base class's onDismiss callback
				// runs.
				dialog.dismiss();
			}
		});
			
		// setCalendarViewShown exists only from API level 11, so this check keeps the call off
		// older releases.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			// Hides the month grid so that only the spinners show.
			this.datePicker.setCalendarViewShown(false);
		}
		
		return dialog;
	}
	
	@Override
	public final void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		try 
		{
			// A failed cast is only logged, so the dialog still opens.
			this.calendarListener = (CalendarListener) activity;

		} 
		catch (ClassCastException e) 
		{
			Log.e("DatePickerDialogFragment","Underlying class must implement the IDatePickerDialogFragment interface");
		}
	}
}
