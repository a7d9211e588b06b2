/*
 * Builds a default-coloured alert about location-based usage, with a heading, a description and
 * Enable and Cancel buttons, all set after the base onCreateDialog has created the dialog. No
 * button callbacks are overridden, so presses go to the base class.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

/**
 * @see DialogType#GPSDisabledDialog
 */
public final class GpsDisabledDialog extends CustomAlertDialog {
    
    /**
     * @see AbstractBaseDialogFragment
     */
    public static GpsDisabledDialog newInstance() {
        return new GpsDisabledDialog();
    }
    
    public GpsDisabledDialog() {
        super(DialogType.GPSDisabledDialog);
    }
    
    /**
     * @see AbstractBaseDialogFragment#onCreateDialog(Bundle)
     */
    @Override
    public final Dialog onCreateDialog(final Bundle savedState) {
        
        Dialog result = super.onCreateDialog(savedState);
        
        setBackgroundColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_background_default));
        setLeftImage(getResources().getDrawable(R.drawable.logo_term_of_use));
        
        setHeading(resources.getString(R.string.Settings_Toggle_LocationBasedUsage));
        setDescription(resources.getString(R.string.LocationServicesPermissionDescription));
        setButton1(resources.getString(R.string.Enable));
        setButton2(resources.getString(R.string.Cancel));
        
        // Heading and description use the same dialog_text_color attribute, resolved against the
        // current activity so both follow its theme.
        setHeadingColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
        setDescriptionColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
        
        return result;
    }
}
