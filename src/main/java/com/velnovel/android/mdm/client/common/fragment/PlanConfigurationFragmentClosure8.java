package com.velnovel.android.mdm.client.common.fragment;

import android.view.View;

/**
 * Save action: runs the shared step, commits the plan settings, then finishes editing.
 */
final class PlanConfigurationFragmentClosure8 implements View.OnClickListener {
    final PlanConfigurationFragment fragment;

    PlanConfigurationFragmentClosure8(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final void onClick(View view) {
        PlanConfigurationFragment.access$3800(fragment);
        // Committing happens before finishEditing, so the settings are stored before editing ends.
        fragment.commitPlanSettings();
        fragment.finishEditing();
    }
}
