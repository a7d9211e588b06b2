/*
 * Announces a new theme, with Dismiss as the first button and a second button that opens
 * SettingsActivity. Like DataDisabledDialog, it keeps a static shown flag for the whole process,
 * raised at the end of onCreateDialog and cleared in onDismiss.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velnovel.android.mdm.client.common.activity.SettingsActivity;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

/**
 * @see DialogType#NewThemeDialog
 */
public final class ThemeUpdateDialog extends CustomAlertDialog {
    
    /**
     * Private and static, so one value covers every instance and only this class can read or
     * change it.
     */
    private static boolean shown = false;
    
    public ThemeUpdateDialog() {
        super(DialogType.NewThemeDialog);
    }
    
    /**
     * @see AbstractBaseDialogFragment#onCreateDialog(Bundle).
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedState) {
        
        Dialog result = super.onCreateDialog(savedState);
        
        setBackgroundColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_background_default));
        setLeftImage(resources.getDrawable(R.drawable.logo_term_of_use));
        setHeading(resources.getString(R.string.Notification_ThemeTitle));
        setDescription(resources.getString(R.string.Notification_ThemeDescription));
        
        setDescriptionColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
        
        setButton1(resources.getString(R.string.PlanConfigScreen_Button_DismissTitle));
        setButton2(resources.getString(R.string.Notification_ThemeButtonDescription));
        
        // Raised only after every setter succeeds, so a failure while building leaves it false.
        shown = true;
        return result;
    }
    
    /**
     * @see AbstractBaseDialogFragment#onDismiss(DialogInterface).
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        shown = false;
    }
    
    /**
     * Callback for when the primary button has been pressed.
     */
    @Override
    protected final Bundle getPositiveArgs() { 
        // The primary button here is the dismiss button, so it only closes the dialog.
        dialog.dismiss();
        return null;
    }
    
    /**
     * Callback for when the negative button has been pressed.
     */
    @Override
    protected final Bundle getNegativeArgs() {
        // startActivity goes through the fragment, which must still be attached to an activity at
        // this point, or it throws IllegalStateException.
        dialog.dismiss();
        startActivity(new Intent(getActivity(), SettingsActivity.class));
        return null;
    }
}
