/*
 * Asks the user to confirm leaving plan configuration and carries which Screen was picked, or
 * Screen.Unknown, through the arguments. On OK it dismisses itself and finishes the host, which
 * must be a PlanConfigurationActivity. It then tells the host whether a screen was chosen and
 * which one. On Cancel it only dismisses before deferring to the base class.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.mdm.client.common.activity.PlanConfigurationActivity;
import com.velnovel.android.mdm.client.common.application.Screen;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

/**
 * @see DialogType#PlanValidationDialog
 */
public final class PlanValidationDialog extends CustomAlertDialog {
    
    /**
     * Starts as Screen.Unknown and is replaced in onCreateDialog by the argument; both factories
     * always store a value under the key.
     */
    private Screen selectedItem = Screen.Unknown;
    
    public PlanValidationDialog() {
        super(DialogType.PlanValidationDialog);
    }
    
    /**
     * @see AbstractBaseDialogFragment
     */
    public static PlanValidationDialog newInstance() {
        final PlanValidationDialog result = new PlanValidationDialog();
        final Bundle args = new Bundle();
        // Stores Unknown explicitly, so onCreateDialog always finds the key and getPositiveArgs
        // takes its no-selection branch.
        args.putSerializable("itemSelected", Screen.Unknown);
        result.setArguments(args);
        return result;
    }
    
    /**
     * @param itemSelected the {@link Screen} denoting which item has been selected.
     * @see AbstractBaseDialogFragment
     */
    public static PlanValidationDialog newInstance(final Screen itemSelected) {
        final PlanValidationDialog result = new PlanValidationDialog();
        
        final Bundle args = new Bundle();
        args.putSerializable("itemSelected", itemSelected);
        result.setArguments(args);
        
        return result;
    }
    
    /**
     * @see AbstractBaseDialogFragment#onCreateDialog(Bundle)
     */
    @Override
    public final Dialog onCreateDialog(final Bundle savedState) {
        final Dialog result = super.onCreateDialog(savedState);
        
        // A fresh creation and a restore both read the factory arguments, which the fragment
        // keeps across recreation.
        selectedItem = (Screen)getArguments().getSerializable("itemSelected");
        
        setBackgroundColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_background_warning));
        setLeftImage(resources.getDrawable(R.drawable.logo_term_of_use));

        setDescription(resources.getString(R.string.PlanConfigScreen_Notification_Caption));

        setDescriptionColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));

        setButton1(resources.getString(R.string.OK));
        setButton2(resources.getString(R.string.Cancel));

        return result;
    }
    
    /**
     * Callback for when the primary button has been pressed.
     */
    @Override
    protected final Bundle getPositiveArgs() { 
        dialog.dismiss();
        getActivity().finish();
        // The cast throws ClassCastException unless the host is a PlanConfigurationActivity.
        PlanConfigurationActivity planConfigurationActivity = (PlanConfigurationActivity)getActivity();
        // Unknown means no target screen, so the activity is marked as having none. Any other
        // value is handed over as the screen to open, with the flag set before the screen and both
        // set before the final finish.
        if (selectedItem == Screen.Unknown) {
            planConfigurationActivity.finish();
            planConfigurationActivity.setScreenSelected(false);
        } else {
            planConfigurationActivity.setScreenSelected(true);
            planConfigurationActivity.setSelectedScreen(selectedItem);
            planConfigurationActivity.finish();
        }
        
        return null;
    }

    /**
     * Callback for when the negative button has been pressed.
     */
    @Override
    protected final Bundle getNegativeArgs() {
        // Dismisses before the base callback runs, as the positive path does.
        dialog.dismiss();
        return super.getNegativeArgs();
    }
}
