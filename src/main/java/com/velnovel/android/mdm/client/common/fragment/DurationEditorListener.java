package com.velnovel.android.mdm.client.common.fragment;

import android.view.KeyEvent;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

/**
 * Editor action handler for the duration field; on Done it clears focus and consumes the event.
 */
final class DurationEditorListener implements TextView.OnEditorActionListener {
    final PlanConfigurationFragment fragment;

    DurationEditorListener(PlanConfigurationFragment planconfigurationfragment) {
        fragment = planconfigurationfragment;
    }

    @Override
    public final boolean onEditorAction(TextView textview, int i, KeyEvent keyevent) {
        boolean flag;
        // 6 is EditorInfo.IME_ACTION_DONE
        if (i == EditorInfo.IME_ACTION_DONE) {
            PlanConfigurationFragment.hideKeyboard(fragment);
            fragment.durationEditText.clearFocus();
            flag = true;
        } else {
            // Returning false for any other action leaves it to the default editor handling.
            flag = false;
        }
        return flag;
    }
}
