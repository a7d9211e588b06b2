/*
 * Handles clicks on unit choices by reading the clicked view's tag as a DataFormatter; when it
 * differs from the fragment's dataUsedUnit, the amount is reapplied and the data-used views
 * redrawn.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.view.View;

import com.velnovel.android.mdm.common.util.DataFormatter;

final class DataUsedUnitListener implements View.OnClickListener {
    final PlanConfigurationFragment fragment;

    DataUsedUnitListener(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final void onClick(View view) {
        DataFormatter dataformatter = (DataFormatter)view.getTag();
        if (dataformatter != fragment.dataUsedUnit) {
            // A null tag still counts as different from a set unit, so it triggers the reapply and
            // redraw but keeps the old unit.
            if (dataformatter != null)
                fragment.dataUsedUnit = dataformatter;
            PlanConfigurationFragment.applyDataUsed(fragment);
            fragment.updateDataUsedViews();
        }
    }
}
