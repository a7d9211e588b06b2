/*
 * Shows a warning-colored alert for a triggered usage rule, taking the TriggeredAlert from the
 * fragment arguments that newInstance fills. onCreateDialog derives the rule id, daily flag, plan
 * mode and formatted byte limit, then fills the inherited heading, description and two buttons.
 * Adjust and OK report to the host through showFragment and hideFragment, each with the same
 * bundle holding the alert and plan mode.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.mdm.client.common.view2.ListRowFactory;
import com.velnovel.android.mdm.common.sdk.entities.AlertRule;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.wifidata.view.R;

/**
 * Represents a Custom Alert Dialog for Triggered Alerts.
 */
public final class AlarmDialog extends CustomAlertDialog
{
    private boolean                daily;
    private PlanModeTypeEnum        planMode;
    private int                    ruleId;
    private String                ruleValue;
    private TriggeredAlert        alert;

    /**
     * Instantiate a new {@code AlarmDialog}.
     * @param alert The triggered alert to display in this {@code AlarmDialog}.
     */
    public static AlarmDialog newInstance(TriggeredAlert alert)
    {
    	AlarmDialog frag = new AlarmDialog();
    	Bundle args = new Bundle();
        // Same key that buildBundle uses to hand the alert back to the host.
        args.putParcelable("BundledTriggerAlert", alert);
        frag.setArguments(args);
    	return frag;
    }

    /**
	 * Use {@code newInstance} to instantiate.
	 */
    public AlarmDialog()
    {
    	super(DialogType.AlarmDialog);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
        // Must run first, because the parent sets resources and looks up the views that every
        // setter below writes to.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        // The arguments are kept across recreation, so the alert is always read from them.
        Bundle args = getArguments();
        alert = args.getParcelable("BundledTriggerAlert");
        AlertRule rule = alert.getRule();
        
        this.ruleId    = rule.getRuleId();
        this.daily = rule.getInterval() == IntervalTypeEnum.Daily;
        this.planMode = rule.getPlanConfig().getPlanMode();
        // The byte limit is turned into display text here and inserted into the description below.
        this.ruleValue = DataFormatter.format(getActivity().getApplicationContext(), rule.getLimitBytes());
        
        setBackgroundColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_background_warning));
        setLeftImage(getResources().getDrawable(R.drawable.logo_term_of_use));
        // Daily rules get the daily budget title; any other interval uses the plan title.
        setHeading(daily ? resources.getString(R.string.AutoTriggeredNotification_Title_DailyBudget) : resources.getString(R.string.RuleTriggeredNotification_Title_Plan));
        
        String descriptionStr = null;
        // Plan modes other than these three leave descriptionStr null, and setDescription ignores
        // null, so no description text is set.
        switch (planMode)
        {
	        case Mobile:
	        	descriptionStr = resources.getString(R.string.Notification_MobileUsageExceededAlert);
	        	break;
	        case Roaming:
	        	descriptionStr = resources.getString(R.string.Notification_RoamingUsageExceededAlert);
	        	break;
	        case Wifi:
	        	descriptionStr = resources.getString(R.string.Notification_WiFiUsageExceededAlert);
	        	break;
        }
        
        // The chosen message is a format string, with ruleValue as its only argument.
        setDescription(descriptionStr != null ? String.format(descriptionStr, ruleValue) : descriptionStr);
        setButton1(resources.getString(R.string.Adjust));
        setButton2(resources.getString(R.string.OK));
        

        setHeadingColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
        setDescriptionColor(ListRowFactory.resolveThemeColor(getActivity(), R.attr.dialog_text_color));
        
        return dialog;
    }
	
	@Override
	protected Bundle getPositiveArgs()
	{
		return buildBundle();
	}
	
	@Override
	protected Bundle getNegativeArgs()
	{
		return buildBundle();
	}
	
	/**
	 * Creates a {@code Bundle} with the relevant arguments for this dialog. 
	 */
	private Bundle buildBundle()
	{
		// Relies on onCreateDialog having set alert and planMode; the button clicks that lead here
		// can only happen after it has run.
		Bundle bundle = new Bundle();
		bundle.putParcelable("BundledTriggerAlert", this.alert);
		// Stored as a Parcelable, so PlanModeTypeEnum must implement Parcelable.
		bundle.putParcelable("NotificationHandle", planMode);
		return bundle;
	}
}
