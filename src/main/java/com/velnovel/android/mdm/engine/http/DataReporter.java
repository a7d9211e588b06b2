/*
 * Builds XML check-in, statistics report and registration payloads from the local database and the
 * device, hands each one to HttpPost for a background send, and decides when the next check-in or
 * report is due. All fields except two are static state shared by every caller. getInstance loads
 * identity values, restoreCheckInState sets initialized, and applyStoredCommands replays saved
 * server commands and loads the last sent times before it sets commandsApplied; getNextDelayMillis
 * acts only on the phases those flags have opened. Send results return through addResponse, which
 * queues them and broadcasts, and through processResponse, which takes the oldest one, checks the
 * reply in parseResponse, applies and stores any commands, deletes delivered check-in rows and
 * tries another check-in. checkInPending and registerPending block a second send of their kind
 * until its reply is handled, while reportPending only spaces report attempts by reportTimeoutSec.
 */
package com.velnovel.android.mdm.engine.http;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.velnovel.android.mdm.general.GlobalFunctions;
import com.velnovel.android.mdm.general.PersistentLog;
import com.velnovel.android.mdm.general.UiConstants.NetworkType;
import com.velnovel.android.mdm.config.AppConfig;
import com.velnovel.android.mdm.config.IntervalConfig;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.context.AppRegistry;
import com.velnovel.android.mdm.engine.context.ContextManager;
import com.velnovel.android.mdm.engine.context.ReporterWakeLock;
import com.velnovel.android.mdm.engine.database.DatabaseHelper;
import com.velnovel.android.mdm.engine.database.DatabaseManager;
import com.velnovel.android.mdm.engine.http.HttpResult.ReportType;
import com.velnovel.android.mdm.engine.record.LocationFix;
import com.velnovel.android.mdm.interval.IntervalUtils;
import com.velnovel.android.mdm.util.CalendarTime;

import java.io.CharArrayReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A data reporter builds new reports list to report, and 
 * handles timing issues related to reporting
 */
public final class DataReporter
{
    /*
     * Private members
     */
    
    // Server information
    private static String        osTypeId;
    
    // Command names
    private static final String[] commandNames       =
    {
        "report_interval",
        "report_granular",
        "report_max_hist"
    };
            
    /**
     * Positions in commandNames. applyCommand turns a command name into its index and switches on
     * these values, so the array order and these constants must change together.
     */
    private static final int COMMAND_REPORT_INTERVAL    = 0;
    private static final int COMMAND_REPORT_GRANULAR    = 1;
    private static final int COMMAND_REPORT_MAX_HIST    = 2;
    
    private static String                         appTitle              = "My Data Manager";
    private static DatabaseManager                database                            = DatabaseManager.getInstance();
        
    // Application level singletons    
    private static AppRegistry                    appRegistry                         = AppRegistry.getInstance();
            
    // Reporter Singleton Instance
    private static DataReporter                   instance                            = null;
    /**
     * Made once for each new reporter in getInstance and passed with every payload to
     * sender.execute, so results of check-ins, reports and registrations all go to the same
     * dispatcher.
     */
    private static ResultDispatcher callback                            = null;
    /**
     * Set by the first getInstance call and used for system services, broadcasts and package
     * lookups. The constructor reads it, so it must be assigned before new DataReporter() runs.
     */
    private static Context                        context                             = null;
    /**
     * Built in getInstance from serverUrl and timeoutMillis. execute returns false when the send
     * thread could not be started, and each caller then rolls back its pending flag.
     */
    private static HttpPost                       sender                              = null;
    
    // Reporter state variables
    private static boolean                        initialized                         = false;
    /**
     * Set at the end of applyStoredCommands and cleared by reset and clearTransmitState. While it
     * is false, getNextDelayMillis neither schedules nor sends reports.
     */
    private static boolean                        commandsApplied                     = false;
    /**
     * True while any stored send time was missing or unreadable at load time. While it is set,
     * buildIdElement leaves out lastupdate and parseResponse skips the check that the server
     * echoed the expected time. finalizeTransmission clears it.
     */
    private static boolean                        neverSent                           = false;
    /**
     * Set just before a registration is handed to sender. It is cleared when the result is
     * processed or when the send thread fails to start, and register returns at once while it is
     * set.
     */
    private static boolean                        registerPending                     = false;
    /**
     * Same rule for check-ins: sendCheckIn returns at once while it is set, and a report built in
     * the meantime leaves out the check-in rows.
     */
    private static boolean                        checkInPending                      = false;
    /**
     * Set before a report is handed to sender. getNextDelayMillis clears it after reportTimeoutSec
     * even without a reply, and processResponse drops a report result that arrives after that.
     */
    private static boolean                        reportPending                       = false;
    /**
     * Set when a check-in fails with an error message containing "certificat". While it is set,
     * sendCheckIn does nothing and getNextDelayMillis returns -1, until clearCertificateFailure is
     * called.
     */
    private static boolean                        certificateFailure                  = false;
    
    // Response memory variables
    private static Vector<HttpResult>   pendingResponses                    = null;
         
    // Device variables
    private static String                         mcc                                 = null;
    /**
     * mcc and mnc are read again from the database by each sendCheckIn and forced to "0" when
     * missing, "-1" or not numeric.
     */
    private static String                         mnc                                 = null;
    /**
     * Read once in getInstance, which throws when it is null or empty. It is sent as the guid
     * attribute of the id and register elements.
     */
    private static String                         guid                                = null;
    /**
     * Refreshed by sendCheckIn from getHardwareId and written into every check-in row by
     * appendCheckInReport, including check-in rows placed in a statistics report.
     */
    private static String                         hardwareId                          = null;
    /**
     * Build.MANUFACTURER as of the last sendCheckIn, blank when the platform gives null; copied
     * onto each check-in row.
     */
    private static String                         manufacturer                        = null;
    /**
     * Build.MODEL as of the last sendCheckIn, with the same null-to-blank rule and the same use as
     * manufacturer.
     */
    private static String                         model                               = null;
    /**
     * The engine_build_tag context value. getInstance throws when it is null or empty, and
     * buildIdElement sends it as mdmversion.
     */
    private static String                         mdmVersion                          = null;
    /**
     * The package versionName, sent as brandedversion in every id element.
     */
    private static String                         brandedVersion                      = null;
    
    // Transmission variables
    private static String                         serverUrl                           = AppConfig.serverScheme + "://" + AppConfig.serverHost + "/" + AppConfig.serverPath;
    /**
     * Computed once at class load from IntervalConfig.reportTimeoutSec and given to HttpPost; for
     * example, 30 seconds gives 30000. Later changes to reportTimeoutSec alter the reportPending
     * wait in getNextDelayMillis but not this HTTP timeout.
     */
    private static int                            timeoutMillis                       = IntervalConfig.reportTimeoutSec * 1000;
    
    // Synchronization variables
    private static CalendarTime                   lastStatSentDate                    = null;
    /**
     * Set by buildIdElement to the moment each payload's id element is built. finalizeTransmission
     * passes it as the cut-off to the calls that clear old plan progress, events, debug rows and
     * activity tracks.
     */
    private static CalendarTime                   currentUpdateDate                   = null;
    /**
     * The instant sent as currentupdate in the last check-in whose send thread started.
     * parseResponse requires the server to echo exactly this instant.
     */
    private static CalendarTime                   checkInDate                         = null;
    /**
     * Time string sent as lastupdate in check-ins and as the start of the report window. It is set
     * from the servertime of accepted replies, from lastTransmitMillis when a window is given up,
     * or to now when nothing is stored.
     */
    private static String                         lastCommand                         = null;
    /**
     * Wall-clock time the last report was handed to sender. getNextDelayMillis measures the
     * reportTimeoutSec wait from it.
     */
    private static long                           lastReportSentMillis                = 0;
    /**
     * Scheduled time of the next check-in slot. It advances in steps of checkInIntervalSec from
     * the slot itself, not from the moment the check-in ran.
     */
    private static long                           nextCheckInMillis                   = 0;                                                          
    /**
     * End of the last reported window in epoch milliseconds. parseResponse compares the server's
     * currentupdate with it, and finalizeTransmission derives last_stat_sent from it.
     */
    private static long                           lastTransmitMillis                  = 0;
    /**
     * When the next report is due. A value of 0 means the stored times have not been loaded yet,
     * and sendCheckIn checks for that before it builds a check-in.
     */
    private static long                           nextTransmitMillis                  = 0;  
    /**
     * Number of backoff steps taken since the last finalizeTransmission, capped at maxRetries.
     */
    private static int                            retryCount                          = 0;
    /**
     * Delay added by the last backoff step, doubling with each step. finalizeTransmission
     * subtracts it once before it adds a full interval.
     */
    private static long                           retryDelayMillis                    = 0;
    /**
     * Parses the servertime and currentupdate attributes of server replies; set up in getInstance.
     */
    private static DateFormat                     serverDateFormat                    = null;
    
    // Debug state variables
    private static boolean                        isDebugBuild                        = false;
    private static boolean                        isAtcBuild                          = false;
    private static boolean                        isTtsBuild                          = false;
    private static boolean                        isMtsBuild                          = false;
    
    // Report bookkeeping
    private static int                            maxCheckInRow                       = 0;
    /**
     * Whether the reporter was enabled at the last sendCheckIn. It is passed to deleteCheckIns
     * when a reply confirms receipt.
     */
    private boolean                               serviceActive                       = false;
    /**
     * Backoff steps allowed before applyRetryBackoff falls back to whole intervals: 3 in
     * debuggable builds and 5 otherwise.
     */
    private int                                   maxRetries;                  
    
    /*
     * Interface
     */
    
    public static boolean isInitialized()
    {
    	return initialized;
    }
    
    public static boolean isCommandsApplied()
    {
    	return commandsApplied;
    }
    
    /**
     * Builds the singleton on the first call after class load or reset, and on later calls returns
     * it unchanged, ignoring ctx. The new reporter takes fresh singletons, a server URL, a
     * dispatcher, a sender and an empty response queue, then loads guid, the engine version and
     * the package version name. If any of these is unavailable, the method raises
     * NullPointerException. Check-ins and reports still wait for restoreCheckInState and
     * applyStoredCommands.
     */
    public static DataReporter getInstance(Context ctx) throws NullPointerException
    {
    	if (instance == null)
    	{
    		PersistentLog.logInfo("Transmitter", "Initializing NEW data reporter");
    		
    	    // Stored before the constructor runs, because the constructor reads the application
    	    // flags from context.
    	    context = ctx;
    	    
    	    // The singletons and the server address are taken now, not at class load, so a reporter
    	    // made after a database import or a change of AppConfig uses the current ones.
    	    database = DatabaseManager.getInstance();
    	    appRegistry = AppRegistry.getInstance();
    	    serverUrl = AppConfig.serverScheme + "://" + AppConfig.serverHost + "/" + AppConfig.serverPath;
    	    
    	    // The constructor fixes isDebugBuild and maxRetries. In debuggable builds it also sets
    	    // reportIntervalSec to 43200 seconds, which stored report_interval commands can later
    	    // replace.
    	    instance = new DataReporter();
    	                
    	    // Fixed value sent as ostypeid in both the id and register elements.
    	    osTypeId = "2"; 

    		// The dispatcher is tied to the reporter just made, so a reporter rebuilt after reset
    		// gets its own dispatcher.
    		callback = new ResultDispatcher(instance);
    		
    		// Uses the serverUrl recomputed above and the timeout fixed at class load.
    		sender = new HttpPost(context, serverUrl, timeoutMillis); 
    		// Fresh queue for results delivered through addResponse.
    		pendingResponses = new Vector<HttpResult>();
    		
    		// Fetch device variables 
    		guid = database.getContextValue("guid");
    		
    		// A null guid and an empty guid both stop construction with a NullPointerException,
    		// and the message tells the two cases apart.
    		if (guid == null)
    		{
    		    throw new NullPointerException("GUID is null");   		    
    		}
    		else if (guid.equals(""))
    		{
                throw new NullPointerException("GUID is empty");               
            }
    		
    		// The engine version gets the same two checks as guid, with an error log before each
    		// throw.
    		mdmVersion = database.getContextValue("engine_build_tag");
    		
    		if (mdmVersion == null)
    		{
    			Log.e("Transmitter", "Engine version is null");
    			            
                throw new NullPointerException("Engine version is null");
            }
    		else if (mdmVersion.equals(""))
    		{
    			Log.e("Transmitter", "Engine version is empty");
    			
    			throw new NullPointerException("Engine version is empty");
    		}
    		
    		try
    		{
                // String.valueOf turns a null versionName into the text "null" instead of failing.
                brandedVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);              
    		}
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e("Transmitter", "Package not found. could not get version name.");
                // The lookup failure is raised as NullPointerException, the one exception type
                // this method declares.
                throw new NullPointerException("Package not found. could not get version code.");
            }
            
            // The phone number is read only for this log line.
            final String phoneNumber = ContextManager.getPhoneNumber();
            
            PersistentLog.logInfo("Transmitter", 
                    "mdmVersion=" + mdmVersion + 
                    " brandedVersion=" + brandedVersion +
                    " phonenumber=" + phoneNumber);
            
            // The zone is fixed to GMT below, so the server times this format parses are read as
            // GMT instants.
            serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
            
            // Make it GMT
            serverDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            
            // The three build flags are read through the content resolver and are only logged in
            // this class.
            isAtcBuild = GlobalFunctions.isAtcBuild(context.getContentResolver());
            PersistentLog.logInfo("Transmitter", String.format("isAtcBuild[%s]", isAtcBuild));
            
            isTtsBuild = GlobalFunctions.isTtsBuild(context.getContentResolver());
            PersistentLog.logInfo("Transmitter", String.format("isTtsBuild[%s]", isTtsBuild));
            
            isMtsBuild = GlobalFunctions.isMtsBuild(context.getContentResolver());
            PersistentLog.logInfo("Transmitter", String.format("isMtsBuild[%s]", isMtsBuild));
    	}
    	else
    	{
    		PersistentLog.logInfo("Transmitter", "Initializing OLD data reporter");
    	}
    	
    	return instance;
    }
    
    /**
     * Initializes check in properties, causing the reporter to become initialized
     * @throws NullPointerException
     */
    public static void restoreCheckInState() throws NullPointerException
    {
        // Sets nextCheckInMillis to the stored last_checkin plus one checkInIntervalSec, or to now
        // when the value is empty or unreadable. updateCheckInTime then pulls an out-of-window
        // value back to now. Only after that does initialized become true, which opens the
        // check-in half of getNextDelayMillis and sendCheckIn.
        long currentTimeMillis = System.currentTimeMillis();
        
        // Set check in state from memory
        String  checkInTimeString = database.getContextValue("last_checkin");

        if (TextUtils.isEmpty(checkInTimeString))
        {               
            // No stored check-in means the first check-in is due at once.
            nextCheckInMillis = currentTimeMillis;          
        }
        else 
        {
            CalendarTime checkinCal = null;
                    
            try
            {
                // A parse failure leaves checkinCal null, so the block below is skipped and now is
                // kept.
                checkinCal = new CalendarTime(true, checkInTimeString, true);
            }
            catch (ParseException e)
            {
                Log.e("Transmitter", "Could not parse last checkin date: " + checkInTimeString + ", " + e.getMessage());
                nextCheckInMillis = currentTimeMillis;
            }
            
            if (checkinCal != null)     
            {
                // For example, a last check-in at 10:00 with checkInIntervalSec = 3600 gives a next
                // check-in at 11:00.
                nextCheckInMillis = checkinCal.getEpochMillis() + IntervalConfig.checkInIntervalSec * 1000;
            }
        }
        
        // A last_checkin that is days old would give a slot far in the past; updateCheckInTime
        // replaces any slot outside its window with now.
        updateCheckInTime(currentTimeMillis);
        
        // initialized is set only after nextCheckInMillis holds a usable value.
        initialized = true;
    }
    
    /**
     * Apply old commands to initialize service timers immediately
     * @throws NullPointerException
     */
    public static void applyStoredCommands() throws NullPointerException
    {
        // Runs once per reporter. reset and clearTransmitState clear commandsApplied, so the next
        // call replays the commands and reloads the times.
        if (commandsApplied == true) return;
        
        // Each stored trigger row has the command name in column 0 and its argument in column 1.
        // Rows are replayed in cursor order, so for a repeated name the last valid row wins.
        // applyCommand's result is ignored here, so invalid rows change nothing.
        Cursor commandCursor = DatabaseManager.getReporterTriggers();

        if (commandCursor == null)
        {
            PersistentLog.logDebug("Transmitter", "Could not apply initial commands. Cursor is null!");
        }
        else
        {
            if (commandCursor.moveToFirst())
            {
                do
                {
                    String command = commandCursor.getString(0);
                    String arguments = commandCursor.getString(1);
                    
                    applyCommand(command, arguments);
                } while (commandCursor.moveToNext());
            }

            commandCursor.close();
        }
        
        // Stored commands are applied first, so a restored reportIntervalSec is in effect before
        // the next transmit time is derived from it.
        loadLastSentTimes(true);
        
        commandsApplied = true;
    }
    
    /**
     * Drops the singleton and both phase flags, so getInstance, restoreCheckInState and
     * applyStoredCommands start again. Times, pending flags, identity values and
     * certificateFailure keep their values.
     */
    public static void reset()
    {
    	instance = null;
    	
    	initialized = false;
    	commandsApplied = false;
    }
    
    /**
     * Restores lastStatSentDate, lastTransmitMillis, nextTransmitMillis and lastCommand from
     * context values, filling any missing or unreadable one with a default and marking neverSent.
     * With saveChanges false, as from sendCheckIn, the stat and transmit defaults are not written
     * back; the lastCommand default never is. It ends with ensureTransmitScheduled, so a loaded
     * time far from now is replaced by a fresh random slot.
     */
    private static void loadLastSentTimes(boolean saveChanges)
    {
        long currentTimeMillis = System.currentTimeMillis();
        String timeString = null; // Intermediate time used for parsing database timestamps
        
        // Load and parse the date of the last sync attempt
        String lastSyncTimeString = database.getContextValue("last_stat_sent");

        // No stored value: default to the whole hour before the current hour, so the first report
        // window starts at the current hour.
        if (TextUtils.isEmpty(lastSyncTimeString))
        {
            neverSent = true;
            resetLastStatSent(currentTimeMillis, saveChanges);
        }
        else
        {
            try
            {
            	// On a parse failure, the same default as for an empty value is used.
            	lastStatSentDate = new CalendarTime(true, lastSyncTimeString, true);
            }
            catch (ParseException e)
            {
                Log.e("Transmitter", "Could not parse last stat sent date: " + lastSyncTimeString + ", " + e.getMessage());

                resetLastStatSent(currentTimeMillis, saveChanges);
            }
        }

        // Load and parse the date of the next report
        timeString = database.getContextValue("last_transmit");

        // No stored transmit time gives a random first slot within one interval.
        if (TextUtils.isEmpty(timeString)) 
        {               
            neverSent = true;
            scheduleNextTransmit(currentTimeMillis, saveChanges);
        }
        else
        {
            CalendarTime transmitCal = null;
            
            try
            {
                transmitCal = new CalendarTime(true, timeString, true);
            }
            catch (ParseException e)
            {
                Log.e("Transmitter", "Could not parse last transmit date: " + timeString + ", " + e.getMessage());

                // After a parse failure transmitCal stays null, so the random slot set here is not
                // overwritten by the block below.
                scheduleNextTransmit(currentTimeMillis, saveChanges);
            }
            
            if (transmitCal != null)
            {
                // The stored value is the end of the last reported window, which parseResponse
                // later compares with the server's echo.
                lastTransmitMillis = transmitCal.getEpochMillis();
                // For example, a last transmit at 09:00 with reportIntervalSec = 3600 gives a
                // next transmit at 10:00.
                nextTransmitMillis = lastTransmitMillis + IntervalConfig.reportIntervalSec * 1000;
            }
        }
        
        // Load and parse the date of the last command
        lastCommand = database.getContextValue("last_command");

        // An empty last_command becomes the current time in memory only and counts as never sent.
        if (TextUtils.isEmpty(lastCommand)) 
        {
            neverSent = true;
            resetLastCommandTime(currentTimeMillis);
        }
        else if (!TextUtils.isEmpty(lastCommand))
        {
            lastCommand = lastCommand;
        }
        else
        {
            resetLastCommandTime(currentTimeMillis);
        }
        
        ensureTransmitScheduled(currentTimeMillis, saveChanges);
    }
    
    /**
     * Sets the default last-sent hour to now truncated to the hour, minus one hour. For example,
     * 14:37 becomes 14:00 and then 13:00, and the report window then starts one hour later, at
     * 14:00.
     */
    private static void resetLastStatSent(long currentTimeMillis, boolean saveChange)
    {
        // Any defaulted stat time counts as never sent, including a value that was present but
        // unreadable.
        neverSent = true;
        
        // The default value is the last zeroMinuteAndBelow() - 1 hour
        lastStatSentDate = new CalendarTime(true, currentTimeMillis);
        
        // zero minutes and below
        lastStatSentDate.zeroMinuteAndBelow();
        lastStatSentDate.addHours(-1);
        
        if (saveChange)
            database.setContextValue("last_stat_sent", lastStatSentDate.format2());
    }
    
    /**
     * Picks a random next report time between now and one full interval ahead, and sets
     * lastTransmitMillis one interval before it. Math.random is below 1, so the cast gives 0 up to
     * reportIntervalSec inclusive. With reportIntervalSec 3600 and a draw of 0.5, delaySeconds is
     * 1800: the next transmit is 30 minutes from now and the last transmit 30 minutes ago. Storing
     * the derived last time lets loadLastSentTimes rebuild the same next time as last plus one
     * interval.
     */
    private static void scheduleNextTransmit(long currentTimeMillis, boolean saveChange)
    {
        // The default value is right now + a random amount within one reporting interval in the future
        int delaySeconds = (int)(Math.random() * (IntervalConfig.reportIntervalSec + 1));
        CalendarTime calendarNow = new CalendarTime(true, currentTimeMillis);
        
        calendarNow.addSeconds(delaySeconds);
        nextTransmitMillis = calendarNow.getEpochMillis();
        
        lastTransmitMillis = nextTransmitMillis - IntervalConfig.reportIntervalSec * 1000;
        
        if (saveChange)
            database.setContextValue("last_transmit", new CalendarTime(true, lastTransmitMillis).format2());
    }
    
    /**
     * Sets lastCommand to the current time in memory; the context value is left unchanged.
     */
    private static void resetLastCommandTime(long  currentTimeMillis)
    {
        CalendarTime lastCommandCalendar = new CalendarTime(true, currentTimeMillis);
         
        lastCommand = lastCommandCalendar.format2();
    }

    /**
     * Empties the stored transmit and command times and reopens applyStoredCommands. That call
     * then treats the reporter as never sent and picks a new random transmit slot.
     */
    public static void clearTransmitState()
    {
        database.setContextValue("last_transmit", "");
        database.setContextValue("last_command", "");
        
        commandsApplied = false;
    }
    
    /**
     * Lets check-ins and scheduling resume after a certificate rejection.
     */
    public static void clearCertificateFailure()
    {
    	certificateFailure = false;
    }
    
    /**
     * If conditions are satisfied, build and send a check in report.
     */
    public final void sendCheckIn()
    {
    	// The checks run in this order: the reporter is initialized and has no certificate
    	// rejection, at least one stored check-in row exists, and a debuggable build has a usable
    	// phone number. A check-in already in flight also stops the call.
    	if (!initialized || certificateFailure)
    	{
    		return;
    	}
    	else if (!DatabaseManager.hasCheckIns())
    	{
    	    return;
    	}
    	
    	if(isDebugBuild)
    	{
        	// if debug and phone number empty or 0/-1 dont report
        	final String phoneNumber =  ContextManager.getPhoneNumber();
    		// Empty, "0" and "-1" all count as no phone number.
    		if (TextUtils.isEmpty(phoneNumber) || phoneNumber.equals("0") || phoneNumber.equals("-1"))
    		{
    			return;    	
    		}
    		
    	}
    	
    	if (checkInPending == true) return;
    	
	    // The hardware id is the first eight characters of the IMEI, or empty when the stored IMEI
	    // is "-1". It is copied onto every check-in row.
	    hardwareId = getHardwareId();
	    
	    if (hardwareId == null)
	    {
	        throw new NullPointerException("TAC is null");
	    }
	    
	    // A null manufacturer or model becomes a blank string, so the row attributes are always
	    // set.
	    manufacturer = Build.MANUFACTURER;
	    
	    if (manufacturer == null)
	    {
	        manufacturer = "";
	    }
	    
	    model = Build.MODEL;
	    
	    if (model == null)
	    {
	        model = "";
	    }
	    
	    // Sanity check these values
	    mcc = database.getContextValue("mcc");
	    
	    // mcc is normalized twice: null or "-1" becomes "0", then anything IntervalUtils does not
	    // accept as numeric also becomes "0".
	    if (mcc == null || mcc.equals("-1"))
	    {
	        mcc = "0";
	    } 
	    if (! IntervalUtils.isNumeric(mcc))
	    {
	        mcc = "0";
	    }
	    
	    // mnc follows the same two rules as mcc.
	    mnc = database.getContextValue("mnc");
	    
	    if (mnc == null || mnc.equals("-1"))
	    {
	        mnc = "0";
	    } 
	    if (! IntervalUtils.isNumeric(mnc))
	    {
	        mnc = "0";
	    }
	    
	    // A zero next transmit time means loadLastSentTimes has not run. Loading without saving
	    // fills lastCommand and the window times this check-in and later reports rely on.
	    if (nextTransmitMillis == 0) loadLastSentTimes(false);
	    
	    // Captured now and handed to deleteCheckIns when the reply is processed.
	    serviceActive = MdmService.isReporterEnabled();
        
	    
        // Always true here, because the earlier check returned when a check-in was in flight.
        if (checkInPending == false)
        {
            // lastCommand is sent as lastupdate unless neverSent leaves it out.
            String buildId = lastCommand;

            // This time becomes the currentupdate attribute and, once the send starts,
            // checkInDate, which the server must echo.
            CalendarTime currentUpdateCal = new CalendarTime(true, true, true);
            String currentUpdate = currentUpdateCal.format2();

            // Form document 
            String checkInString;
            
            try
            {   
                // The check-in payload is an mdmserver root with protocol 1 that holds the id,
                // device and checkin tables.
                Document doc = createDocument();
                Element root = doc.createElement("mdmserver");
                root.setAttribute("protocol", "1");
                doc.appendChild(root);
                root.appendChild(buildIdElement(doc, buildId, currentUpdate));
                root.appendChild(buildDeviceElement(doc));
                Element checkinTable = doc.createElement("table");
                checkinTable.setAttribute("table", "checkin");
                // appendCheckInReport returns false when the cursor is null or empty, or when
                // every row was skipped; nothing is sent then.
                boolean checkinExists = appendCheckInReport(doc, checkinTable);
                
                if (!checkinExists) 
                    checkInString = null;
                else 
                {
                    root.appendChild(checkinTable);
                    // serialize returns null on any failure, which also ends the call without
                    // sending.
                    checkInString = serialize(doc);
                
                    PersistentLog.logInfo("Transmitter", "Check in report: " + checkInString);
                }
                
                if (checkInString == null)
                {
                    return;
                }
            }
            
            catch (Exception e)
            {
                // Builder, DOM or parsing exceptions, such as a non-numeric check-in id, end the
                // call with nothing sent and no pending flag set.
                PersistentLog.logDebug("Transmitter", "Could not construct check in report: " + e.getMessage());
                
                return;
            }
            catch (OutOfMemoryError e)
            {
                PersistentLog.logDebug("Transmitter", "getCheckInString OutOfMemoryError: " + e.getMessage());
                
                return;
            }
            
            // The flag is set under the lock processResponse uses to clear it, and before the
            // send, so a fast reply still finds it set.
            synchronized (this)
            {
                checkInPending = true;
            }
            
            // The callback receives the result when the send completes. A return of false means no
            // thread was started.
            boolean rc = sender.execute(ReportType.CHECK_IN, callback, checkInString);
            
            if (!rc)
            {
                PersistentLog.logDebug("Transmitter", "Could not spawn check in transmission thread");
                
                synchronized (this)
                {
                    checkInPending = false;
                }
            }
            else
            {
                // checkInDate is set only when the send started, so a failed start leaves the
                // previous value for parseResponse.
                checkInDate = currentUpdateCal;
            }
        }
    }
    
    /**
     * Resets the next check in time to now if it is outside the expected window.
     * @param currentTimeMillis
     */
    public static void updateCheckInTime(long currentTimeMillis)
    {
        // Accepts nextCheckInMillis only between now minus two intervals plus slack and now plus
        // one interval plus slack. With checkInIntervalSec 3600 and reportScheduleSlackSec 300,
        // that is from 2 h 5 min ago to 1 h 5 min ahead. Outside that range, the next check-in
        // becomes now.
        if (nextCheckInMillis < currentTimeMillis - (IntervalConfig.checkInIntervalSec * 2 + IntervalConfig.reportScheduleSlackSec) * 1000 || 
                nextCheckInMillis > currentTimeMillis + (IntervalConfig.checkInIntervalSec + IntervalConfig.reportScheduleSlackSec) * 1000)
        {
            nextCheckInMillis = currentTimeMillis;
            
            // last_checkin is stored as one interval before now, so a restart derives the same
            // next check-in of now.
            long lastCheckinMillis = currentTimeMillis - IntervalConfig.checkInIntervalSec * 1000;
            CalendarTime lastCheckinCal = new CalendarTime(true, lastCheckinMillis);
            database.setContextValue("last_checkin", lastCheckinCal.format2());
        }
    }
    
    /**
     * Convenience function to reset a next transmit time when it lies outside the expected window.
     * @param currentTimeMillis
     * @param saveChanges
     */
    public static void ensureTransmitScheduled(long currentTimeMillis, boolean saveChanges)
    {
        // Accepts nextTransmitMillis from slack before now to one interval plus slack after it.
        // With reportScheduleSlackSec 300 and reportIntervalSec 3600, that is 5 minutes ago to 65
        // minutes ahead. Any other value gets a new random slot from scheduleNextTransmit.
        if (nextTransmitMillis < currentTimeMillis - IntervalConfig.reportScheduleSlackSec * 1000 ||
                nextTransmitMillis > currentTimeMillis + (IntervalConfig.reportIntervalSec + IntervalConfig.reportScheduleSlackSec) * 1000)
        {
            scheduleNextTransmit(currentTimeMillis, saveChanges);
        }
    }
    
    /**
     * Calculate the number of milliseconds until the next check in or report, sending whichever is due.
     * @param currentTimeMillis
     * @return delayMillis, in milliseconds
     */
    public final long getNextDelayMillis(long currentTimeMillis)
    {
        // Returns -1 when a certificate rejection stopped reporting or when neither phase is
        // ready. Otherwise it runs a due check-in and a due report as side effects and returns the
        // delay until the next one; with both phases ready it returns the smaller delay, floored
        // at 0. A report still waiting for its reply makes it return early with the remaining
        // wait, without taking the check-in delay into account.
        long delayMillis = -1;
        
        if (certificateFailure)
        {
            delayMillis = -1;
        }
        else
        {
            long checkInDelayMillis = -1;
            long reportDelayMillis = -1;
            
            boolean checkInNeeded = false;
            boolean reportNeeded = false;
            
            // initialized opens the check-in half. A next check-in more than one interval ahead is
            // pulled back to exactly one interval ahead.
            if (initialized == true)
            {
                // Keep the next check in no more than one interval away
                if (nextCheckInMillis - currentTimeMillis > IntervalConfig.checkInIntervalSec * 1000)
                {
                    PersistentLog.logWarning("Transmitter", "nextCheckinMillis update required");
                    nextCheckInMillis = currentTimeMillis + IntervalConfig.checkInIntervalSec * 1000;
                }
                
                checkInDelayMillis = nextCheckInMillis - currentTimeMillis;
                
                // Time to check in again
                if (checkInDelayMillis <= 0)
                {
                    // The wake lock covers the row insert, the send and the stored time. The
                    // finally block releases it even when sendCheckIn throws for a missing
                    // hardware id.
                    ReporterWakeLock.acquire();
                    
                    try
                    {
                        // The stored row is stamped with the scheduled slot instead of the current
                        // time, and the reason value is passed as is.
                        DatabaseManager.insertCheckIn(8, new CalendarTime(true, nextCheckInMillis));

                        // sendCheckIn can still decline, for example while an earlier check-in is
                        // in flight. The row then stays stored and goes out with a later check-in
                        // or report.
                        sendCheckIn();
                        
                        // Save the current updated time, replacing whatever old value was there
                        CalendarTime nextCheckinCal = new CalendarTime(nextCheckInMillis, '\0');
                        String nextCheckinString = nextCheckinCal.format2();
                        database.setContextValue("last_checkin", nextCheckinString);                       
                        
                        // The slot advances from itself, not from now. For example, slot 10:00
                        // handled at 10:02 with a 3600-second interval gives 11:00 and a returned
                        // delay of 58 minutes.
                        nextCheckInMillis += IntervalConfig.checkInIntervalSec * 1000;
                    }
                    finally
                    {
                        ReporterWakeLock.release();
                    }
                     
                    checkInDelayMillis = nextCheckInMillis - currentTimeMillis;
                }
            }
            
            // commandsApplied opens the report half, so reports never run before stored commands
            // and sent times are loaded.
            if (commandsApplied == true)
            {
                // After a report is sent, further attempts wait at least reportTimeoutSec seconds
                // measured from the send.
                if (reportPending == true)
                {
                    // Time since the last report was sent. With reportTimeoutSec 60 and a report
                    // sent 20 seconds ago, the method returns 40000. A negative value means now is
                    // earlier than the send time, and the wait restarts from now.
                    long reportDelay = currentTimeMillis - lastReportSentMillis;
                    
                    // Wait a minimum amount of time in between attempts
                    if (reportDelay < IntervalConfig.reportTimeoutSec * 1000 && reportDelay >= 0)
                        return lastReportSentMillis + IntervalConfig.reportTimeoutSec * 1000 - currentTimeMillis;
                    else if (reportDelay < 0)
                    {
                        lastReportSentMillis = currentTimeMillis;
                        return IntervalConfig.reportTimeoutSec * 1000;
                    }
                    
                    // Once the wait has expired, the report is treated as unanswered, and
                    // processResponse drops any reply that arrives later.
                    reportPending = false;
                }
                
                // A smaller reportIntervalSec from a server command takes effect here by capping
                // the next report at one new interval ahead.
                if (nextTransmitMillis - currentTimeMillis > IntervalConfig.reportIntervalSec * 1000)
                {
                    PersistentLog.logWarning("Transmitter", "nextTransmitMillis reset required");
                    nextTransmitMillis = currentTimeMillis + IntervalConfig.reportIntervalSec * 1000;
                }
                
                reportDelayMillis = nextTransmitMillis - currentTimeMillis;                
                
                PersistentLog.logInfo("Transmitter", "Next transmit in: " + (reportDelayMillis / 1000));
                
                CalendarTime nextTransmitCal = new CalendarTime(nextTransmitMillis);
                String nextTransmitString = nextTransmitCal.format2();
                
                PersistentLog.logInfo("Transmitter", "Next transmit at: " + nextTransmitString);   
                
                // Time to transmit again
                if (reportDelayMillis <= 0)
                { 
                    // The wake lock is held while the report is built and handed off. On a roaming
                    // connection, a release build skips building and only backs off.
                    ReporterWakeLock.acquire();
                    
                    // If we are roaming and it isn't a debuggable build, ignore
                    if (!ContextManager.getCurrentInterface().equals(NetworkType.ROAMING) || isDebugBuild)                        
                    {
                        boolean  isCreated;            
                        String phoneNumber = null;
                        
                        if(isDebugBuild)
                        {
                            phoneNumber =  ContextManager.getPhoneNumber();
                        }
                        
                        // If debug build & no phone number don't report
                        boolean doReport = !isDebugBuild || (!TextUtils.isEmpty(phoneNumber) && !phoneNumber.equals("0") && !phoneNumber.equals("-1"));
                        
                        // A release build always reports here. A debuggable build needs a phone
                        // number other than empty, "0" or "-1".
                        if(doReport)
                        {
                            // The window runs from lastCommand to the due time. After the send,
                            // datetime_end is written to last_transmit, lastTransmitMillis takes
                            // the same instant, and parseResponse expects the server to return it
                            // as currentupdate.
                            String datetime_start = lastCommand;
                            CalendarTime currentUpdateCal = new CalendarTime(nextTransmitMillis, '\0');
                            String datetime_end = currentUpdateCal.format2();
                            
                            PersistentLog.logInfo("Transmitter", "datetimeEnd: " + datetime_end);
                            
                            // Give up on stats that have gone unsent for too long
                            if (currentUpdateCal.daysBetween(lastStatSentDate) >= AppConfig.maxUnsentDays)
                            {
                                // The gap between the window end and lastStatSentDate must stay
                                // below AppConfig.maxUnsentDays; otherwise the backlog is
                                // abandoned.
                                PersistentLog.logDebug("Transmitter", 
                                        "Over thirty days since last successful transmission. Resetting");
                                
                                // Giving up moves the last sent times to the due time and keeps
                                // events, debug rows and activity tracks.
                                finalizeTransmission(true);
                            }
                            else
                            {    
                                String reportString = null;
                                // reportString stays null when the required tables are empty.
                                // buildFailed marks an exception that finalizeTransmission has
                                // already handled.
                                boolean buildFailed = false;
                                
                                try
                                {
                                    Document doc = createDocument();
                                    Element root = doc.createElement("mdmserver");
                                    root.setAttribute("protocol", "1");
                                    doc.appendChild(root);
                                    root.appendChild(buildIdElement(doc, datetime_start, datetime_end));
                                    root.appendChild(buildDeviceElement(doc));
                                    
                                    // Map database ids to element indexes in the tables
                                    HashMap<Integer, Integer> simHashIndex = new HashMap<Integer, Integer>();
                                    // Each map links a database id to the id written in the XML,
                                    // so later tables can refer to rows made by earlier ones and
                                    // each app or plan appears once.
                                    HashMap<Integer, Integer> planHashIndex = new HashMap<Integer, Integer>();
                                    HashMap<Integer, Integer> appIndex = new HashMap<Integer, Integer>();
                                    HashMap<Integer, Integer> appVersionIndex = new HashMap<Integer, Integer>();
                                                                                                                        
                                    Element checkinTable = doc.createElement("table");
                                    checkinTable.setAttribute("table", "checkin");       
                                    Element simTable = doc.createElement("table");
                                    simTable.setAttribute("table", "sim");
                                    Element planConfigTable = doc.createElement("table");
                                    planConfigTable.setAttribute("table", "planconfig");                                      
                                    Element planOperatorTable = doc.createElement("table");
                                    planOperatorTable.setAttribute("table", "planoperator");
                                    Element planProgressTable = doc.createElement("table");
                                    planProgressTable.setAttribute("table", "planprogress");
                                    Element appTable = doc.createElement("table");
                                    appTable.setAttribute("table", "app");
                                    Element appVersionTable = doc.createElement("table");
                                    appVersionTable.setAttribute("table", "appversion");
                                    Element appStatsTable = doc.createElement("table");
                                    appStatsTable.setAttribute("table", "appstats");
                                    Element appFaceTimeTable = doc.createElement("table");
                                    appFaceTimeTable.setAttribute("table", "appfacetime");
                                    Element eventTable = doc.createElement("table");
                                    eventTable.setAttribute("table", "event");
                                    Element debugTable = doc.createElement("table");
                                    debugTable.setAttribute("table", "debug");
                                    Element activityTable = doc.createElement("table");
                                    activityTable.setAttribute("table", "activity");
                                                                            
                                    // Start one hour after the last sent stats
                                    CalendarTime startTime = new CalendarTime(true, lastStatSentDate.getEpochMillis());
                                    // With lastStatSentDate 13:00, the window starts at 14:00.
                                    startTime.addHours(1);
                                    
                                    // Truncate to end on an even hour (example 12:10:54 becomes 12:00:00)
                                    CalendarTime endTime = new CalendarTime(true, nextTransmitMillis); 
                                    // With a due time of 16:25, the window ends at 16:00.
                                    endTime.zeroMinuteAndBelow();
                                    
                                    // The append calls below must keep this order. Sims fill
                                    // simHashIndex for plans, and plans fill planHashIndex for
                                    // operators, progress, stats, face time and activity. App
                                    // stats run before face time and events, which number new apps
                                    // after the highest id already used.
                                    isCreated = true;
                                                                                                                    
                                    // Build the checkin stats             
                                    if (checkInPending == false)
                                    {
                                        // Check-in rows are left out while a check-in is in
                                        // flight, so those rows are not sent twice. This call also
                                        // refreshes maxCheckInRow.
                                        appendCheckInReport(doc, checkinTable);
                                    }
                                                                                                       
                                    // Build the SIM stats
                                    appendSimRows(doc, simTable, simHashIndex);
                                                        
                                    // Build the plan config
                                    appendPlanRows(doc, planConfigTable, simHashIndex, planHashIndex);
                                                    
                                    // Build the plan operators
                                    appendOperatorRows(doc, planOperatorTable, planHashIndex);
               
                                    // Build plan stats
                                    appendPlanProgress(startTime, endTime, doc, planHashIndex, planProgressTable);
                                    
                                    // Build app stats
                                    appendAppStats(startTime, endTime, doc, planHashIndex, 
                                            appIndex, appVersionIndex,
                                            appTable, appVersionTable, appStatsTable);
                                    
                                    // Build face time
                                    appendFaceTime(startTime, endTime, doc, planHashIndex, 
                                            appIndex, appVersionIndex, 
                                            appTable, appVersionTable, appFaceTimeTable);

                                    // Build event stats, adding any installed apps to the app tables
                                    appendEvents(doc, appIndex, appVersionIndex, 
                                            appTable, appVersionTable, eventTable);
                                    
                                    // Debug rows and activity tracks are not limited to the
                                    // window; finalizeTransmission(false) clears old ones after an
                                    // accepted reply.
                                    appendDebug(doc, debugTable);
                                    
                                    appendActivity(doc, activityTable, planHashIndex);
                                                                             
                                    // Skip the report if there is nothing to send
                                    if (!simTable.hasChildNodes())
                                    {
                                        // A report needs at least one sim, one plan and one
                                        // operator row, plus one row of plan progress, app stats
                                        // or face time. Otherwise the payload is dropped and the
                                        // window is given up further down.
                                        PersistentLog.logInfo("Transmitter", "No sims to report");
                                        isCreated = false;
                                    }
                                    else if (!planConfigTable.hasChildNodes())
                                    {
                                        PersistentLog.logInfo("Transmitter", "No plans to report");
                                        isCreated = false;
                                    }
                                    else if (!planOperatorTable.hasChildNodes())
                                    {
                                        PersistentLog.logInfo("Transmitter", "No operators to report");
                                        isCreated = false;
                                    }
                                    else if (!planProgressTable.hasChildNodes() && !appStatsTable.hasChildNodes()
                                            && !appFaceTimeTable.hasChildNodes())
                                    {
                                        PersistentLog.logInfo("Transmitter", "No plan, app or face time stats to report");
                                        isCreated = false;
                                    }
                                    else
                                    {
                                        // Sims
                                        root.appendChild(simTable);

                                        // Plans
                                        root.appendChild(planConfigTable);
                                        // Required tables go first, and optional ones are added
                                        // only when they hold rows.
                                        root.appendChild(planOperatorTable);
                                        
                                        // Checkin
                                        if (checkinTable.hasChildNodes()) root.appendChild(checkinTable);
                                        
                                        // Plan progress
                                        if (planProgressTable.hasChildNodes()) root.appendChild(planProgressTable);
                                        
                                        // Apps
                                        if (appTable.hasChildNodes()) root.appendChild(appTable);
                                        if (appVersionTable.hasChildNodes()) root.appendChild(appVersionTable);
                                        if (appStatsTable.hasChildNodes()) root.appendChild(appStatsTable);
                                        if (appFaceTimeTable.hasChildNodes()) root.appendChild(appFaceTimeTable);
                                        
                                        // Events
                                        if (eventTable.hasChildNodes()) root.appendChild(eventTable);     
                                        
                                        // Errors
                                        if (debugTable.hasChildNodes()) root.appendChild(debugTable);
                                        
                                        // Activity table
                                        if (activityTable.hasChildNodes()) root.appendChild(activityTable);  
                                    }
                                    
                                    if (isCreated == false)
                                    {
                                        reportString = null;
                                    }
                                    else 
                                    {
                                        reportString = serialize(doc);
                                        
                                        PersistentLog.logInfo("Transmitter", "Data report: " + reportString);
                                    }
                                }
                                catch (Exception e)
                                {
                                    PersistentLog.logDebug("Transmitter", "Could not construct stats report: " + e.getMessage());
                                    
                                    // A build failure also gives up this window, so the same rows
                                    // are not retried.
                                    finalizeTransmission(true);
                                    buildFailed = true;
                                }
                                catch (OutOfMemoryError e)
                                {
                                    PersistentLog.logDebug("Transmitter", "getReportString OutOfMemoryError: " + e.getMessage());
                                    
                                    finalizeTransmission(true);
                                    buildFailed = true;
                                }
                                
                                if (!buildFailed)
                                {
                                    if (reportString == null)
                                    {
                                        Log.e("Transmitter", "Could not generate data report");
                                        finalizeTransmission(true);
                                    }                                   
                                    else
                                    {
                                        // Length is counted in Java characters, after
                                        // escapeNonAscii has turned non-ASCII text into
                                        // references.
                                        int reportLength = reportString.length();
                                        
                                        // If something is wrong, our report may be way too long. If this is the case, we should abandon any hope of reporting
                                        // that data and move on.
                                        if (reportLength > AppConfig.maxReportChars)
                                        {
                                            Log.e("Transmitter", "Payload too long, resetting state: " + reportLength + "B");
                                            // An oversized payload is dropped and its window given
                                            // up in the same way.
                                            finalizeTransmission(true);
                                        }
                                        else
                                        {
                                            synchronized (this)
                                            {
                                                // Set before execute, under the lock processResponse
                                                // uses, so a fast reply still matches a pending
                                                // report.
                                                reportPending = true;
                                                Log.e("Transmitter", "reportSent: " + reportPending);
                                            }
                                            
                                            boolean rc = sender.execute(ReportType.REPORT, callback, reportString);
                                            
                                            if (!rc)
                                            {
                                                PersistentLog.logDebug("Transmitter", "Could not spawn report transmission thread");
                                                
                                                // A failed thread start counts as a failed attempt,
                                                // and the next report time moves by the backoff
                                                // step.
                                                applyRetryBackoff();
                                                
                                                synchronized (this)
                                                {
                                                	Log.e("Transmitter", "runTransaction rc: " + rc);
                                                	
                                                	reportPending = false;
                                                }
                                            }
                                            else
                                            {
                                                // The send time drives the reportTimeoutSec wait above;
                                                // last_transmit stores the window end that the
                                                // server must echo.
                                                lastReportSentMillis = System.currentTimeMillis();
                                                // lastTransmitMillis becomes the window end sent as
                                                // currentupdate, which parseResponse compares with
                                                // the reply.
                                                lastTransmitMillis = nextTransmitMillis;
                                                database.setContextValue("last_transmit", datetime_end);
                                                
                                                // Backoff is also applied after a send that started.
                                                // If the reply is accepted, finalizeTransmission
                                                // subtracts the step and adds a full interval. For
                                                // example, with a report due at 10:00 and
                                                // firstRetryDelaySec 60, the backoff gives 10:01,
                                                // and acceptance with a 3600-second interval gives
                                                // 11:00.
                                                applyRetryBackoff();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // A debuggable build with no phone number backs off without sending.
                            applyRetryBackoff();
                        }
                    }
                    else
                    {
                        // A release build on a roaming connection backs off without sending.
                        applyRetryBackoff();
                    }                        
                    
                    // Recomputed because backoff or finalizeTransmission moved nextTransmitMillis.
                    reportDelayMillis = nextTransmitMillis - currentTimeMillis;                
                    
                    ReporterWakeLock.release();
                }
            }
            
            // Add up which things need to be reported and take the min
            
            if (initialized) checkInNeeded = true;
            if (commandsApplied) reportNeeded = true;
            
            // With both phases ready, the sooner delay wins and a negative value is returned as 0.
            if (checkInNeeded == true && reportNeeded == true)
            {
                delayMillis = checkInDelayMillis;
                
                if (reportDelayMillis < delayMillis) delayMillis = reportDelayMillis;
                if (delayMillis < 0) delayMillis = 0;               
            }
            else if (checkInNeeded == true)
            {
                // With only one phase ready, its delay is returned as it is.
                delayMillis = checkInDelayMillis;
            }
            else if (reportNeeded == true)
            {
                delayMillis = reportDelayMillis;
            }
        }        
        
        return delayMillis;
    }
    
    
    /**
     * Sends a registration request for the given email.
     * @param email
     */
    public final void register(String email)
    {
        // Sends a registration with guid, the given email and ostypeid. Only one registration can
        // be in flight, and its reply goes through handleRegisterResponse.
        if (registerPending == true) return;

        Document doc;
        String payload;
        
        try
        {
            doc = createDocument();
            Element root = doc.createElement("mdmserver");
            root.setAttribute("protocol", "1");
            doc.appendChild(root);
            Element reg = doc.createElement("register");
            reg.setAttribute("guid", guid);
            reg.setAttribute("email", email);
            reg.setAttribute("ostypeid",    osTypeId);
            root.appendChild(reg);
            
            // The payload is logged before the null check, so a failed serialization logs the text
            // null.
            payload = serialize(doc);
            
            PersistentLog.logInfo("Transmitter", "Activation report: " + payload);
            
            if (payload == null)
            {
                return;
            }
        }
        catch (Exception e)
        {
            PersistentLog.logDebug("Transmitter", "Could not construct registration report: " + e.getMessage());
            
            return;
        } 
        catch (OutOfMemoryError e)
        {
            PersistentLog.logDebug("Transmitter", "getActivationString OutOfMemoryError: " + e.getMessage());
            
            return;
        }

        // Set under the lock processResponse uses, and before the send.
        synchronized (this)
        {
            registerPending = true;
        }
        
        
        boolean rc = sender.execute(ReportType.REGISTER, callback, payload);
        
        if (!rc)
        {
            PersistentLog.logDebug("Transmitter", "Could not spawn registration transmission thread");
            
            synchronized (this)
            {
                registerPending = false;
            }
        }
    }
    
    /**
     * Pushes nextTransmitMillis later after a report that failed or was not yet confirmed. With
     * firstRetryDelaySec 60 and maxRetries 5, the steps are 60, 120, 240, 480 and 960 seconds;
     * each call after that adds a full reportIntervalSec instead. finalizeTransmission resets the
     * counter and the step.
     */
    private void applyRetryBackoff()
    {
        if (retryCount < maxRetries)
        {
            retryCount++;            
            
            if (retryDelayMillis == 0)
            {
                retryDelayMillis = IntervalConfig.firstRetryDelaySec * 1000;
            }
            else
            {
                retryDelayMillis *= 2;
            }            
            
            nextTransmitMillis += retryDelayMillis;
        }
        else
        {
            // Out of retries, wait a full interval
            nextTransmitMillis += IntervalConfig.reportIntervalSec * 1000;
        }
    }
    
    /*
     * Implementation
     */
    
    public DataReporter()
    {
        // Reads the application flags from the static context, which getInstance sets first.
        isDebugBuild = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        maxRetries = ((isDebugBuild)? 3 : 5);
        
        // 43200 seconds is 12 hours. The value is written straight into IntervalConfig, so every
        // reader of reportIntervalSec sees it.
        if (isDebugBuild) IntervalConfig.reportIntervalSec = 43200;
    }

    /**
     * Queues a transmission result and notifies the service to process it.
     * @param result
     */
    public final void addResponse(HttpResult result)
    {    
        // The queue is guarded by this reporter's lock, which processResponse shares. Results are
        // removed from the front, one per processResponse call.
        synchronized (this)
        {
            pendingResponses.add(result);
        }
        
        // The broadcast carries no extras, so the result can only be reached through
        // pendingResponses.
        Intent intent = new Intent();
        intent.setAction("com.velnovel.android.mdm.REPORT_RESULT");
        context.sendBroadcast(intent);
    }  
    
    /**
     * Handles the oldest queued result. It checks and clears the matching pending flag, routes
     * timeouts and exceptions to handleTransmitError, and otherwise hands the body to
     * parseResponse. An accepted check-in or report deletes the delivered check-in rows, and a
     * rejected registration sends a fail broadcast. Unless a timeout or exception returned early,
     * it ends by trying another check-in.
     */
    public final void processResponse()
    {
        HttpResult result;
        ReportType    requestType;
        StringBuilder body;
        
        synchronized (this)
        {
            if (pendingResponses.size() == 0)
            {
                PersistentLog.logDebug("Transmitter", "No report elements to parse");
                
                return;
            }
            
            try
            {
                result = pendingResponses.remove(0);
            } 
            catch (IndexOutOfBoundsException e)
            {
                PersistentLog.logDebug("Transmitter", "Could not find report");
                
                return;
            }
                
            // A result whose pending flag is already false is dropped below, for example a report
            // reply that came after getNextDelayMillis stopped waiting.
            requestType = result.getRequestType();
            
            if (requestType == ReportType.REPORT)
            {
                if (reportPending == false)
                {
                    PersistentLog.logInfo("Transmitter", "Report was not sent");
                    
                    return;
                }
                else 
                {
                	PersistentLog.logInfo("Transmitter", "Received report response");
                }
                
                reportPending = false;
            }
            else if (requestType == ReportType.CHECK_IN)
            {                               
                if (checkInPending == false)
                {
                    PersistentLog.logInfo("Transmitter", "Check in was not sent");
                    
                    return;
                }
                else
                {
                	PersistentLog.logInfo("Transmitter", "Received check in response");
                }
                
                checkInPending = false;
            }
            else if (requestType == ReportType.REGISTER)
            {                               
                if (registerPending == false)
                {                    
                	PersistentLog.logInfo("Transmitter", "Register was not sent");
                	
                    return;
                }
                else
                {
                	PersistentLog.logInfo("Transmitter", "Received registration response");
                }
                
                registerPending = false;
            }
        }
        
        // A failure that is neither a timeout nor an exception still goes on to parse the body.
        if (result.isSuccess())
        {
        	PersistentLog.logInfo("Transmitter", "Transmission was successful");
        }
        else 
        {
            if (result.isTimedOut())
            {
            	PersistentLog.logDebug("Transmitter", "Transmission timed out");
                // These returns skip the check-in attempt at the end.
                handleTransmitError(requestType, null);
                
                return;
            }
            else if (result.isException())
            {
            	PersistentLog.logDebug("Transmitter", "Transmission exception: " + result.getErrorMessage());
                handleTransmitError(requestType, result.getErrorMessage());
                
                return;
            }
        }
        
        PersistentLog.logInfo("Transmitter", "Results: " + result.describe());
        
        body = result.getBody();
        
        PersistentLog.logInfo("Transmitter", "Received Response: " + body);      
        
        // False indicates the response was rejected
        if (!parseResponse(requestType, body))
        {              
            // Handle specific request types
            switch (requestType)
            {
                // Ignore failed check ins and reports
                case CHECK_IN:
                    // A rejected check-in or report keeps its check-in rows, so they go out again
                    // later.
                    break;
                
                case REPORT:
                    break;
                    
                case REGISTER:
                    Intent intent = new Intent();
                    intent.setAction("com.velnovel.android.mdm.REGISTER_RESPONSE");
                    intent.putExtra("status", "fail");
                    context.sendBroadcast(intent);
                    break;
            }   
        }
        // Cleanup old data after successful report
        else
        {
            // Server received the check ins with the report
            if (requestType == ReportType.REPORT)
            {
                // maxCheckInRow is the highest row id from the latest appendCheckInReport call,
                // which resets it to 0 each time.
                DatabaseManager.deleteCheckIns(serviceActive, maxCheckInRow);
            }
            // Server received the check ins
            else if (requestType == ReportType.CHECK_IN)
            {
                DatabaseManager.deleteCheckIns(serviceActive, maxCheckInRow);
            }
        }                 

        // The checks in sendCheckIn decide whether anything is sent.
        sendCheckIn();
    }
    
    /**
     * Makes a report due at once, so the next getNextDelayMillis call with commands applied and no
     * report waiting for its reply tries to send.
     */
    public static void resetNextTransmit()
    {
    	 nextTransmitMillis = System.currentTimeMillis();
    }
    
    /*
     * Private methods
     */     
    
    private static String getHardwareId()
    {
        // Keeps the first eight characters of the IMEI; for example, "123456789012345" gives
        // "12345678". A "-1" gives an empty id, and shorter values are kept whole.
        String imei = getImei();
        
        if ("-1".equals(imei))
        {
            imei = "";
        }
        else if (imei.length() > 8)
        {
            imei = imei.substring(0,8);
        }
        
        return imei;
    }
         
    /**
     * Only check-ins and registrations react here. A check-in error whose message contains
     * "certificat", in any case, sets certificateFailure; a registration failure sends a timeout
     * broadcast; report failures change nothing.
     */
    private static void handleTransmitError(ReportType requestType, String details)
    {
        switch (requestType)
        {
            // Ignore failed check in unless the certificate was rejected
            case CHECK_IN:
                if (details != null && details.toLowerCase().contains("certificat"))
                    certificateFailure = true;
                break;
                                
            case REGISTER:
                Intent intent = new Intent();
                intent.setAction("com.velnovel.android.mdm.REGISTER_RESPONSE");
                intent.putExtra("status", "timeout");
                context.sendBroadcast(intent);
                
                break;
        }
    }
    
    /**
     * Builds the device table
     */
    private static Element buildDeviceElement(Document doc)
    {
        // Builds one device row with id 1 inside a device table. Values that could not be read are
        // sent as "U/A" for IMEI, device id and MAC address, and as "-1" for screen size.
        Element devices = doc.createElement("table"); 
        devices.setAttribute("table", "device");
        
        Element device = doc.createElement("d");
        device.setAttribute("id", "1");

        // getImei uses a fresh IMEI when one can be read and the stored one otherwise.
        String imei = getImei();
        
        device.setAttribute("imei", "-1".equals(imei) ? "U/A" : imei);
        
        // A fresh Android id is saved when it differs from the stored one and is then used; when
        // none can be read, the stored value is sent.
        String androidIdDatabase = database.getContextValue("device_android_id");
        String androidId = DatabaseHelper.getAndroidId(context);
        
        if (androidId != null)
        {
            // If we got it and it's either not in the database or has been updated
            if ("-1".equals(androidIdDatabase) ||
                    !androidId.equals(androidIdDatabase))
            {                    
                // Save to memory
                database.setContextValue("device_android_id", androidId);
            }
            
            androidIdDatabase = androidId;
        }
        
        device.setAttribute("deviceid", "-1".equals(androidIdDatabase) ? "U/A" : androidIdDatabase);

        // Recomputed from the IMEI here, so it does not depend on sendCheckIn having run.
        String hardwareId = DataReporter.getHardwareId();        
        device.setAttribute("hardwareid", hardwareId);
        
        String manufacturer = Build.MANUFACTURER;
        device.setAttribute("manufacturer", manufacturer);
        String model = Build.MODEL;
        device.setAttribute("model", model);
    
        // A null window manager leaves screenSize null, which becomes "-1" below.
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        String screenSize = null;
        
        if (windowManager == null)
        {
        }
        else
        {                    
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            
            // Screen size is the diagonal in inches, rounded to an integer. For 1080 by 1920
            // pixels at 480 dpi, 2.25 squared plus 4 squared is 21.06, whose square root of 4.59
            // rounds to 5.
            double x = Math.pow(dm.widthPixels/dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels/dm.ydpi, 2);
            screenSize = "" + (int) Math.round(Math.sqrt(x+y));
        }
                
        device.setAttribute("screen_size", (screenSize == null) ? "-1" : screenSize);
        
        // The Wi-Fi MAC address follows the same fresh-or-stored rule as the Android id.
        String macAddrDatabase = database.getContextValue("device_wifi_mac_addr");
        String macAddr = ContextManager.getMacAddress2();
        
        if (macAddr != null)
        {
            // If we got it and it's either not in the database or has been updated
            if ("-1".equals(macAddrDatabase) ||
                    !macAddr.equals(macAddrDatabase))
            {         
                // Save to memory
                database.setContextValue("device_wifi_mac_addr", macAddr);
            }
            
            macAddrDatabase = macAddr;
        }
        
        device.setAttribute("mac_addr", "-1".equals(macAddrDatabase) ? "U/A" : macAddrDatabase);
        
        devices.appendChild(device);   
        
        return devices;
    }
             
    /**
     * Returns an empty DOM document from the default builder factory, one for each payload.
     */
    private static Document createDocument()
    {
        DocumentBuilder docBuilder = null;
        
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        
        try
        {
            docBuilder = docBuilderFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            PersistentLog.logDebug("Transmitter", "Could not get new document builder: " + e.getMessage());
        }
        
        return docBuilder.newDocument();        
    }
    
    /**
     * Turns a payload document into indented XML text with an XML declaration, then replaces
     * non-ASCII characters with numeric references. Any failure along the way is logged and
     * returns null, which every caller treats as nothing to send.
     */
    private static String serialize(Document doc) 
    {
        String result = null;
        
        TransformerFactory transfac = TransformerFactory.newInstance();
        Transformer trans = null;
        
        try
        {
            trans = transfac.newTransformer();
        }
        catch (TransformerConfigurationException e)
        {
            PersistentLog.logDebug("Transmitter", "Could not get new transformer: " + e.getMessage());
            
            return result;
        }
        
        Properties props = new Properties();
        props.put(OutputKeys.OMIT_XML_DECLARATION, "no");
        props.put(OutputKeys.INDENT, "yes");
        // The output goes to a StringWriter, so UTF-16 only names the encoding in the declaration
        // while the characters stay a Java string.
        props.put(OutputKeys.ENCODING, "UTF-16");
        
        trans.setOutputProperties(props);
        StringWriter sw = new StringWriter();
        StreamResult strResult = new StreamResult(sw);
        DOMSource domSource;
        
        try
        {
            domSource = new DOMSource(doc);
        }
        catch (Exception e)
        {
            PersistentLog.logDebug("Transmitter", "DOMSource Exception");
            
            return result;
        }
        
        try
        {
            trans.transform(domSource, strResult);
        }
        catch (TransformerException e)
        {
            PersistentLog.logDebug("Transmitter", "Could not transform report: " + e.getMessage());
            
            return result;
        } 
        catch (NullPointerException e)
        {
            PersistentLog.logDebug("Transmitter", "Could not transform report, NULL POINTER: " + e.getMessage());
            
            return result;
        }
        
        String xml;
        
        try
        {
           xml = sw.toString();
        }
        catch (Exception e)
        {
            PersistentLog.logDebug("Transmitter", "toString Exception");
            
            return result;
        }
        
        try
        {
            // An escaping failure is logged and leaves result null.
            result = escapeNonAscii(xml);
        }
        catch (Exception e)
        {
            PersistentLog.logDebug("Transmitter", "Could not substituteUnicode");
        }
        
        return result;
    }
    
    /**
     * Builds the id element that check-ins and reports share. lastupdate is added only after a
     * first accepted send, utctime is always now, and currentupdate is the caller's time. As a
     * side effect, currentUpdateDate becomes now, and finalizeTransmission later uses it as its
     * clearing cut-off.
     */
    private static Element buildIdElement(Document doc, String previousSentTimeStr, String currentUpdateStr)
    {
    	Element idElement = doc.createElement("id");
    	idElement.setAttribute("guid", guid);
    	idElement.setAttribute("mdmversion", mdmVersion);
    	idElement.setAttribute("brandedversion", brandedVersion);
    	idElement.setAttribute("ostypeid", osTypeId); 
    	
    	if (!neverSent)
    		idElement.setAttribute("lastupdate", previousSentTimeStr);
    	
    	long currentTimeMillis = System.currentTimeMillis();

        currentUpdateDate = new CalendarTime(true, currentTimeMillis);
        
    	idElement.setAttribute("utctime", currentUpdateDate.format2()); 	
    	
    	idElement.setAttribute("currentupdate", currentUpdateStr);
    	
    	return idElement;
    }
        
    /**
     * Adds one c row per stored check-in that has a time, reason, OS version and sub hash, and
     * fills device fields from the static values set by sendCheckIn. Returns false when nothing
     * was added. maxCheckInRow ends as the highest id among written rows, or 0 when none were
     * written.
     */
    private static boolean appendCheckInReport(Document doc, Element checkInTable)
    {
        boolean elementExists = true;
        
        maxCheckInRow = 0;
        
        Cursor checkInCursor = DatabaseManager.getCheckIns();
        
        if (checkInCursor == null)
        {
            Log.e("Transmitter", "Could not getCheckInReport");
            elementExists = false;
        }
        else if (!checkInCursor.moveToFirst())
        {
            Log.e("Transmitter", "getCheckInReport returned no rows");
            checkInCursor.close();
            elementExists = false;
        }
        else
        {
            do 
            {   
                // Columns: 0 time, 1 reason, 2 sim mcc, 3 sim mnc, 4 OS version, 5 sub hash, 6 row
                // id. A row missing its time, reason, OS version or hash is skipped; continue in
                // this do-while moves to the next row.
                String dateTime = checkInCursor.getString(0);
                                    
                if (TextUtils.isEmpty(dateTime))
                {
                    continue;
                }
                
                String reason = checkInCursor.getString(1);
                
                if (TextUtils.isEmpty(reason))
                {
                    continue;
                }
                
                String sim_mcc = checkInCursor.getString(2);
                
                // sim_mcc becomes "-1" when the reporter is disabled or the value is empty, not
                // numeric or "0".
                if (!MdmService.isReporterEnabled() || TextUtils.isEmpty(sim_mcc) || !IntervalUtils.isNumeric(sim_mcc) || sim_mcc.equals("0"))
                {
                    sim_mcc = "-1";
                } 
                
                String sim_mnc = checkInCursor.getString(3);
                
                // sim_mnc becomes "-1" under the same conditions, except that "0" is replaced only
                // when mcc is already "-1". For example, mcc "0" and mnc "0" give "-1" and "-1",
                // while mcc "234" and mnc "0" keep "0".
                if (!MdmService.isReporterEnabled() || TextUtils.isEmpty(sim_mnc) || !IntervalUtils.isNumeric(sim_mnc) || (sim_mnc.equals("0") && sim_mcc.equals("-1")))
                {
                    sim_mnc = "-1";
                }
                
                String osVersion = checkInCursor.getString(4);
                
                if (TextUtils.isEmpty(osVersion))
                {
                    continue;
                }
                
                String subSha = checkInCursor.getString(5);
                
                if (TextUtils.isEmpty(subSha))
                {
                    continue;
                }
                
                // A disabled reporter or a placeholder hash sends "U/A" in place of the hash.
                if (!MdmService.isReporterEnabled() || subSha.equals("0") || subSha.equals("-1"))
                {
                    subSha = "U/A";
                }
                
                Element checkIn = doc.createElement("c");
                
                checkIn.setAttribute("datetime_t", dateTime);
                checkIn.setAttribute("reason", reason);
                checkIn.setAttribute("sim_mcc", sim_mcc);
                checkIn.setAttribute("sim_mnc", sim_mnc);
                checkIn.setAttribute("hardwareid", hardwareId);
                
                // The stored version gets a fixed prefix; for example, "10" is sent as "Android OS
                // 10".
                osVersion = "Android OS " + osVersion;
                
                checkIn.setAttribute("osversion",osVersion);
                checkIn.setAttribute("sub_sha256", subSha);
                checkIn.setAttribute("manufacturer", manufacturer);
                checkIn.setAttribute("model", model);
                
                checkInTable.appendChild(checkIn);
                
                String currentId = checkInCursor.getString(6);
                // A non-numeric id throws NumberFormatException, which the callers' catch blocks
                // turn into no payload.
                maxCheckInRow = Math.max(maxCheckInRow, Integer.parseInt(currentId));
                
            } while (checkInCursor.moveToNext());
            
            if (checkInCursor != null && !checkInCursor.isClosed())
            {
                checkInCursor.close();
            }

            // If we have no check in stats this round, do not send checkin
            if (!checkInTable.hasChildNodes())
            {
                elementExists = false;
            }
        }
        
        return elementExists;
    }
    
    /**
     * Adds one s row per distinct hashed IMSI and maps each id in column 0 to its sim row id in
     * simHashIndex. Placeholder phone and IMSI hashes become "U/A", so all rows without a usable
     * IMSI share one sim row.
     */
    private static void appendSimRows(Document                      doc,
                                      Element                       simTable,
                                      HashMap<Integer, Integer> simHashIndex)
    {
        // Rows of plan ids with their sim details
        Cursor simCursor = DatabaseManager.getPlansForSync();
        
        if (simCursor == null)
        {
            PersistentLog.logDebug("Transmitter", "Could not getSimReport");
        }
        else
        {
            if (!simCursor.moveToFirst())
            {
                simCursor.close();
            }
            else
            {
                // Sim row ids start at 0 and count only distinct IMSIs. For example, ids 7 and 9
                // on the first IMSI seen both map to 0.
                int currentSimIndex = 0;
                HashMap<String, Integer> hashedImsiHash = new HashMap<String, Integer>();
                
                do
                {
                    // Column 0 is matched against column 1 of the active plans in appendPlanRows.
                    int client_device_id = simCursor.getInt(0);
                    String sim_mcc = simCursor.getString(1);
                    String sim_mnc = simCursor.getString(2);
                    String hashed_phone_number = simCursor.getString(3);
                    
                    if (TextUtils.isEmpty(hashed_phone_number) || hashed_phone_number.equals("0") || hashed_phone_number.equals("-1"))
                    {
                        hashed_phone_number = "U/A";
                    }
                    
                    String hashed_imsi = simCursor.getString(4);
                    
                    if (TextUtils.isEmpty(hashed_imsi) || hashed_imsi.equals("0") || hashed_imsi.equals("-1"))
                    {
                        hashed_imsi = "U/A";
                    }
                    
                    // Same mcc and mnc normalization as for check-ins, without the
                    // reporter-enabled check.
                    if (!IntervalUtils.isNumeric(sim_mcc) || sim_mcc.equals("0"))
                    {
                        sim_mcc = "-1";
                    }
                    
                    if (!IntervalUtils.isNumeric(sim_mnc) || (sim_mnc.equals("0") && sim_mcc.equals("-1")))
                    {
                        sim_mnc = "-1";
                    }
                    
                    // Create the sim record only if we have not seen this sim
                    if (!hashedImsiHash.containsKey(hashed_imsi))
                    {
                        Element sim = doc.createElement("s");
                        
                        sim.setAttribute("id", Integer.toString(currentSimIndex));
                        sim.setAttribute("sim_mcc", sim_mcc);
                        sim.setAttribute("sim_mnc", sim_mnc);
                        sim.setAttribute("hashed_phone_number", hashed_phone_number);
                        sim.setAttribute("hashed_imsi", hashed_imsi);
                        
                        simTable.appendChild(sim);
                        
                        hashedImsiHash.put(hashed_imsi, currentSimIndex);     
                        
                        currentSimIndex++;
                    }
                    
                    simHashIndex.put(client_device_id, hashedImsiHash.get(hashed_imsi));       
                } while (simCursor.moveToNext());
                
                simCursor.close();
            }   
        }        
    }
    
    /**
     * Adds one s row for each active plan whose id is linked to a sim, numbering plans from 0 and
     * recording that number in planNumberHash. Wi-Fi plans send placeholder start date, type,
     * duration and limit; other plans send their limit in kilobytes.
     */
    private static void appendPlanRows(Document                      doc, 
                                       Element                       planTable, 
                                       HashMap<Integer, Integer> simNumberHash, 
                                       HashMap<Integer, Integer> planNumberHash)
    {
        Cursor planCursor = DatabaseManager.getActivePlans();
        
        if (planCursor == null)
        {
            PersistentLog.logDebug("Transmitter", "Could not getPlanReport");
        }
        else
        {
            if (!planCursor.moveToFirst())
            {
                planCursor.close();
            }
            else
            {
                int currentPlanId = 0;
                
                do
                {
                    // Column 0 holds the Wi-Fi flag as text, and only "true", in any case, parses
                    // as true.
                    boolean isWifi = Boolean.parseBoolean(planCursor.getString(0));
                    // Column 1 is the plan id. Plans without a sim row are skipped and get no
                    // number, so later tables drop their rows too.
                    int planHashNumber = planCursor.getInt(1);
                    
                    // If the plan linked to another sim, skip it
                    if (!simNumberHash.containsKey(planHashNumber)) 
                        continue;
                    
                    String interfaceName = planCursor.getString(2);
                                        
                    // Interface id mapping used by every table: "Wifi" is 3, "Mobile-Roam" is 2,
                    // and any other name is 1.
                    int interface_id = (interfaceName.equals("Wifi") ? 3 : (interfaceName.equals("Mobile-Roam") ? 2 : 1));
                    
                    CalendarTime plan_start_dateCal;
                    
                    try
                    {
                        // An unreadable start date skips the plan.
                        plan_start_dateCal = new CalendarTime(true, planCursor.getString(3), true);
                    }
                    catch (ParseException e)
                    {
                        continue;
                    }
                    
                    int planTypeId = planCursor.getInt(4);
                    
                    // A stored type of -1 is sent as plan type 2, and every other stored type as
                    // 1.
                    int plan_type_id = 1;
                    
                    if (planTypeId == -1)
                    {
                        plan_type_id = 2;
                    }
                    
                    int plan_duration = 0;
                    
                    // Stored types 4 and 0 send a duration of 0; other types send column 5.
                    if (planTypeId != 4 && planTypeId != 0)
                    {
                        plan_duration = planCursor.getInt(5);
                    }
                    
                    int plan_limit = -1;
                    
                    // WiFi plans report placeholder values
                    if (isWifi || interfaceName.equals("Wifi"))
                    {
                        try
                        {
                            // A Wi-Fi plan, by flag or by interface name, gets a fixed start one
                            // second after the epoch.
                            plan_start_dateCal = new CalendarTime("1970-01-01 00:00:01.000", true);
                        }
                        catch (ParseException e)
                        {
                            continue;
                        }
                        
                        // The chained assignment sets limit, type and duration all to -1.
                        plan_limit = (plan_type_id = (plan_duration = -1));
                    }
                    else
                    {
                        long limitBytes = planCursor.getLong(6);
                        
                        // A limit of -1 bytes is sent as Integer.MAX_VALUE. Other limits are sent
                        // in whole kilobytes; for example, 1073741824 bytes gives 1048576.
                        if (limitBytes == -1)
                        {
                            plan_limit = Integer.MAX_VALUE;
                        }
                        else
                        {
                            plan_limit = (int) (limitBytes / 1024);
                        }
                    }
                    
                    Element plan = doc.createElement("s");
                    
                    plan.setAttribute("id", Integer.toString(currentPlanId));
                    // idsim refers to the sim row id assigned by appendSimRows.
                    plan.setAttribute("idsim", Integer.toString(simNumberHash.get(planHashNumber)));
                    plan.setAttribute("client_plan_id", Integer.toString(planHashNumber));
                    plan.setAttribute("plan_type_id", Integer.toString(plan_type_id));
                    plan.setAttribute("infid", Integer.toString(interface_id));
                    plan.setAttribute("plan_start_date", plan_start_dateCal.format2());
                    plan.setAttribute("plan_duration", Integer.toString(plan_duration));
                    plan.setAttribute("plan_limit", Integer.toString(plan_limit));
                    
                    planTable.appendChild(plan);
                    
                    planNumberHash.put(planHashNumber, currentPlanId);
                    
                    currentPlanId++;
                    
                } while (planCursor.moveToNext());
                
                planCursor.close();
            }
        }
    }
    
    /**
     * Adds one o row per numbered plan, taken from the first operator row of its cursor and linked
     * by idplanconfig. Plans come in HashMap key order, so the row order is not fixed.
     */
    private static void appendOperatorRows(Document                       doc, 
                                           Element                        operatorTable, 
                                           HashMap<Integer, Integer>  planNumberHash)
    {
        for (int planHashNumber : planNumberHash.keySet())
        {                
            Cursor operatorCursor = DatabaseManager.getOperatorsForPlan(planHashNumber);
            
            if (operatorCursor == null)
            {                    
                continue;
            }
            
            if (!operatorCursor.moveToFirst())
            {
                if (operatorCursor != null && !operatorCursor.isClosed())
                {
                    operatorCursor.close();
                }
            }
            else
            {
                // Columns 0 (interface name), 2 (mcc) and 3 (mnc) are read; column 1 is not.
                String interfaceName = operatorCursor.getString(0);
                String op_mcc = operatorCursor.getString(2);
                String op_mnc = operatorCursor.getString(3);
                
                // Rows are skipped when mcc or mnc is empty or "-1", or when either is "0" on a
                // non-Wi-Fi interface.
                if (TextUtils.isEmpty(op_mcc) || TextUtils.isEmpty(op_mnc) || 
                        op_mcc.equals("-1") || op_mnc.equals("-1") || 
                        ((op_mcc.equals("0") || op_mnc.equals("0")) && !interfaceName.equals("Wifi")))
                {
                    if (operatorCursor != null && !operatorCursor.isClosed())
                    {
                        operatorCursor.close();
                    }
                    
                    continue;
                }
                                            
                // Wi-Fi rows with "0" values reach this point: mcc "0" with mnc "0" become "-1"
                // and "-1".
                if (!IntervalUtils.isNumeric(op_mcc) || op_mcc.equals("0"))
                {
                    op_mcc = "-1";
                }
                
                if (!IntervalUtils.isNumeric(op_mnc) || (op_mnc.equals("0") && op_mcc.equals("-1")))
                {
                    op_mnc = "-1";
                }
                
                Element operator = doc.createElement("o");
                
                operator.setAttribute("idplanconfig", Integer.toString(planNumberHash.get(planHashNumber)));
                operator.setAttribute("mcc", op_mcc);
                operator.setAttribute("mnc", op_mnc);
                
                operatorTable.appendChild(operator);
                
                if (operatorCursor != null && !operatorCursor.isClosed())
                {
                    operatorCursor.close();
                }
            }                
        }
    }
    
    /**
     * Adds one o row for each plan progress record in the report window whose plan was numbered by
     * appendPlanRows; records for other plans are dropped.
     */
    private static void appendPlanProgress(CalendarTime                     startTime, 
                                           CalendarTime                       endTime, 
                                           Document                         doc, 
                                           HashMap<Integer, Integer>     planNumberHash, 
                                           Element                          planProgressTable)
    {
        Cursor planProgressCursor = DatabaseManager.getPlanProgress(startTime, endTime);
        
        if (planProgressCursor != null)
        {
            if (!planProgressCursor.moveToFirst())
            {
                planProgressCursor.close();
            }
            else
            {
                do
                {
                    // Columns: 0 plan id, 1 time, 2 offset, 3 hours remaining, 4 bytes consumed, 5
                    // bytes remaining, 6 correction.
                    int hashedPlanNumber = planProgressCursor.getInt(0);
                    String datetime_t = planProgressCursor.getString(1);
                    // The stored offset is divided by 60 with integer division; for example, 3600
                    // gives 60 and -18000 gives -300.
                    int gmtOffset = planProgressCursor.getInt(2) / 60;

                    int hoursRemaining = planProgressCursor.getInt(3);
                    long bytesConsumed = planProgressCursor.getLong(4);
                    long bytesRemaining = planProgressCursor.getLong(5);   
                    long bytesCorrection = planProgressCursor.getLong(6);   
                    
                    // A value of -1 hours remaining is sent as 32767, and -1 bytes remaining as
                    // Long.MAX_VALUE.
                    if (hoursRemaining == -1)
                    {
                        hoursRemaining = Short.MAX_VALUE;
                    }
                    
                    if (bytesRemaining == -1)
                    {
                        bytesRemaining = Long.MAX_VALUE;
                    }
                    
                    if (planNumberHash.containsKey(hashedPlanNumber)) 
                    {
                        int actualPlanId = planNumberHash.get(hashedPlanNumber);
                        
                        Element ps = doc.createElement("o");
                        ps.setAttribute("idplanconfig", Integer.toString(actualPlanId));
                        ps.setAttribute("datetime_t", datetime_t);
                        ps.setAttribute("gmtOffset", Integer.toString(gmtOffset));
                        ps.setAttribute("hours_remaining", Integer.toString(hoursRemaining));
                        ps.setAttribute("bytes_consumed", Long.toString(bytesConsumed));
                        
                        // A stored -2 leaves out bytes_remaining.
                        if (bytesRemaining != -2)
                        {
                            ps.setAttribute("bytes_remaining", Long.toString(bytesRemaining));
                        }
                        
                        ps.setAttribute("bytes_correction", Long.toString(bytesCorrection));
                        
                        planProgressTable.appendChild(ps);
                    }                    
                }
                while (planProgressCursor.moveToNext());   
                
                planProgressCursor.close();
            }
        }
    }
    
    /**
     * Builds the app, app version and app stats rows for the given time range.
     * @param startTime
     * @param endTime
     * @param doc
     * @param planNumberHash
     * @param appIndex
     * @param appVersionIndex
     * @param appTable
     * @param appVersionTable
     * @param appStatsTable
     */
    private static void appendAppStats(CalendarTime           startTime, 
                                   CalendarTime             endTime, 
                                   Document                 doc, 
                                   HashMap<Integer, Integer> planNumberHash, 
                                   HashMap<Integer, Integer> appIndex, 
                                   HashMap<Integer, Integer> appVersionIndex,
                                   Element                  appTable,
                                   Element                  appVersionTable,
                                   Element                  appStatsTable)
    { 
        // app_id and appVersionId carry over between rows. A row with the same uid as the last
        // written row reuses them without another registry lookup, so consecutive rows of one app
        // need only one lookup.
        int app_id = -1;
        int appVersionId = -1;
        int uid = -1;
        // App ids and app version ids start at 1 here, and face time and events continue after the
        // highest one.
        int curr_uid_num = 1;
        int curr_av_id = 1;
        
        String phoneLocale =  Locale.getDefault().getLanguage();
        
        // Columns: 0 plan id, 1 and 2 roaming flags, 3 mcc, 4 mnc, 5 uid, 6 interface, 7 start
        // time, 8 offset, 9 upload bytes, 10 download bytes, 11 streaming flag, 12 streaming uid,
        // 13 package name, 14 public Wi-Fi, 15 network type, 16 to 18 location.
        Cursor appCursor = database.getAppStatsForExport(startTime, endTime);
        
        if (appCursor != null)
        {    
             if (appCursor.moveToFirst())
             {
                 do 
                 {                
                     int hashedPlanNumber = appCursor.getInt(0);                      
                     String isRoamingTime = appCursor.getString(1);
                     String isRoamingNetwork = appCursor.getString(2);
                     String appMcc = appCursor.getString(3);
                     String appMnc = appCursor.getString(4);                            
                     
                     // prevUid holds the uid of the last written row. Rows skipped by break
                     // transmit or by an unnumbered plan restore uid to it, so the next row is
                     // compared with the last row written.
                     int prevUid = uid;
                     uid = appCursor.getInt(5);
                     
                     String interfaceName = appCursor.getString(6);                

                     String appStartTime = appCursor.getString(7);
                     

                     int gmtOffset = appCursor.getInt(8) / 60;
                     
                     long ts_ul = appCursor.getLong(9);
                     long ts_dl = appCursor.getLong(10);
                     
                     int isStreaming = appCursor.getInt(11);
                     int streamingUid = appCursor.getInt(12);
                     
                     String isPublicWifi = appCursor.getString(14);
                     String networkTypeId = appCursor.getString(15);
                     
                     // A location counts only when the latitude, longitude and accuracy columns
                     // are all non-null; otherwise buildLocation gives placeholder values.
                     boolean appLocationExists = !appCursor.isNull(16) && !appCursor.isNull(17) && !appCursor.isNull(18);
                     int latitudeE6 = appCursor.getInt(16);
                     int longitudeE6 = appCursor.getInt(17);
                     int horizontalAccuracy = appCursor.getInt(18);
                     
                     LocationFix appLocation = buildLocation(appLocationExists, latitudeE6, longitudeE6, horizontalAccuracy);
                     
                     boolean isStreamTs = 1 == isStreaming ? true : false;
                     
                     // The network roaming flag wins when it is exactly "true" or "false";
                     // otherwise the time-based flag is used.
                     boolean is_roaming = Boolean.parseBoolean(pickBooleanString(isRoamingTime, isRoamingNetwork));
                     
                     String packageNameFromAppstats = "";
                     
                     // A streaming row is resolved by package name instead of uid. The
                     // ".velnovel.Streaming" suffix marks streaming traffic whose streaming uid is
                     // -1; for example, "com.example.velnovel.Streaming" becomes "com.example".
                     if (isStreamTs)
                     {
                         packageNameFromAppstats = appCursor.getString(13);
                     }
                     else if (-1 == streamingUid)
                     {
                         // Streaming traffic may be tagged by a package name suffix
                         packageNameFromAppstats = appCursor.getString(13);
                         
                         if (packageNameFromAppstats.endsWith(".velnovel.Streaming"))
                         {
                             packageNameFromAppstats = packageNameFromAppstats.replace(".velnovel.Streaming", "");
                             isStreamTs = true;
                         }
                     }
                     
                     // break transmit leaves this block and skips the row, and each break first
                     // restores uid to prevUid.
                     transmit:
                     {
                         if (TextUtils.isEmpty(appMcc)) 
                         {
                             Log.e("Transmitter", "appMcc is null");
                             uid = prevUid;
                             break transmit;
                         }
                         else if (TextUtils.isEmpty(appMnc)) 
                         {
                             Log.e("Transmitter", "appMnc is null");
                             uid = prevUid;
                             break transmit;                  
                         }                         
                         else if (TextUtils.isEmpty(appStartTime)) 
                         {
                             Log.e("Transmitter", "appStartTime is null");
                             uid = prevUid;
                             break transmit;                  
                         }
                         
                         // Sanity check MCC & MNC
                         if (!IntervalUtils.isNumeric(appMcc) || appMcc.equals("0"))
                         {
                             // MCC and MNC follow the same normalization as in check-ins.
                             appMcc = "-1";
                         }
                         
                         if (!IntervalUtils.isNumeric(appMnc) || (appMnc.equals("0") && appMcc.equals("-1")))
                         {
                             appMnc = "-1";
                         }
                                                  
                         int interface_id = interfaceName.equals("Wifi") ? 3 :
                             (interfaceName.equals("Mobile-Roam") ? 2 : 1);       
                         
                         // If we have see this plan before
                         if (planNumberHash.containsKey(hashedPlanNumber))
                         {
                             // Rows with no upload and no download bytes write nothing.
                             int actualPlanId = planNumberHash.get(hashedPlanNumber);
                             
                             // If there is traffic to report
                             if (ts_ul != 0 || ts_dl != 0)
                             {                                       
                                 // uidIndex is the app version key and holds the row's own uid.
                                 // For streaming rows, uid is replaced below by the registry row
                                 // id, which keys appIndex. For example, a streaming row with uid
                                 // 10123 and registry row 42 uses 42 for appIndex and 10123 for
                                 // appVersionIndex, and uid goes back to 10123 after the row is
                                 // written.
                                 int uidIndex = uid;
                                 
                                 // If we have a new app
                                 if (uid != prevUid)
                                 {                                    
                                     AppRegistry.AppRecord appRecord = null;
                                     // -1 marks that no version key is set yet; a streaming row
                                     // whose package is unknown keeps it and is skipped.
                                     uidIndex = -1;
                                     if(isStreamTs)
                                     {
                                         appRecord = appRegistry.getRecordByPackage(packageNameFromAppstats);
                                         if(appRecord != null)
                                         {
                                             uidIndex = uid;
                                             uid = appRecord.rowId;
                                         }
                                     }
                                     else 
                                     {
                                         // Plain rows are resolved by uid.
                                         appRecord = appRegistry.findRecordByUid(uid);
                                     }
                                                                      
                                     if (appRecord == null)
                                     {
                                         // Apps missing from the registry, or with no package
                                         // name, version or label, are skipped.
                                         uid = prevUid;
                                         break transmit;  
                                     }
                                     else if (TextUtils.isEmpty(appRecord.packageName)) 
                                     {
                                         Log.e("Transmitter", "packageName is null");
                                         uid = prevUid;
                                         break transmit;                  
                                     }
                                     else if (TextUtils.isEmpty(appRecord.version)) 
                                     {
                                         Log.e("Transmitter", "version is null");
                                         uid = prevUid;
                                         break transmit;                  
                                     }
                                     else if (TextUtils.isEmpty(appRecord.label)) 
                                     {
                                         Log.e("Transmitter", "appName is null");
                                         uid = prevUid;
                                         break transmit;                  
                                     }
                                     
                                     // Create the app record if we have not seen this app
                                     if (appIndex.containsKey(uid) == true)
                                     {
                                         // An app already numbered by an earlier row reuses its
                                         // id.
                                         app_id = appIndex.get(uid);
                                     }
                                     else
                                     {
                                         // Add this app to the hash of unique apps
                                         appIndex.put(uid, curr_uid_num);
                                         
                                         Element app = doc.createElement("s");    
                                         app.setAttribute("id", Integer.toString(curr_uid_num));
                                         app.setAttribute("apppackage", appRecord.packageName);    
                                         appTable.appendChild(app);
                                         
                                         app_id = curr_uid_num;
                                         
                                         curr_uid_num++;
                                     }
                                     
                                     if(!isStreamTs)
                                     {
                                         uidIndex = uid;
                                     }
                                     
                                     // Create the app version record if we have not seen this app version
                                     if (appVersionIndex.containsKey(uidIndex) == true)
                                     {
                                         appVersionId = appVersionIndex.get(uidIndex);
                                     }
                                     else
                                     {
                                         // Add this app to the hash of unique apps
                                         appVersionIndex.put(uidIndex, curr_av_id);
                                         
                                         Element app = doc.createElement("s");
                                         
                                         app.setAttribute("id", Integer.toString(curr_av_id));
                                         app.setAttribute("idapp", Integer.toString(app_id));
                                         app.setAttribute("appversion", appRecord.version);
                                         app.setAttribute("applocalename", appRecord.label);
                                         app.setAttribute("locale", phoneLocale);
                                         // isstreaming reflects the row that first created this
                                         // version row.
                                         app.setAttribute("isstreaming", Integer.toString(isStreamTs ? 1 : 0));

                                         appVersionTable.appendChild(app);
                                         
                                         appVersionId = curr_av_id;
                                         
                                         curr_av_id++;
                                     }
                                 }
                                 
                                 Element app = doc.createElement("a");
                                                                          
                                 app.setAttribute("idapp", Integer.toString(app_id));
                                 app.setAttribute("idplanconfig", Integer.toString(actualPlanId));
                                 app.setAttribute("idappversion", Integer.toString(appVersionId));                                                  
                                 app.setAttribute("mcc", appMcc);
                                 app.setAttribute("mnc", appMnc);
                                 app.setAttribute("infid", Integer.toString(interface_id));
                                 app.setAttribute("is_roaming", is_roaming ? "1" : "0");
                                 app.setAttribute("datetime_st", appStartTime);
                                 app.setAttribute("gmtOffset", Integer.toString(gmtOffset));
                                 app.setAttribute("bytes_ul", Long.toString(ts_ul));        
                                 app.setAttribute("bytes_dl", Long.toString(ts_dl));
                                 
                                 // Locations are written as floats, placeholders included.
                                 app.setAttribute("latitude", Float.toString((float)appLocation.getLatitude()));
                                 app.setAttribute("longitude", Float.toString((float)appLocation.getLongitude()));
                                 app.setAttribute("granularity", Integer.toString(appLocation.getAccuracy()));
                                 
                                 // publicwifi and nettypeid are added only when stored, and the
                                 // public Wi-Fi text is sent as 1 only for "true", in any case.
                                 if (!TextUtils.isEmpty(isPublicWifi))
                                          app.setAttribute("publicwifi", (Boolean.parseBoolean(isPublicWifi) ? "1" : "0"));
                                 
                                 if (!TextUtils.isEmpty(networkTypeId))                              
                                     app.setAttribute("nettypeid", networkTypeId);
                                 
                                 appStatsTable.appendChild(app);
                                 
                                 // Go back to the row's own uid after a streaming package lookup
                                 uid = uidIndex;
                             }
                         }
                         else
                         {
                             // Rows for plans without a number are skipped and leave prevUid
                             // unchanged.
                             uid = prevUid;
                         }
                     }            
                     
                 } while (appCursor.moveToNext());
             }      
             
             appCursor.close();     
             
        }
    }
    
    /**
     * Adds one a row per face time record in the window, with start time, duration in seconds and
     * start and end locations. It creates app and app version rows for apps not yet numbered.
     * Records with unreadable or non-increasing times, empty mcc or mnc, unknown apps, or plans
     * without a number are skipped.
     */
    private static void appendFaceTime(CalendarTime         startTime,
                                       CalendarTime         endTime,
                                       Document             doc,
                                       HashMap<Integer, Integer> planNumberHash,
                                       HashMap<Integer, Integer> appIndex, 
                                       HashMap<Integer, Integer> appVersionIndex,
                                       Element              appTable,
                                       Element              appVersionTable,
                                       Element              appFaceTimeTable)
    {
        // appId and appVersionId carry over while consecutive rows share a uid, and prevUid
        // changes only when a row is written.
        int appId = -1;
        int appVersionId = -1;
        int prevUid = -1;
        
        Cursor appCursor = database.getFaceTimeRecords(startTime, endTime);
        
        if (appCursor == null)
        {
            return;
        }
        
        if (!appCursor.moveToFirst())
        {
            appCursor.close();
            
            return;
        }
        
        String phoneLocale =  Locale.getDefault().getLanguage();
        
        // New ids continue after the highest one already used: if appIndex holds 1 to 4, the next
        // app gets 5, and with an empty map numbering starts at 1.
        int currentAppIdNumber = 0;
        for (int appIdNumber : appIndex.values())
        {
            if (appIdNumber > currentAppIdNumber) currentAppIdNumber = appIdNumber;
        }
        
        currentAppIdNumber++;
        
        int currentAppVersionIdNumber = 0;
        for (int appVersionIdNumber : appVersionIndex.values())
        {
            if (appVersionIdNumber > currentAppVersionIdNumber) currentAppVersionIdNumber = appVersionIdNumber;
        }
        
        currentAppVersionIdNumber++;            
 
        do 
        {                
            // Columns: 0 plan id, 1 mcc, 2 mnc, 3 uid, 4 interface, 5 start, 6 end, 7 offset, 8
            // and 9 roaming flags, 10 to 12 start location, 13 to 15 end location.
            int hashedPlanNumber = appCursor.getInt(0);                      
            
            String appMcc = appCursor.getString(1);
            String appMnc = appCursor.getString(2);                            
            
            int uid = appCursor.getInt(3);
            
        	String interfaceName = appCursor.getString(4);

            int gmtOffset = appCursor.getInt(7) / 60;
            
            String is_roaming_time = appCursor.getString(8);
            String is_roaming_network = appCursor.getString(9);
            
            boolean startLocationExists = !appCursor.isNull(10) && !appCursor.isNull(11) && !appCursor.isNull(12);
            int start_latitudeE6 = appCursor.getInt(10);
            int start_longitudeE6 = appCursor.getInt(11);
            int start_accuracy = appCursor.getInt(12);
            
            LocationFix startLocation = buildLocation(startLocationExists, start_latitudeE6, start_longitudeE6, start_accuracy);           
               
            boolean endLocationExists = !appCursor.isNull(13) && !appCursor.isNull(14) && !appCursor.isNull(15);
            int end_latitudeE6 = appCursor.getInt(13);
            int end_longitudeE6 = appCursor.getInt(14);
            int end_accuracy = appCursor.getInt(15);
            
            LocationFix endLocation = buildLocation(endLocationExists, end_latitudeE6, end_longitudeE6, end_accuracy);
            
            boolean is_roaming = (Boolean.parseBoolean(pickBooleanString(is_roaming_time, is_roaming_network)) ? true : false);

            CalendarTime faceStartTimeCal = null;
            CalendarTime faceEndTimeCal = null;
            
            // A parse failure on either time leaves that value null, and the row is only logged.
            try
            {
                faceStartTimeCal = new CalendarTime(true, appCursor.getString(5), true);
                faceEndTimeCal = new CalendarTime(true, appCursor.getString(6), true);
            }
            catch (ParseException e)
            {
            }
            
            if (faceStartTimeCal == null)
            {
                Log.e("Transmitter", "faceStartTime is null");
            }
            else if (faceEndTimeCal == null)
            {
                Log.e("Transmitter", "faceEndTime is null");
            }
            else
            {              
                // Duration is in whole seconds: 10:00:00 to 10:02:30 gives 150. A duration of zero
                // or less skips the row.
                long durationSeconds = (faceEndTimeCal.getEpochMillis() - faceStartTimeCal.getEpochMillis()) / 1000;
                
                if (durationSeconds <= 0)
                {
                    Log.e("Transmitter", "durationSeconds is " + durationSeconds);
                }
                else
                {
                    if (TextUtils.isEmpty(appMcc)) 
                    {
                        Log.e("Transmitter", "faceMcc is null");
                    }
                    else if (TextUtils.isEmpty(appMnc)) 
                    {
                        Log.e("Transmitter", "faceMnc is null");                
                    }
                    else
                    {
                       // Sanity check MCC & MNC
                        if (!IntervalUtils.isNumeric(appMcc) || appMcc.equals("0"))
                        {
                            appMcc = "-1";
                        }
                        
                        if (!IntervalUtils.isNumeric(appMnc) || (appMnc.equals("0") && appMcc.equals("-1")))
                        {
                            appMnc = "-1";
                        }
                        
                        int interface_id = interfaceName.equals("Wifi") ? 3 :
                            (interfaceName.equals("Mobile-Roam") ? 2 : 1);                
                        
                        // If we have see this plan before
                        if (planNumberHash.containsKey(hashedPlanNumber))
                        {
                            int actualPlanId = planNumberHash.get(hashedPlanNumber);
                            int appVersionIdNumberForRecord;

                            // If we have a new app, add it
                            if (uid != prevUid)
                            {
                                // Face time resolves apps only by uid, and its app version rows
                                // are keyed by uid too.
                                AppRegistry.AppRecord appRecord = appRegistry.findRecordByUid(uid);
                
                                if (appRecord == null)
                                {
                                    // continue in this do-while moves on to the next cursor row.
                                    continue;
                                }
                                else if (TextUtils.isEmpty(appRecord.packageName)) 
                                {
                                    Log.e("Transmitter", "packageName is null");    
                                    
                                    continue;
                                }
                                else if (TextUtils.isEmpty(appRecord.version)) 
                                {
                                    Log.e("Transmitter", "version is null");  
                                    
                                    continue;
                                }
                                else if (TextUtils.isEmpty(appRecord.label)) 
                                {
                                    Log.e("Transmitter", "appName is null");                                     
                                    
                                    continue;
                                }
            
                                // Create the app record if one doesn't exist
                                if (appIndex.containsKey(uid) == true)
                                {
                                    appId = appIndex.get(uid);
                                }
                                else
                                {
                                    // Add this app to the hash of unique apps
                                    appIndex.put(uid, currentAppIdNumber);
                                    
                                    Element app = doc.createElement("s");
                        
                                    app.setAttribute("id", Integer.toString(currentAppIdNumber));
                                    app.setAttribute("apppackage", appRecord.packageName);
                                    
                                    appTable.appendChild(app);
                                    
                                    appId = currentAppIdNumber;
                                    
                                    currentAppIdNumber++;
                                }

                                // Create the appversion map record if one doesn't exist
                                if (appVersionIndex.containsKey(uid) == true)
                                {
                                    appVersionIdNumberForRecord = appVersionIndex.get(uid);
                                    appVersionId = appVersionIdNumberForRecord;
                                }
                                else
                                {
                                    // Add this app to the hash of unique apps
                                    appVersionIndex.put(uid, currentAppVersionIdNumber);
                                    
                                    Element app = doc.createElement("s");
                                    
                                    app.setAttribute("id", Integer.toString(currentAppVersionIdNumber));
                                    app.setAttribute("idapp", Integer.toString(appId));
                                    app.setAttribute("appversion", appRecord.version);
                                    app.setAttribute("applocalename", appRecord.label);
                                    app.setAttribute("locale", phoneLocale);
                                    // Face time version rows are never marked as streaming.
                                    app.setAttribute("isstreaming", Integer.toString(0));
                                     
                                    appVersionTable.appendChild(app);
                                    
                                    appVersionIdNumberForRecord = currentAppVersionIdNumber;
                                    appVersionId = appVersionIdNumberForRecord;
                                    
                                    currentAppVersionIdNumber++;
                                }                             
                            }
                            
                            Element app = doc.createElement("a");
                            
                            app.setAttribute("idapp", Integer.toString(appId));
                            app.setAttribute("idplanconfig", Integer.toString(actualPlanId));
                            app.setAttribute("idappversion", Integer.toString(appVersionId));                            
                            app.setAttribute("mcc", appMcc);
                            app.setAttribute("mnc", appMnc);
                            app.setAttribute("infid", Integer.toString(interface_id));
                            // The start time is sent in CalendarTime's format2 form, not as the
                            // stored text.
                            app.setAttribute("datetime_st", faceStartTimeCal.format2());
                            app.setAttribute("gmtOffset", Integer.toString(gmtOffset));
                            
                            app.setAttribute("duration", Long.toString(durationSeconds));                            
                            app.setAttribute("is_roaming", (is_roaming ? "1" : "0"));

                            app.setAttribute("start_latitude", Float.toString((float)startLocation.getLatitude()));
                            app.setAttribute("start_longitude", Float.toString((float)startLocation.getLongitude()));
                            app.setAttribute("start_granularity", Integer.toString(startLocation.getAccuracy()));
                            
                            app.setAttribute("end_latitude", Float.toString((float)endLocation.getLatitude()));
                            app.setAttribute("end_longitude", Float.toString((float)endLocation.getLongitude()));
                            app.setAttribute("end_granularity", Integer.toString(endLocation.getAccuracy()));              
                            
                            appFaceTimeTable.appendChild(app);
                            
                            prevUid = uid;
                        }
                    } 
                }
            }
         
        } while (appCursor.moveToNext());
        
        appCursor.close();     
    }
        
    /**
     * Rebuilds a location fix from the stored integers and shifts longitudes of 0 or less up by
     * 360, so -73.98 becomes 286.02 and 0 becomes 360. Without a location, it returns a fix built
     * from the fixed values -97, -1 and -1.
     */
    private static LocationFix buildLocation(boolean locationExists, int e6Latitude, int e6Longitude, int accuracy)
    {
        float latitude, longitude;
        if(locationExists)
        {                                       
            LocationFix locationPost = new LocationFix.Builder(e6Latitude, e6Longitude, accuracy).build();
            
            latitude = (float)locationPost.getLatitude(); 
            
            if (locationPost.getLongitude() > 0)
            {
                longitude = (float)locationPost.getLongitude(); 
            }
            else
            {
                longitude = (float)locationPost.getLongitude() + 360;
            }
                                                     
        }
        else {
            latitude = -97;
            longitude = -1;
            accuracy = -1;
        }
        
        // Both branches go through the float Builder, so callers always get a fix.
        return new LocationFix.Builder(latitude, longitude, accuracy).build();
    }
    
    /**
     * Adds one c row for each stored event, with no time window. Events with owner 2, tag 3 and
     * category 0 carry a package name in value1. Those events are linked to an app row by idapp in
     * place of value1, and are skipped when the package is null or has no registry label.
     */
    private static void appendEvents(Document doc, 
                                HashMap<Integer, Integer> appIndex, 
                                HashMap<Integer, Integer> appVersionIndex,
                                Element appTable,
                                Element appVersionTable,
                                Element eventTable)
    {
        int appId = -1;
        
        // Columns: 0 owner, 1 category, 2 tag, 3 interface, 4 time, 5 and 6 values.
        Cursor eventCursor = DatabaseManager.getEvents();
        
        if (eventCursor != null)
        {
            if (!eventCursor.moveToFirst())
            {
                eventCursor.close();
            }
            else
            {
                String phoneLocale =  Locale.getDefault().getLanguage();
                
                // New ids continue after those used by app stats and face time, as in
                // appendFaceTime.
                int currentAppIdNumber = 0;
                for (int appIdNumber : appIndex.values())
                {
                    if (appIdNumber > currentAppIdNumber) currentAppIdNumber = appIdNumber;
                }
                
                currentAppIdNumber++;
                
                int currentAppVersionIdNumber = 0;
                for (int appVersionIdNumber : appVersionIndex.values())
                {
                    if (appVersionIdNumber > currentAppVersionIdNumber) currentAppVersionIdNumber = appVersionIdNumber;
                }
                
                currentAppVersionIdNumber++;            
                
                int appVersionId = -1;
                
                do 
                {
                    // Fetch info from Events DB
                    int    ownerId    = eventCursor.getInt   (0);
                    int    categoryId = eventCursor.getInt   (1);
                    int    tagId      = eventCursor.getInt   (2);
                    int    infId      = eventCursor.getInt   (3);
                    String eventTime  = eventCursor.getString(4);
                    String value1     = eventCursor.getString(5);
                    String value2     = eventCursor.getString(6);
                    
                    // Resolve package names in value 1
                    if (ownerId == 2          &&
                        tagId == 3        &&
                        categoryId == 0)
                    {
                        if (value1 == null)
                        {
                            continue;
                        }
                        
                        // Get the app record by package name 
                        AppRegistry.AppRecord appRecord = appRegistry.getRecordByPackage(value1);
                        
                        // A package missing from the registry, or one without a label, skips the
                        // whole event.
                        if (appRecord == null || appRecord.label == null)
                        {
                            continue;
                        }
                                    
                        // Create the app record if one doesn't already exist
                        if (appIndex.containsKey(appRecord.rowId) == true)
                        {
                                    // Apps here are keyed by registry row id, the same key
                                    // streaming rows use in appendAppStats.
                                    appId = appIndex.get(appRecord.rowId);
                        }
                        else
                        {
                            // Add this app to the hash of unique apps
                            appIndex.put(appRecord.rowId, currentAppIdNumber);
                                    
                            Element app = doc.createElement("s");
                                     
                            app.setAttribute("id", Integer.toString(currentAppIdNumber));
                            app.setAttribute("apppackage", appRecord.packageName);    
                                     
                            appTable.appendChild(app);
                                     
                            appId = currentAppIdNumber;
                                     
                            currentAppIdNumber++;
                        }
                        
                        // Create the app version map record if one doesn't already exist                            
                        if (appVersionIndex.containsKey(appRecord.rowId) == true)
                        {
                                    appVersionId = appVersionIndex.get(appRecord.rowId);
                        }
                        else
                        {
                            // Add this app to the hash of unique apps
                            appVersionIndex.put(appRecord.rowId, currentAppVersionIdNumber);
                                    
                            Element av = doc.createElement("s");
                                    
                            av.setAttribute("id", Integer.toString(currentAppVersionIdNumber));
                            av.setAttribute("idapp", Integer.toString(appId));
                            av.setAttribute("appversion", appRecord.version);
                            av.setAttribute("applocalename", appRecord.label);
                            av.setAttribute("locale", phoneLocale);
                            av.setAttribute("isstreaming", Integer.toString(0));

                            appVersionTable.appendChild(av);
                                    
                            appVersionId = currentAppVersionIdNumber;
                                     
                            currentAppVersionIdNumber++;
                        }
                        
                    }
                    
                    // Write event
                    Element event = doc.createElement("c");
                                
                    event.setAttribute("datetime_t", eventTime);                
                    event.setAttribute("ownerid", Integer.toString(ownerId));
                    event.setAttribute("categoryid", Integer.toString(categoryId));
                    event.setAttribute("tagid", Integer.toString(tagId));  
                    
                    // infid is added only for positive interface ids.
                    if (infId > 0) event.setAttribute("infid", Integer.toString(infId));
                    
                    if (ownerId == 2          &&
                            tagId == 3        &&
                            categoryId == 0)
                    {
                        // The resolved app id replaces value1; value2 is still added when present.
                        event.setAttribute("idapp", Integer.toString(appId));
                    }
                    // Add value1, value2
                    else 
                    {
                        if (!TextUtils.isEmpty(value1)) event.setAttribute("value1", value1);
                    }
                    
                    if (!TextUtils.isEmpty(value2)) event.setAttribute("value2", value2);
                    
                    eventTable.appendChild(event);                    
                
                } 
                while (eventCursor.moveToNext());   
                
                eventCursor.close();
            }
        }
    }
    
    /**
     * Adds one g row per stored debug entry, with its description in a CDATA section; entries
     * missing a time, function or line are skipped. There is no time window, and old rows are
     * cleared only after an accepted report.
     */
    private static void appendDebug(Document        doc, 
            Element         debugTable)
    {
        Cursor debugCursor = DatabaseManager.getDebugs();
        
        if (debugCursor != null)
        {
            if (!debugCursor.moveToFirst())
            {
                debugCursor.close();
            }
            else
            {
                do
                {
                    // Columns: 0 function, 1 line, 2 domain, 3 error code, 4 description, 5 time.
                    String function = debugCursor.getString(0);
                    String line = debugCursor.getString(1);
                    String domain = debugCursor.getString(2);
                    String errorCode = debugCursor.getString(3);
                    String description = debugCursor.getString(4);
                    String dateTime = debugCursor.getString(5);
                    
                    if (TextUtils.isEmpty(dateTime) || TextUtils.isEmpty(function)|| TextUtils.isEmpty(line))
                        continue;
                    
                    Element error = doc.createElement("g");
                    
                    error.setAttribute("datetime_t", dateTime);
                    error.setAttribute("function", function);
                    error.setAttribute("line", line);
                    error.setAttribute("domain", domain);
                    error.setAttribute("error_code", errorCode);
                    
                    error.appendChild(doc.createCDATASection((description)));
                    
                    debugTable.appendChild(error);            
                    
                } while (debugCursor.moveToNext());
                
                debugCursor.close();
            }
        }       
    }
    
    /**
     * Adds one a row for each activity track that has both counts, an interface and a time, and
     * whose plan was numbered.
     */
    private static void appendActivity(Document                         doc, 
                                          Element                           activityTable, 
                                          HashMap<Integer, Integer>         planNumberHash)
    {
        Cursor activityCursor = DatabaseManager.getActivityTracks();
        
        if (activityCursor != null)
        {
            if (!activityCursor.moveToFirst())
            {
                activityCursor.close();
            }
            else
            {
                do
                {
                    // Columns: 0 activity count, 1 app count, 2 interface, 3 plan id, 4 time, 5
                    // offset, 6 and 7 roaming flags, 8 network type, 9 public Wi-Fi.
                    String activityCount = activityCursor.getString(0);
                    String appCount = activityCursor.getString(1);
                    String interfaceName = activityCursor.getString(2);
                    int planHashNumber = activityCursor.getInt(3);
                    String datetime_t = activityCursor.getString(4);
                    // The offset is divided by 60 as in the other tables.
                    int gmtOffset = activityCursor.getInt(5) / 60;
                    String isRoamingTime = activityCursor.getString(6);
                    String isRoamingNetwork = activityCursor.getString(7);
                    String networkTypeId = activityCursor.getString(8);
                    String isPublicWifi = activityCursor.getString(9);                    
                    
                    if (!TextUtils.isEmpty(activityCount) &&
                            !TextUtils.isEmpty(appCount) &&
                            !TextUtils.isEmpty(interfaceName) &&
                            !TextUtils.isEmpty(datetime_t))
                    {
                        boolean is_roaming = (Boolean.parseBoolean(pickBooleanString(isRoamingTime, isRoamingNetwork)) ? true : false);
                        
                        if (planNumberHash.containsKey(planHashNumber)) 
                        {
                            int interface_id = interfaceName.equals("Wifi") ? 3 : 
                                (interfaceName.equals("Mobile-Roam") ? 2 : 1);
                            
                            Element activity = doc.createElement("a");
                            
                            activity.setAttribute("idplanconfig", Integer.toString(planNumberHash.get(planHashNumber)));
                            activity.setAttribute("datetime_st", datetime_t);
                            activity.setAttribute("gmtOffset", Integer.toString(gmtOffset));
                            activity.setAttribute("infid", Integer.toString(interface_id));  
                            activity.setAttribute("activity_count", activityCount);
                            activity.setAttribute("app_count", appCount);
                            activity.setAttribute("is_roaming", (is_roaming ? "1" : "0"));
                            
                            if (!TextUtils.isEmpty(networkTypeId))                              
                                activity.setAttribute("nettypeid", networkTypeId);
                            
                            if (!TextUtils.isEmpty(isPublicWifi))
                                     activity.setAttribute("publicwifi",(Boolean.parseBoolean(isPublicWifi) ? "1" : "0"));

                            activityTable.appendChild(activity);
                        }
                    }
                    
                    
                } while (activityCursor.moveToNext());
                
                activityCursor.close();
            }
        }
    }
    
    /**
     * Returns candidate only when it is exactly "true" or "false", and fallback otherwise.
     * ("false", "true") gives "true", while ("true", "yes") and ("true", "") both give the
     * fallback "true". Callers pass the time-based roaming flag as fallback.
     */
    private static String pickBooleanString(String fallback, String candidate)
    {
        if (TextUtils.isEmpty(candidate))
            return fallback;
        else if (!candidate.equals("true") && !candidate.equals("false"))
            return fallback;
        else
            return candidate;
    }
    
    /**
     * Keeps tab, LF, CR and printable ASCII up to 0x7E. Other control characters are dropped, and
     * everything else becomes a decimal reference. For example, "é" gives "&#233;", and U+1F600
     * gives "&#128512;" while both UTF-16 units are consumed.
     */
    private static String escapeNonAscii(String string)
    {
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < string.length(); i++)
        {
            // codePointAt joins a surrogate pair into one code point, and the i++ below then skips
            // the low half.
            int codePoint = string.codePointAt(i);
            
            int charCount = Character.charCount(codePoint);
            
            if (charCount == 2)
            {
                i++;
            }

            if (codePoint < 0x20 && codePoint != 0x9 && codePoint != 0xA && codePoint != 0xD)
            {
                // Drop control characters
            }
            else if (codePoint <= 0x7E)
            {
                builder.append((char) codePoint);
            }
            else
            {                
                // 0x7F is above the printable range, so it becomes "&#127;".
                builder.append("&#" + Integer.toString(codePoint) + ";");
            }
        }

        return builder.toString();
    }
    
    /**
     * Checks a server reply and applies what it carries; true means accepted. The reply needs an
     * mdmserver root and a response element, and only the first response element is used.
     * Registrations go to handleRegisterResponse. Other kinds need status OK, a readable
     * currentupdate and a positive servertime, and unless neverSent is set, currentupdate must
     * equal checkInDate for check-ins or lastTransmitMillis for reports. Commands are then saved
     * and applied. Any exception gives false.
     */
    private boolean parseResponse(ReportType requestType, StringBuilder results)
    {
        try 
        {
            DocumentBuilderFactory factory = 
                DocumentBuilderFactory.newInstance();
            
            // Refuse DTDs so the server reply cannot pull in external entities
            try
            {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException e)
            {
                // Parsers that lack that feature throw here, and entity expansion is turned off
                // instead.
                factory.setExpandEntityReferences(false);
            }
            
            DocumentBuilder builder = factory.newDocumentBuilder();
            
            // The body is read through a character reader, so no byte encoding is involved. A null
            // body throws, which makes the method return false.
            char[] chars = new String(results).toCharArray();
            CharArrayReader reader = new CharArrayReader(chars);
            
            Document doc = builder.parse(new InputSource(reader)); 
            
            Element root = doc.getDocumentElement();
            
            // Root must be mdmserver
            if (!root.getNodeName().contentEquals("mdmserver"))
            {
                PersistentLog.logDebug("Transmitter", "Root is invalid: " + root.getNodeName());
                
                return false;
            }
            
            NodeList responseNodes = root.getElementsByTagName("response");
            
            // Response node must exist
            if (responseNodes.getLength() == 0)
            {
                PersistentLog.logDebug("Transmitter", "Response node is missing from reply");
                
                return false;
            }
            
            Element responseNode = (Element) responseNodes.item(0);
            
            if (responseNode == null)
            {
                PersistentLog.logDebug("Transmitter", "Response node is null");
                
                return false;
            }
            
            // Response node must have status attribute
            String statusCode = responseNode.getAttribute("status");
            
            // DOM getAttribute gives an empty string for a missing attribute. A missing status
            // therefore fails the OK check below, or becomes the timeout case for registrations.
            if (statusCode == null)
            {
                PersistentLog.logDebug("Transmitter", "Response is missing status code");
                
                return false;
            }
            
            // Register has some special error handling
            if (requestType == ReportType.REGISTER)
            {
                // The registration result is returned directly; currentupdate and command handling
                // do not apply.
                return handleRegisterResponse(responseNode, statusCode);
            }  
            
            // Otherwise, status should be 'OK'
            if (!statusCode.equals("OK"))
            {
                PersistentLog.logDebug("Transmitter", "Response status code is: " + statusCode);
                
                return false;
            }
            
            // currentupdate must be present and non-empty, and it is parsed after servertime.
            String currentUpdateStr = responseNode.getAttribute("currentupdate");
            
            if (currentUpdateStr == null)
            {
                PersistentLog.logDebug("Transmitter", "Response is missing current upate time");
                
                return false;
            }
            else if (currentUpdateStr.equals(""))
            {
                PersistentLog.logDebug("Transmitter", "Current update time string is empty");
                
                return false;
            }
            
            // A missing servertime reads as empty and fails to parse below.
            String serverTimeStr = responseNode.getAttribute("servertime");
        
            if (serverTimeStr == null)
            {
               PersistentLog.logDebug("Transmitter", "Response is missing server time");
                
                return false;
            }
            else 
            {
                Date serverTime;
                try
                {
                    serverTime = serverDateFormat.parse(serverTimeStr);
                } 
                catch (ParseException e)
                {                    
                    PersistentLog.logDebug("Transmitter", "Could not parse serverTimeStr: " + e.getMessage());
                    
                    return false;
                }
                
                long serverTimeMillis = serverTime.getTime();
                
                // Only a positive servertime is accepted, and its text is later used as the last
                // command time.
                if (serverTimeMillis <= 0)
                {
                    PersistentLog.logDebug("Transmitter", "serverTimeMillis is invalid: " + serverTimeMillis);
                    
                    return false;
                }
            }
            
            Date currentUpdate;
            
            try
            {
                currentUpdate = serverDateFormat.parse(currentUpdateStr);
            } 
            catch (ParseException e)
            {                   
                PersistentLog.logDebug("Transmitter", "Could not parse currentUpdateStr: " + e.getMessage());
                
                return false;
            }
            
            long parseMillis = currentUpdate.getTime();
            
            // Skip the time check if we have never sent before
            if (requestType == ReportType.CHECK_IN)
            {
                // The comparison is exact to the millisecond: a check-in sent with currentupdate
                // 10:00:00 is accepted only if the reply echoes that same instant.
                if (!neverSent && parseMillis != checkInDate.getEpochMillis())
                {      
                    PersistentLog.logDebug("Transmitter", "parseMillis: " + parseMillis + ", lastTransmitMillis: " + lastTransmitMillis);

                    return false;
                }
            }
            else if (requestType == ReportType.REPORT)
            {
                // For reports, the echoed time must equal the window end stored in
                // lastTransmitMillis at send time.
                if (!neverSent && parseMillis != lastTransmitMillis)
                {                    
                    PersistentLog.logDebug("Transmitter", "parseMillis: " + parseMillis + ", lastTransmitMillis: " + lastTransmitMillis);

                    return false;
                }            
                
                // An accepted report clears sent rows and moves the window forward before the
                // commands are applied, so a failed command does not undo it.
                finalizeTransmission(false);  
            }
            
            // Apply the commands if there are any
            NodeList commandNodes = root.getElementsByTagName("command");
            
            // If the server response had no commands, update the last build date
            if (commandNodes.getLength() == 0) saveLastCommand(serverTimeStr);
            
            Element commandNode;
            // hasError only decides whether last_command moves to the server time; the reply is
            // accepted either way.
            boolean hasError = false;
            
            for (int i = 0; i < commandNodes.getLength(); i++)
            {
                commandNode = (Element) commandNodes.item(i);
                
                if (commandNode == null)
                {
                    hasError = true;
                    
                    PersistentLog.logDebug("Transmitter", "Got null command node");
                    
                    continue;
                }
                
                // Missing attributes read as empty strings, and applyCommand rejects an empty name
                // as unknown.
                String commandTime = commandNode.getAttribute("datetime");
                String command = commandNode.getAttribute("command");
                String arguments = commandNode.getAttribute("arguments");
                
                if (commandTime == null)
                {
                    hasError = true;
                    
                    PersistentLog.logDebug("Transmitter", "Got null datetime");
                    
                    continue;
                }
                else if (command == null)
                {
                    hasError = true;
                    
                    PersistentLog.logDebug("Transmitter", "Got null command");
                    
                    continue;
                }
                else if (arguments == null)
                {
                    hasError = true;
                    
                    PersistentLog.logDebug("Transmitter", "Got null arguments");
                    
                    continue;
                }
                
                // Save command regardless of success
                if (!database.saveReporterTrigger(commandTime, command, arguments))
                {
                    // The trigger is saved before it is applied, so applyStoredCommands replays it
                    // at the next start even if applying fails now.
                    hasError = true;
                    
                    PersistentLog.logDebug("Transmitter", "Could not save command: " + command + "=" + arguments);
                }
                
                // Fail response if we could not apply the command
                if (!applyCommand(command, arguments))
                {
                    hasError = true;
                    
                    PersistentLog.logDebug("Transmitter", "Could not apply command: " + command + "=" + arguments);
                }                
            }
            
            // With no commands, the time was already saved above; with commands, it moves only
            // when every one was saved and applied.
            if (!hasError) saveLastCommand(serverTimeStr);
            
            return true;
        }
        catch (Exception e)
        {
            PersistentLog.logDebug("Transmitter", "Could not parse response: " + e.getMessage());                
        }
        
        return false;
    }
    
    /**
     * Maps a registration status to broadcasts. An empty status sends timeout and OverLimit sends
     * over_limit, and both return true; any other non-OK status returns false, and processResponse
     * then sends fail. OK needs a readable, positive enddate. It stores that date plus one day as
     * demo_expiry and sends three broadcasts: a licensing change, registration success and a
     * reporter check-in.
     */
    private static boolean handleRegisterResponse(Element     responseNode,
                                                  String      status)
    {
        if (status == null || status.equals(""))
        {
            PersistentLog.logDebug("Transmitter", "Registration did not complete");
            
            Intent intent = new Intent();
            intent.setAction("com.velnovel.android.mdm.REGISTER_RESPONSE");
            intent.putExtra("status", "timeout");
            
            context.sendBroadcast(intent);
        }
        else if (status.equals("OverLimit"))
        {
            PersistentLog.logDebug("Transmitter", "Registration limit exceeded");
            
            Intent intent = new Intent();
            intent.setAction("com.velnovel.android.mdm.REGISTER_RESPONSE");
            intent.putExtra("status", "over_limit");
            
            context.sendBroadcast(intent);
        } 
        else if (!status.equals("OK"))
        {
            PersistentLog.logDebug("Transmitter", "Registration rejected");
            
            return false;
        }
        // Else response is OK
        else
        {   
            // Need the expiration date
            String endTimeString = responseNode.getAttribute("enddate");
            
            if (endTimeString == null)
            {
                PersistentLog.logDebug("Transmitter", "Response is missing end date");
                
                return false;
            }
            
            CalendarTime endTimeCal;
            
            try
            {
                // An unreadable end date rejects the reply.
                endTimeCal = new CalendarTime(true, endTimeString, true);
            }
            catch (ParseException e)
            {
                return false;
            }
            
            long  endTimeMillis = endTimeCal.getEpochMillis();       

            // The stored expiry is one day after the server's end date. It is computed before the
            // positive check but saved only after it.
            CalendarTime demoEndCal = new CalendarTime(endTimeCal.getEpochMillis(), (byte) 0);
            demoEndCal.addDays(1);            
            
            if (endTimeMillis <= 0)
            {
                PersistentLog.logDebug("Transmitter", "endTimeMillis is invalid: " + endTimeMillis);
                
                return false;
            }
            else
            { 
                database.setContextValue("demo_expiry", demoEndCal.format2());
                
                MdmService.emptyHook();
                                    
                // The licensing broadcast goes first, then the registration result, then the
                // request for a check-in.
                Intent intent1 = new Intent();
                intent1.setAction("com.velnovel.android.mdm.LICENSING_CHANGE");
                intent1.putExtra("status", "success");
                
                context.sendBroadcast(intent1);
                
                Intent intent = new Intent();
                intent.setAction("com.velnovel.android.mdm.REGISTER_RESPONSE");
                intent.putExtra("status", "success");
                
                context.sendBroadcast(intent);
                
                Intent intent2 = new Intent();
                intent2.setAction("com.velnovel.android.mdm.REPORTER_CHECK_IN");
                
                context.sendBroadcast(intent2);
            }
        }
        
        return true;
    }
    
    /**
     * Closes a report window. With defaultRollback false, after an accepted reply, old events,
     * debug rows and activity tracks are cleared along with old plan progress. With true, the
     * window is given up: only old plan progress is cleared, lastTransmitMillis jumps to the due
     * time, and last_command and last_transmit are both set to it. In both cases the backoff is
     * undone, the next report moves one interval on, and neverSent ends.
     */
    private void finalizeTransmission(boolean defaultRollback)
    {
        // currentUpdateDate is the time the last id element was built.
        database.clearOldPlanProgress(currentUpdateDate);
        
        if (defaultRollback == false)
        {
	        database.clearOldEvents(currentUpdateDate);
	        database.clearOldDebugs(currentUpdateDate);
	        database.clearOldActivityTracks(currentUpdateDate);
        }
        else
        {
            lastTransmitMillis = nextTransmitMillis;
        }
            
        // last_stat_sent becomes the hour before the one holding lastTransmitMillis. For example,
        // 16:25 gives 15:00, so the next window starts at 16:00, where the previous one ended.
        lastStatSentDate = new CalendarTime(true, lastTransmitMillis);
        lastStatSentDate.zeroMinuteAndBelow();
        lastStatSentDate.addHours(-1);
        
        database.setContextValue("last_stat_sent", lastStatSentDate.format2());
        
        if (defaultRollback)
        {
            CalendarTime lastTransmitCal = new CalendarTime(true, lastTransmitMillis);
            String lastTransmitString = lastTransmitCal.format2();
            
            // Using the window end as the last command time makes the next report start where this
            // one would have ended.
            saveLastCommand(lastTransmitString);
            database.setContextValue("last_transmit", lastTransmitString);
        }
        
        // Undo the retry backoff and move on to the next interval
        if (retryCount < maxRetries)
        {
            // Only the last backoff step is removed. After one 60-second step from a 10:00 slot,
            // 10:01 minus 60 seconds plus a 3600-second interval gives 11:00. Once maxRetries is
            // reached, the next time stays where backoff left it.
            nextTransmitMillis -= retryDelayMillis;
            nextTransmitMillis += IntervalConfig.reportIntervalSec * 1000;    
        }
        
        retryCount = 0;
        retryDelayMillis = 0;
        
        neverSent = false;
    }
    
    /**
     * Keeps lastCommand and the stored last_command equal.
     */
    private static void saveLastCommand(String commandDateTime)
    {
        lastCommand = commandDateTime;
        
        database.setContextValue("last_command", commandDateTime);
    }
    
    /**
     * Applies a known command with a positive integer argument to IntervalConfig. report_interval
     * sets reportIntervalSec, report_granular sets reportGranularitySec, and report_max_hist sets
     * reportMaxHistorySec. Unknown names, arguments that are not integers, and values of zero or
     * less return false without changing anything.
     */
    private static boolean applyCommand(String command, String arguments)
    {
        // The name must match exactly, case included.
        int commandId = -1;
        
        // Figure out which command this is
        for (int i = 0; i < commandNames.length; i++)
        {
            if (commandNames[i].equals(command))
            {
                commandId = i;
            }
        }
        
        // If we don't know this command, fail out
        if (commandId < 0)
        {
            PersistentLog.logDebug("Transmitter", "Unknown command: " + command + "=" + arguments);
            
            return false;
        }
        
        int    argInt = -1;
        
        // Apply the command
        switch (commandId)
        {
            // Save parameters
            case COMMAND_REPORT_INTERVAL:
                try
                {
                    // A non-integer argument leaves argInt at -1, so "900" sets 900 while "15m" or
                    // "0" is rejected.
                    argInt = Integer.parseInt(arguments);
                } catch (Exception e) {}
                
                if (argInt <= 0)
                {
                    PersistentLog.logDebug("Transmitter", "Report interval is invalid: " + arguments);
                    
                    return false;
                }
                
            	// The new interval affects the next scheduling step, and getNextDelayMillis caps a
            	// due time that now lies more than one interval away.
            	IntervalConfig.reportIntervalSec = argInt;
                              
                break;
            
            case COMMAND_REPORT_GRANULAR:
                
                try
                {
                    argInt = Integer.parseInt(arguments);
                } catch (Exception e) {}
                
                if (argInt <= 0)
                {
                    PersistentLog.logDebug("Transmitter", "Report granularity is invalid: " + arguments);
                    
                    return false;
                }
                
                IntervalConfig.reportGranularitySec = argInt;                              
                
                break;
                
            case COMMAND_REPORT_MAX_HIST:
                
                try
                {
                    argInt = Integer.parseInt(arguments);
                } catch (Exception e) {}

                if (argInt <= 0)
                {
                    PersistentLog.logDebug("Transmitter", "Report max history is invalid: " + arguments);
                    
                    return false;
                }
                                
                IntervalConfig.reportMaxHistorySec = argInt;                              
                
                break;
        }
        
        return true;
    }
    
    private static String getImei()
    {
        // Uses the live device id when there is one; when it is null, the stored device_imei is
        // returned. A live value that differs from the stored one is saved first, so the stored
        // value tracks the last IMEI seen.
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
        String oldImei = database.getContextValue("device_imei");
        
        String imei = tm.getDeviceId();        
        
        if (imei == null)
        {        
            imei = oldImei;
        }
        // Else have an imei
        else
        {
            // If there was no previous record
            if ("-1".equals(oldImei) ||
                    !imei.equals(oldImei))
            {                    
                // Save to memory 
                database.setContextValue("device_imei", imei);
            }           
        }    
        
        return imei;
    }   
}
