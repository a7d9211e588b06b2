package com.velnovel.android.mdm.engine.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velnovel.android.mdm.engine.KEInterface;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.context.ContextManager;
import com.velnovel.android.mdm.util.CalendarTime;
import java.text.ParseException;
import java.util.HashMap;

/**
 * 
 * MbmContentProvider class. The publicly exposed interface to the DB. 
 *
 */
public class MbmContentProvider extends ContentProvider 
{ 
	private static DatabaseHelper databaseHelper = null;
	
	/** The data source has been initialized. */
	protected static boolean initialized = false;
	
	private static MbmContentProvider instance = null;
	
	/** Means to query subscriber context. */
	private static ContextManager subscriberInfo = null;
	
	private static DatabaseManager planManager = null;
	
	/** The label used to track specific builds. */
	private static String engineBuildTag = "";
	
	// * _____ UriMatcher _____ */
	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	private static HashMap<String, String> planProjectionMap;
	private static HashMap<String, String> ruleProjectionMap;
	private static HashMap<String, String> appRuleProjectionMap;
	private static HashMap<String, String> eventProjectionMap;
	private static HashMap<String, String> debugProjectionMap;
	private static HashMap<String, String> offsetProjectionMap;
	
	/**
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 * Handle all inserting of data into the database.
	 */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues initialValues)
	{
			// The caller gets null when the engine is not yet initialized. A start broadcast is
			// sent instead, and nothing is written.
			Uri returnUri = null;
			String subscriberId = ContextManager.getSubscriberId();
			
			if(!isInitialized()) {
				Intent startEngine = new Intent();
				startEngine.setAction("com.velnovel.android.mdm.START_SERVICE");
				getContext().sendBroadcast(startEngine);
				return returnUri;
			}
	
			ContentValues values;
			if (initialValues != null) {
				// The values are copied so that the puts and removes below never change the
				// caller's ContentValues.
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}
		
			SQLiteDatabase db = null;
			long rowId = 0;
			String table = null;
			String error = null;
			String planName = "";
			Cursor ruleCursor = null;
			int plan_id = -1;
			int newPlanId = -1;
			boolean extraWork = false;
			boolean setPlanInterface = false;
			boolean clearProgress = false;
			boolean monthlyPlanLimitUpdate = false;
			boolean wifiAlignUpdate = false;
			boolean mobileHomePaygUpdate = false;
			int obsoleteHomePlanId = -1;
			int planType = 0;
			
			// Plans are reloaded for the current subscriber before any lookup below, so duplicate
			// and fallback checks see the stored state.
			planManager.refreshPlans(subscriberId);
			
			switch (uriMatcher.match(uri)) 
			{
			case 102:
				// A new plan ID is taken before any validation; -1 means no ID is left. The
				// plan_id column gets this value, not the ID from the URI.
				newPlanId = planManager.nextPlanId();
				if (newPlanId == -1) {
					error = "Ran out of Plan IDs";
					break;
				}
				
				boolean planRoaming = false;
				boolean planRoamingSet = false;
				// Path segment 1 selects the plan kind: 1 is the home plan and 3 is the roam plan.
				// Any other value is rejected further down.
				plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
				
				// First validate plan data.
				if (values.containsKey("roam_allowed") == true) {
					planRoamingSet = true;
					planRoaming = values.getAsBoolean("roam_allowed");
				}
				
				CalendarTime startDate = null;
				if (values.containsKey("start_date") == true) {
					String dateString = values.getAsString("start_date");
					try {
						// A start date that fails to parse leaves startDate null. That is reported
						// as "start date is missing".
						startDate = new CalendarTime(true, dateString, true);
					} catch (ParseException e) { }
					if (startDate != null) {
					
						// Validate date.
						// Check against current date.
						CalendarTime now = new CalendarTime(true, true, false);
						if (startDate.isAfter(now) == true) {
							error = "Plan start time is in the future: " + startDate;
							break;
						}
						
						// Check back limit.
						now.resetYearTo2000();
						if (startDate.isBefore(now) == true) {
							error = "Plan start time is too far back: " + startDate;
							break;
						}
						
						// Check that the minute value is in multiples of 15; validation goes on.
						if (startDate.getMinute() != 0 &&
							startDate.getMinute() != 15 &&
							startDate.getMinute() != 30 &&
							startDate.getMinute() != 45) {
							// There is no break here, so the remaining checks still run. A later
							// failure replaces this message, and the insert is refused either way
							// because error is set.
							error = "Plan start time is not a 15 minute interval: " + startDate;
						}
					}
				}
				if (startDate == null) {
					error = "Plan start date is missing";
					break;
				}
				
				if (values.containsKey("data_limit") == false) {
					error = "Must specify Plan Data Limit";
					break;
				}
				
				int intervalType = 0;
				
				if (values.containsKey("interval_type") == true) {
					// An interval type of -1 is the case tracked by mobileHomePaygUpdate. Any
					// other value allows the Wi-Fi alignment update below.
					intervalType = values.getAsInteger("interval_type");
					
					if (values.containsKey("interval_hours") == true) {
						// The interval hours are read but not otherwise used.
						values.getAsInteger("interval_hours").intValue();
					} else {
						error = "Plan interval hours are missing";
						break;
					}
				} else {
					error = "Plan interval type is missing";
					break;
				}
				
				// Add some extra fields to the values collection.
				String tempString = null;
				String planNetType = "mobile";
				if (plan_id == 1) {
					if (planRoaming == true && planRoamingSet == true) {
						error = "Home Plan has roam_allowed field set to true";
						break;
					}
					// Home plans do not have roaming set.
					if (planRoamingSet == false) {
						tempString = "false";
						values.put("roam_allowed", tempString);
					}
					// Only a home plan with interval type -1 triggers the home-to-PAYG handling
					// after the insert.
					mobileHomePaygUpdate = (intervalType == -1);
					// Validate that there are no other similar plans with same characteristics.
					boolean roaming = false;  // Home plan
					// plan_id is reused here as the lookup result. A value above 0 means a plan
					// with the same roaming and interval type already exists.
					plan_id = planManager.findMobilePlanId(roaming, intervalType, subscriberId);
					if (plan_id > 0) {
						error = "Plan ID:" + plan_id + " already exists with similar characteristics";
						break;
					}
					
					// If there is an existing plan then we may have to do some extra work if the new plan is causing a change.
					obsoleteHomePlanId = planManager.findMobilePlanIdFallback(roaming, intervalType, subscriberId);
					planName = "Mobile-Home";
					planType = 1;
				} else if (plan_id == 3) {
					if (planRoamingSet == false) {
						tempString = "true";
						values.put("roam_allowed", tempString);
					} else if (planRoaming == false) {
						error = "Roam Plan has roam_allowed field set to false";
						break;
					}
					boolean roaming = true;  // Roam plan
					plan_id = planManager.findMobilePlanId(roaming, intervalType, subscriberId);
					if (plan_id > 0) {
						error = "Plan ID:" + plan_id + " already exists with similar characteristics";
						break;
					}

					// If there is an existing plan then we may have to do some extra work if the new plan is causing a change.
					obsoleteHomePlanId = planManager.findMobilePlanIdFallback(roaming, intervalType, subscriberId);
					planType = 3;
					planName = "Mobile-Roam";
				} else {
					error = "Invalid Plan ID:" + plan_id;
					break;
				}
				
				// Set up additional plan data.
				if (values.containsKey("data_limit_already_used") == true) {
					// A caller-supplied used amount stamps the current time as
					// data_limit_used_date and triggers updatePlanOffset after the insert.
					// Otherwise the used amount starts at 0.
					monthlyPlanLimitUpdate = true;
				} else {
					values.put("data_limit_already_used", 0);
				}
				values.put("hidden", "false");
				values.put("obsolete", "false");
				values.put("net_type", planNetType);
				values.put("interface", "if_3g");
				values.put("subscriber_id", subscriberId);
				values.put("plan_name", planName);
				values.put("plan_id", newPlanId);
				if (monthlyPlanLimitUpdate == true) {
					CalendarTime now = new CalendarTime(true, true, false);
					tempString = now.format2();
					if (values.containsKey("data_limit_already_used") == true) {
						values.put("data_limit_used_date", tempString);
					}
				}
				extraWork = true;
				if (intervalType != -1) {
					wifiAlignUpdate = planName.equals("Mobile-Home");
					// A changed start date of the existing plan also needs the alignment update.
					CalendarTime currentStart = planManager.getPlanStartDate(planName, subscriberId);
					if (currentStart != null && !currentStart.equals(startDate)) {
						wifiAlignUpdate = true;
					}
				}
				table = "plans";
			break;
			case 200:
				// Any rule_id from the caller is dropped because the row ID is generated. A
				// plan_id in the values must equal the one in the URI.
				plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
				if (values.containsKey("rule_id") == true) {
					values.remove("rule_id");
				}
				if (values.containsKey("plan_id") == true) {
					int idTemp = values.getAsInteger("plan_id");
					if (idTemp != Integer.parseInt(uri.getPathSegments().get(1))) {
						error = "Specified plan ID does not match URI";
						break;
					} else {
						values.remove("plan_id");
					}
				}
				values.put("plan_id", plan_id);
				
				// Validate rule settings
				if (values.containsKey("trigger") == false) {
					error = "Trigger type not specified";
					break;
				}
				if (values.containsKey("interval") == false) {
					error = "Interval not specified";
					break;
				}
				if (values.containsKey("threshold") == false) {
					error = "Threshold not specified";
					break;
				}
				if (values.containsKey("threshold_type") == false) {
					error = "Threshold Type (% or MB) not specified";
					break;
				}
				if (values.containsKey("severity") == false) {
					error = "Severity not specified";
					break;
				}
				if (values.containsKey("action") == false) {
					error = "Action not specified";
					break;
				}
				// The limit counts columns after plan_id is put back and before hidden, owner,
				// executed and subscriber_id are added. Six required columns plus plan_id make 7,
				// which leaves room for 2 more.
				if (values.size() > 9) {
					error = "Too many columns specified";
					break;
				}
				String[] RESTRICTED_RULE_PROJECTION_SUBSET = new String[] {
						"rule_id",
				};
				int trigger = values.getAsInteger("trigger");
				// This calls this provider's own query method on the plan's rules URI.
				Uri planUri = Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/plan_mode/" + uri.getPathSegments().get(1) + "/" + "rules");
				if (trigger == 2) {
					ruleCursor = query(planUri, RESTRICTED_RULE_PROJECTION_SUBSET, 
							"trigger" + "=?", new String[] {Integer.toString(trigger)}, null);
					// Only one access trigger (trigger 2) may exist per plan. On rejection the
					// cursor stays open until the error path closes it.
					if (ruleCursor.getCount() != 0) {
						error = "Only one access trigger is allowed per plan";
						break;
					} else {
						ruleCursor.close();
					}
				} else if (trigger == 1) {
					String[] whereArgs = new String[] {Integer.toString(trigger), values.getAsString("threshold"), values.getAsString("threshold_type")};
				}
				
				// Set additional rule data.
				values.put("hidden", "false");
				values.put("owner", "");
				values.put("executed", "false");
				values.put("subscriber_id", subscriberId);
				table = "plan_mode_rules_table";
				plan_id = values.getAsInteger("plan_id");
				
				// Changing rule values for the current home plan (in progress).
				if (KEInterface.getInstance().getState() > 0 && 
					subscriberInfo.getInterfaceCode() == plan_id &&
					values.getAsInteger("trigger") == 2) {
					setPlanInterface = true;
				}
			break;
			case 202:
				// Any _id from the caller is dropped because the row ID is generated. A plan_id in
				// the values must equal the one in the URI.
				plan_id = Integer.parseInt(uri.getPathSegments().get(1).trim());
				if (values.containsKey("_id") == true) {
					values.remove("_id");
				}
				if (values.containsKey("plan_id") == true) {
					int idTemp = values.getAsInteger("plan_id");
					if (idTemp != Integer.parseInt(uri.getPathSegments().get(1))) {
						error = "Specified plan ID does not match URI";
						break;
					} else {
						values.remove("plan_id");
					}
				}
				values.put("plan_id", plan_id);
				
				// Validate rule settings.
				if (values.containsKey("uid") == false) {
					error = "UID not specified";
					break;
				}
				if (values.containsKey("trigger") == false) {
					error = "Trigger type not specified";
					break;
				}
				if (values.containsKey("interval") == false) {
					error = "Interval not specified";
					break;
				}
				if (values.containsKey("threshold") == false) {
					error = "Threshold not specified";
					break;
				}
				if (values.containsKey("threshold_type") == false) {
					error = "Threshold type not specified";
					break;
				}
				if (values.containsKey("severity") == false) {
					error = "Severity not specified";
					break;
				}
				if (values.containsKey("action") == false) {
					error = "Action not specified";
					break;
				}
				// Seven required columns (uid, trigger, interval, threshold, threshold_type,
				// severity, action) plus plan_id make 8, which leaves room for 2 more.
				if (values.size() > 10) {
					error = "Too many columns specified";
					break;
				}
				String[] RESTRICTED_APP_RULE_PROJECTION_SUBSET = new String[] {
						"_id",
						"uid"
				};
				trigger = values.getAsInteger("trigger");
				planUri = Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/plan_mode/" + uri.getPathSegments().get(1) + "/" + "app_rules");
				if (trigger == 2) {
					// Verify trigger.
					ruleCursor = query(planUri, RESTRICTED_APP_RULE_PROJECTION_SUBSET, 
							"uid" + "=? AND " + "trigger" + "=?", 
							new String[] {values.getAsString("uid"), Integer.toString(trigger)}, null);
					if (ruleCursor.getCount() != 0) {
						// There is already an app rule of this type, make sure modification will not add duplicate.
						ruleCursor.moveToFirst();
						// -2 and -1 differ, so the check below only fails when both the target
						// rule and some other rule were found. The query already filters on uid,
						// so both then hold the same uid.
						int sourceUid = -2;
						int someUid = -1;
						while(ruleCursor.isAfterLast() == false) {
							// Path segment 3 is taken as the _id of the rule being targeted. A URI
							// with fewer segments throws here.
							if (ruleCursor.getInt(0) ==  Integer.parseInt(uri.getPathSegments().get(3))) {  // Target rule
								someUid = ruleCursor.getInt(1);
							} else {
								// Some other rule.
								sourceUid = ruleCursor.getInt(1);
							}
							ruleCursor.moveToNext();
						}
						if (sourceUid == someUid) {
							error = "Access trigger must be unique per app";
							break;
						}
					}
					ruleCursor.close();
				} else if (trigger == 1) {
					// Verify threshold.
					ruleCursor = query(planUri, RESTRICTED_APP_RULE_PROJECTION_SUBSET, 
							"uid" + "=? AND " + "trigger" + "=? AND " + "threshold" + "=?", 
							new String[] {values.getAsString("uid"), Integer.toString(trigger), values.getAsString("threshold")}, null);
					// The same pairing test as for access triggers, limited to rules with the same
					// threshold.
					if (ruleCursor.getCount() != 0) {
						// There is already an app rule of this type, make sure modification will not add duplicate.
						ruleCursor.moveToFirst();
						int sourceUid = -2;
						int someUid = -1;
						while(ruleCursor.isAfterLast() == false) {
							if (ruleCursor.getInt(0) ==  Integer.parseInt(uri.getPathSegments().get(3))) {  // Target rule
								someUid = ruleCursor.getInt(1);
							} else {
								// Some other rule.
								sourceUid = ruleCursor.getInt(1);
							}
							ruleCursor.moveToNext();
						}
						if (sourceUid == someUid) {
							error = "Threshold trigger must be unique per app";
							break;
						}
					}
					ruleCursor.close();
				}
				
				// Set additional rule data.
				values.put("hidden", "false");
				values.put("owner", "");
				values.put("executed", "false");
				values.put("subscriber_id", subscriberId);
				table = "plan_mode_app_rules_table";
				
				// Changing rule values for the current home plan.
				if (KEInterface.getInstance().getState() > 0 && 
					subscriberInfo.getInterfaceCode() == plan_id &&
					values.getAsInteger("trigger") == 2) {
					// Clear the progress of the paired plan.
					clearProgress = true;
				}
			break;
			case 201:
				error = "Use PLAN_RULES URI for insert, rule ID is auto generated";
			break;
			case 203:
				error = "Use APP_RULES URI for insert, rule ID is auto generated";
			break;
			case 500:
				table = "events";
				// Event rows always get the insert time as their timestamp, overriding any caller
				// value.
				String time = new CalendarTime(true).format2();
				values.put("timestamp", time);
				break;
	        case 600:
	        	// Truncate data.
	        	String functionName = values.getAsString("function_name");
	        	// function_name is cut to 64 characters and error_desc to 500 before the duplicate
	        	// lookup, so the lookup matches the stored form.
	        	if (functionName.length() > 64) {
	        		String newValue = functionName.substring(0, 64);
	        		values.remove("function_name");
	        		values.put("function_name", newValue);
	        	}
	        	String errorDescription = values.getAsString("error_desc");
	        	if (errorDescription.length() > 500) {
	        		String newValue = errorDescription.substring(0, 500);
	        		values.remove("error_desc");
	        		values.put("error_desc", newValue);
	        	}
	        	
	        	// Check what entries already exist.
	        	boolean duplicate = planManager.hasDebugEntry(engineBuildTag, values.getAsString("function_name"),
	        			values.getAsInteger("line_number"), values.getAsInteger("error_domain"),
	        			values.getAsInteger("error_code"));
	        	if (duplicate == true) {
		           // A duplicate debug entry returns null without writing or notifying. The build
		           // tag is part of the identity, so the same error under another build is stored
		           // again.
		           return null;    // Ignoring duplicate entry.
	        	} else {
		        	values.put("version", engineBuildTag);
					table = "debug";
	        	}
	        break;
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 50:
			case 60:
			case 61:
			case 70:
			case 101:
			case 103:
			case 104:
			case 105:
			case 106:
			case 111:
			case 112:
			case 113:
			case 114:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 128:
			case 301:
			case 302:
			case 401:
			case 402:
			case 403:
				// These URIs are known, but insert is refused on them. Unmatched URIs fall to the
				// default case.
				error = uri.toString() + " does not support insert method";
			break;
			default:
				error = "Unknown URI " + uri;
			break;
			}
			
			if (error != null) {
				// A cursor left open by a rejected rule check is closed before the exception is
				// thrown.
				if (ruleCursor != null) {
					if (ruleCursor.isClosed() != true) {
						ruleCursor.close();
					}
				}
				throw new IllegalArgumentException(error);
			}
			
			if (table != null) {
				db = databaseHelper.getWritableDatabase();
				rowId = db.insert(table, null, values);
				// Only a positive row ID counts as success. db.insert returns -1 on failure, which
				// becomes an SQLException.
				if (rowId > 0) {
					returnUri = ContentUris.withAppendedId(uri, rowId);
					getContext().getContentResolver().notifyChange(returnUri, null);
				} else {
					throw new SQLException("Failed to insert row into " + uri);
				}
			}
			
			// These follow-up steps run only after the row is committed, so they read the new rule
			// or plan.
			if (setPlanInterface == true) {
				planManager.setPlanInterface(plan_id, true);
			}
			
			if (clearProgress == true) {
				planManager.clearOldPlanProgress(planManager.getPairedPlanStart(subscriberInfo.getInterfaceCode(), subscriberId));
			}
				
			if (extraWork == true) {
				
				// End dates are cleared and recomputed before the obsolete plan is marked and its
				// operator plan is moved to newPlanId.
				planManager.clearNextEndDates(subscriberId);
				planManager.processPlanEndDates();
				
				// The old plan is set to obsolete and the operator plan is moved to the new plan.
				if (obsoleteHomePlanId > 0) {	
					// A new plan is causing a modification.
					planManager.markPlanObsolete(db, obsoleteHomePlanId);
					planManager.reassignOperatorPlan(db, obsoleteHomePlanId, newPlanId);
				}
				
				if (wifiAlignUpdate == true) {
					// The rules are re-evaluated only when the Wi-Fi alignment setting is
					// "mobile".
					if (DatabaseManager.getWifiAlignment().equals("mobile") == true) {
						planManager.reEvalWifiPlanRules2(db, subscriberId);
					}
				}
				if (mobileHomePaygUpdate == true) {
					// The PAYG change applies only when an existing home plan was replaced.
					if (obsoleteHomePlanId > 0) {	
						// A new plan is causing a modification.
						planManager.handleMonthlyHomeToPaygChange2(db, subscriberId);
					}
				}
				if (monthlyPlanLimitUpdate == true) {
					planManager.updatePlanOffset(newPlanId, subscriberId, planName);
				}
				
				Intent update = null;

				// The intent matches the plan kind set in the plan case: 1 is home and 3 is roam.
				if (planType == 1) {
					
					update = new Intent("com.velnovel.android.mdm.HOME_PLAN_INSERT");
					MdmService.getInstance().enqueueIntent(update);
				
				} else if (planType == 3) {
					
					update = new Intent("com.velnovel.android.mdm.ROAM_PLAN_INSERT");
					MdmService.getInstance().enqueueIntent(update);
				
				} else {
					// Update OS.
					update = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
					MdmService.getInstance().enqueueIntent(update);
				}
	
			}
		return returnUri;
	}

	
}
