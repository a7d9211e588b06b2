/*
 * Any edit to the duration field made while text watchers are enabled calls switchToPrePaid. This
 * does what the pre-paid toggle does, but without hiding the keyboard or redrawing the interval
 * buttons.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the duration field under the same textWatchersEnabled gate as the amount watchers.
 */
final class DurationWatcher implements TextWatcher {
    final PlanConfigurationFragment fragment;

    DurationWatcher(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Edits made while the flag is false, such as during LimitEditorListener's refresh, do not
        // switch the plan.
        if (fragment.textWatchersEnabled)
            PlanConfigurationFragment.switchToPrePaid(fragment);
    }

    @Override
    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
    }

    @Override
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
    }
}
