/*
 * Passes the fragment's intervalIndex to callbacks.setPosition when clicked, reading the index at
 * click time.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.view.View;

final class IntervalClickListener implements View.OnClickListener {
    final PlanConfigurationFragment fragment;

    IntervalClickListener(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.callbacks.setPosition(fragment.intervalIndex);
    }
}
