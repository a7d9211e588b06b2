package com.velnovel.android.mdm.client.common.fragment;

import android.view.View;

/**
 * Pre-paid toggle: hides the keyboard, switches the plan to pre-paid, then redraws the toggles.
 */
final class PrePaidToggleListener implements View.OnClickListener {
    final PlanConfigurationFragment fragment;

    PrePaidToggleListener(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final void onClick(View view) {
        PlanConfigurationFragment.hideKeyboard(fragment);
        PlanConfigurationFragment.switchToPrePaid(fragment);
        fragment.updateIntervalButtons();
    }
}
