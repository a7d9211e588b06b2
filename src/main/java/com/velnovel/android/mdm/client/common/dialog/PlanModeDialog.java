/*
 * Tells the user that a plan of the type given to newInstance is not configured. The type travels
 * as a Parcelable in the arguments. onCreateDialog reads it back to choose the message, shown on a
 * warning background with a single OK button.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.wifidata.view.R;

/**
 * @see DialogType#PlanNotSetDialog
 */
public final class PlanModeDialog extends CustomAlertDialog {
    
    /**
     * Filled from the arguments in each onCreateDialog; only Mobile and Roaming select a message.
     */
    private PlanModeTypeEnum planType;
    
    public PlanModeDialog() {
        super(DialogType.PlanNotSetDialog);
    }
    
    public static PlanModeDialog newInstance(final PlanModeTypeEnum plan) {
        final PlanModeDialog result = new PlanModeDialog();
        final Bundle args = new Bundle();
        args.putParcelable("planType", plan);
        result.setArguments(args);
        
        return result;
    }
    
    /**
     * @see AbstractBaseDialogFragment#onCreateDialog(Bundle).
     */
    @Override
    public final Dialog onCreateDialog(final Bundle savedState) {
        
        Dialog result = super.onCreateDialog(savedState);
        
        // The arguments are kept across recreation, so "planType" is always read from them.
        Bundle bundle = getArguments();
        planType = (PlanModeTypeEnum)bundle.getParcelable("planType");
        
        setBackgroundColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_background_warning));
        setLeftImage(getResources().getDrawable(R.drawable.logo_term_of_use));
        
        // Any other value, including null, skips both branches, and no description is set here.
        if (planType == PlanModeTypeEnum.Mobile)
        {
            setDescription(resources.getString(R.string.PlansAndAlarms_Message_UnconfiguredMobilePlanAlert));
        }
        else if (planType == PlanModeTypeEnum.Roaming)
        {
            setDescription(resources.getString(R.string.PlansAndAlarms_Message_UnconfiguredRoamingPlanAlert));
        }
        
        // Only the second button gets a label; setButton1 is not called in this class.
        setButton2(resources.getString(R.string.OK));
        
        setHeadingColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
        setDescriptionColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
        
        return result;
    }
}
