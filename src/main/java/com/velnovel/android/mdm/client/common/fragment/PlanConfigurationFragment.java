package com.velnovel.android.mdm.client.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.client.common.interfaces.PlanSettingsListener;
import com.velnovel.android.mdm.client.common.view.AutoSizeTextView;
import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.velnovel.android.mdm.client.common.view2.LocalizedDateFormat;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.wifidata.view.R;

import java.text.Format;
import java.util.Calendar;
import java.util.Date;

/**
 * Our user should be able to specify their plan details, such as:
 * --plan type                  ( pre-paid, recurring )
 * --plan start date      ( the next cycle )
 * --plan interval:       ( the duration of a recurring cycle )
 * --data limit           ( amount of data allowed by plan )
 */
public class PlanConfigurationFragment extends BaseFragment

{

    /**
     * The format to use for displaying the start hour.
     */
    private Format hourFormat = LocalizedDateFormat.getDateFormat("h");

    View rootView;
    DataFormatter limitUnit = null;
    DataFormatter dataUsedUnit = null;
    /**
     * Indicates that the user changed the plan configuration.
     */
    boolean modified = false;
    PlanConfig planConfig;
    PlanSettingsListener callbacks;
    long usageOffset;
    /**
     * The last data limit entered, in bytes.
     */
    long limitBytes = 0;

    // Reflects the text from the edit text fields.
    TextView limitEditText;
    TextView dataUsedEditText;
    private int startHour = -1;
    private Resources resources;
    private Context context;
    /**
     * The interval type chosen from the interval list.
     */
    private IntervalTypeEnum intervalType = IntervalTypeEnum.Monthly;

    /**
     * An integer count of the interval's unit, such as "30" days.
     */
    private int intervalCount = 1;

    /**
     * Index into the interval labels for the current plan interval.
     */
    int intervalIndex = 3;

    /**
     * Text watchers act only while this is true. Set once the views show the current plan;
     * cleared while text is changed from code.
     */
    boolean textWatchersEnabled = false;

    /**
     * Removes trailing non-digit characters from the view's text.
     */
    static void trimTrailingNonDigits(TextView view) {
        // Drops trailing non-digits, so "12." becomes "12" and "MB" becomes empty. Empty text
        // stays as it is. setText is only called when something was removed, so text watchers do
        // not fire for unchanged text.
        CharSequence text = view.getText();
        int length = text.length();
        boolean trimmed = false;
        while (length > 0 && !Character.isDigit(text.charAt(length - 1))) {
            length--;
            trimmed = true;
        }
        if (trimmed) {
            view.setText(text.subSequence(0, length));
        }
    }

    /**
     * Reads the limit fields into the plan. A positive value is raised to at least 1 MiB before it
     * is kept in limitBytes, so 300000 bytes becomes 1048576. Zero and -1 (unlimited) pass through
     * unchanged and leave limitBytes alone.
     */
    static void applyLimit(PlanConfigurationFragment fragment) {
        // Get the current value from the edit fields.
        long bytes = fragment.getLimitValue();
        if (bytes > 0) {
            // Set a larger minimum value, this helps ensure that changing units results in less
            // significant figures.
            bytes = Math.max(1024 * 1024, bytes);
            fragment.limitBytes = bytes;
        }

        // Update the modified flag.
        fragment.modified = true;

        // Update the current plan configuration limit.
        fragment.planConfig.setBytesUsed(bytes);

        // Validate limit field, can indicate an error from invalid units.
        fragment.validateLimit();
    }

    /**
     * Stores the entered data used minus usageOffset, then moves the start date to now. With 500
     * MiB entered and an offset of 200 MiB, 300 MiB is stored. Text that does not parse makes
     * getDataUsedValue return usageOffset, so 0 is stored.
     */
    static void applyDataUsed(PlanConfigurationFragment fragment) {
        long dataUsed = fragment.getDataUsedValue();
        fragment.modified = true;
        fragment.planConfig.setBytesAllowed(dataUsed - fragment.usageOffset);
        fragment.planConfig.setStartDate(new Date());
    }

    /**
     * Marks the plan modified and always returns true.
     */
    static boolean markModified(PlanConfigurationFragment fragment) {
        fragment.modified = true;
        return true;
    }

    /**
     * Needs an attached activity, because getActivity() supplies the input method service.
     */
    static void hideKeyboard(PlanConfigurationFragment fragment) {
        // Hide the soft keyboard.
        ((InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(fragment.rootView.getWindowToken(), 0);
    }

    /**
     * Switches to a pre-paid plan counted in days. The count is kept at 1 or more, so an empty
     * field stores 1. validateInterval still flags that field, because a non-recurring plan with 0
     * entered days is invalid.
     */
    static void switchToPrePaid(PlanConfigurationFragment fragment) {
        fragment.planConfig.setIntervalCount(Math.max(1, fragment.getDurationDays()));
        fragment.planConfig.setIntervalType(IntervalTypeEnum.Daily);
        fragment.planConfig.setRecurring(false);
        fragment.modified = true;
        fragment.callbacks.refreshPlans();
        fragment.validateInterval();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for onViewCreated, which inflates every row with this inflater.
        this.inflater = inflater;
        // Inflate the fragment.
        rootView = this.inflater.inflate(R.layout.plans, null);
        // Hide the form fields until a plan has been applied to the configuration.
        rootView.setVisibility(View.INVISIBLE);

        // The root stays invisible until the first updateViews call with a plan.
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resolve resources.
        resources = this.getResources();
        this.context = this.getActivity();

        // Resolve preference store.
        prefs = this.getActivity().getPreferences(0);

        // One editor serves every preference write in this fragment, and each write is committed
        // on the spot.
        prefsEditor = prefs.edit();

        // Get data limit units preference.
        String unitName = this.prefs.getString(getUnitPreferenceKey(), null);
        // Any stored unit other than Gibibyte falls back to Mebibyte. valueOf throws for a name
        // that is not a DataFormatter constant.
        if (null != unitName) {
            this.limitUnit = DataFormatter.valueOf(unitName);
            if (this.limitUnit != DataFormatter.Gibibyte) {
                // Avoid displaying invalid data limit unit preferences.
                this.limitUnit = DataFormatter.Mebibyte;
            }
        }

        // Resolve group containers and views.
        containerOne = (LinearLayout) this.rootView.findViewById(R.id.plan_container_one);
        containerTwo = (LinearLayout) this.rootView.findViewById(R.id.plan_container_two);

        Context context = this.context;
        View view1 = this.inflater.inflate(R.layout.plans_row_switch, null);

        // Resolve the child views.
        LinearLayout button = (LinearLayout) view1.findViewById(R.id.button);
        LinearLayout button1 = (LinearLayout) view1.findViewById(R.id.button2);
        AutoSizeTextView autoSizeTextView = (AutoSizeTextView) view1.findViewById(R.id.description);
        AutoSizeTextView autoSizeTextView1 = (AutoSizeTextView) view1.findViewById(R.id.switch_text_one);
        AutoSizeTextView autoSizeTextView2 = (AutoSizeTextView) view1.findViewById(R.id.switch_text_two);
        View view2 = view1.findViewById(R.id.line_break);

        autoSizeTextView1.setText(context.getResources().getString(R.string.PlanConfigScreen_Type_Title_PrePaid));
        autoSizeTextView2.setText(context.getResources().getString(R.string.PlanConfigScreen_Type_Title_Recurring));
        autoSizeTextView.setText(context.getResources().getString(R.string.PlansAndAlarms_PlanType));
        view2.setBackgroundColor(ListRowFactory.resolveThemeColor(context, R.attr.divider_line));

        ((GradientDrawable) button.getBackground()).setStroke(1, ListRowFactory.resolveThemeColor(context, R.attr.button_border));
        ((GradientDrawable) button1.getBackground()).setStroke(1, ListRowFactory.resolveThemeColor(context, R.attr.button_border));


        // Resolve rows.
        this.switchRow = view1;
        this.prePaidToggle = (TextView) this.switchRow.findViewById(R.id.switch_text_one);
        this.recurringToggle = (TextView) this.switchRow.findViewById(R.id.switch_text_two);
        this.planDetailsHeader = ListRowFactory.createHeaderRow(this.context, R.string.PlanConfigScreen_Header_PlanDetails, this.inflater);
        this.intervalRow = ListRowFactory.createButtonRow(this.context, R.string.PlanConfigScreen_Interval_Recurring, this.inflater);
        intervalDescription = (TextView) this.intervalRow.findViewById(R.id.description);
        this.intervalButton = (TextView) this.intervalRow.findViewById(R.id.button_text);
        this.intervalButton.setLongClickable(false);
        intervalButton.setTextColor(getThemeColor(R.attr.text_color));
        this.durationEditText = (EditText) this.intervalRow.findViewById(R.id.edit_text);
        this.durationEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.durationEditText.setHint(resources.getString(R.string.PlanConfigScreen_DurationInDaysPlaceholder));
        // The duration field takes at most 3 digits, which caps it at 999 days.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(3)};
        this.durationEditText.setFilters(filters);

        this.startDateRow = ListRowFactory.createButtonRow(this.context, R.string.PlanConfigScreen_PlanStartDate, this.inflater);
        this.startDateButton = (TextView) this.startDateRow.findViewById(R.id.button_text);
        this.startDateButton.setLongClickable(false);
        this.startDateButton.setHint(resources.getString(R.string.PlanConfigScreen_PlanStartDate_Button));
        this.startDateDescription = (TextView) this.startDateRow.findViewById(R.id.description);
        this.dataLimitHeader = ListRowFactory.createHeaderRow(this.context, R.string.PlanConfigScreen_Header_DataLimit, this.inflater);
        this.unlimitedRow = ListRowFactory.createCheckboxRow(this.context, R.string.PlanConfigScreen_Toggle_UnlimitedData, this.inflater);
        this.unlimitedDescription = (TextView) this.unlimitedRow.findViewById(R.id.description);
        this.unlimitedCheckBox = (CheckBox) this.unlimitedRow.findViewById(R.id.checkbox);
        this.limitRow = ListRowFactory.createSwitchRow(this.context, R.string.PlanConfigScreen_Limit, this.inflater);
        this.limitDescription = (TextView) this.limitRow.findViewById(R.id.description);
        this.limitEditText = (TextView) this.limitRow.findViewById(R.id.edit_text);
        limitEditText.setTextColor(getThemeColor(R.attr.text_color));
        limitEditText.setHint(resources.getString(R.string.PlanConfigScreen_Amount_Button));
        this.limitMebibyteToggle = (TextView) this.limitRow.findViewById(R.id.switch_text_one);
        this.limitGibibyteToggle = (TextView) this.limitRow.findViewById(R.id.switch_text_two);
        // These tags are read back by limitToggleListener to pick the new unit.
        this.limitMebibyteToggle.setTag(DataFormatter.Mebibyte);
        this.limitGibibyteToggle.setTag(DataFormatter.Gibibyte);
        this.dataUsedRow = ListRowFactory.createSwitchRow(this.context, R.string.PlanConfigScreen_Header_DataUsed, this.inflater);
        this.dataUsedEditText = (TextView) this.dataUsedRow.findViewById(R.id.edit_text);
        dataUsedEditText.setTextColor(getThemeColor(R.attr.text_color));
        dataUsedEditText.setHint(resources.getString(R.string.PlanConfigScreen_Amount_Button));
        this.dataUsedMebibyteToggle = (TextView) this.dataUsedRow.findViewById(R.id.switch_text_one);
        this.dataUsedGibibyteToggle = (TextView) this.dataUsedRow.findViewById(R.id.switch_text_two);
        this.dataUsedMebibyteToggle.setTag(DataFormatter.Mebibyte);
        this.dataUsedGibibyteToggle.setTag(DataFormatter.Gibibyte);
        (this.dataUsedRow.findViewById(R.id.data_used_container)).setVisibility(View.VISIBLE);
        this.dataUsedNote = (TextView) this.dataUsedRow.findViewById(R.id.text_description_two);
        this.dataUsedNote.setVisibility(View.VISIBLE);
        this.advancedHeader = ListRowFactory.createHeaderRow(this.context, R.string.Settings_Header_Advanced, this.inflater);
        this.startHourRow = ListRowFactory.createButtonRow(this.context, R.string.PlanConfigScreen_SelectPlanHourOffset, this.inflater);
        this.startHourButton = (TextView) this.startHourRow.findViewById(R.id.button_text);
        this.startHourButton.setLongClickable(false);
        this.startHourButton.setHint(resources.getString(R.string.PlanConfigScreen_PlanStartHour_Button));
        Context context1 = this.context;
        View view3 = this.inflater.inflate(R.layout.plans_single_button, null);
        TextView textView = (TextView) view3.findViewById(R.id.button_text);
        textView.setTextColor(ListRowFactory.resolveThemeColor(context1, R.attr.button_clear_plan));
        textView.setText(context1.getResources().getString(R.string.PlanConfigScreen_Button_ClearPlan));
        this.clearPlanRow = view3;
        this.clearPlanButton = (TextView) this.clearPlanRow.findViewById(R.id.button_text);

        // Attach rows to containers, and containers to the view hierarchy.
        this.containerOne.addView(this.planDetailsHeader);
        this.containerOne.addView(this.switchRow);
        this.containerOne.addView(this.intervalRow);
        this.containerOne.addView(this.startDateRow);
        this.containerTwo.addView(this.dataLimitHeader);
        this.containerTwo.addView(this.unlimitedRow);
        this.containerTwo.addView(this.limitRow);
        this.containerTwo.addView(this.dataUsedRow);
        this.containerTwo.addView(this.advancedHeader);
        this.containerTwo.addView(this.startHourRow);
        this.containerTwo.addView(this.clearPlanRow);

        ListRowFactory.hideDivider(this.clearPlanRow);
        // Wire action listeners to views.
        prePaidToggle.setOnClickListener(new PrePaidToggleListener(this));
        recurringToggle.setOnClickListener(new RecurringToggleListener(this));
        intervalButton.setOnClickListener(new IntervalClickListener(this));
        durationEditText.setOnEditorActionListener(new DurationEditorListener(this));
        durationEditText.addTextChangedListener(new DurationWatcher(this));
        startDateButton.setOnClickListener(new StartDateClickListener(this));
        startHourButton.setOnClickListener(new StartHourClickListener(this));

        // The unlimited checkbox shares this listener but has no tag, so unit is null there.
        // limitUnit is kept, while the limit is still reapplied and the views redrawn. When
        // limitUnit is itself null, a checkbox click does nothing here.
        View.OnClickListener limitToggleListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Resolve the selected units.
                DataFormatter unit = (DataFormatter) view.getTag();

                // Make sure that the unit is actually changing
                if (limitUnit != unit) {
                    if (null != unit) {
                        limitUnit = unit;
                    }

                    // Must run before updateLimitViews, which reads the limit back from
                    // planConfig.
                    PlanConfigurationFragment.applyLimit(PlanConfigurationFragment.this);

                    // Update the limit views to show the new units and the current value.
                    updateLimitViews();
                }
            }
        };

        View.OnClickListener dataUsedToggleListener = new DataUsedUnitListener(this);

        unlimitedRow.setOnClickListener(new UnlimitedRowListener(this));
        unlimitedCheckBox.setOnClickListener(limitToggleListener);
        limitMebibyteToggle.setOnClickListener(limitToggleListener);
        limitGibibyteToggle.setOnClickListener(limitToggleListener);
        dataUsedMebibyteToggle.setOnClickListener(dataUsedToggleListener);
        dataUsedGibibyteToggle.setOnClickListener(dataUsedToggleListener);
        limitEditText.addTextChangedListener(new LimitWatcher(this));
        dataUsedEditText.addTextChangedListener(new DataUsedWatcher(this));
        limitEditText.setOnEditorActionListener(new LimitEditorListener(this));
        limitEditText.setOnFocusChangeListener(new LimitFocusListener(this));
        dataUsedEditText.setOnFocusChangeListener(new DataUsedFocusListener(this));
        dataUsedEditText.setOnEditorActionListener(new DataUsedEditorListener(this));
        clearPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Ask the activity to clear the current plans.
                callbacks.clearPlans();
            }
        });
    }

    /**
     * Does nothing until a plan is set. Every update helper dereferences planConfig.
     */
    private void updateViews() {
        if (null != planConfig) {
            updateIntervalButtons();
            updateIntervalLabel();
            if (planConfig.isActive()) {
                durationEditText.setText(String.valueOf(this.planConfig.getIntervalCount()));
            } else {
                durationEditText.setText("");
            }
            updateStartDateViews();
            updateLimitViews();
            updateDataUsedViews();
            // On the first sync, mark the plan active and show the form.
            if (!textWatchersEnabled) {
                textWatchersEnabled = true;
                planConfig.setActive(true);
                rootView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Get a reference to the listener.
        callbacks = (PlanSettingsListener) activity;
        // The activity must implement PlanSettingsListener, or the cast throws ClassCastException.
        // updateIntervalLabel reads indexes 0 to 3 of these labels, so there must be at least
        // four.
        this.intervalLabels = callbacks.getItems();
    }

    /**
     * Clears the current plan and the limit unit preference.
     */
    public final void clearPlan() {
        // Clearing the flag makes the following updateViews mark the plan active again and show
        // the form. planConfig must be non-null here.
        textWatchersEnabled = false;
        // Clear the current configuration
        planConfig.setActive(false);
        // Clear the limit unit preference settings.
        limitUnit = null;
        prefsEditor.remove(getUnitPreferenceKey());
        prefsEditor.commit();
        // Attach the current config to the views for data entry
        updateViews();

    }

    public final void setPlanConfig(PlanConfig planConfig) {
        // Passing the same instance again is ignored. The views are only rebound for a different
        // object or null.
        if (this.planConfig != planConfig) {
            // Store plan configuration.
            this.planConfig = planConfig;

            // Update the state of the fields depending on whether a plan is active.
            hasActivePlan = (null != this.planConfig) && this.planConfig.isActive();

            if (hasActivePlan) {
                // Split out the start hour if present
                Calendar cal = Calendar.getInstance();
                // The start hour is taken from the plan's end date, which is where
                // applyStartDateAndHour stores the chosen start.
                cal.setTime(this.planConfig.getEndDate());
                startHour = cal.get(Calendar.HOUR_OF_DAY);

                // Track the limit changes independent of the plan specification configuration.
                if ((limitBytes = this.planConfig.getBytesUsed()) < 0) {
                    limitBytes = 0;
                }
            } else {
                startHour = -1;
                limitBytes = 0;
            }

            // Attach the current config to the views for data entry
            updateViews();
        }
    }

    /**
     * Sets the specified plan configuration to use the specified start date and data usage.
     *
     * @param startDate the date for the start date field and to mark as the last date used to calculate usage.
     * @param dataUsed  the data used in bytes, kept as the usage offset.
     */
    public final void applyStartDate(Date startDate, long dataUsed) {
        if (null != planConfig) {
            // The caller's textWatchersEnabled value is saved and restored around the "0" setText.
            // The flag is cleared while the text is changed from code.
            boolean watchersEnabled = textWatchersEnabled;
            modified = true;

            // Stored negated, so 200 MiB already used becomes -200 MiB.
            planConfig.setBytesAllowed(-dataUsed);
            planConfig.setStartDate(startDate);
            planConfig.setEndDate(startDate);

            // Update the view fields to reflect the new start date.
            updateStartDateViews();

            // Update the offset of existing used data.
            usageOffset = dataUsed;

            textWatchersEnabled = false;
            dataUsedEditText.setText("0");
            textWatchersEnabled = watchersEnabled;
        }
    }

    /**
     * Update the amount of existing data.&nbsp;This is used to update when the backing data changes to reflect what
     * might already exist for the start date set in this fragment.
     */
    public final void setUsageOffset(long usageOffset) {
        // Redraws only when the offset actually changes and a plan is set.
        if (this.usageOffset != usageOffset) {
            this.usageOffset = usageOffset;
            if (null != planConfig) {
                updateDataUsedViews();
            }

        }
    }

    /**
     * @return true if the current data is valid, in which case the limit unit preference is stored.
     */
    public final boolean saveSettings() {
        // An unmodified plan is never validated and always counts as saved.
        boolean saved = true;

        // Validate only when plan has changed
        if (modified) {
            // Validate fields and apply changes.
            showValidation = true;
            // All three validators run without short-circuiting, so every invalid field gets its
            // error colour at once.
            if (!validateLimit()) {
                saved = false;
            }
            if (!validateStartDate()) {
                saved = false;
            }
            if (!validateInterval()) {
                saved = false;
            }
        }

        // Do not save when there is a data entry error
        if (saved) {
            // Commit the user applied plan unit preference, if any.
            if (null != prefsEditor) {
                // A Gibibyte unit with a limit under 1 GiB, such as 512 MiB, removes the
                // preference instead of saving it. A null unit leaves the preference untouched.
                if ((limitUnit == DataFormatter.Gibibyte) && (getLimitValue() < DataFormatter.Gibibyte.getUnitBytes())) {
                    // Clear the pref to leave its value 'unset'
                    prefsEditor.remove(getUnitPreferenceKey());
                } else if (null != limitUnit) {
                    // Save the units so it loads the same next time.
                    prefsEditor.putString(getUnitPreferenceKey(), limitUnit.name());
                }
                prefsEditor.commit();
            }
        }

        return saved;
    }

    /**
     * Only 0 (empty or unparseable) is invalid. -1 means unlimited, which is valid and shown in
     * disabled colours.
     */
    final boolean validateLimit() {
        boolean valid = true;
        long bytes = getLimitValue();
        boolean unlimited = bytes < 0L;
        if (bytes == 0L) {
            valid = false;
        }
        getThemeColor(R.attr.text_hint);
        int fieldColor;
        int descriptionColor;
        if (showValidation && !valid) {
            fieldColor = getThemeColor(R.attr.data_overage);
            descriptionColor = fieldColor;
        } else {
            descriptionColor = getThemeColor(R.attr.text_color);
            if (unlimited) {
                fieldColor = getThemeColor(R.attr.text_disabled);
                limitEditText.setHintTextColor(resources.getColorStateList(R.color.text_hint_selector_disabled));
            } else {
                limitEditText.setHintTextColor(resources.getColorStateList(R.color.text_hint_selector));
                fieldColor = descriptionColor;
            }
        }
        unlimitedDescription.setTextColor(descriptionColor);
        limitDescription.setTextColor(fieldColor);
        limitEditText.setTextColor(fieldColor);
        return valid;
    }

    private boolean validateStartDate() {
        boolean valid = startDateButton.getText().length() > 0;
        if (showValidation && !valid) {
            startDateDescription.setTextColor(getThemeColor(R.attr.data_overage));
        } else {
            startDateDescription.setTextColor(getThemeColor(R.attr.text_color));
        }
        return valid;
    }

    final boolean validateInterval() {
        boolean valid;
        // A recurring plan is always valid. A pre-paid plan needs a positive day count.
        if (getDurationDays() <= 0 && !planConfig.isRecurring()) {
            valid = false;
        } else {
            valid = true;
        }
        if (showValidation && !valid) {
            intervalDescription.setTextColor(getThemeColor(R.attr.data_overage));
        } else {
            intervalDescription.setTextColor(getThemeColor(R.attr.text_color));
        }
        return valid;
    }

    /**
     * Applies the recurring interval at the given index of the interval labels.
     */
    public final void selectInterval(int index) {
        // Index 0 is 1 day, 1 is 1 week, 2 is 30 days, and any other index is 1 month.
        // updateIntervalLabel maps plans back to these same indexes.
        intervalType = IntervalTypeEnum.Monthly;
        intervalCount = 1;
        switch (index) {
            case 0:
                intervalType = IntervalTypeEnum.Daily;
                break;
            case 1:
                intervalType = IntervalTypeEnum.Weekly;
                break;
            case 2:
                intervalType = IntervalTypeEnum.Daily;
                intervalCount = 30;
                break;
            default:
                break;
        }
        applyInterval();
        updateIntervalLabel();
    }

    public final void setStartDay(Calendar calendar) {
        applyStartDateAndHour(calendar.getTime(), startHour);
    }

    public final void setStartHour(int hour) {
        // Requires a plan with an end date set.
        applyStartDateAndHour(planConfig.getEndDate(), hour);
    }

    private void applyStartDateAndHour(Date date, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The hour is reduced into the range 0 to 23, so 25 becomes 1 and -1 becomes 0. The raw
        // value is still stored in startHour, so -1 keeps the hour button empty.
        cal.set(Calendar.HOUR_OF_DAY, Math.max(0, hour % 24));
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        this.startHour = hour;
        modified = true;
        planConfig.setEndDate(cal.getTime());
        updateStartDateViews();
    }

    /**
     * @return -1 for unlimited data, otherwise the entered limit in bytes, or 0 if none.
     */
    final long getLimitValue() {
        long bytes = 0L;
        if (unlimitedCheckBox.isChecked()) {
            bytes = -1L;
        } else {
            try {
                // Decimal commas are normalised first. A negative parse result is raised to 0.
                bytes = Math.max(0L, DataFormatter.parse(getNormalizedText(limitEditText), limitUnit));
            } catch (NumberFormatException e) {
                // Not a number: treated as no limit entered.
            }
        }
        return bytes;
    }

    final int getDurationDays() {
        try {
            // Zero, negative and unparseable input all return 0.
            int days = Integer.parseInt(durationEditText.getText().toString());
            if (days > 0) {
                return days;
            }
        } catch (NumberFormatException e) {
            // Not a number: treated as no duration entered.
        }
        return 0;
    }

    final void applyInterval() {
        planConfig.setIntervalType(intervalType);
        planConfig.setIntervalCount(intervalCount);
        planConfig.setRecurring(true);
        modified = true;
        callbacks.refreshPlans();
        validateInterval();
    }

    public final boolean isModified() {
        return modified;
    }

    public final void setModified(boolean modified) {
        this.modified = modified;
    }

    final long getDataUsedValue() {
        long bytes;
        try {
            bytes = DataFormatter.parse(getNormalizedText(dataUsedEditText), dataUsedUnit);
        } catch (NumberFormatException e) {
            // Unparseable text falls back to the current offset.
            bytes = usageOffset;
        }
        return bytes;
    }

    /**
     * Returns the view's text with decimal commas replaced by points.
     */
    private static String getNormalizedText(TextView view) {
        return view.getText().toString().replace(",", ".");
    }

    final void updateIntervalButtons() {
        boolean recurring = planConfig.isRecurring();
        TextView selected = prePaidToggle;
        TextView other = recurringToggle;
        if (recurring) {
            intervalDescription.setText(resources.getString(R.string.PlanConfigScreen_Interval_Recurring));
            other = prePaidToggle;
            selected = recurringToggle;
        } else {
            intervalDescription.setText(resources.getString(R.string.PlanConfigScreen_Interval_PrePaid));
        }
        other.setTextColor(getThemeColor(R.attr.text_auxiliary));
        other.setBackgroundColor(getThemeColor(R.attr.transparent));
        selected.setTextColor(getThemeColor(R.attr.button_text_highlighted));
        selected.setBackgroundColor(getThemeColor(R.attr.button_background_highlighted));
        intervalButton.setVisibility(recurring ? View.VISIBLE : View.GONE);
        durationEditText.setVisibility(!recurring ? View.VISIBLE : View.GONE);
    }

    private void updateIntervalLabel() {
        // Index 3, the monthly label, is the default for inactive plans, pre-paid plans and any
        // interval not in the list.
        intervalIndex = 3;
        if (planConfig.isActive() && planConfig.isRecurring()) {
            if (planConfig.getIntervalType() == IntervalTypeEnum.Daily && planConfig.getIntervalCount() == 1) {
                intervalIndex = 0;
            } else if (planConfig.getIntervalType() == IntervalTypeEnum.Weekly && planConfig.getIntervalCount() == 1) {
                intervalIndex = 1;
            } else if (planConfig.getIntervalType() == IntervalTypeEnum.Daily && planConfig.getIntervalCount() == 30) {
                intervalIndex = 2;
            }
        }
        intervalButton.setText(intervalLabels[intervalIndex]);
    }

    private void updateStartDateViews() {
        if (planConfig.isActive()) {
            startDateButton.setText(dateFormat.format(planConfig.getEndDate()));
            // The hour is written only once it has been chosen or was already shown.
            if (startHourButton.getText().length() > 0 || startHour >= 0) {
                startHourButton.setText(hourFormat.format(planConfig.getEndDate()));
            }
        } else {
            startDateButton.setText("");
            startHourButton.setText("");
        }
        validateStartDate();
    }

    final void updateLimitViews() {
        long bytes = 0L;
        if (planConfig.isActive()) {
            bytes = planConfig.getBytesUsed();
        }
        // Only -1 checks the unlimited box. An inactive plan shows 0.
        unlimitedCheckBox.setChecked(bytes == -1L);
        limitUnit = bindUnitViews(limitEditText, limitMebibyteToggle, limitGibibyteToggle, bytes, limitUnit, false);
        validateLimit();
    }

    final void updateDataUsedViews() {
        // The shown total is the offset plus calculated usage, floored at 0. With no active plan
        // and no usage, a null value view is passed, so only the toggles are updated.
        long used = planConfig.getAllowanceForDate(null);
        long total = Math.max(0L, usageOffset + used);
        dataUsedUnit = bindUnitViews(hasActivePlan || used != 0L ? dataUsedEditText : null,
                dataUsedMebibyteToggle, dataUsedGibibyteToggle, total, dataUsedUnit, true);
    }

    /**
     * Shows the byte count in the value view and highlights the toggle of the unit used.
     *
     * @return the unit shown
     */
    private DataFormatter bindUnitViews(TextView valueView, TextView mebibyteToggle, TextView gibibyteToggle, long bytes,
            DataFormatter unit, boolean showZero) {
        boolean enabled;
        if (bytes >= 0L) {
            enabled = true;
        } else {
            enabled = false;
        }
        // The unit is recomputed when it is null or the byte count is positive. Zero or a
        // negative count keeps the caller's unit. Any unit below GiB is shown as MiB.
        if (unit == null) {
            unit = DataFormatter.forBytes(bytes);
        } else if (bytes > 0L) {
            unit = DataFormatter.forBytes(bytes);
        }
        DataFormatter shownUnit;
        TextView selected = mebibyteToggle;
        TextView other = gibibyteToggle;
        if (unit.getUnitBytes() < DataFormatter.Gibibyte.getUnitBytes()) {
            shownUnit = DataFormatter.Mebibyte;
        } else {
            shownUnit = DataFormatter.Gibibyte;
            selected = gibibyteToggle;
            other = mebibyteToggle;
        }
        if (valueView != null) {
            setUnitViewEnabled(valueView, enabled);
            valueView.setTextColor(getThemeColor(enabled ? R.attr.text_color : R.attr.disabled));
            // A positive value is always written and zero only when showZero is set. A negative
            // value leaves the text as it is.
            if (bytes > 0L || bytes == 0L && showZero) {
                // The flag is cleared while setText runs and then restored, marking the change as
                // made from code.
                boolean watchersEnabled = textWatchersEnabled;
                textWatchersEnabled = false;
                valueView.setText(DataFormatter.format(getActivity(), bytes, shownUnit, false));
                textWatchersEnabled = watchersEnabled;
            }
        }
        selected.setTextColor(getThemeColor(R.attr.button_text_highlighted));
        other.setBackgroundColor(getThemeColor(R.attr.transparent));
        if (bytes < 0L) {
            selected.setBackgroundColor(getThemeColor(R.attr.disabled));
            other.setTextColor(getThemeColor(R.attr.disabled));
        } else {
            selected.setBackgroundColor(getThemeColor(R.attr.button_background_highlighted));
            other.setTextColor(getThemeColor(R.attr.text_auxiliary));
        }
        setUnitViewEnabled(selected, enabled);
        setUnitViewEnabled(other, enabled);
        return shownUnit;
    }

    private void setUnitViewEnabled(TextView view, boolean enabled) {
        int borderAttr = enabled ? R.attr.button_border : R.attr.disabled;
        ViewParent parent = view.getParent();
        view.setEnabled(enabled);
        // The border colour is drawn on the parent's background, and only when that background is
        // a GradientDrawable.
        if (parent instanceof LinearLayout) {
            Drawable background = ((LinearLayout) parent).getBackground();
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setStroke(1, getThemeColor(borderAttr));
            }
        }
    }

    private String getUnitPreferenceKey() {
        // The key differs per plan mode. Without callbacks, the literal with "%s" is used as the
        // key.
        return callbacks == null
                ? "Limit Unit Preference %s"
                : String.format("Limit Unit Preference %s", callbacks.getPlanMode().name());
    }

    // Activity preferences, holding the limit unit preference.
    private SharedPreferences prefs;
    // One column with two groups.
    private LinearLayout containerOne;
    private LinearLayout containerTwo;

    // Views for plan type and interval configuration.
    private TextView prePaidToggle;
    private TextView recurringToggle;
    EditText durationEditText;
    private TextView intervalButton;
    private TextView unlimitedDescription;
    CheckBox unlimitedCheckBox;
    private TextView limitDescription;
    private TextView limitMebibyteToggle;
    private TextView limitGibibyteToggle;
    private TextView dataUsedNote;
    private TextView dataUsedMebibyteToggle;
    private TextView dataUsedGibibyteToggle;
    private TextView clearPlanButton;
    private String[] intervalLabels;
    private TextView intervalDescription;
    private TextView startDateButton;
    private TextView startDateDescription;
    private TextView startHourButton;
    private LayoutInflater inflater;
    private View switchRow;
    private View planDetailsHeader;
    private View intervalRow;
    private View startDateRow;
    private View dataLimitHeader;
    private View unlimitedRow;
    private View limitRow;
    private View dataUsedRow;
    private View advancedHeader;
    private View startHourRow;
    private View clearPlanRow;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Format used for binding date to the start date button label.
     */
    private Format dateFormat = LocalizedDateFormat.getDateFormat("MMMdyyyy");
    /**
     * Whether validation errors are shown in error colours.
     */
    private boolean showValidation;
    private boolean hasActivePlan;
}
