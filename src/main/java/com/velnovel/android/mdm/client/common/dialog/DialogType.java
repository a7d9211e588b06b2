package com.velnovel.android.mdm.client.common.dialog;

/**
 * Identifies each dialog type when dialogs report events to the hosting activity.
 */
public enum DialogType 
{
	/**
	 * Host activities switch on these constants, so renaming or removing one breaks their callback
	 * handling.
	 */
	BackupResultDialog,
	RestoreResultDialog,
	AlarmDialog,
	PlanValidationDialog,
	ClearPlanConfirmationDialog,
	PlanNotSetDialog,
	DatePickerDialog,
	HourPickerDialog,
	DateRenewalPickerDialog,
	EnableDataDialog,
	PersistentNotificationDialog,
	RoamingMapDialog,
	GPSDisabledDialog,
	NewThemeDialog
}
