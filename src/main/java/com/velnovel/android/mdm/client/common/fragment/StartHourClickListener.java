package com.velnovel.android.mdm.client.common.fragment;

import android.view.View;

/**
 * Forwards a click on the start hour button to the listener with the plan's current end date.
 */
final class StartHourClickListener implements View.OnClickListener {
    final PlanConfigurationFragment fragment;

    StartHourClickListener(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.callbacks.setDate(fragment.planConfig.getEndDate());
    }
}
