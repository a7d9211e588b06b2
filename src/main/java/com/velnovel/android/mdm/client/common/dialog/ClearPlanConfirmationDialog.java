/*
 * Asks the user to confirm clearing the plan configuration, using a warning background, no
 * heading, and OK and Cancel buttons.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

public final class ClearPlanConfirmationDialog extends CustomAlertDialog
{
    public ClearPlanConfirmationDialog()
    {
    	super(DialogType.ClearPlanConfirmationDialog);
    }
    
    public static ClearPlanConfirmationDialog newInstance()
    {
    	// No arguments are set, so both buttons report to the host with a null bundle: OK through
    	// showFragment, Cancel through hideFragment.
    	ClearPlanConfirmationDialog frag = new ClearPlanConfirmationDialog();
    	return frag;
    }
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
    	// Called first so the inherited views exist before the setters below use them.
    	Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		setBackgroundColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_background_warning));
		setLeftImage(resources.getDrawable(R.drawable.logo_term_of_use));
		setDescription(resources.getString(R.string.PlanConfigScreen_Message_ClearPlanAlert));
		setDescriptionColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
		setButton1(resources.getString(R.string.OK));
		setButton2(resources.getString(R.string.Cancel));
		
		return dialog;
	}
}
