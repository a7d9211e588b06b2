/*
 * Shows a header and two checkbox rows, calendar and plan cycle, and keeps at most one of them
 * checked, as radio buttons do. onCreateView inflates the layout and keeps the inflater.
 * onViewCreated uses that inflater to build the rows with ListRowFactory, then appends them to the
 * root layout. Row clicks can only check a box. Each checkbox's change listener unchecks the other
 * box and makes the checked one non-clickable, so it cannot be unchecked directly. The host sets
 * the state with setAligned and receives the plan-cycle state in onPause through
 * AlignmentListener.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.velnovel.android.mdm.client.common.interfaces.AlignmentListener;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

public class WifiAlignmentFragment extends BaseFragment {

    private AlignmentListener listener;
    private View rootView;
    private View chooseView;
    private View calendarView;
    private View planCycleView;
    private CheckBox calendarCheckBox;
    private CheckBox planCycleCheckBox;
    private LinearLayout rootLayout;
    /**
     * Kept from onCreateView because the row factory needs it in onViewCreated.
     */
    private LayoutInflater inflater;
    private Context context;
    private Resources resources;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = this.inflater.inflate(
                R.layout.wifi_alignment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resources = getResources();
        context = getActivity();

        // Get the root Layout
        rootLayout = (LinearLayout) rootView.findViewById(R.id.root_layout);

        // Create the header and the two option rows
        chooseView = ListRowFactory.createHeaderRow(context,
                R.string.WiFiAlignment_Choose, inflater);
        calendarView = ListRowFactory.createCheckboxRow(context,
                R.string.WiFiAlignment_Calendar, inflater);
        // Looked up inside its own row, so the two rows can reuse the same checkbox id.
        calendarCheckBox = (CheckBox) calendarView
                .findViewById(R.id.checkbox);
        planCycleView = ListRowFactory.createCheckboxRow(context,
                R.string.PlansAndAlarms_Caption_PlanCycle, inflater);
        planCycleCheckBox = (CheckBox) planCycleView
                .findViewById(R.id.checkbox);

        calendarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A click on an already checked row does nothing; otherwise the box is set to
                // true.
                if (!calendarCheckBox.isChecked()) {
                    calendarCheckBox.setChecked(!calendarCheckBox
                            .isChecked());
                }
            }
        });

        planCycleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!planCycleCheckBox.isChecked()) {
                    planCycleCheckBox.setChecked(!planCycleCheckBox
                            .isChecked());
                }

            }
        });

        // Example: with calendar checked, tapping the plan-cycle row checks plan cycle. Its
        // listener then locks plan cycle, unlocks calendar and unchecks calendar. Calendar's
        // listener sees false and does nothing, so the pair does not loop.
        planCycleCheckBox
                .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(
                            CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            planCycleCheckBox.setClickable(false);
                            calendarCheckBox.setClickable(true);
                            calendarCheckBox.setChecked(!isChecked);
                        }

                    }
                });

        calendarCheckBox
                .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(
                            CompoundButton buttonView, boolean isChecked) {
                        // Mirror of the plan-cycle listener: checking calendar locks it, unlocks
                        // plan cycle and unchecks it.
                        if (isChecked) {
                            planCycleCheckBox.setClickable(true);
                            calendarCheckBox.setClickable(false);
                            planCycleCheckBox.setChecked(!isChecked);

                        }

                    }
                });

        // Added in this order, so the header sits on top, the calendar row below it, and the
        // plan-cycle row last.
        rootLayout.addView(chooseView);
        rootLayout.addView(calendarView);
        rootLayout.addView(planCycleView);
    }

    /** Sets the alignment shown to the user */
    public final void setAligned(boolean aligned) {
        // setAligned(true) clears calendar and checks plan cycle. setAligned(false) checks
        // calendar, whose listener already unchecks plan cycle. Works only after onViewCreated.
        calendarCheckBox.setChecked(!aligned);
        planCycleCheckBox.setChecked(aligned);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement AlignmentListener or attachment fails with a
            // ClassCastException.
            listener = (AlignmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IWifiAlignmentFragment ");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the plan-cycle state to the host on every pause.
        listener.setPlanCycleChecked(planCycleCheckBox.isChecked());
    }
}
