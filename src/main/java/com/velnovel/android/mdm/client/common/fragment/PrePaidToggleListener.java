package com.velnovel.android.mdm.client.common.fragment;

import android.view.View;

/**
 * Finish action that runs the access$4300 step instead of committing the plan settings.
 */
final class PrePaidToggleListener implements View.OnClickListener {
    final PlanConfigurationFragment fragment;

    PrePaidToggleListener(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final void onClick(View view) {
        PlanConfigurationFragment.access$3800(fragment);
        PlanConfigurationFragment.access$4300(fragment);
        fragment.updateIntervalButtons();
    }
}
