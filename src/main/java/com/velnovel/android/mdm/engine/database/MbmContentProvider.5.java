package com.velnovel.android.mdm.engine.database;

import android.content.ContentProvider;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import com.velnovel.android.mdm.engine.CsvReader;
import com.velnovel.android.mdm.engine.context.ContextManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class MbmContentProvider extends ContentProvider
{
	//******************************************************************************************************	
    //*																									*
    //*								CLASS ATTRIBUTES													*
	//*																									*
	//******************************************************************************************************	

	protected static boolean				initialized					= false;

	private static ContextManager 			subscriberInfo 				= null;
	private static DatabaseHelper 			databaseHelper 				= null;
	
	//Projection maps for various queries	
	private static HashMap<String, String> 	cacheMap1					= null;
	private static HashMap<String, String>  appUsageColumns				= null;
	private static HashMap<String, String> 	columnDefaultMap 			= null;												    
	private static HashMap<String, String> 	appProjectionMap 			= null;
	
    private static String joinStrings(String[] values, int offset)
    {
        StringBuilder sb = new StringBuilder(); 

        try
        {
            for (int i = offset; i < values.length; i++)
            {
                if (i != offset)
                {
                    sb.append(',');
                }

                sb.append(values[i]);
            }
        }
        catch (Exception e)
        {
            // ignored
        }

        return sb.toString();
        
    }
    
    private static void insertOperatorStats(SQLiteDatabase db, String opId, String startTime, String ts,
                                     String offset, String ul, String dl)
    {
        db.execSQL("INSERT INTO operator_stats (operator_id, net_type_id, wifi_id, start_time, " +
            "gmt_offset, bytes_ul, bytes_dl, active, timestamp) VALUES (" +
            opId + ", " + 0 + ", 1, " + "'" + startTime + "', " + offset + ", " + ul + ", " + dl + ", 'true', '" + ts + "')");
    }
    
    private static void insertAppStats(SQLiteDatabase db, String app, String opId, String startTime, String ts, String offset, String ul, String dl)
    {
    	db.execSQL("INSERT INTO app_stats (operator_id, net_type_id, wifi_id, package_id, start_time, " +
        "gmt_offset, bytes_ul, bytes_dl, hidden, timestamp) VALUES (" + 
        opId + ", " + 0 + ", 1, " + app + ", " + "'" + startTime + "', " + offset + ", " + ul + ", " + dl + ", 'false', '" + ts + "')");
    }
    
    private static void downloadFile(String urlStr, String dirStr, String fileStr)
    {
        try
        {
    	    URL url = new URL(urlStr);
    	    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    	    c.setRequestMethod("GET");
    	    c.connect();
    	
    	    File dir = new File(dirStr);
    	    dir.mkdirs();
    	    
    	    File file = new File(dir, fileStr);
    	    FileOutputStream fos = new FileOutputStream(file);
    	    InputStream is = c.getInputStream();
    	
    	    byte[] buffer = new byte[1024];
    	    int len1 = 0;
    	    while ((len1 = is.read(buffer)) != -1)
    	    {
        		fos.write(buffer, 0, len1);
    	    }
    	    
    	    fos.close();
    	    is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } 
    }
    
    private static ArrayList<String[]> readCsvRows(String path)
    {
    	ArrayList<String[]> retList = new ArrayList<String[]>();
    	try
    	{
    		CsvReader reader = new CsvReader(new InputStreamReader(new FileInputStream(path)));
    		
    		String rowStringArray[];
    		while ((rowStringArray = reader.readNext()) != null)
    		{
    			retList.add(rowStringArray);
    		}
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    	}
    	return retList;
    }
    
    // The first row holds the column names; every later row becomes a name-to-value map.
    private static ArrayList<HashMap<String, String>> rowsToMaps(ArrayList<String[]> dataList)
    {
    	ArrayList<HashMap<String, String>> retList = new ArrayList<HashMap<String, String>>(); 
    	
    	int index = 0;
    	String[] fields = null;
    	
    	for (String[] data : dataList)
    	{
    		if (index == 0)
    		{
    			fields = data;
    		}
    		else
    		{
    			HashMap<String, String> dataMap = new HashMap<String, String>();
    			
    			for (int i = 0; i < data.length; i++)
    			{
    				dataMap.put(fields[i], data[i]);
    			}

    			retList.add(dataMap);
    		}
    		
    		index = 1;
    	}
    	
    	return retList;
    }

	private static Cursor queryElapsedByPackage(String[] projection, String selection, String[] args, String sortOrder, String subId)
			throws IllegalArgumentException
	{
		StringBuilder sb = new StringBuilder(512);
		sb.append("SELECT ");

		String errorMsg = null;
		if (projection != null)
		{
			for (int i = 0; i < projection.length; i++)
			{
				if (!appUsageColumns.containsKey(projection[i]))
				{
					errorMsg = "Invalid projection member: " + projection[i];
					break;
				}

				if (i != 0)
				{
					sb.append(", ");
				}

				if (projection[i].equals("elapsed"))
				{
					sb.append("SUM(");
					sb.append("elapsed_total");
					sb.append("-");
					sb.append("start_subtract");
					sb.append("-");
					sb.append("end_subtract");
					sb.append(") AS ");
					sb.append("elapsed");
				}
				else
				{
					sb.append(projection[i]);
				}
			}

			sb.append(", ");
			sb.append("package_id");
		}
		else
		{
			sb.append("package_id");
		}

		if (errorMsg != null)
		{
			throw new IllegalArgumentException(errorMsg);
		}

		sb.append(" FROM (SELECT ");
		sb.append("elapsed_total");
		sb.append(", CASE WHEN ");
		sb.append("start_overlap");
		sb.append(">0 THEN ");
		sb.append("start_overlap");
		sb.append(" ELSE 0 END AS ");
		sb.append("start_subtract");
		sb.append(", CASE WHEN ");
		sb.append("end_overlap");
		sb.append(">0 THEN ");
		sb.append("end_overlap");
		sb.append(" ELSE 0 END AS ");
		sb.append("end_subtract");
		sb.append(", ");
		sb.append("package_name");
		sb.append(", ");
		sb.append("app_name");
		sb.append(", ");
		sb.append("package_id");
		sb.append(" FROM (SELECT ");
		sb.append("STRFTIME('%s', ");
		sb.append("end_time");
		sb.append(") - STRFTIME('%s', ");
		sb.append("start_time");
		sb.append(") AS ");
		sb.append("elapsed_total");
		sb.append(", STRFTIME('%s', DATETIME(?)) - STRFTIME('%s', ");
		sb.append("start_time");
		sb.append(") AS ");
		sb.append("start_overlap");
		sb.append(", STRFTIME('%s', ");
		sb.append("end_time");
		sb.append(") - STRFTIME('%s', DATETIME(?)) AS ");
		sb.append("end_overlap");
		sb.append(", ");
		sb.append("face_time");
		sb.append(".");
		sb.append("package_id");
		sb.append(", ");
		sb.append("package_name");
		sb.append(", ");
		sb.append("app_name");
		sb.append(" FROM ");
		sb.append("face_time");
		sb.append(" JOIN ");
		sb.append("packages");
		sb.append(" ON ");
		sb.append("face_time");
		sb.append(".");
		sb.append("package_id");
		sb.append("=");
		sb.append("packages");
		sb.append(".");
		sb.append("id");
		sb.append(" WHERE (");
		sb.append(selection);
		sb.append(") AND ");
		sb.append("subscriber_id");
		sb.append("=?");
		
		// The first two arguments bound the overlap calculations; the rest feed the selection, then the subscriber.
		String[] realArgs = new String[] { args[0], args[1], args[0], args[1], args[2], args[3], args[4], args[5], subId };
		sb.append(")) GROUP BY ");
		sb.append("package_id");
		sb.append(" ORDER BY ");
		if (!TextUtils.isEmpty(sortOrder))
		{
			sb.append(sortOrder);
		}
		else
		{
			sb.append("elapsed DESC");
		}
		
		String query = sb.toString();
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		Cursor ret = db.rawQuery(query, realArgs);
		
		return ret;
	}

	private static Cursor queryStats(int name, Uri uri, String[] columns, String selection, String[] args, String sort, String subId) throws IllegalArgumentException
	{
		String tables = "";
		String groupBy = "";
		String orderBy = sort;
		String limit = "";
		String where = ""; 
		String error = null;
		
		HashMap<String, String> columnMap = null;
		
		switch (name)
		{
			case 111:
				columnMap = columnDefaultMap;

				where = !TextUtils.isEmpty(selection) ? selection : "";

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "operator_stats.operator_id DESC, operator_stats.start_time DESC, bytes_dl DESC";
				}

				tables = "operator_stats";
				break;

			case 112:
				columnMap = columnDefaultMap;
				tables = "operator_stats";
				where = "plans.plan_name='Mobile-Home'"
								+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "operator_stats.operator_id DESC, operator_stats.start_time DESC, bytes_dl DESC";
				}
				break;

			case 113:
				columnMap = columnDefaultMap;
				tables = "operator_stats";
				where = "plans.plan_name='Mobile-Roam'"
								+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "operator_stats.operator_id DESC, operator_stats.start_time DESC, bytes_dl DESC";
				}
				break;
				
			case 114:
				columnMap = columnDefaultMap;
				tables = "operator_stats";
				where = "plans.plan_name='Wifi'"
								+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "operator_stats.operator_id DESC, operator_stats.start_time DESC, bytes_dl DESC";
				}
				break;

			case 120:
				columnMap = columnDefaultMap;
				where = TextUtils.isEmpty(selection) ? "" : selection;
				tables = "operator_stats";
				limit = "1";
				break;
				
			case 121:
				columnMap = columnDefaultMap;
				tables = "operator_stats";
				limit = "1";
				
				where = "plans.plan_name='Mobile-Home'"
								+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");				
				break;
				
			case 122:
				columnMap = columnDefaultMap;
				tables = "operator_stats";
				limit = "1";
				
				where = "plans.plan_name='Mobile-Roam'"
								+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
				break;	
				
			case 123:
				columnMap = columnDefaultMap;
				tables = "operator_stats";
				limit = "1";
				
				where = "plans.plan_name='Wifi'"
								+ (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
				break;		
				
			case 124:
				columnMap = appProjectionMap;

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "app_stats.operator_id DESC, bytes_dl DESC";
				}

				where = TextUtils.isEmpty(selection) ? "" : selection;
				tables = "app_stats";
				break;
				
			case 125:
				columnMap = appProjectionMap;
				where = "plans.plan_name='Mobile-Home'"
								+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "bytes_dl DESC";
				}

				tables = "app_stats";
				break;
				
			case 126:
				columnMap = appProjectionMap;
				where = "plans.plan_name='Mobile-Roam'"
								+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "bytes_dl DESC";
				}

				tables = "app_stats";
				break;
			
			case 127:
				columnMap = appProjectionMap;
				where = "plans.plan_name='Wifi'"
								+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "bytes_dl DESC";
				}

				tables = "app_stats";
				break;
					
			case 128:
				columnMap = appProjectionMap;
				where = "package_name="
								+ DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))
								+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

				if (TextUtils.isEmpty(sort))
				{
					orderBy = "app_stats.operator_id DESC, app_stats.start_time DESC";
				}

				tables = "app_stats";
				break;
			default:
				error = "Unknown action: " + name;
		}

		if (error != null)
		{
			throw new IllegalArgumentException(error);
		}

		String finalProjection = "";
		
		if (columns != null)
		{
			for (int i = 0; i < columns.length; i++)
			{
				if (!columnMap.containsKey(columns[i]))
				{
					error = "Invalid projection member: " + columns[i];
					break;
				}

				if (i != 0)
				{
					finalProjection += ", ";
				}

				if (columns[i].equals("plan_id"))
				{
					finalProjection += "operator_stats." + columns[i];
				}
				else if (columns[i].equals("operator_id"))
				{
					finalProjection += "app_stats." + columns[i];
				}
				else
				{
					finalProjection += columns[i];
				}
			}
		}

		if (TextUtils.isEmpty(finalProjection))
		{
			finalProjection = "*";
		}

		if (error != null)
		{
			throw new IllegalArgumentException(error);
		}

		if (name != 111 
		 && name != 112 
		 && name != 113
		 && name != 114 
		 && name != 120
		 && name != 121
		 && name != 122
		 && name != 123
		 && name != 124
		 && name != 125
		 && name != 126
		 && name != 127
		 && name != 128)
		{
			String planName = null;
			
			int planId = Integer.parseInt(uri.getPathSegments().get(1).trim());
			
			switch (planId)
			{
				case 1:
					planName = "Mobile-Home";
					break;
				case 3:
					planName = "Mobile-Roam";
					break;
				case 5:
					planName = "Wifi";
					break;
				default:
					error = "Unknown plan ID: " + planId;
					break;
			}
			
			where = "plans.plan_name='" + planName + "' AND (" + where + ")";
		}

		if (error != null)
		{
			throw new IllegalArgumentException(error);
		}
		
		String join = "operators ON operators._id="
						+ (tables == "operator_stats" ? "operator_stats.operator_id" : "app_stats.operator_id");

		join += " JOIN plans ON plans.plan_id=operators.plan_id";

		if (tables == "app_stats")
		{
			join += " JOIN packages ON app_stats.package_id=packages.id";

			groupBy += (groupBy.equalsIgnoreCase("") ? "" : ",") + "packages.package_name";
		}

		where = "subscriber_id='" + subId + "'" + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
				
		String query = "SELECT " + finalProjection + " FROM " + tables + " JOIN " + join;

		if (!TextUtils.isEmpty(where))
		{
			query += " WHERE " + where;
		}

		if (name == 124 
		 || name == 125
		 || name == 126 
		 || name == 127 
		 || name == 128)
		{
			if (!TextUtils.isEmpty(where))
			{
				query += " AND app_stats.hidden='false'";
			}
			else
			{
				query += " WHERE app_stats.hidden='false'";
			}
		}

		if (!TextUtils.isEmpty(groupBy))
		{
			query += " GROUP BY " + groupBy;
		}

		if (!TextUtils.isEmpty(orderBy))
		{
			query += " ORDER BY " + orderBy;
		}

		if (!TextUtils.isEmpty(limit))
		{
			query += " LIMIT " + limit;
		}
		
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		Cursor ret = db.rawQuery(query, args);

		return ret;
	}

}
