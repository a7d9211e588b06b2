package com.velnovel.android.mdm.logging;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.velnovel.android.mdm.general.Selection;

/**
 * Debug logger for runtime diagnostics
 */
public final class DebugLogWriter {

	/**
	 * Log an error to the debug table
	 */
    public static void log(Context context, Selection selection)
    {
    	// The authority and the debug path must match the content provider's declaration, or
    	// insert finds no provider.
    	final Uri uri = Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/debug");

	    final ContentValues values = new ContentValues();
	    // Column names must match the debug table schema; an unknown key makes the insert throw,
	    // and the catch below drops it.
	    values.put("line_number", selection.lineNumber);
	    values.put("function_name", selection.value);
	    values.put("error_code", selection.errorCode);
	    values.put("error_domain", selection.errorDomain);
	    values.put("error_desc", selection.label);
	    
	    // Every exception from insert is swallowed, so a failed log write never reaches the caller
	    // and leaves no trace.
	    try
	    {
	    	context.getContentResolver().insert(uri, values);
	    } catch(Exception e)
	    {
	    	// insert failures are ignored
	    }
    }
}
