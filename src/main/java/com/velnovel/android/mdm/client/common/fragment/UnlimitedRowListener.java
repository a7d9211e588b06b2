package com.velnovel.android.mdm.client.common.fragment;

import android.view.View;

import com.velnovel.android.mdm.common.util.DataFormatter;

/**
 * Click handler for the unlimited data row: flips the unlimited checkbox, then reapplies the
 * limit and redraws the limit views. A DataFormatter tag on the clicked view, if any, becomes the
 * limit unit.
 */
final class UnlimitedRowListener implements View.OnClickListener {
    final PlanConfigurationFragment fragment;

    UnlimitedRowListener(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final void onClick(View view) {
        DataFormatter dataformatter = (DataFormatter)view.getTag();
        if (dataformatter != null)
            fragment.limitUnit = dataformatter;
        // The toggle flips on every click, even when the tag is null and the formatter is left as
        // it was.
        fragment.unlimitedCheckBox.setChecked(!fragment.unlimitedCheckBox.isChecked());
        PlanConfigurationFragment.applyLimit(fragment);
        fragment.updateLimitViews();
    }
}
