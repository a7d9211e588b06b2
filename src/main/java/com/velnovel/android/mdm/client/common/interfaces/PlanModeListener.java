/*
 * Receives a chosen PlanModeTypeEnum and separate done and cancel signals.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

public interface PlanModeListener {

	public void setPlanMode(PlanModeTypeEnum mode);
	
	public void onDone();
	
	public void onCancel();
}
