package com.velnovel.android.mdm.engine.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.velnovel.android.mdm.engine.context.AppRegistry;

/**
 * Helper class for mapping process name to app name.
 */
final class ProcessLabelCursor extends CursorWrapper {

    final MbmContentProvider provider;
    
    /**
     * The label column.
     */
    final int column;

    /**
     * The process column.
     */
    final int sourceColumn;
    
    /**
     * The application registry.
     */
    final AppRegistry appRegistry;
    
    ProcessLabelCursor(MbmContentProvider cp,
            Cursor cursor, int column, int sourceColumn, AppRegistry appRegistry) {
        super(cursor);
        this.provider = cp;
        this.column = column;
        this.sourceColumn = sourceColumn;
        this.appRegistry = appRegistry;
    }

    
    /**
     * Only the configured label column is rewritten; every other column, and a label with no
     * registry entry, reads straight through from the wrapped cursor.
     */
    @Override
    public final String getString(int column) {
        if (column == this.column) {
            // Map a process to its label.
            String processName = getString(sourceColumn);
            // The process name is read from the source column of the same row, so the cursor must
            // already be positioned on a row.
            String appName = appRegistry.getAppLabel(processName);
            if (appName != null) {
                return appName;
            }
        	
        }
        return super.getString(column);
    }
}
