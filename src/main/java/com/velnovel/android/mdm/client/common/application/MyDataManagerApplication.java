/*
 * Holds process-wide application state. onCreate publishes the instance through a static field,
 * then reads the saved theme index from private preferences and maps it to a ThemeMode. Other code
 * reads and sets the ready, enabled and theme values, and shares one lazily built analytics
 * tracker.
 */
package com.velnovel.android.mdm.client.common.application;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.velnovel.android.mdm.client.common.data.ThemeMode;

public class MyDataManagerApplication extends Application 
{

	// ------------------------------------------------------------
	// ----- Static ---------------------------------------
	// ------------------------------------------------------------


	private static MyDataManagerApplication instance;

	/**
	 * Returns null until onCreate has run in this process.
	 */
	public static MyDataManagerApplication getInstance(){
		return MyDataManagerApplication.instance;
	}
	
	// ------------------------------------------------------------
	// ----- Member Fields --------------------------------------
	// ------------------------------------------------------------

	private Tracker tracker;

	private boolean ready;

	private boolean enabled;
	
	private ThemeMode theme;

	@Override
	public void onCreate(){    
		super.onCreate();

		MyDataManagerApplication.instance = this;
		
		SharedPreferences pref = getSharedPreferences("mdm_preferences", MODE_PRIVATE);
		int mode = pref.getInt("ThemeIndex", 0);
		this.setThemeMode(mode);
	}

	/**
	 * Synchronized so that concurrent first calls create a single tracker; later calls return the
	 * cached one.
	 */
	public final synchronized Tracker getTracker() {
		if (this.tracker == null) {
			this.tracker = GoogleAnalytics.getInstance(this).newTracker();
		}
		return this.tracker;
	}

	public final boolean isReady() {
		return this.ready;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final ThemeMode getThemeMode() {
		return theme;
	}

	public final void setReady(boolean value) {
		this.ready = value;
	}

	public final void setEnabled(boolean value) {
		this.enabled = value;
	}
	
	public final void setThemeMode(int index){
		// Clamps the index into the enum's range, so a missing or stale saved value cannot index
		// out of bounds: -2 becomes 0, and an index past the end becomes the last constant.
		index = Math.max(Math.min(index, ThemeMode.values().length - 1), 0);
		this.theme = ThemeMode.values()[index];
	}

}
