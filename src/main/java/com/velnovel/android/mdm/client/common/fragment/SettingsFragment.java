/*
 * Builds a settings screen at runtime from a header and three checkbox rows (persistent
 * notification, status bar icon, location-based usage) made by ListRowFactory, and passes each
 * toggle on to the host activity's SettingsToggles. The rows are created in onViewCreated, but the
 * root stays invisible until refreshState loads the current values from the delegate and shows it,
 * so refreshState must come after onViewCreated. Tapping a row flips its checkbox, and the
 * checkbox listener then reports the new state. The status bar row is enabled only while the
 * persistent box is checked, and the location row is disabled and unchecked when newInstance was
 * given false.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.interfaces.SettingsToggles;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

/**
 * A fragment that will contain each of the settings we have
 * Contains literal rows for each type of setting that we define
 */
public class SettingsFragment extends BaseFragment
{
    // Checkboxes
    private CheckBox      persistentCheckBox;
    private CheckBox      statusBarCheckBox;
    private CheckBox      locationCheckBox;

    // Views
    private View          rootView;
    /**
     * Kept from onCreateView because the rows are inflated later, in onViewCreated.
     */
    private LayoutInflater mInflater;
    private View          generalHeader;
    private View          persistentNotificationRow;
    private View          statusBarRow;
    private View          locationRow;

    private LinearLayout   settingsRoot;

    private Context        mContext;
    private Resources      mResources;

    // Variables
    private boolean       googleServicesEnabled;
    /**
     * Second line of the location row, replaced in refreshState depending on Google services.
     */
    private TextView      locationSubtitle;

    // Interface
    private SettingsToggles           delegate;

    /**
     * Passes the flag through fragment arguments, which are read back in onViewCreated.
     */
    public static SettingsFragment newInstance(final boolean googleServicesEnabled)
    {
        SettingsFragment fragment     = new SettingsFragment();
        Bundle           arguments    = new Bundle();

        arguments.putBoolean("googleServicesEnabled", googleServicesEnabled);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup      container,
                             Bundle         savedInstanceState)
    {
        mInflater = inflater;
        mContext  = getActivity();
        rootView  = mInflater.inflate(R.layout.settings, container, false);
        // Kept hidden until refreshState has loaded real checkbox values, so defaults never flash
        // on screen.
        rootView.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mResources             = getResources();

        // Without arguments the flag keeps its default false, which disables the location row in
        // refreshState.
        if (getArguments() != null)
        {
            googleServicesEnabled  = getArguments().getBoolean("googleServicesEnabled");
        }

        settingsRoot             = (LinearLayout)rootView.findViewById(R.id.settings_root);

        generalHeader            = ListRowFactory.createHeaderRow(mContext,
                                                                  R.string.Settings_Header_General,
                                                                  mInflater);

        persistentNotificationRow = ListRowFactory.createCheckboxRowTwoLines(
                                                                  mContext,
                                                                  R.string.Settings_Toggle_PersistentNotification,
                                                                  R.string.Settings_Toggle_Subtitle_ImprovesAccuracy,
                                                                  mInflater);
        // Each row has its own checkbox with the same id, so the lookup is scoped to that row's
        // view.
        persistentCheckBox       = (CheckBox)persistentNotificationRow.findViewById(R.id.checkbox);

        statusBarRow             = ListRowFactory.createCheckboxRowTwoLines(
                mContext,
                R.string.Settings_Toggle_StatusBarIcon,
                R.string.Settings_Toggle_Subtitle_ShowStatusBarIcon,
                mInflater);
        statusBarCheckBox        = (CheckBox)statusBarRow.findViewById(R.id.checkbox);

        locationRow              = ListRowFactory.createCheckboxRowTwoLines(
                mContext,
                R.string.Settings_Toggle_LocationBasedUsage,
                R.string.Settings_Toggle_Subtitle_LocationBasedUsage,
                mInflater);
        locationCheckBox         = (CheckBox)locationRow.findViewById(R.id.checkbox);
        locationSubtitle         = (TextView)locationRow.findViewById(R.id.description_two);

        // Rows appear in the order they are added here.
        settingsRoot.addView(generalHeader);
        settingsRoot.addView(persistentNotificationRow);
        settingsRoot.addView(statusBarRow);
        settingsRoot.addView(locationRow);

        // Set click listeners
        persistentNotificationRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // Flipping the box fires its change listener, which reports to the delegate.
                // Enabling the status bar row then follows the new state. Only this row click does
                // that; the checkbox's own listener only reports.
                persistentCheckBox.setChecked(!persistentCheckBox.isChecked());
                setStatusBarRowEnabled(persistentCheckBox.isChecked());
            }
        });

        persistentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public final void onCheckedChanged(final CompoundButton arg0,
                                             final boolean arg1)
            {
                // Reads isChecked rather than the callback argument; both hold the new state.
                delegate.setStartEnabled(persistentCheckBox.isChecked());
            }
        });

        statusBarRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(final View v)
            {
                // Only flips the box; its change listener reports it through setStopEnabled.
                statusBarCheckBox.setChecked(!statusBarCheckBox.isChecked());
            }
        });

        statusBarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public final void onCheckedChanged(final CompoundButton arg0,
                                               final boolean arg1)
            {
                delegate.setStopEnabled(statusBarCheckBox.isChecked());
            }
        });

        locationRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(final View v)
            {
                locationCheckBox.setChecked(!locationCheckBox.isChecked());
            }
        });

        locationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public final void onCheckedChanged(final CompoundButton arg0,
                                               final boolean arg1)
            {
                // Also fires when refreshState forces the box off with Google services disabled,
                // so the delegate is told false.
                delegate.setReady(locationCheckBox.isChecked());
            }
        });
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // The delegate must be set before refreshState or any toggle runs, since both call it.
            // If the cast fails it stays null and only a log line is written.
            delegate = (SettingsToggles)activity;
        }
        catch (ClassCastException e)
        {
            Log.e("SettingsFragment", "Activity must implement ISettingsDelegate");
        }
    }

    public final void refreshState()
    {
        // The three states come from isSelected, onCancel and onDone. setChecked only fires a
        // change listener when the value differs, which passes that value straight back to the
        // delegate.
        persistentCheckBox.setChecked(delegate.isSelected());
        statusBarCheckBox.setChecked(delegate.onCancel());
        locationCheckBox.setChecked(delegate.onDone());
        // The screen becomes visible only once values are loaded.
        rootView.setVisibility(View.VISIBLE);
        // Keeps the status bar row's enabled state in step with the loaded persistent setting.
        setStatusBarRowEnabled(persistentCheckBox.isChecked());

        // Check if google play services is enabled.
        if (!googleServicesEnabled)
        {
            // Forces the location box off regardless of what the delegate returned, and explains
            // why in the subtitle.
            locationCheckBox.setChecked(false);
            locationSubtitle.setText(getResources().getString(R.string.Map_Message_GooglePlayServicesDisabled));
        }
        else
        {
            locationSubtitle.setText(getResources().getString(R.string.Settings_Toggle_Subtitle_LocationBasedUsage));
        }

        // The description, row and box are all disabled, so neither a row tap nor a box tap
        // toggles location.
        locationRow.findViewById(R.id.description).setEnabled(googleServicesEnabled);
        locationRow.setEnabled(googleServicesEnabled);
        locationCheckBox.setEnabled(googleServicesEnabled);

        // Check if google services is enabled.
        TextView locationDescription        = (TextView)locationRow.findViewById(R.id.description);
        TextView locationDescriptionTwo     = (TextView)locationRow.findViewById(R.id.description_two);
        View lineBreak                      = locationRow.findViewById(R.id.line_break);

        if (!googleServicesEnabled)
        {
            // Greys out the text and divider by hand, since disabling alone doesn't change these
            // colours.
            locationDescription.setTextColor(getThemeColor(R.attr.disabled));
            locationDescriptionTwo.setTextColor(getThemeColor(R.attr.disabled));
            lineBreak.setBackgroundColor(getThemeColor(R.attr.disabled));
            locationCheckBox.setButtonDrawable(getThemeDrawable(R.attr.checkbox_drawable));
        }
        else
        {
            // Puts the themed description colours back when the row is usable again.
            ListRowFactory.applyDescriptionTheme(locationRow);
            locationCheckBox.setButtonDrawable(getThemeDrawable(R.attr.checkbox_drawable));
        }
    }

    /**
     * Changes only the enabled flags; the greyed colours are set separately by
     * updateStatusBarAppearance.
     */
    private void setStatusBarRowEnabled(final boolean isEnabled)
    {
        statusBarRow.findViewById(R.id.description).setEnabled(isEnabled);
        statusBarCheckBox.setEnabled(isEnabled);
        statusBarRow.setEnabled(isEnabled);
    }

    public final void disableStatusBarIcon()
    {
        // Unchecking fires setStopEnabled(false) when the box was checked, then refreshes the
        // row's colours.
        statusBarCheckBox.setChecked(false);
        updateStatusBarAppearance();
    }

    /** Updates the status bar row's appearance to match the persistent notification toggle. */
    public final void updateStatusBarAppearance()
    {
        TextView statusBarDescription    = (TextView)statusBarRow.findViewById(R.id.description);
        TextView statusBarDescriptionTwo = (TextView)statusBarRow.findViewById(R.id.description_two);
        View lineBreak                   = statusBarRow.findViewById(R.id.line_break);

        // The status bar row looks disabled whenever the persistent notification box is unchecked,
        // even if its own box is checked.
        if (!persistentCheckBox.isChecked())
        {
            statusBarDescription.setTextColor(getThemeColor(R.attr.disabled));
            statusBarDescriptionTwo.setTextColor(getThemeColor(R.attr.disabled));
            lineBreak.setBackgroundColor(getThemeColor(R.attr.disabled));
            statusBarCheckBox.setButtonDrawable(getThemeDrawable(R.attr.checkbox_drawable));
        }
        else
        {
            ListRowFactory.applyDescriptionTheme(statusBarRow);
            statusBarCheckBox.setButtonDrawable(getThemeDrawable(R.attr.checkbox_drawable));
        }
    }

    /**
     * Reapplies the header and description themes to all four rows without changing checked or
     * enabled state.
     */
    public final void showSettingsRows()
    {
        ListRowFactory.applyHeaderTheme(generalHeader);
        ListRowFactory.applyDescriptionTheme(persistentNotificationRow);
        ListRowFactory.applyDescriptionTheme(statusBarRow);
        ListRowFactory.applyDescriptionTheme(locationRow);
    }
}
