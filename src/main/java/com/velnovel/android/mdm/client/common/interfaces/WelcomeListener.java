/*
 * Host callback for WelcomeFragment, whose get-started button calls onCancel.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface WelcomeListener {

	public void onCancel();
}
