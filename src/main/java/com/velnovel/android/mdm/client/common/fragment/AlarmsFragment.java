package com.velnovel.android.mdm.client.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.interfaces.AlertRuleListener;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.wifidata.view.R;

/**
 * Fragment for displaying Custom Data Alarms.
 */
public class AlarmsFragment extends BaseFragment
{
    // Data usage alarms
    private AlertRule alarm1Rule;
    private View alarm1Row;
    private View alarm1DisableRow;
    private AlertRule alarm2Rule;
    private View alarm2Row;
    private View alarm2DisableRow;
    private AlertRule dailyRule;
    private View dailyAlarmRow;
    private View dailyDisableRow;
    
    /**
     * This field is never read in this class.
     */
    private int rowState = 0;
    
    // Data usage alarm callback interface
    private AlertRuleListener callbacks;
    
    // Root view for fragment holding various alarm fields
    private View rootView;
    private Resources resources;
    private Context context;
    private LinearLayout container;
    private View alarmsHeader;
    
    private boolean alarmsEnabled;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.alarms, container, false);
        
        // Get the resources and host activity details
        resources = this.getResources();
        context = getActivity();
        
        // Locate each alarm field
        this.container = (LinearLayout)rootView.findViewById(R.id.root);
        alarmsHeader = ListRowFactory.createHeaderRow(context, R.string.PlansAndAlarms_Mobile_Header_CustomAlarms, inflater);
        
        alarm1Row = ListRowFactory.createSwitchRow(context, R.string.PlansAndAlarms_Custom_Alarm1, inflater);
        alarm2Row = ListRowFactory.createSwitchRow(context, R.string.PlansAndAlarms_Custom_Alarm2, inflater);
        dailyAlarmRow = ListRowFactory.createSwitchRow(context, R.string.PlansAndAlarms_Custom_DailyAlarm, inflater);
        
        alarm1DisableRow = ListRowFactory.createCheckboxRow(context, R.string.PlansAndAlarms_Alarms_Disable, inflater);
        alarm2DisableRow = ListRowFactory.createCheckboxRow(context, R.string.PlansAndAlarms_Alarms_Disable, inflater);
        dailyDisableRow = ListRowFactory.createCheckboxRow(context, R.string.PlansAndAlarms_Alarms_Disable, inflater);
        
        this.container.addView(alarmsHeader);
        this.container.addView(alarm1Row);
        this.container.addView(alarm1DisableRow);
        this.container.addView(alarm2Row);
        this.container.addView(alarm2DisableRow);
        this.container.addView(dailyAlarmRow);
        this.container.addView(dailyDisableRow);
        ListRowFactory.hideDivider(dailyDisableRow);
        
        // At this point alarmsEnabled is still false unless setAlarmsEnabled ran first, so the
        // disable rows start hidden.
        updateDisableRows();
        
        // Bind the various listeners with the alarm fields
        bindRowListeners(alarm1Row, alarm1DisableRow);
        bindRowListeners(alarm2Row, alarm2DisableRow);
        bindRowListeners(dailyAlarmRow, dailyDisableRow);
        
        // Make the root view invisible for now which will be turned on when data is bound
        rootView.setVisibility(View.INVISIBLE);
        
        return rootView;
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // rootView is cleared so that updateDisableRows does nothing while no view exists.
        rootView = null;
    }
    
    private void updateDisableRows()
    {
        // Before onCreateView and after onDestroyView the row fields are null or stale, so the
        // update is skipped.
        if (rootView !=  null)
        {
            int visibility = alarmsEnabled ? View.VISIBLE : View.GONE;
            alarm1DisableRow.setVisibility(visibility);
            alarm2DisableRow.setVisibility(visibility);
            dailyDisableRow.setVisibility(visibility);
        }
    }
    
    
    /**
     * Set whether alarms are enabled and accessible.
     * @param enabled
     *            true to show the disable rows, otherwise false.
     */
    public final void setAlarmsEnabled(final boolean enabled)
    {
        // Only a change in value updates the rows.
        if (alarmsEnabled != enabled)
        {
            alarmsEnabled = enabled;
            updateDisableRows();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        try
        {
            callbacks = (AlertRuleListener) activity;
        }
        catch (ClassCastException e)
        {
            // The cast is rethrown with the activity's name to make the failure easier to trace.
            throw new ClassCastException(activity.toString() + " must implement interface");
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        // Every row is saved on pause, but saveRule writes only rows tagged as edited.
        saveRule(alarm1Rule, alarm1Row, alarm1DisableRow);
        saveRule(alarm2Rule, alarm2Row, alarm2DisableRow);
        saveRule(dailyRule, dailyAlarmRow, dailyDisableRow);
    }
    
    /**
     * Bind data alert rules for each supported alarm.
     * 
     * @param rule1
     *            the data alert rule for the 1st alarm.
     * @param rule2
     *            the data alert rule for the 2nd alarm.
     * @param ruleDaily
     *            the data alert rule for the daily alarm.
     */
    public final void bindRules(AlertRule rule1, AlertRule rule2, AlertRule ruleDaily)
    {
        // The rules must be bound before the fragment pauses; saveRule dereferences the rule of
        // any edited row.
        alarm1Rule = rule1;
        alarm2Rule = rule2;
        dailyRule = ruleDaily;
        
        loadRule(alarm1Rule, alarm1Row, alarm1DisableRow);
        loadRule(alarm2Rule, alarm2Row, alarm2DisableRow);
        loadRule(dailyRule, dailyAlarmRow, dailyDisableRow);
        
        // Make the root view now reveal the data
        rootView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Persist the given rule if its row has been edited.
     * 
     * @param rule
     *            the rule to persist.
     * @param row
     *            the data alarm row view.
     * @param disableRow
     *            the disable data alarm row view.
     */
    private void saveRule(AlertRule rule, View row, View disableRow)
    {
        // A non-null tag marks the row as edited since it was last loaded or saved.
        if (row.getTag() != null)
        {
            EditText editText = (EditText) row.findViewById(R.id.edit_text);
            CheckBox checkBox = (CheckBox) disableRow.findViewById(R.id.checkbox);
            
            // Save user unit selection for a Data Usage Alarm under a unique
            // name to the target alert rule
            SharedPreferences.Editor preferences = getActivity().getPreferences(Activity.MODE_PRIVATE).edit();
            // The chosen unit is stored under a per-rule key so loadRule can show the same unit
            // again.
            preferences.putString(buildPreferenceKey(rule), ((DataFormatter) editText.getTag()).name());
            preferences.commit();
            
            // Persist data alert rule changes
            long limitBytes = 0;
            try
            {
                // Empty or invalid input leaves the limit at 0, which disables the rule.
                limitBytes = DataFormatter.parseBytes(editText.getText().toString(), (DataFormatter) editText.getTag());
            }
            catch (Exception e)
            {
                // An unparsable value leaves the limit at zero
            }
            
            rule.setEnabled(limitBytes > 0 );
            
            rule.setLimitBytes(limitBytes);
            rule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
            // The rule is active when its disable checkbox is checked.
            rule.setActive(checkBox.isChecked());
            
            // Daily reset alarm has its own logic
            if (rule == dailyRule)
            {
                // The daily alarm always uses a one-day interval; the other alarms take the
                // interval of their plan.
                rule.setThreshold(1);
                rule.setInterval(IntervalTypeEnum.Daily);
            }
            else
            {
                rule.setThreshold(rule.getPlanConfig().getIntervalCount());
                rule.setInterval(rule.getPlanConfig().getIntervalType());
            }
            
            callbacks.applyAlertRule(rule);
            
            // The row is marked clean only after the rule has been handed to the callback.
            setRowEditing(row, false);
        }
    }
    
    /**
     * Bind the associated listeners to the data fields for the supplied alarm.
     * 
     * @param row
     *            the data alarm row view.
     * @param disableRow
     *            the disable data alarm row view.
     */
    private void bindRowListeners(final View row, final View disableRow)
    {
        TextView mbTextView = (TextView) row.findViewById(R.id.switch_text_one);
        TextView gbTextView = (TextView) row.findViewById(R.id.switch_text_two);
        final EditText editText = (EditText) row.findViewById(R.id.edit_text);
        final CheckBox checkBox = (CheckBox) disableRow.findViewById(R.id.checkbox);
        
        mbTextView.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                setRowEditing(row, true);
                // The unit is stored in the EditText tag; saveRule reads it back when parsing the
                // typed amount.
                editText.setTag(DataFormatter.Mebibyte);
                highlightUnitSwitch(row, R.id.switch_text_one,R.id.switch_text_two);
            }
        });
        
        gbTextView.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                setRowEditing(row, true);
                editText.setTag(DataFormatter.Gibibyte);
                highlightUnitSwitch(row, R.id.switch_text_two, R.id.switch_text_one);
            }
        });
        
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    editText.clearFocus();
                    
                    handled = true;
                }
                
                return handled;
            }
        });
        
        editText.addTextChangedListener(new TextWatcher()
        {
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Ignore
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Ignore
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
                // Any text change, including setText calls from loadRule, marks the row as edited;
                // loadRule therefore clears the flag again at its end.
                setRowEditing(row, true);
            }
        });
        
        disableRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkBox.setChecked(!checkBox.isChecked()); 
            }
        });
        
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Toggling the checkbox marks the row as edited, so the change is saved on pause.
                setRowEditing(row, true); 
            }
        });
        
        // Setting up the listeners must not leave the row marked as edited.
        setRowEditing(row, false);
    }
    
    /**
     * Set whether or not the row is currently being editing, i.e if its tag is not null.
     * 
     * @param row
     *            the row to notify of editing or stopped editing.
     * @param isEditing
     *            true to indicate the row is being edited, otherwise false.
     */
    private static void setRowEditing(View row, boolean isEditing)
    {
        if (isEditing)
        {
            row.setTag(Boolean.TRUE);
        }
        else
        {
            row.setTag(null);
        }            
    }
    
    /**
     * Load and bind data alarm Rules to the data fields for the supplied alarm.
     * 
     * @param alertRule
     *            the rule to load and associate to the supplied alarm.
     * @param row
     *            the data alarm row view.
     * @param disableRow
     *            the disable data alarm row view.
     */
    private void loadRule(final AlertRule alertRule, final View row, final View disableRow)
    {
        EditText edittext = (EditText) row.findViewById(R.id.edit_text);
        CheckBox checkbox = (CheckBox) disableRow.findViewById(R.id.checkbox);
        
        DataFormatter formatter = null;
        boolean enabled = false;
        long limitBytes = 0;
        
        // A null or disabled rule is shown as an empty field with the unit picked from a zero byte
        // count.
        if (alertRule != null && alertRule.isEnabled())
        {
            // The stored preferences name for the unit type for an Data Usage Alarm.
            String unitKey = buildPreferenceKey(alertRule);
            
            SharedPreferences preferences = getActivity().getPreferences(Activity.MODE_PRIVATE);
            String unitType = preferences.getString(unitKey, null);
            limitBytes = alertRule.getLimitBytes();
            enabled = alertRule.isActive();
            if (unitType != null)
            {
                formatter = DataFormatter.valueOf(unitType);
                // A saved unit larger than the limit would show a fraction, so it is dropped; for
                // example, a 500 MiB limit saved as GiB falls back to MiB.
                if (limitBytes < formatter.getUnitBytes())
                {
                    formatter = null;
                }
            }
        }
        
        checkbox.setChecked(enabled);
        
        // Units below GiB are shown as MiB, anything larger as GiB
        if (formatter == null)
        {
            formatter = DataFormatter.fromBytes(limitBytes);
        }
        // Only two units can be shown, so any unit below GiB becomes MiB and any larger unit
        // becomes GiB.
        if (formatter.ordinal() < DataFormatter.Gibibyte.ordinal())
        {
            highlightUnitSwitch(row, R.id.switch_text_one, R.id.switch_text_two);
            formatter = DataFormatter.Mebibyte;
        }
        else
        {
            highlightUnitSwitch(row, R.id.switch_text_two, R.id.switch_text_one);
            formatter = DataFormatter.Gibibyte;
        }
        
        
        edittext.setTag(formatter);
        // A zero limit leaves the field empty instead of showing 0.
        if (limitBytes > 0)
        {
            edittext.setText(DataFormatter.format(getActivity(), limitBytes, formatter, false));
        }
        else
        {
            edittext.setText("");
        }
        
        // setText above fired the text watcher, so the edited flag is cleared here.
        setRowEditing(row, false);
    }
    
    /**
     * Derive and returns the preference key name used to save then retrieve the data formatter used for dataUsage
     * @see DataFormatter
     */
    private static String buildPreferenceKey(AlertRule rule)
    {
        // The key looks like "UnitType/<category key>/<plan type>/<rule id>", so each rule of each
        // plan keeps its own unit.
        return String.format("%s/%s", "UnitType",
                String.format("%s/%s/%s",
                        rule.getPlanConfig().getUsageCategory().name(), rule.getPlanConfig().getPlanMode().name(), rule.getRuleId()));
    }
    
    
    private void highlightUnitSwitch(View parent, int selected, int deSelected)
    {
        TextView lblSelected = (TextView)parent.findViewById(selected);
        TextView lblDeSelected = (TextView)parent.findViewById(deSelected);
        
        lblDeSelected.setTextColor(getThemeColor(R.attr.text_auxiliary));
        lblSelected.setTextColor(getThemeColor(R.attr.button_text_highlighted));
        lblDeSelected.setBackgroundColor(getThemeColor(R.attr.transparent));
        lblSelected.setBackgroundColor(getThemeColor(R.attr.button_background_highlighted));
    }
}
