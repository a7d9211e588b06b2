/*
 * Reports the outcome of a restore. The arguments carry a success flag and a file name, and
 * onCreateDialog picks the heading, text and background from the flag and adds one OK button.
 * newInstance also stores the given RestoreActivity in a static field. Pressing OK asks that
 * activity to close, and onDismiss then finishes the current host if it is a RestoreActivity.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnovel.android.mdm.client.common.activity.RestoreActivity;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

/**
 * @see DialogType#RestoreResultDialog
 */
public final class ImportResultDialog extends CustomAlertDialog {
    
    /**
     * Static, so every instance shares the activity from the latest newInstance call. It is not
     * stored in the arguments, so a recreated dialog uses whatever was last stored.
     */
    private static RestoreActivity restoreActivity;
    
    private boolean resultSuccess;
    private String fileName;
    
    /**
     * @param resultSuccess whether restore was successful or not.
     * @see AbstractBaseDialogFragment
     */
    public static ImportResultDialog newInstance(final boolean resultSuccess,
                                                                 final String fileName,
                                                                 final RestoreActivity activity) {
        final ImportResultDialog result = new ImportResultDialog();
        ImportResultDialog.restoreActivity = activity;
        final Bundle args = new Bundle();
        args.putBoolean("Result", resultSuccess);
        args.putString("FileName", fileName);
        result.setArguments(args);
        
        return result;
    }

    public ImportResultDialog() {
        super(DialogType.RestoreResultDialog);
    }
    
    /**
     * @see AbstractBaseDialogFragment#onCreateDialog(Bundle)
     */
    @Override
    public final Dialog onCreateDialog(final Bundle savedState) {
        final Dialog result = super.onCreateDialog(savedState);
        
        final Bundle bundle = getArguments();
        
        // Defaults to false, so a missing flag shows the failure texts and the warning background.
        resultSuccess = bundle.getBoolean("Result", false);
        fileName = (String)bundle.get("FileName");
        
        setLeftImage(resources.getDrawable(R.drawable.logo_term_of_use));
        setHeading(resultSuccess ? 
                   resources.getString(R.string.Restore_ResultSuccess) : 
                   resources.getString(R.string.Restore_ResultFail));
        setDescription(resultSuccess ? 
                       resources.getString(R.string.Restore_ResultSuccessMessage) : 
                       resources.getString(R.string.Restore_ResultFailMessage));
        
        setDescriptionColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
        
        // The heading, the description and this background all follow the same flag, so one
        // boolean selects the whole success or failure look.
        int bgAttr = resultSuccess ? R.attr.dialog_background_default : R.attr.dialog_background_warning;
        setBackgroundColor(ListRowFactory.resolveThemeColor(getActivity(), bgAttr));
        
        setButton1(resources.getString(R.string.OK));
        
        return result;
    }
    
    /**
     * Callback for when the primary button has been pressed.
     */
	@Override
	protected final Bundle getPositiveArgs() {
		// Null when newInstance has not been called in this process; then nothing is closed before
		// the base callback runs.
		if(restoreActivity != null) {
			restoreActivity.closeActivity();
		}
		
		return super.getPositiveArgs();
	}
    
	/**
	 * @see AbstractBaseDialogFragment#onDismiss(DialogInterface)
	 */
	@Override
	public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Runs on every dismissal, including the one after the positive button. So finish can
		// follow closeActivity on the same activity. A copy already detached from its activity
		// finishes nothing.
		if(getActivity() instanceof RestoreActivity) {
			getActivity().finish();
		}
	}
    
}
