package com.velnovel.android.mdm.general;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes log messages to rotating files under mdm/log on external storage.
 * Warnings and errors also go to logcat.
 */
public final class PersistentLog {
	/**
	 * Log a purely informational message to persistent storage
	 * @param tag Identifier, or tag. Readily searchable. Classname without type, usually here
	 * @param message A search-friendly message.
	 */
    public static void logInfo(String tag, String message) {
        // RuntimeState.logLevel acts as the level threshold: 0 logs everything, 1 skips debug, 2
        // keeps warnings and errors, 3 keeps errors only.
        if(com.velnovel.android.mdm.config.RuntimeState.logLevel <= 1)
            writeLog(tag, message, 1);
    }

    /**
     * Log a message to persistent storage, containing warning information.
     * @param tag Identifier, or tag. Readily searchable. Classname without type, usually here
     * @param message A search-friendly, possibly parameterized message.
     */
    public static void logWarning( String tag, String message ) {
        if(com.velnovel.android.mdm.config.RuntimeState.logLevel <= 2)
            writeLog( tag, message, 2 );
    }

    /**
     * Log an error message to persistent storage.
     * @param tag Identifier, or tag. Readily searchable. Classname without type, usually here
     * @param message A search-friendly, possibly parameterized message.
     */
    public static void logError( String tag, String message ) {
        if(com.velnovel.android.mdm.config.RuntimeState.logLevel <= 3)
            writeLog( tag, message, 3 );
    }

    /**
     * Log a debug message to persistent storage.
     * @param tag Identifier, or tag. Readily searchable. Classname without type, usually here
     * @param message A search-friendly, possibly parameterized message.
     */
    public static void logDebug( String tag, String message ) {
        if(com.velnovel.android.mdm.config.RuntimeState.logLevel <= 0)
            writeLog( tag, message, 0 );
    }

    // Log types: 0 debug, 1 info, 2 warning, 3 error.
    private static void writeLog(String tag, String message, int logType) {
        String date = new com.velnovel.android.mdm.util.CalendarTime(System.currentTimeMillis()).toString();
        String logMessage = date + " " + tag + ":: " + message;

        FileWriter log = null;
        File logFile = null;
        String logName = null;

        switch(logType) {
            case 1:
                logName = "info.log";
                break;

            case 2:
                logName = "warning.log";
                // Warnings are also sent to logcat at error priority.
                Log.e(tag, logMessage);
                break;

            case 3:
                logName = "error.log";
                Log.e(tag, logMessage);
                break;

            default:
                logName = "debug.log";
                break;
        }

        // Nothing is written when external storage is not writable; only a logcat line is emitted.
        try {
            File sd = Environment.getExternalStorageDirectory();
            
            if (sd.canWrite()) {
                File dir = new File (sd, "mdm/log");
                if(!dir.exists())
                    dir.mkdirs();

                logFile = new File(dir, logName);
                if(logFile.exists()) {
                    long size = logFile.length();
                    // 1 MB max
                    if(size > 1024L * 1024) {
                        for(int i = 5; i > 0; i--) {
                            File f = new File(dir, logName + "." + i);
                            if(f.exists()) {
                                if(i == 5)
                                    f.delete();
                                else
                                    f.renameTo(new File(dir, logName + "." + (i + 1) ));
                            }
                        }
                        
                        logFile.renameTo(new File(dir, logName + ".1"));
                    }
                }

                // Appends, creating the file if the rotation just moved it away. The writer is not
                // closed when append throws.
                log = new FileWriter(logFile, true);
                log.append(logMessage + '\n');
                log.flush();
                log.close();
            }
            else
            	Log.e("PersistentLog", "Cannot write to SD card");
        } catch (IOException e) {
        	Log.e("PersistentLog", "Could not write persistent log " + e.getMessage());
        }
    }
}
