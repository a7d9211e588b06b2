/*
 * Named configuration events, starting with a None value, grouped in one enum.
 */
package com.velnovel.android.mdm.client.common.data;

public final class ConfigEvents {
	public enum Event {
		None,
		AppForegroundState,
		DomesticMobileUsageInLast30Days,
		ActiveInterface,
		LocationServicesState,
		ElapsedTimeSinceInstall,
		PlanConfigured,
		AlarmsConfigured,
		CurrentTheme
	}
}
