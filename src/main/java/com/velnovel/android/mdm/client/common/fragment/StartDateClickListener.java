/*
 * Hands the plan's end date to setDateChecked together with the negation of isRecurring, so the
 * flag is true for a non-recurring plan.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.view.View;

final class StartDateClickListener implements View.OnClickListener {
    final PlanConfigurationFragment fragment;

    StartDateClickListener(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.callbacks.setDateChecked(fragment.planConfig.getEndDate(), fragment.planConfig.isRecurring() ^ true);
    }
}
