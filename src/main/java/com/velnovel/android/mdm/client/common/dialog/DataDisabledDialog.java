/*
 * Shows a warning-coloured alert asking the user to turn mobile data on. The primary button
 * dismisses the alert and then calls ConnectivityManager's setMobileDataEnabled through
 * reflection. A static flag tracks whether an instance is on screen: onCreateDialog raises it
 * after configuring the alert, onDismiss lowers it, and isShown reports it.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

import java.lang.reflect.Method;

/**
 * @see DialogType#EnableDataDialog
 * Asks the user to turn mobile data on.
 */
public final class DataDisabledDialog extends CustomAlertDialog {
    
    /**
     * Static, so one value is shared by every instance in the process rather than held per dialog.
     */
    private static boolean shown = false;
    
    public DataDisabledDialog() {
        super(DialogType.EnableDataDialog);
    }
    
    /**
     * @see AbstractBaseDialogFragment
     */
    public static DataDisabledDialog newInstance() {
        return new DataDisabledDialog();
    }
    
    /**
     * @see AbstractBaseDialogFragment#onCreateDialog(Bundle)
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedState) {
        
        Dialog result = super.onCreateDialog(savedState);
        
        setBackgroundColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_background_warning));
        setLeftImage(resources.getDrawable(R.drawable.logo_term_of_use));
        setDescription(resources.getString(R.string.EnableDataDialog_AlertMessage));
        setDescriptionColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
        setButton1(resources.getString(R.string.EnableDataDialog_EnableDataButton));
        setButton2(resources.getString(R.string.PlanConfigScreen_Button_DismissTitle));
        
        // Raised only after every setter above has run, so an exception while building leaves the
        // flag false.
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
	    // Dismisses first, so the dialog closes whatever the reflective call below does.
	    dialog.dismiss();
	    
        ConnectivityManager cm = (ConnectivityManager)getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null) {
            // Turns mobile data on through the hidden ConnectivityManager method
            Method method;
            try {
                // getDeclaredMethod searches only the runtime class of cm itself, not its
                // superclasses, and throws NoSuchMethodException when the method is absent.
                method = cm.getClass().getDeclaredMethod("setMobileDataEnabled", boolean.class);
                if(method != null) {
                    method.invoke(cm, true);
                }
            }
            catch(Exception e) {
                // Any reflection failure, whether a missing method or an exception thrown inside
                // the invoked method, is only printed; the user gets no message and the method
                // still returns null.
                e.printStackTrace();
            }
        }
	    
	    return null;
	}
    
    /**
     * Callback for when the negative button has been pressed.
     */
    @Override
    protected final Bundle getNegativeArgs() {
        dialog.dismiss();
        return super.getNegativeArgs();
    }
    
    /**
     * @return the shown
     */
    public static boolean isShown() {
        return shown;
    }
    
    
}
