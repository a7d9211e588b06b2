package com.velnovel.android.mdm.engine.context;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.velnovel.android.mdm.general.GlobalFunctions;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.database.DatabaseManager;
import com.velnovel.android.mdm.engine.record.NamedTotal;
import com.velnovel.android.mdm.plan.PlanTimeData;
import com.velnovel.android.mdm.util.CalendarTime;
import com.velnovel.android.mdm.util.PlanReader;

import java.lang.reflect.Method;
import java.text.ParseException;

/**
 * Class that applies plan rules and plan notification rules
 */
public final class RuleManager {
	// singleton
	private static RuleManager instance = null;
	private static DatabaseManager database = null;

	private static MdmService service = null;

	private static Context context = null;
	private static final String TAG = "RuleManager";

	/*
	 * * private inner class to hold some state needed by this plan *
	 */
	private final class PlanState {
		int planId;
		CalendarTime cycleStart;
		int cycleDay;
		int type;
		Context context;
		int cycleOffset;
		long usage;
		long limit;
		String networkName;
		String subscriber;
		boolean autoPlanSim;
		boolean alertSent;
		boolean enabled;

		public PlanState(Context inContext) {
			this.context = inContext;
			// Fields default to "unset" values: -1 for offset, usage and limit, and false for all
			// flags.
			planId = type = 0;
			cycleStart = null;
			cycleDay = 0;
			cycleOffset = -1;
			usage = limit = -1;
			networkName = subscriber = null;
			cycleStart = null;
			autoPlanSim = alertSent = enabled = false;
		}
	}

	/*
	 * * class to encapsulate resulting estimate counts *
	 */
	public final class UsageEstimate {
		int daysLeft;
		long allowancePerPeriod;
		long allowancePerDay;
		long remainder;
		boolean handled;
		String remainderText;
		String allowancePerPeriodText;
		String allowancePerDayText;

		public UsageEstimate() {
			// -1 and "-1" mark an estimate that has not been computed yet.
			daysLeft = -1;
			handled = false;
			allowancePerPeriod = allowancePerDay = -1;
			remainderText = allowancePerPeriodText = allowancePerDayText = "-1";
		}
	}

	private final class PlanInfo {
		CalendarTime cycle;
		PlanTimeData planDetails;
		int cycleLength;
		// current hour of the day
		int versionMajor;
		// current minute of the hour
		int versionMinor;
	}

	// 2^20
	public static long bytesPerMb = 1048576;

	/**
	 * Clear out this singleton's static reference
	 */
	public static void clearInstance() {
		// Only the instance is cleared. database, service and context keep their old references
		// until the next getInstance creates a new instance.
		instance = null;
	}

	
	/**
	 * Get an instance of the singleton
	 * @return
	 * 			The current singleton instance of the RuleManager
	 */
	public static RuleManager getInstance(final Context inContext) {
		context = inContext;
		if (instance == null) {
			instance = new RuleManager();
			database = DatabaseManager.getInstance();
			service = MdmService.getInstance();
		}

		return instance;
	}

	/**
	 * Applies all appropriate rules
	 */
	public static void applyRules(String subscriberId) {
		CalendarTime cycleStart = null;
		int cycleDay = 0;
		int cycleOffset = 0;
		int type = 0;
		int planId = 0;
		String networkName;
		// get a list of all plans from database
		Cursor plansCursor = database.getPlansForSubscriber(subscriberId);

		// A plan whose start date cannot be parsed, or whose network is unknown, is skipped with
		// continue. In a do-while, continue still runs moveToNext, so the loop moves on.
		if (plansCursor.getCount() > 0) {
			plansCursor.moveToFirst();
			do {
				// get planId
				planId = plansCursor.getInt(0);

				// Parse the cycle start date
				try {
					cycleStart = new CalendarTime(true, plansCursor.getString(1), true);
				} catch (ParseException e1) {
					continue;
				}
				
				// cycle day
				cycleDay = plansCursor.getInt(2);
				
				// offset
				cycleOffset = plansCursor.getInt(3);
				
				// network name
				networkName = plansCursor.getString(4);
				
				// determine plan type from network name
				if (networkName.equals("Mobile-Home")) {
					type = 1;
				} else if (networkName.equals("Mobile-Roam")) {
					type = 3;
				} else if (networkName.equals("Wifi")) {
					type = 5;

					// If the wifi setting is calendar, override alignment
					// values
					if (database.getWifiAlignment().equals("calender")) {
						cycleStart.toLocal();
						cycleStart.setDayOfMonth(1);
						cycleStart.setHourOfDay(0);
						cycleStart.toUtcOffset();
						cycleDay = 4;
						cycleOffset = -1;
					} else {
						// Align the Wifi cycle with the home plan
						Cursor homePlanCursor = database.getHomePlanDates(subscriberId);

						// Check to make sure there is a home plan
						if (homePlanCursor == null) {
							continue;
						} else if (homePlanCursor.getCount() == 0 || !homePlanCursor.moveToFirst()) {
							if (!homePlanCursor.isClosed()) {
								// close the cursor
								homePlanCursor.close();
							}
							continue;
						}

						// get cycle start date
						try {
							cycleStart = new CalendarTime(true, homePlanCursor.getString(0), true);
						} catch (ParseException e) {
							continue;
						}

						// get cycle day
						cycleDay = homePlanCursor.getInt(1);

						// get cycle offset
						cycleOffset = homePlanCursor.getInt(2);

						// close the cursor
						if (homePlanCursor != null && !homePlanCursor.isClosed()) {
							homePlanCursor.close();
						}
					}

				} else {
					// Skip processing for this plan if its network is unknown
					continue;
				}

				// Update the rule periods if necessary
				CalendarTime ruleStart = PlanReader.periodStartOf(cycleStart, cycleDay, cycleOffset);

				// Reset the RulesExecuted table according to the new period
				database.resetRulesBefore(type, subscriberId, ruleStart);

				// Wifi plans (type 5) reset only their rule records. Home plans also reset
				// notification records. Non-Wifi plans have their data limit reset for the new
				// period.
				if (5 != type) {
					// Update the Notification Executed Rules Table
					if (type == 1) {
						database.resetNotifExecuted(subscriberId, ruleStart);
					}

					// Update the plan's data limit for the new period
					database.resetPlanDataLimit(planId, ruleStart);
				}

			} while (plansCursor.moveToNext());
		}
		// close the cursor
		if (plansCursor != null && !plansCursor.isClosed()) {
			plansCursor.close();
		}
	}
	
	
	/**
	 * Processes a plan
	 */
	public final void processPlan(final int inPlanId, final String inSubscriberId,
									final Context inContext) {
		PlanInfo info = null;

		// get the plan for the planId
		final Cursor plansCursor = database.getPlanForOperator(inPlanId);

		// ensure that the cursor is returned and has data to read
		if (plansCursor != null) {
			if (!plansCursor.moveToFirst()) {
				plansCursor.close();
			} else {
				// capture the data
				PlanState state = new PlanState(inContext);
				state.planId = plansCursor.getInt(0);
				String networkName = plansCursor.getString(1);
				try {
					state.cycleStart = new CalendarTime(true, plansCursor.getString(4), true);
				} catch (ParseException e1) {
					plansCursor.close();
					return;
				}
				state.cycleDay = plansCursor.getInt(5);
				state.cycleOffset = plansCursor.getInt(6);
				state.enabled = Boolean.parseBoolean(plansCursor.getString(7));
				state.limit = plansCursor.getLong(2);
				// the stored usage is only taken when the flag is not set
				state.usage = state.enabled ? 0 : plansCursor.getLong(3);
				
				// Determine the plan type from the network type
				if (networkName.equals("Mobile-Home") && !state.enabled) {
					state.type = 1;
				} else if (networkName.equals("Mobile-Roam") && !state.enabled) {
					state.type = 3;
				} else if (networkName.equals("Wifi")) {
					state.type = 5;

					// If the wifi setting is calendar, override alignment
					// values
					if (database.getWifiAlignment().equals("calender")) {
						// In calendar alignment the Wifi cycle starts at midnight on the 1st of
						// the current month. Cycle day 4 with offset -1 is the value used
						// throughout for this mode.
						state.cycleStart = new CalendarTime(false);
						state.cycleStart.setDayOfMonth(1);
						state.cycleStart.clearTime();
						state.cycleStart.toUtcOffset();
						state.cycleDay = 4;
						state.cycleOffset = -1;
					} else {
						// Align the Wifi cycle with the home plan
						final Cursor homePlan = database.getHomePlanDates(inSubscriberId);

						// Check to make sure there is a home plan
						if (homePlan == null) {
							plansCursor.close();
							return;
						} else if (homePlan.getCount() == 0 || !homePlan.moveToFirst()) {
							if (!homePlan.isClosed()) {
								// close the cursor
								homePlan.close();
							}
							plansCursor.close();
							return;
						}
						// get cycle start date
						try {
							state.cycleStart = new CalendarTime(true, homePlan.getString(0), true);
						} catch (ParseException e) {
							plansCursor.close();
							return;
						}
						// get cycle day
						state.cycleDay = homePlan.getInt(1);

						// get cycle offset
						state.cycleOffset = homePlan.getInt(2);

						// close the cursor
						if (homePlan != null && !homePlan.isClosed()) {
							homePlan.close();
						}
					}

				} else {
					plansCursor.close();
					return;
				}

				state.networkName = networkName;
				state.subscriber = inSubscriberId;

				// detect plan promotions
				if (!state.enabled && state.cycleDay == 4
						&& networkName.equals("Mobile-Home")
						&& database.getContextValueBool("auto_plan_config_sim")) {
					state.autoPlanSim = true;
				}

				/*
				 * Build the PlanInfo object which is used for calculating high
				 * rate of usage
				 */
				final Cursor rules = database.getPlanRulesToCheck(state.type,
						state.subscriber);
				long planUsageTime = -1;
				long monthlyUsage = -1;

				// info is built before the rule loop, so the later null check on info never
				// triggers here.
				info = buildPlanInfo(state.cycleStart, state.cycleDay,
						state.cycleOffset);

				// will be used later if needed
				UsageEstimate estimate = null;

				/*
				 * Display Data Limit Warning Notification
				 */
				CalendarTime now = new CalendarTime((byte) 0);
				int hrs = now.getHour();
				int min = now.getMinute();

				int count = rules.getCount();
				if (count > 0) {
					rules.moveToFirst();
					while (!rules.isAfterLast()) {
						// Get the ids we need
						final int ruleId = rules.getInt(0);
						final long limit = rules.getLong(1);
						final int ruleInterval = rules.getInt(4);
						final boolean disableData = Boolean
								.parseBoolean(rules.getString(3));
						final int notifId = rules.getInt(5);

						// Find the usage if needed
						long resolvedUsage;
						// Interval 2 measures usage since the current cycle start plus the stored
						// usage. Interval 1 measures monthly usage. Each total is fetched at most
						// once per call, with -1 meaning not fetched yet.
						if (ruleInterval == 2) {
							if (-1 == planUsageTime) {
								planUsageTime = database
										.getPlanUsage(info.cycle,
												state.networkName,
												state.subscriber, null)
										+ state.usage;
							}
							// set the resolved usage to the plan usage time
							resolvedUsage = planUsageTime;
						} else if (ruleInterval == 1) {
							if (-1 == monthlyUsage) {
								monthlyUsage = database.getMonthlyUsage(
										state.networkName, state.subscriber);
							}
							resolvedUsage = monthlyUsage;
						} else {
							// not a valid interval...skip this rule
							Log.e(TAG, "PlanRule has an invalid interval: "
									+ ruleInterval);
							// The cursor must be advanced before continue, or the loop would
							// revisit the same row forever.
							rules.moveToNext();
							continue;
						}

						// A rule fires only once the cycle start is not later than today.
						// alertSent stays false throughout, so every rule over its limit in this
						// pass fires.
						CalendarTime today = new CalendarTime(true, true, false);
						if (resolvedUsage >= limit
								&& state.cycleStart.compareWith(today) <= 0
								&& !state.alertSent) {
							final String msg = rules.getString(2);
							final int type = state.type;

							final boolean monthly = ruleInterval == 1;
							NotificationHelper.showUsageAlert(RuleManager.context, notifId,
									type, monthly, disableData, msg);

							database.updateRuleExecuted(type, ruleId,
									state.subscriber);

							// map the plan type to an event type
							int event_type = 0;
							if (1 == type) {
								event_type = 1;
							} else if (3 == type) {
								event_type = 2;
							} else if (5 == type) {
								event_type = 3;
							}

							if (0 != event_type) {
								// convert the limit text to kilobytes
								double parsed = 0;
								// The rule text holds the limit as "<number> MB" or "<number> GB"
								// and is converted to kilobytes. For example, "500 MB" becomes
								// 512000 and "1.5 GB" becomes 1572864. Any other text makes
								// parseDouble throw.
								if (msg.endsWith(" MB")) {
									parsed = Double.parseDouble(msg.split(" MB")[0]);
									parsed *= 1024;
								} else {
									parsed = Double.parseDouble(msg.split(" GB")[0]);
									parsed *= (1024 * 1024);
								}

								// insert an event
								final long value = (long) parsed;
								database.insertEventWithInterface(ruleId,
										event_type, String.valueOf(value));
							}

							// disable data?
							if (disableData) {
								// Get and invoke setMobileDataEnabled
								Context cTx = state.context;
								// The data switch is reached by reflection on ConnectivityManager
								// only above API level 8. Any failure, such as a missing method,
								// is printed and ignored, so the alert still stands.
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
								    {
								    ConnectivityManager conman = (ConnectivityManager) cTx.getSystemService
								            (Context.CONNECTIVITY_SERVICE);
								    if (conman != null) {
								        try {
								            Method setMobileDataEnabledMethod = conman.getClass()
								                    .getDeclaredMethod(
								                            "setMobileDataEnabled",
								                            Boolean.TYPE);
								            if (setMobileDataEnabledMethod != null) {
								                setMobileDataEnabledMethod
								                        .invoke(conman,
								                                false);
								            }
								        } catch (Exception e) {
								        	e.printStackTrace();
								        }
								    }
								}
							}
						}

						rules.moveToNext();
					}
				}
				// close the cursor
				rules.close();
				/*
				 * Only check the notification rules for plans with a cycle day
				 * that were configured automatically from the SIM
				 */
				if (state.cycleDay != -1 && state.autoPlanSim) {

					// Get a cursor for all unexecuted notifications
					final Cursor unexecutedNotifications = database
							.getUnexecutedNotifRules(state.subscriber);

					count = unexecutedNotifications.getCount();

					/*
					 * If there are unexecuted notifications, check if they
					 * should be executed
					 */
					if (count > 0) {
						// get the plan usage date if needed
						if (-1 == planUsageTime) {
							planUsageTime = database
									.getPlanUsage(info.cycle,
											state.networkName,
											state.subscriber, null)
											+ state.usage;
						}

						// list of all unexecuted notifications
						unexecutedNotifications.moveToFirst();
						while (!unexecutedNotifications.isAfterLast()) {
							// Get the ids we need
							final int notifRuleId = unexecutedNotifications
									.getInt(0);

							// Check the data limit
							if (1 == notifRuleId) {
								if (-1 != state.limit) {
									if (planUsageTime >= state.limit) {
										String bill_day = String
												.valueOf(info.planDetails.dayCount);
										final int notifId = 1028;

										Intent intent = NotificationHelper.createLauncherIntent();
										intent.putExtra("com.velnovel.android.mdm.notif_id", notifId);
										intent.putExtra("com.velnovel.android.mdm.bill_day", info.planDetails.dayCount);
										NotificationHelper.postIntentNotification(
												RuleManager.context,
												intent,
												-1,
												notifId,
												"Data Limit Reached");

										database.insertEvent(
												1,
												bill_day, "");

										database.updateNotifExecuted(null,
												notifRuleId, state.subscriber);
									}
								}
								// Determine whether or not to display High Rate
								// of Usage notification
							} else if (2 == notifRuleId) {
								if (null == estimate || !estimate.handled) {
									estimate = checkRateAlert(notifRuleId,
											planUsageTime, state.limit, info,
											state.subscriber, estimate);
								}

								// Determine whether or not to display the Good
								// News notification
							} else if (6 == notifRuleId) {
								if (null == estimate || !estimate.handled) {
									estimate = checkRateAlert(notifRuleId,
											planUsageTime, state.limit, info,
											state.subscriber, estimate);
								}

								// Determine whether or not to display the
								// Risk of High Data Usage notification
							} else if (3 == notifRuleId) {
								// This rule is limited to plans of at most 2 GiB (2147483648
								// bytes), from cycle day 17 onward (endIndex above 16), and to
								// 11:15 or later in each hour.
								if (-1 != state.limit
										&& state.limit <= 2147483648L
										&& info.planDetails.endIndex > 16) {
									if (hrs >= 11 && min >= 15) {
										// The alert fires when a single app has used more than 40%
										// of the plan limit. For a 1 GB limit, that is over about
										// 410 MB.
										final long oneAppLimit = GlobalFunctions.percentOf(state.limit, 40);
										final NamedTotal top = database
												.getTopAppsForMobile(
														info.cycle,
														state.subscriber);

										if (top.bytes > oneAppLimit) {
											// Get current data limit
											final long data_limit = state.limit;

											// Get the top mobile app name
											final String name = top.label;

											// Get the top mobile app package
											final String pkg = top.detail;
											Intent intent = NotificationHelper.createLauncherIntent();
											intent.putExtra("com.velnovel.android.mdm.notif_id",
													1030);
											intent.putExtra("com.velnovel.android.mdm.data_limit",
													GlobalFunctions.formatBytes(RuleManager.context, data_limit));
											intent.putExtra("com.velnovel.android.mdm.pkg_name", pkg);
											intent.putExtra("com.velnovel.android.mdm.app_name", name);
											NotificationHelper.postIntentNotification(RuleManager.context,
													intent, -3,
													1030,
													"Risk of High Data Usage");

											database.insertEvent(
													3, pkg, String
															.valueOf(data_limit / 1024));

											database.updateNotifExecuted(null,
													notifRuleId, state.subscriber);
										}
									}
								}

								// Determine whether or not to display Mobile TV
								// notification
							} else if (5 == notifRuleId) {

								boolean hasMobileTv = false;

								// Check to see if a Mobile TV app is
								// installed
								if (GlobalFunctions.isPackageInstalled(state.context,
										"com.mobitv.client.tmobiletvhd")
										|| GlobalFunctions.isPackageInstalled(state.context,
												"com.mobitv.client.tmobiletv")
										|| GlobalFunctions.isPackageInstalled(state.context,
												"com.mobitv.tablet.tmobiletv")
										|| GlobalFunctions.isPackageInstalled(state.context,
												"com.mobitv.client.mobitv")) {

									hasMobileTv = true;
								}

								if (hasMobileTv) {
									// Get the start of the plan
									CalendarTime compareStart = info.cycle;

									// If the wifi setting is calendar, override
									// alignment values
									if (database.getWifiAlignment().equals("calender")) {
										compareStart = new CalendarTime(false);
										compareStart
												.setDayOfMonth(1);
										compareStart.clearTime();
										compareStart.toUtcOffset();
									}

									// get the wifi usage
									long wifiUsage = 0;
									if (null != compareStart) {
										wifiUsage = database
												.getWifiAppUsage(compareStart);
									}

									// 400 MB
									if (wifiUsage >= 419430400L) {
										int notifId = 1032;
										Intent intent = NotificationHelper.createLauncherIntent();
										intent.putExtra("com.velnovel.android.mdm.notif_id", notifId);
										NotificationHelper.postIntentNotification(RuleManager.context,
												intent, -5,
												notifId, "Mobile TV Available");

										// Insert the event
										database.insertEvent(
												5,
												"", "");

										// Update the notification as executed
										database.updateNotifExecuted(null,
												notifRuleId, state.subscriber);
									}
								}
							}
							unexecutedNotifications.moveToNext();
						}
					}
					unexecutedNotifications.close();

					// check to see if we can use high rate of usage rules
					// If High Rate of Use alert is already handled, don't bother
					if (((null == estimate) || estimate.handled == false)
							&& planUsageTime < state.limit
							&& -1 != state.limit && planUsageTime > 0) {

						// get the PlanInfo if we don't have it
						if (null == info) {
							info = buildPlanInfo(state.cycleStart,
									state.cycleDay, state.cycleOffset);
						}

						// was the plan info built successfully?
						if (info != null) {
							// is the plan long enough and is it late enough
							// in the day?
							if (info.planDetails.endIndex > 5
									&& info.versionMajor >= 11
									&& info.versionMinor >= 15) {
								// get the executed rules
								final Cursor executedRules = database
										.getNotifRulesExecuted(state.subscriber);

								// move through the notifications
								executedRules.moveToFirst();
								while (!executedRules.isAfterLast()) {
									// get the notification rule id
									final int notificationRuleid = executedRules
											.getInt(0);

									// is this the high rate of usage alert?
									if (2 == notificationRuleid) {
										// check for high rate warning?
										if ((6 == info.planDetails.endIndex)
												|| (16 == info.planDetails.endIndex)
												|| (26 == info.planDetails.endIndex)) {
											// was it executed before today?
											if (daysBetween(executedRules
													.getString(2)) > 0) {
												// check high rate alert
												// message
												estimate = checkRateAlert(
														notificationRuleid,
														planUsageTime,
														state.limit, info,
														state.subscriber,
														estimate);

												// was it displayed and handled?
												// short-circuit the rest of the
												// rules
												if ((null != estimate)
														&& (estimate.handled == true)) {
													// Once an estimate has produced an alert, the
													// remaining executed rules are skipped, so at most
													// one rate notification is sent per call.
													break;
												}
											}
										}
									} else if (6 == notificationRuleid) {
										// check for prudent use message?
										if ((16 == info.planDetails.endIndex)
												|| (26 == info.planDetails.endIndex)) {
											// was it executed before today?
											if (daysBetween(executedRules
													.getString(2)) > 0) {
												// Check good news alert message
												// text
												estimate = checkRateAlert(
														notificationRuleid,
														planUsageTime,
														state.limit, info,
														state.subscriber,
														estimate);

												// was it displayed and handled?
												// short-circuit the rest of the
												// rules
												if ((null != estimate)
														&& (estimate.handled == true)) {
													break;
												}
											}
										}
									}
									executedRules.moveToNext();
								}
								executedRules.close();
							}
						}
					}
				}
				
				// close our cursor
				if (plansCursor != null) {
					plansCursor.close();
				}
			}
		}
	}
	
	
	/**
	 * Check whether a rate alert needs to be issued
	 * 
	 * @param inRuleId
	 * @param inPlanUsage
	 * @param inPlanLimit
	 * @param inPlanInfo
	 * @param inSubscriberId
	 * @param inOutEstimate
	 * 
	 * @return = A class designed to hold the usage estimates for any specified plan 
	 */
	private UsageEstimate checkRateAlert(final int inRuleId, final long inPlanUsage,
			final long inPlanLimit, final PlanInfo inPlanInfo, 
			final String inSubscriberId, UsageEstimate inOutEstimate) {
		// verify that we should do anything
		if ((inPlanUsage >= inPlanLimit) || (-1 == inPlanLimit) || (inPlanUsage <= 0)) {
			return inOutEstimate;
		}

		// check the minimum plan length and the time of day
		if ((inPlanInfo.planDetails.endIndex <= 4) || (inPlanInfo.versionMajor < 11)
				|| (inPlanInfo.versionMinor < 15)) {
			return inOutEstimate;
		}

		// high rate of usage
		if ((2 == inRuleId)
				&& ((16 == inPlanInfo.planDetails.endIndex)
						|| (26 == inPlanInfo.planDetails.endIndex)
						|| (6 == inPlanInfo.planDetails.endIndex))) {

			// build the usage estimate if needed
			if (null == inOutEstimate) {
				inOutEstimate = buildEstimate(inPlanLimit, inPlanUsage, inPlanInfo);
			}

			// how long will they be able to afford this?
			if (inOutEstimate.daysLeft > 0) {
				// insert an notification
				sendRateNotification(1,
						inOutEstimate);

				// insert event into db
				database.updateNotifExecuted(null,
						inRuleId, inSubscriberId);
				// Rule 6 is marked executed together with rule 2, so Good News is not shown in the
				// same pass as a High Rate warning.
				database.updateNotifExecuted(null,
						6, inSubscriberId);
				inOutEstimate.handled = true;
			}
			// good news
		} else if ((6 == inRuleId)
				&& ((16 == inPlanInfo.planDetails.endIndex) || (26 == inPlanInfo.planDetails.endIndex))) {

			// build the usage estimate if needed
			if (null == inOutEstimate) {
				inOutEstimate = buildEstimate(inPlanLimit, inPlanUsage, inPlanInfo);
			}

			// only when the limit will not be exceeded
			if (inOutEstimate.daysLeft <= 0) {
				boolean okWithRemainder = false;
				if (16 == inPlanInfo.planDetails.endIndex) {
					// less than 20% used?
					if (inPlanUsage < GlobalFunctions.percentOf(inPlanLimit,
							20)) {
						okWithRemainder = true;
					}
				} else {
					// less than 60% used?
					if (inPlanUsage < GlobalFunctions.percentOf(inPlanLimit,
							60)) {
						okWithRemainder = true;
					}
				}

				// is the expected remainder large enough?
				if (okWithRemainder && (inOutEstimate.remainder >= 104857L)) {
					// insert an notification
					sendRateNotification(2,
							inOutEstimate);

					// insert event into db
					database.updateNotifExecuted(null,
							inRuleId, inSubscriberId);
					inOutEstimate.handled = true;
				}
			}
		}

		return inOutEstimate;
	}

	/**
	 * Estimates the usage rate and the remainder of the plan
	 * 
	 * @param inPlanLimit
	 * @param inPlanUsage
	 * @param inPlanInfo
	 */
	private UsageEstimate buildEstimate(final long inPlanLimit, final long inPlanUsage,
			final PlanInfo inPlanInfo) {
		UsageEstimate estimate = new UsageEstimate();

		// how fast is the data used now?
		estimate.allowancePerDay = inPlanUsage / (inPlanInfo.planDetails.endIndex - 1);
		estimate.allowancePerDayText = GlobalFunctions.formatBytes(context,
				estimate.allowancePerDay);

		// how does that compare to what they get each period?
		estimate.allowancePerPeriod = inPlanLimit / inPlanInfo.cycleLength;
		estimate.allowancePerPeriodText = GlobalFunctions.formatBytes(context,
				estimate.allowancePerPeriod);

		double tmpVal = inPlanLimit;
		// With limit 1000 MB, usage 300 MB and endIndex 11, v is 10 and tmpVal is 1000 * 10 / 300
		// = 33.3, which rounds to 33. Over a 30-day cycle, daysLeft is 30 - 33 = -3, which means
		// the limit lasts past the cycle end.
		final int v = inPlanInfo.planDetails.endIndex - 1;
		tmpVal = tmpVal * v;
		tmpVal /= inPlanUsage;

		final long tmp = Math.round(tmpVal);
		estimate.daysLeft = (int) (inPlanInfo.cycleLength - tmp);

		// and compute the remainder if perpetuated at that rate
		estimate.remainder = inPlanLimit
				- (estimate.allowancePerDay * inPlanInfo.cycleLength);
		estimate.remainderText = GlobalFunctions.formatBytes(context,
				estimate.remainder);

		return estimate;
	}

	/**
	 * Send a Rate Notification and insert into event tables
	 */
	private static void sendRateNotification(final int inPlanNotificationSubType, 
			final UsageEstimate inEstimate) {
		Intent intent = NotificationHelper.createLauncherIntent();
		intent.putExtra("com.velnovel.android.mdm.notif_id", 
				1029);
		
		// insert an notification
		String title = null;
		int bill_day = 0;
		if (1 == inPlanNotificationSubType) {
			title = "High Rate of Usage";
			bill_day = inEstimate.daysLeft;
			intent.putExtra("com.velnovel.android.mdm.notif_2_sub_type", 
					1);
		} else if (2 == inPlanNotificationSubType) {
			title = "Good News!";
			// Good News always reports bill_day 10. High Rate reports the projected days left.
			bill_day = 10;
			intent.putExtra("com.velnovel.android.mdm.limit_left", 
					inEstimate.remainderText);
			intent.putExtra("com.velnovel.android.mdm.notif_2_sub_type", 
					2);
		} 
		// else we don't handle it
		else {
			return;
		}

		intent.putExtra("com.velnovel.android.mdm.bill_day", bill_day);
		intent.putExtra("com.velnovel.android.mdm.rate1", inEstimate.allowancePerDayText);
		intent.putExtra("com.velnovel.android.mdm.rate2", inEstimate.allowancePerPeriodText);
		NotificationHelper.postIntentNotification(RuleManager.context,
				intent, 
				-2,
				1029, 
				title);
		
		// and the database
		int type;
		String value1, value2;
		// Event values are stored in kilobytes. Type 2 records the daily rate and type 6 records
		// the remainder.
		if (1 == inPlanNotificationSubType) {
			value1 = String.valueOf(bill_day);
			value2 = String.valueOf(inEstimate.allowancePerDay / 1024);
			type = 2;
		} else {
			value1 = String.valueOf(inEstimate.remainder / 1024);
			value2 = "";
			type = 6;
		}

		database.insertEvent(type, value1, value2);
	}

	/**
	 * Issue a hotspot usage notification and insert into database
	 */
	public static void notifyHotSpotUse() {
		Intent intent = NotificationHelper.createLauncherIntent();
		intent.putExtra("com.velnovel.android.mdm.notif_id", 
				1031);
		NotificationHelper.postIntentNotification(RuleManager.context, 
				intent, 
				-4,
				1031, 
				"Mobile HotSpot Use Detected");
		// insert event into db
		database
				.insertEvent(
						4,
						"",
						"");
	}

	/**
	 * Provide the number of days between the start date and the current date
	 * 
	 * @param inStartDate
	 * 				The date which we're comparing the current system time against
	 * @return startTime
	 * 				The number of days between the start date and the current date
	 */
	private static int daysBetween(final String inStartDate) {
		CalendarTime start = null;
		CalendarTime endTime = new CalendarTime();

		endTime.toUtc();

		try {
			start = new CalendarTime(true, inStartDate, false);
		} 
		// return -1 if parse error
		catch (ParseException e) {
			e.printStackTrace();
			// -1 on a parse error makes the caller's "> 0" test fail, so the rule is not re-run.
			return -1;
		}

		return endTime.daysBetween(start);
	}
	
	
	/**
	 * build an instance of PlanInfo by a start date
	 * 
	 * @param inStartDate
	 * 			The start date of the plan
	 * @param inStartDay
	 * 			The day of the month when the plan starts
	 * @param inOffset
	 * 			The offset of the plan
	 * @return tempPlanInfo
	 * 			A private class designed to contain the plan info
	 */
	private PlanInfo buildPlanInfo(final CalendarTime inStartDate, final int inStartDay, 
			final int inOffset) {
		// local vars
		PlanInfo tempPlanInfo = new PlanInfo();
		CalendarTime now = new CalendarTime((byte) 0);
		// Determine the current plan period
		tempPlanInfo.cycle = PlanReader.periodStartOf(inStartDate, inStartDay, inOffset);

		// Build the plan details
		tempPlanInfo.planDetails = PlanTimeData.forPeriod(inStartDate, inStartDay, inOffset);

		// Determine the length of the plan in days
		tempPlanInfo.cycleLength = tempPlanInfo.cycle.getDaysInMonth();

		// Store the current hour and minute
		tempPlanInfo.versionMajor = now.getHour();
		tempPlanInfo.versionMinor = now.getMinute();

		return tempPlanInfo;
	}
}
