package com.velnovel.android.mdm.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.velnovel.android.mdm.general.UiConstants.CycleType;
import com.velnovel.android.mdm.plan.SyncThrottle;

/**
 * Contains functions for reading context values from the content provider.
 */
public final class ProviderSettings {

	/**
	 * Removes every character that is not a digit, as well as leading zeros.
	 */
	public static String normalizeNumber(String numberValue) {
		// Builds a new string on every removal, so long inputs cost quadratic time; null input
		// throws. Example: "+1 (020) 555" becomes "120555", and "000" becomes the empty string.
		String number = numberValue;
		int len = number.length();
		boolean zeroeaterOn = true;
		for (int i = 0; i < len; i++) {
			int num = Character.getNumericValue(number.charAt(i));
			// getNumericValue gives -1 for non-numeric characters and values above 9 for letters,
			// so only the digits 0 to 9 are kept.
			if (num > 9 || num < 0 || (zeroeaterOn && num == 0)) {
				number = number.substring(0, i) + number.substring(i + 1, len);
				// Steps back so the character shifted into position i is examined next.
				i--;
				len--;
			}
			else {
				// Once a nonzero digit is kept, later zeros are kept too; only leading zeros are
				// dropped.
				zeroeaterOn = false;
			}
		}
		return number;
	}

	/**
	 * Reads engine build tag from content provider.
	 * @param cr The ContentResolver which should be used to access the data.
	 * @return The engine build tag.
	 */
	public static String getEngineBuildTag(ContentResolver cr) {
		final String uri = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/context/engine_build_tag";
		return queryValue(cr, uri);
	}

	/**
	 * Returns whether WiFi cycles should follow the mobile billing day, or whether
	 * {@link CycleType#CALENDAR} should be used.
	 * @param cr The ContentResolver for accessing the provider.
	 * @return One of {@link CycleType#CALENDAR} or
	 *         {@link CycleType#BILLING_DAY}.
	 */
	public static CycleType getCurrentMode(ContentResolver cr) {
		CycleType mode;
		// While mobile is throttled the cached cycle type is returned and the provider is not
		// queried.
		if (SyncThrottle.isCycleTypeThrottled()) {
			mode = SyncThrottle.getCycleType();
		}
		else {
			final String uri = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/context/wifi_alignment";
			// Any value other than "mobile", including the empty string for a missing row, selects
			// the calendar cycle.
			if ("mobile".equals(queryValue(cr,
					uri))) {
				mode = CycleType.BILLING_DAY;
			}
			else {
				mode = CycleType.CALENDAR;
			}
			// Caches the result so the next throttled call can skip the query.
			SyncThrottle.setCycleType(mode);
		}
		return mode;
	}

	/**
	 * Reads the value stored at the given content URI.
	 * @param cr The ContentResolver which should be used to access the data.
	 * @param uri The content URI of the given key.
	 * @return The retrieved value or the empty string when it was not found.
	 */
	private static String queryValue(ContentResolver cr, String uri) {
		String out = "";
		final Uri source = Uri.parse(uri);
		final Cursor cursor = cr.query(source, null, null, null, null);
		if (cursor == null) {
			// A null cursor is treated like a missing row and yields the empty string.
			return out;
		}
		try {
			if (cursor.moveToFirst()) {
				// Returns whatever string the "value" column holds, which may be null if the
				// stored value is null.
				out = cursor.getString(cursor.getColumnIndex("value"));
			}
		}
		finally {
			cursor.close();
		}
		return out;
	}

}
