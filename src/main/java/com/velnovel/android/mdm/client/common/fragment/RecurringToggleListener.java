package com.velnovel.android.mdm.client.common.fragment;

import android.view.View;

/**
 * Recurring toggle: hides the keyboard, applies the recurring interval, then redraws the toggles.
 */
final class RecurringToggleListener implements View.OnClickListener {
    final PlanConfigurationFragment fragment;

    RecurringToggleListener(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final void onClick(View view) {
        PlanConfigurationFragment.hideKeyboard(fragment);
        // The interval is applied to the plan before the toggles are redrawn from it.
        fragment.applyInterval();
        fragment.updateIntervalButtons();
    }
}
