/*
 * Single-method callback that receives a message string to show.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface StringListener {

	void showMessage(String message);
	
}
