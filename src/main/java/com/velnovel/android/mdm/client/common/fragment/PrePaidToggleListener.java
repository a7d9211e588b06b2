package com.velnovel.android.mdm.client.common.fragment;

import android.view.View;

/**
 * Finish action that runs the switchToPrePaid step instead of committing the plan settings.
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
