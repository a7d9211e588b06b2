/*
 * Warns about the persistent notification on the warning background, with Disable as the primary
 * button and Enable as the second. Everything is set after the base onCreateDialog builds the
 * dialog, and no button callbacks are overridden, so presses go to the base class.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

/**
 * @see DialogType#PersistentNotificationDialog
 */
public final class NotificationWarningDialog extends CustomAlertDialog {
    
    /**
     * @see AbstractBaseDialogFragment
     */
    public static NotificationWarningDialog newInstance() {
        return new NotificationWarningDialog();
    }
    
	public NotificationWarningDialog() {
        super(DialogType.PersistentNotificationDialog);
    }
	
	/**
	 * @see AbstractBaseDialogFragment#onCreateDialog(Bundle)
	 */
	@Override
    public final Dialog onCreateDialog(final Bundle savedState) {
		
		Dialog result = super.onCreateDialog(savedState);
		
		setLeftImage(resources.getDrawable(R.drawable.logo_term_of_use));
		setHeading(resources.getString(R.string.Settings_Toggle_PersistentNotification));
		setDescription(resources.getString(R.string.PersistentNotificationAccuracyWarning));
		setDescriptionColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
		setBackgroundColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_background_warning));
		// The button order differs from the Enable/Cancel dialogs in this package: here the
		// primary button is Disable.
		setButton1(resources.getString(R.string.Disable));
		setButton2(resources.getString(R.string.Enable));
		
		return result;
	}
}
