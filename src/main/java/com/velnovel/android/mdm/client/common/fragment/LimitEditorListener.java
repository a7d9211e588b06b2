/*
 * Handles editor actions on the limit field. Every action first goes through markModified. On
 * Done, it hides the keyboard, clears focus and, for a non-empty field, redraws the limit views
 * with the text watchers paused.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.view.KeyEvent;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

final class LimitEditorListener implements TextView.OnEditorActionListener {
    final PlanConfigurationFragment fragment;

    LimitEditorListener(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final boolean onEditorAction(TextView textview, int i, KeyEvent keyevent) {
        // The flag starts true and turns false only for non-Done actions, so Done is always
        // reported as consumed.
        boolean flag = true;
        PlanConfigurationFragment.markModified(fragment);
        // 6 is EditorInfo.IME_ACTION_DONE
        if (i == EditorInfo.IME_ACTION_DONE) {
            PlanConfigurationFragment.hideKeyboard(fragment);
            fragment.limitEditText.clearFocus();
            // An empty field is left as it is and skips the redraw.
            if (fragment.limitEditText.length() > 0) {
                // keep the text watchers quiet while the amount is refreshed
                fragment.textWatchersEnabled = false;
                // With the flag off, LimitWatcher, DataUsedWatcher and DurationWatcher skip their
                // work for any text this call sets.
                fragment.updateLimitViews();
                fragment.textWatchersEnabled = true;
            }
        } else {
            flag = false;
        }
        return flag;
    }
}
