/*
 * Extends the calendar and spinner callbacks with plan clear and refresh calls, date and position
 * setters, a per-date checked setter and a plan-mode getter.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

import java.util.Date;

public interface PlanSettingsListener extends CalendarListener, SpinnerListener {
    public void clearPlans();

    public void setDate(Date date);

    public void setDateChecked(Date date, boolean tapped);

    public void refreshPlans();

    public PlanModeTypeEnum getPlanMode();

    public void setPosition(int position);
}
