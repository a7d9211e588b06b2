/*
 * Handles editor actions from PlanConfigurationFragment's data-used field: every action goes
 * through markModified, and a Done action also hides the keyboard and clears the field's focus.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.view.KeyEvent;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

final class DataUsedEditorListener implements TextView.OnEditorActionListener {
    final PlanConfigurationFragment fragment;

    DataUsedEditorListener(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final boolean onEditorAction(TextView textview, int i, KeyEvent keyevent) {
        // This runs for every action code, before the Done check, so non-Done actions are passed
        // to markModified too.
        PlanConfigurationFragment.markModified(fragment);
        boolean flag;
        // 6 is EditorInfo.IME_ACTION_DONE
        if (i == EditorInfo.IME_ACTION_DONE) {
            PlanConfigurationFragment.hideKeyboard(fragment);
            fragment.dataUsedEditText.clearFocus();
            flag = true;
        } else {
            // Returning false leaves actions other than Done to the TextView's default handling.
            flag = false;
        }
        return flag;
    }
}
