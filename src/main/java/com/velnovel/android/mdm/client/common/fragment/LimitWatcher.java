/*
 * Watches the limit field and calls applyLimit after each edit, but only while the fragment's
 * textWatchersEnabled flag is set.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.text.Editable;
import android.text.TextWatcher;

final class LimitWatcher implements TextWatcher {
    final PlanConfigurationFragment fragment;

    LimitWatcher(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // The flag is off while LimitEditorListener runs updateLimitViews, so the redrawn text is
        // not applied a second time.
        if (fragment.textWatchersEnabled)
            PlanConfigurationFragment.applyLimit(fragment);
    }

    @Override
    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
    }

    @Override
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
    }
}
