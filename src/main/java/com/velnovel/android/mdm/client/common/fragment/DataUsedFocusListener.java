/*
 * When the data-used field loses focus, its text goes through trimTrailingNonDigits; gaining focus
 * does nothing.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.view.View;

final class DataUsedFocusListener implements View.OnFocusChangeListener {
    final PlanConfigurationFragment fragment;

    DataUsedFocusListener(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final void onFocusChange(View view, boolean flag) {
        if (!flag)
            PlanConfigurationFragment.trimTrailingNonDigits(fragment.dataUsedEditText);
    }
}
