/*
 * Host callback for WifiAlignmentFragment, which passes the plan-cycle checkbox state on every
 * pause.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface AlignmentListener {

    public void setPlanCycleChecked(boolean planCycleChecked);
}
