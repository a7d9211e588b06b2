/*
 * Single-method callback that receives an AlertRule to apply.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.common.sdk.entities.AlertRule;

public interface AlertRuleListener {
    void applyAlertRule(AlertRule rule);
}
