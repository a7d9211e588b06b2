package com.velnovel.android.mdm.engine.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velnovel.android.mdm.util.CalendarTime;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.context.ContextManager;
import java.util.HashMap;

public class MbmContentProvider extends ContentProvider {
	protected static boolean initialized = false;
	private static MbmContentProvider instance = null;
	private static ContextManager contextManager = null;
	private static DatabaseHelper databaseHelper = null;
	private static PlanManager planManager = null;
	public static final UriMatcher uriMatcher = new UriMatcher(-1);
	private static HashMap<String, String> projectionMap;
	private static HashMap<String, String> aliasMap;
	private static HashMap<String, String> columnMap;

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = null;
		String tablename = null;
		int count = 0;
		int dateHackChanged = 0;
		int dateChanged = 0;
		int reEvalWifi = 0;
		int roamCheckBoxValue = -1;
		int wifiCheckBoxValue = -1;
		int notifCheckBoxValue = -1;
		int roamingFudgeChanged = -1;
		int restoreOtherValue = -1;
		String planMode = "";
		String errorMessage = null;
		Cursor cursor = null;
		String whereClause = selection;
		String[] whereArgs = selectionArgs;
		String subscriberId = ContextManager.getSubscriberId();		
		int uri_type = uriMatcher.match(uri);
		
		// If the provider is not initialized yet, start the mdm service
		if(!this.isInitialized()) {
			Intent intent = new Intent();
			intent.setAction("com.velnovel.android.mdm.START_SERVICE");
			this.getContext().sendBroadcast(intent);
			return 0;			
		}

		ContentValues contentValues = (values != null) ? new ContentValues(values) : new ContentValues();
		
		planManager.refreshPlans(subscriberId);		

		int planIdParse = 0;
		switch (uri_type) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 11:
			case 12:
			case 13:
			case 18:
			case 22:
			case 24:
			case 25:
			case 28:
			case 29:
			case 50:
			case 70:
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
			case 500:
			case 600:
				errorMessage = uri.toString() + " does not support update method";
				break;
			
			case 10:
			case 20:
			case 21:
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				tablename = "context_table";
				break;
				
			case 27:
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);

				if(contentValues.containsKey("value")) {
					restoreOtherValue = Integer.parseInt(contentValues.getAsString("value"));
				}
				tablename = "context_table";
				break;
				
			case 60:
				tablename = "operators";
				break;
				
			case 61:
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				whereClause += ((!TextUtils.isEmpty(selection)) ? " AND (" + selection + ")" : "");
				tablename = "operators";
				break;			
								
			case 14:
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				if(contentValues.containsKey("value")) {
					roamCheckBoxValue = Integer.parseInt(contentValues.getAsString("value"));
				}
				tablename = "context_table";
				break;
				
			case 15:
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				if(contentValues.containsKey("value")) {
					wifiCheckBoxValue = Integer.parseInt(contentValues.getAsString("value"));
				}
				tablename = "context_table";
				break;
				
			case 16:
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				if(contentValues.containsKey("value")) {
					notifCheckBoxValue = Integer.parseInt(contentValues.getAsString("value"));
				}
				tablename = "context_table";
				break;
				
			case 26:
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				if(contentValues.containsKey("value")) {
					roamingFudgeChanged = Integer.parseInt(contentValues.getAsString("value"));
				}
				tablename = "context_table";
				break;
								
			case 23:				
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				if(contentValues.containsKey("value")) {
					tablename = "context_table";
				}
				else
				{
					errorMessage = "No value specified for license status";
				}
				break;

			case 19:				
				whereClause = "name=?";
				whereArgs = prependArg(uri.getPathSegments().get(1), selectionArgs);
				tablename = "context_table";
				reEvalWifi = 1;
				break;
						
			case 101:
				errorMessage = "Use PLAN_MODE URI to update plan";
				break;
								
			case 102:
				int pid = Integer.parseInt(((String)uri.getPathSegments().get(1)).trim());
				if(contentValues.containsKey("interval_type")) {
					if(!contentValues.containsKey("interval_hours")) {
						errorMessage = "Must include interval hours when updating plan";
						break;
					}
					contentValues.getAsInteger("interval_type").intValue();
				} else if(contentValues.size() == 1 && contentValues.containsKey("tether_allowed")) {
					// That's okay
				} else {
					errorMessage = "Must include interval type when updating plan";
					break;
				}
				
				if(pid == 1)
				{
					planMode = "Mobile-Home";
				}
				else if(pid == 3)
				{
					planMode = "Mobile-Roam";
				}
				else
				{
					errorMessage = "Invalid PlanID: " + pid;
					break;
				}
				
				if(contentValues.size() > 5) {
					planMode = "";
					errorMessage = "Max 5 values amongst: data_limit,data_limit_already_used,start_date,interval_type,interval_hours,tether_allowed can be modified.";
					break;
				}
				
				try {
					pid = Integer.parseInt(((String)uri.getPathSegments().get(1)).trim());
					planIdParse = planManager.getRealPlanId(pid, subscriberId);
				} catch (IllegalArgumentException e) {
					planMode = "";
					whereClause = null;
					errorMessage = e.getMessage();
					break;
				}
				
				if(contentValues.containsKey("data_limit_already_used") && -2L == contentValues.getAsLong("data_limit_already_used")) {
					contentValues.remove("data_limit_already_used");
				}

				if(contentValues.containsKey("data_limit_already_used") || contentValues.containsKey("data_limit")) 
				{
					dateHackChanged = 1;
					String dateUsed = new CalendarTime(true, true, false).format2();
					if(contentValues.containsKey("data_limit_already_used")) {
						contentValues.put("data_limit_used_date", dateUsed);
						dateChanged = 1;
					}
				}
				else if(contentValues.containsKey("start_date"))
				{
					dateHackChanged = 1;
				}
				tablename = "plans";
				whereClause = "plan_id='" + planIdParse +"'";
				break;
			
			case 200:
				errorMessage = "Use PLAN_RULE_ONE URI for update";
				break;
				
			case 201:
				pid = Integer.parseInt(((String)uri.getPathSegments().get(1)).trim());
				int rid = planManager.adjustOffset(Integer.parseInt(((String)uri.getPathSegments().get(1)).trim()), 
													Integer.parseInt(((String)uri.getPathSegments().get(3))));
				
				if(contentValues.containsKey("rule_id")) {
					if(contentValues.getAsInteger("rule_id") != Integer.parseInt(((String)uri.getPathSegments().get(3)))) {
						errorMessage = "Specified column ID does not match URI";
						break;
					}
					contentValues.remove("rule_id");
				}
				
				if(contentValues.containsKey("plan_id")) {
					if(contentValues.getAsInteger("plan_id") != Integer.parseInt(((String)uri.getPathSegments().get(1)))) {
						errorMessage = "Specified plan ID does not match URI";
						break;
					}
					contentValues.remove("plan_id");
				}
				
				int keys = 0;
				// Count the columns that may be updated
				if(contentValues.containsKey("interval")) { keys++; }
				if(contentValues.containsKey("threshold")) { 
					if(!contentValues.containsKey("trigger"))
					{
						contentValues.put("trigger", 1);
					}
					else if(contentValues.getAsInteger("trigger") != 1)
					{
						errorMessage = "Can only update threshold for a threshold trigger";
						break;
					}
					keys++;keys++;
				}				
				else if(contentValues.containsKey("trigger")) { keys++; }
				boolean hasThresholdType = false;
				if(contentValues.containsKey("threshold_type")) { hasThresholdType = true; keys++; }
				if(contentValues.containsKey("severity")) { keys++; }
				if(contentValues.containsKey("action")) { keys++; }
				if(contentValues.containsKey("enabled")) { keys++; }
				if(contentValues.containsKey("abs_value")) { keys++;}
				if(contentValues.containsKey("disable_data")) { keys++; }				
				
				if(contentValues.size() > keys)
				{
					errorMessage = "Invalid column specified";
					break;
				}
				
				if(contentValues.containsKey("trigger")) {
					String columnsRule[] = { "rule_id" };						
					int triggerType = contentValues.getAsInteger("trigger");
					Uri planRuleOneUri = Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/plan_mode/" + (String)uri.getPathSegments().get(1) + "/rules");
					if(triggerType == 2) {
						cursor = query(planRuleOneUri, columnsRule, "trigger=? AND enabled=? AND rule_id!=?", new String[] { Integer.toString(triggerType), "true", (String)uri.getPathSegments().get(3) }, null);
						if(cursor.getCount() != 0) {
							errorMessage = "Only one access trigger is allowed per plan";
							break;
						}
						cursor.close();
						cursor = null; // Return cursor handle to null until used.
					} else if(triggerType == 1) {
						// The selection is built here but no query is run for threshold triggers
						String threshold;
						String[] data;
						if(hasThresholdType) {
							threshold = "trigger=? AND threshold=? AND enabled=? AND rule_id!=?";
							threshold += " AND threshold_type=?";
						}
						if(hasThresholdType) {
							data = new String[] { Integer.toString(triggerType), contentValues.getAsString("threshold"), "true", Integer.toString(rid), contentValues.getAsString("threshold_type") };
						} else {
							data = new String[] { Integer.toString(triggerType), contentValues.getAsString("threshold"), Integer.toString(rid) };
						}
						
					}
				} 
				if(contentValues.containsKey("threshold")) {							
					cursor = query(uri, new String[] { "threshold" }, null, null, null);
					if(cursor.getCount() == 0) {
						contentValues.put("executed", "false");
					}
					else if(cursor.getCount() == 1) {
						if(cursor.moveToFirst()) {
							final int column_threshold = cursor.getColumnIndex("threshold");
							final int column_enabled = cursor.getColumnIndex("enabled");
							if(column_threshold >= 0) {
								final Integer newThreshold = contentValues.getAsInteger("threshold");
								if(newThreshold != null) {
									// Reset the executed flag when the threshold is raised
									if(newThreshold.intValue() > cursor.getInt(column_threshold)) {
										contentValues.put("executed", "false");
									}
								}
							}
							if(contentValues.containsKey("enabled") && column_enabled >= 0) {
								final String previouslyEnabled = cursor.getString(column_enabled);
								final String nowEnabled = String.valueOf(contentValues.get("enabled"));
								if(previouslyEnabled != null && previouslyEnabled.equals("true") && nowEnabled.equals("false")) {
									contentValues.put("executed", "false");
								}
							}
						}
					}
					cursor.close();
					cursor = null; // Reset cursor handle to null when not being used.
				}
				tablename = "plan_mode_rules_table";				
				whereClause = "rule_id='" + rid + "' AND plan_id='" + pid + "'";
				whereClause = whereClause + " AND subscriber_id='"+subscriberId+"'";
				whereClause += ((!TextUtils.isEmpty(selection)) ? " AND (" + selection + ")" : "");
				break;
				
			case 202:
				errorMessage = "Use APP_RULE_ONE URI for update";
				break;
				
			case 203:
				pid = Integer.parseInt(((String)uri.getPathSegments().get(1)).trim());
				rid = planManager.adjustOffset(Integer.parseInt(((String)uri.getPathSegments().get(1)).trim()), 
													Integer.parseInt(((String)uri.getPathSegments().get(3))));
				
				if(contentValues.containsKey("_id")) {
					if(contentValues.getAsInteger("_id") != Integer.parseInt(((String)uri.getPathSegments().get(3)))) {
						errorMessage = "Specified column ID does not match URI";
						break;
					}
					contentValues.remove("_id");
				}
				
				if(contentValues.containsKey("plan_id")) {
					if(contentValues.getAsInteger("plan_id") != Integer.parseInt(((String)uri.getPathSegments().get(1)))) {
						errorMessage = "Specified plan ID does not match URI";
						break;
					}
					contentValues.remove("plan_id");
				}
				
				keys = 0;
				// Count the columns that may be updated
				if(contentValues.containsKey("interval")) { keys++; }
				if(contentValues.containsKey("threshold")) { 
					if(!contentValues.containsKey("trigger"))
					{
						contentValues.put("trigger", 1);
					}
					else if(contentValues.getAsInteger("trigger") != 1)
					{
						errorMessage = "Can only update threshold for a threshold trigger";
						break;
					}
					keys++;keys++;
				}				
				else if(contentValues.containsKey("trigger")) { keys++; }
				if(contentValues.containsKey("uid")) { keys++;}
				hasThresholdType = false;
				if(contentValues.containsKey("threshold_type")) { hasThresholdType = true; keys++; }
				if(contentValues.containsKey("severity")) { keys++; }
				if(contentValues.containsKey("action")) { keys++; }
				if(contentValues.containsKey("enabled")) { keys++; }
				
				if(contentValues.size() > keys)
				{
					errorMessage = "Invalid column specified";
					break;
				}
				
				if(contentValues.containsKey("trigger")) {
					String columnsRule[] = { "_id", "uid"};						
					int triggerType = contentValues.getAsInteger("trigger");
					Uri appRuleOneUri = Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/plan_mode/" + (String)uri.getPathSegments().get(1) + "/app_rules");
					if(triggerType == 2) {
						cursor = query(appRuleOneUri, columnsRule, "trigger=? AND enabled=? AND _id!=?", new String[] { Integer.toString(triggerType), "true", (String)uri.getPathSegments().get(3) }, null);						
						if(cursor.getCount() != 0) {
							cursor.moveToFirst();
							int otherUid = -2;
							int thisUid = -1;
							while(!cursor.isAfterLast()) {
								if(cursor.getInt(0) == Integer.parseInt(((String)uri.getPathSegments().get(3)))) {
									thisUid = cursor.getInt(1);
								} else {
									otherUid = cursor.getInt(1);
								}								
								cursor.moveToNext();
							}								
							if(otherUid == thisUid) {															
								errorMessage = "Only one access trigger is allowed per app";
								break;
							}
							
						}
						cursor.close();
						cursor = null;
					} else if(triggerType == 1) {
						String threshold = "trigger=? AND threshold=? AND enabled=? AND _id!=?";
						String[] data;
						if(hasThresholdType) {
							threshold = "trigger=? AND threshold=? AND enabled=? AND _id!=?";
							threshold += " AND AppRuleApi.AppRuleApiData.APP_RULE_COL_THRESHOLD_TYPE =?";
							data = new String[] { Integer.toString(triggerType), contentValues.getAsString("threshold"), "true", (String)uri.getPathSegments().get(3), contentValues.getAsString("threshold_type") };
						} else {
							data = new String[] { Integer.toString(triggerType), contentValues.getAsString("threshold"), "true", (String)uri.getPathSegments().get(3) };
						}
						cursor = query(appRuleOneUri, columnsRule, threshold, data, null);
						if(cursor.getCount() != 0) {
							cursor.moveToFirst();
							int otherUid = -2;
							int thisUid = -1;
							while(!cursor.isAfterLast()) {
								if(cursor.getInt(0) == Integer.parseInt(((String)uri.getPathSegments().get(3)))) {
									thisUid = cursor.getInt(1);
								} else {
									otherUid = cursor.getInt(1);
								}								
								cursor.moveToNext();
							}								
							if(otherUid == thisUid) {															
								errorMessage = "Threshold trigger must be unique per app";
								break;
							}
						}
						cursor.close();
						cursor = null;
					}
				}
				tablename = "plan_mode_app_rules_table";				
				whereClause = "_id='"+rid+"' AND plan_id='" + pid + "'";
				whereClause = whereClause + " AND subscriber_id='"+subscriberId+"'";
				whereClause += ((!TextUtils.isEmpty(selection)) ? " AND (" + selection + ")" : "");
				break;

			case 402:				
				tablename = "app_list_table";
				int appID = Integer.parseInt((String)uri.getPathSegments().get(1));
				if(contentValues.containsKey("exposed")) {
					Integer.parseInt(contentValues.getAsString("exposed"));
				}
				whereClause = "uid=" + appID;
				break;
				
			default:
	            errorMessage = "Unknown URI " + uri;
	            break;
		}
		
		if (errorMessage != null)
		{
			if((cursor != null) && (!cursor.isClosed()))
			{
				cursor.close();
			}
		    Log.e("MbmContentProvider", "Exception: " + errorMessage);
		    throw new IllegalArgumentException(errorMessage);
		}
		
		db = databaseHelper.getWritableDatabase();
		count = db.update(tablename, contentValues, whereClause, whereArgs);
		
		// Some context values need to run business logic
		if(count > 0) {
			if(restoreOtherValue >= 0) {
				MdmService.getInstance().setRestoreOther(restoreOtherValue);
			}
			if(roamCheckBoxValue >= 0) {
				planManager.handleRoamCheckBox(roamCheckBoxValue);
			}
			if(wifiCheckBoxValue >= 0) {
				planManager.handleWifiCheckBox(wifiCheckBoxValue);
			}	
			if(notifCheckBoxValue >= 0) {
				planManager.handleNotifCheckBox(notifCheckBoxValue);
			}		
			if(roamingFudgeChanged  >= 0) {
				Intent intent = new Intent();
				intent.setAction("com.velnovel.android.mdm.ROAMING_FUDGE_CHANGE");
				this.getContext().sendBroadcast(intent);				
			}
			if(dateChanged != 0) {
				planManager.updatePlanOffset(planIdParse, subscriberId, planMode);
			}
			if(dateHackChanged != 0 || dateChanged != 0) {
				planManager.reEvalMonthlyPlanRules(planMode, subscriberId, db);
			}
			if(reEvalWifi != 0){
				planManager.reEvalWifiPlanRules2(db, subscriberId);
			}	
			if((uri_type == 102) || (uri_type == 19)) {
				planManager.clearNextEndDates(subscriberId);
				planManager.processPlanEndDates();
				
				Intent intent = new Intent();
				intent.setAction("com.velnovel.android.mdm.PLAN_CHANGE");
				MdmService.getInstance().enqueueIntent(intent);				
			}
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static String[] prependArg(String arg, String[] args) {
		if (args == null || args.length == 0) {
			return new String[] { arg };
		}
		String[] result = new String[args.length + 1];
		result[0] = arg;
		System.arraycopy(args, 0, result, 1, args.length);
		return result;
	}
}
