/*
 * Builds a backup-and-restore settings section: a header and two rows made by ListRowFactory,
 * added under the settings root once the view exists. onCreateView inflates the layout and keeps
 * the context and inflater that onViewCreated needs to build the rows. Row taps go to the
 * activity, which must implement SettingsToggles. The section stays invisible until show() is
 * called.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnovel.android.mdm.client.common.interfaces.SettingsToggles;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

/**
 * Fragment that holds the backup settings toggles
 * 
 */
public class BackupFragment extends BaseFragment
{


    private LayoutInflater inflater;
    private View rootView;
    private View settingsHeader;
    private View backupRow;
    private View restoreRow;
    private SettingsToggles settingsDelegate;
    private Context context;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {

        context = getActivity();

        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.settings, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout wrapper = (LinearLayout) rootView.findViewById(R.id.settings_root);
        settingsHeader = ListRowFactory.createHeaderRow(context, R.string.Settings_Header_BackupAndRestore, inflater);
        backupRow = ListRowFactory.createHiddenDescriptionRow(context, R.string.Settings_Caption_BackupToSDCard, inflater);
        LinearLayout backupRoot = (LinearLayout) backupRow.findViewById(R.id.root);
        restoreRow = ListRowFactory.createHiddenDescriptionRow(context, R.string.Settings_Caption_RestoreFromSDCard, inflater);
        LinearLayout restoreRoot = (LinearLayout) restoreRow.findViewById(R.id.root);

        // Views are appended in order, so the header sits above the backup row, which sits above
        // the restore row.
        wrapper.addView(settingsHeader);
        wrapper.addView(backupRow);
        wrapper.addView(restoreRow);

        // Listeners sit on each row's inner root view. A backup tap hides the delegate's progress,
        // and a restore tap shows it.
        backupRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(final View v)
            {
                settingsDelegate.hideProgress();
            }
        });

        restoreRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(final View v)
            {
                settingsDelegate.showProgress();
            }
        });

        rootView.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        // A failed cast is only logged and leaves settingsDelegate null, so row taps need an
        // activity that implements SettingsToggles.
        try
        {
            settingsDelegate = (SettingsToggles) activity;
        }
        catch (ClassCastException e)
        {
            Log.w("BackupFragment", "Activity must implement ISettingsDelegate!");
        }
    }

    /**
     * 
     * Shows the settings fragment view
     * 
     */
    public final void show()
    {
        // Must follow onCreateView, since rootView is set there.
        rootView.setVisibility(View.VISIBLE);
    }

 
 

 

    /**
     * 
     * Applies the current theme to the header and the rows
     * 
     */
    public final void hideSettings()
    {
        // Reapplies header and title theming to the three views built in onViewCreated, so that
        // method must have run first.
        ListRowFactory.applyHeaderTheme(settingsHeader);
        ListRowFactory.applyTitleTheme(backupRow);

        ListRowFactory.applyTitleTheme(restoreRow);
    }
}
