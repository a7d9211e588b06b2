/*
 * Hosts a DebugFragment inside a drawer activity and offers two actions: one broadcasts a debug
 * command intent carrying a code and command id 3, and the other engages an Apptentive survey
 * event.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.apptentive.android.sdk.Apptentive;
import com.velnovel.android.mdm.client.common.fragment.DebugFragment;
import com.wifidata.view.R;

public class DebugActivity extends DrawerActivity  {

	private DebugFragment debugFragment;
	
	public DebugActivity() {
		super(	R.string.OK,
				R.drawable.debug,
				true,
				true,
				R.layout.phone_layout_empty,
				true
			);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		debugFragment = new DebugFragment();
	    FragmentTransaction fragmentTx = getSupportFragmentManager().beginTransaction();
	    // Setup animations
	    fragmentTx.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
	    // Custom animations apply only to operations added after them. Replace clears any fragment
	    // the manager restored after recreation, instead of stacking a second one.
	    fragmentTx.replace(R.id.content_frame, debugFragment);
	    fragmentTx.commit();
	}
	
	public void displayNotification(View view) {
		Intent i = new Intent("com.velnovel.android.mdm.DEBUG_COMMANDS");
		i.putExtra("secure_code", "SECURE_CODE_PLACEHOLDER");  
		i.putExtra("debug_cmd_id", 3);
		sendBroadcast(i);
	}
	
	public void displaySurvey(View view) {
		Apptentive.engage(this, "survey_event");
	}
}
