package com.velnovel.android.mdm.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velnovel.android.mdm.general.UiConstants.NetworkType;

/**
 * Sums upload and download bytes from the plan statistics tables of the content provider.
 */
public final class PlanStatsReader {

	/**
	 * Reads the sum of bytes from plan statistics for the given interval
	 * including low priority data
	 * @param cr The ContentResolver to be used to query the provider.
	 * @param intervalStart The start of interval for which the sum is
	 * requested.
	 * @param intervalEnd The end of interval for which the sum is requested.
	 * @param type The type of statistics to be sought. may be one of
	 * {@link NetworkType#MOBILE},
	 * {@link NetworkType#ROAMING}, or
	 * {@link NetworkType#WIFI}
	 * @return The sum of UL and DL bytes for the given interval and the given
	 * type.
	 */
	public static long getDataSum(ContentResolver cr, CalendarTime intervalStart,
			CalendarTime intervalEnd, NetworkType type) {
		long ulSum = 0;
		long dlSum = 0;
		// The comma-joined list is split back into the projection: low_priority, SUM(bytes_ul),
		// SUM(bytes_dl).
		String provider = "low_priority";
		provider += ",SUM(bytes_ul)";
		provider += ",SUM(bytes_dl)";
		/*
		 * Dates are compared by SQLite's DATETIME function.
		 */
		String where = "(start_time>=DATETIME(?) AND ";
		where += "start_time<DATETIME(?))";
		// Both bounds use the formatter of the passed CalendarTime, so their formats must match
		// what DATETIME accepts; the interval is half-open, start inclusive.
		final String[] selectionArg = new String[] {
				intervalStart.format2(), intervalEnd.format2()
		};
		String uri;
		switch (type) {
			case MOBILE:
				uri = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/planstats_home";
				break;
			case ROAMING:
				uri = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/planstats_roam";
				break;
			case WIFI:
				uri = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/planstats_wifi";
				break;
			default:
				// Any other network type sums to zero without querying.
				return 0;
		}
		final Uri source = Uri.parse(uri);
		final Cursor cursor = cr.query(source, provider.split(","), where,
				selectionArg, null);
		if (cursor == null) {
			Log.e("DataController", "Plan stats cursor is null");
			// A missing cursor is reported as an exception rather than as a zero sum.
			throw new NullPointerException();
		}
		try {
			if (cursor.moveToFirst()) {
				// The provider removes low_priority from the projection, so columns 0 and 1 are
				// SUM(bytes_ul) and SUM(bytes_dl).
				int i = 0;
				ulSum = cursor.getLong(i++);
				dlSum = cursor.getLong(i++);
				// A negative sum is logged and reported as zero.
				if (ulSum < 0 || dlSum < 0) {
					Log.e("DataController", "getDataSum(...). DL==" + dlSum + ". UL==" + ulSum + ".");
					return 0;
				}
				return (ulSum + dlSum);
			}
		}
		finally {
			cursor.close();
		}
		// No result row means zero bytes.
		return 0;
	}



}
