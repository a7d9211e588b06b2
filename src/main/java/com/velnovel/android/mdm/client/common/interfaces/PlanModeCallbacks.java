/*
 * Per-mode operations keyed by PlanModeTypeEnum: enable or disable, select, deselect and query the
 * enabled state, plus a refresh taking no arguments.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

public interface PlanModeCallbacks {

    public void setPlanModeEnabled(PlanModeTypeEnum mode, boolean enabled);

    public void selectPlanMode(PlanModeTypeEnum mode);

    public void deselectPlanMode(PlanModeTypeEnum mode);

    public boolean isPlanModeEnabled(PlanModeTypeEnum mode);

    public void refresh();
}
