package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Entity object containing information relevant to a single alert rule
 */
public class AlertRule implements Parcelable {
    /**
     * Unique key for the rule
     */
    private int ruleId;

    /**
     * Label for the rule
     */
    private String label;

    /**
     * Config for the rule.  A plan can contain one-to-many rules
     */
    private PlanConfig planConfig;

    /**
     * Whether or not this rule is enabled
     */
    private boolean enabled;

    /**
     * Threshold representing this rule
     */
    private int threshold;

    /**
     * Interval for the rule
     */
    private IntervalTypeEnum interval;

    /**
     * Limit of bytes for this rule to track
     */
    private long limitBytes;

    /**
     * Whether or not we are currently detecting
     */
    private boolean active;

    /**
     * RuleType of this rule
     */
    private RuleTypeEnum ruleType;

    /**
     * Default empty contructor
     */
    public AlertRule() {

    }

    /**
     * Constructor to parcelize
     *
     * @param in parcel to unpack
     */
    public AlertRule(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; adding, removing or
        // reordering a field must change both methods together.
        ruleId = in.readInt();
        label = in.readString();
        planConfig = in.readParcelable(PlanConfig.class.getClassLoader());
        // Booleans travel as one byte, 1 for true; any other byte reads back as false.
        enabled = in.readByte() == 1;
        threshold = in.readInt();
        interval = in.readParcelable(IntervalTypeEnum.class.getClassLoader());
        limitBytes = in.readLong();
        active = in.readByte() == 1;
        ruleType = in.readParcelable(RuleTypeEnum.class.getClassLoader());
    }

    /**
     * Parcelable creator field
     */
    public static final Parcelable.Creator<AlertRule> CREATOR = new Parcelable.Creator() {
        public AlertRule createFromParcel(Parcel in) {
            return new AlertRule(in);
        }

        public AlertRule[] newArray(int size) {
            return new AlertRule[size];
        }
    };

    /**
     * Retrieves the ruleId for this rule
     *
     * @return rule id
     */
    public final int getRuleId() {
        return this.ruleId;
    }

    /**
     * Retrieves the key for this rule, built from the subscriber's hashed IMSI, the plan mode and the label
     *
     * @return ruleKey
     */
    public final String getRuleKey() {
        // Throws NullPointerException when planConfig, its subscriber or its plan mode is unset.
        PlanConfig config = planConfig;
        // For example, hashed IMSI "ab12", plan mode Mobile and label "Cap" give
        // "ab12/Mobile/Cap".
        return String.format("%s/%s/%s", config.getSubscriber().getHashedImsi(), config.getPlanMode().name(), this.label);
    }

    /**
     * Update the rule's ruleId
     *
     * @param newRuleId to set
     */
    public final void setRuleId(int newRuleId) {
        this.ruleId = newRuleId;
    }

    /**
     * Retrieves the label for this rule
     *
     * @return label
     */
    public final String getLabel() {
        return this.label;
    }

    /**
     * Update the rule's label
     *
     * @param newLabel to set
     */
    public final void setLabel(String newLabel) {
        this.label = newLabel;
    }

    /**
     * Retrieves the plan config for this rule
     *
     * @return related plan config
     */
    public final PlanConfig getPlanConfig() {
        return this.planConfig;
    }

    /**
     * Update the rule's related planConfig
     *
     * @param newPlanConfig to set
     */
    public final void setPlanConfig(PlanConfig newPlanConfig) {
        this.planConfig = newPlanConfig;
    }

    /**
     * Retrieves whether or not the rule is enabled
     *
     * @return true if enabled; otherwise, false
     */
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Updates the rule's enabled property
     *
     * @param enabled to set
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Set the alert rule threshold
     *
     * @param threshold value to set
     */
    public final void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Retrieves the interval for this rule
     *
     * @return interval
     */
    public final IntervalTypeEnum getInterval() {
        return this.interval;
    }

    /**
     * Update the rule's interval
     *
     * @param newInterval to set
     */
    public final void setInterval(IntervalTypeEnum newInterval) {
        this.interval = newInterval;
    }

    /**
     * Retrieves the limitBytes for this rule
     *
     * @return limitBytes
     */
    public final long getLimitBytes() {
        return this.limitBytes;
    }

    /**
     * Update the rule's limitBytes
     *
     * @param newLimitBytes to set
     */
    public final void setLimitBytes(long newLimitBytes) {
        this.limitBytes = newLimitBytes;
    }

    /**
     * @return true if alerts are being detected, otherwise, returns false
     */
    public final boolean isActive() {
        return this.active;
    }

    /**
     * Indicates whether or not alerts are being detected for this rule
     *
     * @param isDetecting to set
     */
    public final void setActive(boolean isDetecting) {
        this.active = isDetecting;
    }

    /**
     * Updates the ruleType associated w/ this alert rule
     *
     * @param ruleType to set
     */
    public final void setRuleType(RuleTypeEnum ruleType) {
        this.ruleType = ruleType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match the read order of AlertRule(Parcel); enum fields are written as nested
     * parcelables, which includes their class name.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.ruleId);
        parcel.writeString(this.label);
        parcel.writeParcelable(this.planConfig, flags);
        parcel.writeByte((byte) (this.enabled ? 1 : 0));
        parcel.writeInt(this.threshold);
        parcel.writeParcelable(this.interval, flags);
        parcel.writeLong(this.limitBytes);
        parcel.writeByte((byte) (this.active ? 1 : 0));
        parcel.writeParcelable(this.ruleType, flags);
    }
}
