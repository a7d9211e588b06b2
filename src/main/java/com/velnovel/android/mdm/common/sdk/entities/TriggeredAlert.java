/*
 * Records one fired alert: its id, the AlertRule it came from, when it fired, the value that
 * tripped it, a message and whether it was already notified. Setters fill it, and the Parcel
 * constructor and writeToParcel move it between processes, handling the six fields in the same
 * order.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class TriggeredAlert implements Parcelable {
    private int alertId;
    private AlertRule rule;
    private Date triggeredDate;
    private int triggerValue;
    private String message;
    private boolean notified;

    public final void setAlertId(int alertId) {
        this.alertId = alertId;
    }

    public final AlertRule getRule() {
        return rule;
    }

    public final void setRule(AlertRule rule) {
        this.rule = rule;
    }

    public final Date getTriggeredDate() {
        return triggeredDate;
    }

    public final void setTriggeredDate(Date triggeredDate) {
        this.triggeredDate = triggeredDate;
    }

    public final void setTriggerValue(int triggerValue) {
        this.triggerValue = triggerValue;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setNotified(boolean notified) {
        this.notified = notified;
    }

    public static final Parcelable.Creator<TriggeredAlert> CREATOR = new Parcelable.Creator() {

        public final Object createFromParcel(Parcel in) {
            return new TriggeredAlert(in);
        }

        public final Object[] newArray(int size) {
            return new TriggeredAlert[size];
        }
    };

    public TriggeredAlert() {
    }

    public TriggeredAlert(Parcel in) {
        alertId = in.readInt();
        rule = in.readParcelable(AlertRule.class.getClassLoader());
        triggeredDate = new Date(in.readLong());
        triggerValue = in.readInt();
        message = in.readString();
        // The flag travels as one byte, 1 for true and 0 for false; any other byte reads back as
        // false.
        notified = in.readByte() == 1;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(alertId);
        out.writeParcelable(rule, flags);
        // The date is written as epoch milliseconds with no null marker, so triggeredDate must be
        // set before writing; a null date throws NullPointerException here.
        out.writeLong(triggeredDate.getTime());
        out.writeInt(triggerValue);
        out.writeString(message);
        out.writeByte((byte) (notified ? 1 : 0));
    }
}
