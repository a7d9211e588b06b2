/*
 * Shows an advanced settings list with two checkbox rows, anonymous reporting and a data prompt,
 * and passes every change to the host activity, which must implement SettingsToggles. onAttach
 * stores the host as the callback target, and onCreateView builds the rows and hides the root
 * view. The host then calls refreshToggles to load the current values and reveal the screen.
 * applyRowThemes restyles the header and both rows, so it also needs onCreateView to have run.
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
import android.widget.LinearLayout;

import com.velnovel.android.mdm.client.common.interfaces.SettingsToggles;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

/**
 * The advanced settings fragment, provides the advanced settings toggles
 */
public class AdvancedFragment extends BaseFragment
{
    private LayoutInflater inflater;
    private Context hostContext;
    
    private View rootView;
    private Resources resources;
    private LinearLayout settingsContainer;
    private View advancedHeader;
    private View anonymousReportingRow;
    private View dataPromptRow;
    
    private CheckBox dataPromptCheckBox;
    private CheckBox anonymousCheckBox;
    /**
     * Set to the host activity in onAttach; it is used both to report toggles and to read their
     * current state.
     */
    private SettingsToggles callbacks;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        hostContext = (Context)getActivity();
        rootView = this.inflater.inflate(R.layout.settings, container, false);
        
        resources = this.getResources();
        settingsContainer = (LinearLayout)rootView.findViewById(R.id.settings_root);
        advancedHeader = ListRowFactory.createHeaderRow(hostContext, R.string.Settings_Header_Advanced, this.inflater);
        
        anonymousReportingRow = ListRowFactory.fillCheckboxRow(hostContext, R.string.Settings_Toggle_AnonymousReporting, R.string.Settings_Toggle_AnonymousReportingDescription, this.inflater, settingsContainer);
        // Both rows use the same checkbox id, but findViewById searches only within the given row,
        // so each lookup finds that row's own box.
        anonymousCheckBox = (CheckBox)anonymousReportingRow.findViewById(R.id.checkbox);
        dataPromptRow = ListRowFactory.fillCheckboxRow(hostContext, R.string.Settings_Toggle_EnableDataPrompt, R.string.Settings_Toggle_Subtitle_EnableDataPrompt, this.inflater, settingsContainer);
        dataPromptCheckBox = (CheckBox)dataPromptRow.findViewById(R.id.checkbox);
        
        // Construction of rows and adding them in the correct order
        settingsContainer.addView(advancedHeader);
        settingsContainer.addView(anonymousReportingRow);
        settingsContainer.addView(dataPromptRow);
        
        // Hide the divider on the last row
        ListRowFactory.hideDivider(dataPromptRow);
        
        anonymousReportingRow.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                // A tap on the row flips the checkbox directly. setChecked does not fire the
                // checkbox's own click listener, so the row listener has to report the change
                // itself.
                anonymousCheckBox.setChecked(!anonymousCheckBox.isChecked());
                // Report the change to the host
                callbacks.setReporterEnabled(anonymousCheckBox.isChecked());
            }
        });
        
        dataPromptRow.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                dataPromptCheckBox.setChecked(!dataPromptCheckBox.isChecked());
                // Report the change to the host
                callbacks.setDataPromptEnabled(dataPromptCheckBox.isChecked());
            }
        });
        
        // A tap on the checkbox toggles it before this listener runs, so isChecked already holds
        // the new state to report.
        anonymousCheckBox.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                // Report the change to the host
                callbacks.setReporterEnabled(anonymousCheckBox.isChecked());
            }
        });
        
        dataPromptCheckBox.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                // Report the change to the host
                callbacks.setDataPromptEnabled(dataPromptCheckBox.isChecked());
            }
        });
        
        // Kept hidden until refreshToggles has loaded the real values, so stale unchecked boxes
        // are never shown.
        rootView.setVisibility(View.INVISIBLE);
        return rootView;
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        // The cast throws ClassCastException if the host does not implement SettingsToggles.
        // Because onAttach runs before onCreateView, callbacks is set before any listener can
        // fire.
        callbacks = (SettingsToggles) activity;
        super.onAttach(activity);
    }
    
    public final void refreshToggles()
    {
        // setChecked here does not trigger the click listeners, so loading the stored values does
        // not echo them back to the host.
        anonymousCheckBox.setChecked(callbacks.isReporterEnabled());
        dataPromptCheckBox.setChecked(callbacks.isDataPromptEnabled());
        rootView.setVisibility(View.VISIBLE);
    }
    
    public final void applyRowThemes()
    {
        // The header and both rows must already exist, so this only works after onCreateView.
        ListRowFactory.applyHeaderTheme(advancedHeader);
        ListRowFactory.applyDescriptionTheme(anonymousReportingRow);
        ListRowFactory.applyDescriptionTheme(dataPromptRow);
    }
}
