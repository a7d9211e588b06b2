/*
 * Lets the user pick one theme from checkbox rows that behave like a radio group, storing the
 * index as "ThemeIndex" in the "mdm_preferences" shared preferences. onViewCreated builds the
 * rows, checks the stored choice, and then wires the listeners. Checking a box calls setTheme,
 * which saves the index, tells the application, unchecks the other boxes and sets the activity
 * theme. The host SettingsActivity's initLegend runs after that. The root stays invisible until
 * show is called, and the third row is hidden.
 */
package com.velnovel.android.mdm.client.common.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.velnovel.android.mdm.client.common.activity.SettingsActivity;
import com.velnovel.android.mdm.client.common.application.MyDataManagerApplication;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.wifidata.view.R;

public class ThemeFragment extends BaseFragment
{
    private LayoutInflater mInflater;
    private View           rootView;
    CheckBox               lightCheckBox;
    CheckBox               darkCheckBox;
    CheckBox               starkCheckBox;
    private View           lightRow;
    private View           darkRow;
    private View           starkRow;
    private View           headerRow;
    private Context        context;

    /** Stores the chosen theme, unchecks the other theme boxes and applies the theme to the activity. */
    private void setTheme(int themeIndex)
    {
        // commit writes synchronously, so the index is stored before the application and activity
        // are updated.
        getActivity().getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE)
                     .edit()
                     .putInt("ThemeIndex", themeIndex)
                     .commit();
        MyDataManagerApplication.getInstance().setThemeMode(themeIndex);

        // Indexes are 0 light, 1 dark and 2 the third theme. Any other value is still saved and
        // passed on, but changes no boxes and no theme.
        switch (themeIndex)
        {
            case 0:
                // Unchecking the other boxes fires their listeners with false, which do nothing,
                // so setTheme isn't re-entered.
                darkCheckBox.setChecked(false);
                starkCheckBox.setChecked(false);
                // Activity.setTheme affects only views inflated after this call.
                getActivity().setTheme(R.style.LightTheme);
                break;
            case 1:
                lightCheckBox.setChecked(false);
                starkCheckBox.setChecked(false);
                getActivity().setTheme(R.style.DarkTheme);
                break;
            case 2:
                darkCheckBox.setChecked(false);
                lightCheckBox.setChecked(false);
                getActivity().setTheme(R.style.ThirdThemeTheme);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup      container,
                             Bundle         savedInstanceState)
    {
        mInflater = inflater;
        rootView  = mInflater.inflate(R.layout.theme, container, false);
        context   = getActivity();
        rootView.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        final LinearLayout settingsRoot = (LinearLayout)rootView.findViewById(R.id.root);

        // Create all the rows for looks
        headerRow = ListRowFactory.createHeaderRow(context,
                                 R.string.Settings_Header_Themes,
                                 mInflater);

        lightRow    = ListRowFactory.createCheckboxRow(context,
                                 R.string.Settings_Toggle_Light,
                                 mInflater);
        lightCheckBox = (CheckBox)lightRow.findViewById(R.id.checkbox);

        darkRow      = ListRowFactory.createCheckboxRow(context,
                                               R.string.Settings_Toggle_Dark,
                                                  mInflater);
        darkCheckBox   = (CheckBox)darkRow.findViewById(R.id.checkbox);

        starkRow      = ListRowFactory.createCheckboxRow(context,
                                               R.string.Settings_Toggle_Stark,
                                                 mInflater);
        starkCheckBox = (CheckBox)starkRow.findViewById(R.id.checkbox);
        // The third-theme row is built and wired but kept out of sight.
        starkRow.setVisibility(View.GONE);

        settingsRoot.addView(headerRow);
        settingsRoot.addView(lightRow);
        settingsRoot.addView(darkRow);
        settingsRoot.addView(starkRow);

        SharedPreferences pref = getActivity().getSharedPreferences("mdm_preferences",
                                                                    Context.MODE_PRIVATE);
        // Defaults to 0 when nothing is stored; an unknown index leaves every box unchecked.
        // Listeners are attached only after this, so restoring the saved choice doesn't call
        // setTheme or initLegend.
        switch (pref.getInt("ThemeIndex", 0))
        {
            //default is the light theme
            case 0:
                lightCheckBox.setChecked(true);
                break;
            case 1:
                darkCheckBox.setChecked(true);
                break;
            case 2:
                starkCheckBox.setChecked(true);
                break;
        }

        // Light theme
        lightRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(final View v)
            {
                // A row tap only ever checks its box, never unchecks it, so one choice stays
                // selected.
                if (!lightCheckBox.isChecked())
                {
                    lightCheckBox.setChecked(!lightCheckBox.isChecked());
                }
            }
        });

        // Dark theme
        darkRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(final View v)
            {
                if (!darkCheckBox.isChecked()) {
                    darkCheckBox.setChecked(!darkCheckBox.isChecked());
                }
            }
        });

        // Stark theme
        starkRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(final View v)
            {
                if (!starkCheckBox.isChecked()) {
                    starkCheckBox.setChecked(!starkCheckBox.isChecked());
                }
            }
        });

        // A checked box swallows touches so it can't be unchecked directly
        View.OnTouchListener onTouchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Returning true consumes the touch on a checked box so it can't be cleared; an
                // unchecked box returns false and toggles normally.
                return ((CheckBox)view).isChecked();
            }
        };

        lightCheckBox.setOnTouchListener(onTouchListener);
        darkCheckBox.setOnTouchListener(onTouchListener);
        starkCheckBox.setOnTouchListener(onTouchListener);

        lightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Only the box being checked acts; the other boxes becoming unchecked is ignored.
                if (b)
                {
                    setTheme(0);
                    ((SettingsActivity)getActivity()).initLegend();
                }
            }
        });

        darkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if (b)
                {
                    setTheme(1);
                    ((SettingsActivity) getActivity()).initLegend();
                }
            }
        });

        starkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                if (b)
                {
                    setTheme(2);
                    ((SettingsActivity) getActivity()).initLegend();
                }
            }
        });
    }

    public final void show()
    {
        // Reveals the screen that onCreateView left invisible.
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Reapplies the header theme and description-only themes to the rows; visibility is not
     * changed here.
     */
    public final void hideRows()
    {
        ListRowFactory.applyHeaderTheme(headerRow);
        ListRowFactory.applyDescriptionOnlyTheme(lightRow);
        ListRowFactory.applyDescriptionOnlyTheme(darkRow);
        ListRowFactory.applyDescriptionOnlyTheme(starkRow);
    }
}
