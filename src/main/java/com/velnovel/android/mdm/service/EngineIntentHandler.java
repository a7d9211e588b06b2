package com.velnovel.android.mdm.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.crash.reporting.CrashReporter;
import com.velnovel.android.mdm.common.sdk.IntentTypeEnum;
import com.velnovel.android.mdm.service.usage.PersistentContextController;

import java.util.Locale;

/**
 * Receives the engine's broadcasts on a private handler thread and lets other threads block until
 * the engine has started and the database is available. Both flags and every wait/notify go
 * through the one lock.
 */
public class EngineIntentHandler extends BroadcastReceiver {

	/** Whether or not we have fetched the GUID */
	private static boolean guidFetched = false;
	
	/** Associated lock for runnable variables */
    private Object lock = new Object();
	
	/** Whether or not the engine has started */
    private boolean engineStarted;

    /** Whether or not the database is available */
	private boolean databaseAvailable;
	
	/** Reference to the host service */
	private ServiceHost service;
	
	/** Thread on which our intents are handled */
	private HandlerThread listenerThread;
	
	/** public constructor for registering the 'engine started' listener */
	public EngineIntentHandler(ServiceHost service) {
		this.service = service;
		// The thread must be started before its looper is requested below. Until it runs there is
		// no looper to hand to the Handler.
		listenerThread = new HandlerThread("EngineListenerThread");
		listenerThread.start();
		
		engineStarted = false;
		// The database starts out available, so at first only the engine-started flag holds
		// waiters back.
		databaseAvailable = true;
		
    	// Register the intent filter handler for this receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velnovel.android.mdm.APP_UPDATE");
        intentFilter.addAction("com.velnovel.android.mdm.START_SERVICE");
        intentFilter.addAction("com.velnovel.android.mdm.IMPORT_SUCCESS");
        intentFilter.addAction("com.velnovel.android.mdm.IMPORT_FAIL");
        intentFilter.addAction("com.velnovel.android.mdm.BACKUP_SUCCESS");
        intentFilter.addAction("com.velnovel.android.mdm.BACKUP_FAIL");
        intentFilter.addAction("com.velnovel.android.mdm.AFTER_CONNECTIVITY_CHANGE_HANDLED");
        intentFilter.addAction("com.velnovel.android.mdm.HOUR_ROLLOVER");
		
		// onReceive runs on listenerThread rather than the main thread, so a caller blocked in
		// waitForEngineStarted does not stop these intents from arriving.
		Handler handler = new Handler(this.listenerThread.getLooper());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 the receiver is registered as not exported, so apps outside this one
			// cannot deliver these actions to it.
			this.service.getContext().registerReceiver(this, intentFilter, null, handler, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.service.getContext().registerReceiver(this, intentFilter, null, handler);
		}
	}
	
	/** receives intents */
    @Override
    public void onReceive(Context context, Intent intent) {
    	final IntentTypeEnum intentType = IntentTypeEnum.fromValue(intent.getAction());
    	
    	String.format("--> onReceive [%s => %s]", intent.getAction(), intent.toString());

        switch (intentType) {
            case AppUpdated:
            	// Set that the engine has started
            	synchronized (lock) {
            	    // Only the first AppUpdated does anything. Later ones are ignored for the life
            	    // of this handler.
            	    if (! engineStarted) {
            	    	engineStarted = true;
            	    	
            	    	// Hand off to onEngineReady
                    	onEngineReady();
            	    }
            	}
                break;
                
            case HourRollover:
            	this.service.restart();
            	break;
                
            case ImportSuccess:
            case ImportFail: {
            	String importStatus = intent.getStringExtra("import_file");
            	if (null == importStatus) {
            		importStatus = "";
            	}
            	
            	// Success needs both the success action and a non-empty file reference. A success
            	// intent with no "import_file" extra is reported as a failure.
            	final boolean success = (intentType == IntentTypeEnum.ImportSuccess && !importStatus.isEmpty());
        		this.service.setValue(success, importStatus);
            	break;            	
            }
            
            case BackupSuccess:
            case BackupFail: {            	
            	// Backups read the same "import_file" extra as imports.
            	String importStatus = intent.getStringExtra("import_file");
            	if (null == importStatus) {
            		importStatus = "";
            	}
            	
            	final boolean success = (intentType == IntentTypeEnum.BackupSuccess && !importStatus.isEmpty());
                this.service.setFlag(success, importStatus);
                break;
            }
            
            case ConnectivityChangeHandled:
            	// Unlike AppUpdated, this fires on every connectivity change. Each one wakes
            	// waiters and realigns the plans again.
            	this.onEngineReady();
        }
    }
    
    /** releases the current registered receiver */
    public final void release(){
    	// Unregister before quitting the thread, so no intent is dispatched to a looper that has
    	// stopped.
    	this.service.getContext().unregisterReceiver(this);
    	if (this.listenerThread != null){
    		this.listenerThread.quit();
    		this.listenerThread = null;
    	}
    }
	
	/**
	 * Waits for a given number of milliseconds for the engine to start
	 * @param milliseconds the max time to wait in milliseconds
	 * @return true if the engine has started and the database is available
	 */
    public final boolean waitForEngineStarted(long milliseconds) {
    	synchronized (lock) {
    		// Establish a mark-time
        	final long endTime = System.currentTimeMillis() + milliseconds;

	    	if (!databaseAvailable || !engineStarted) {
	    		while (!databaseAvailable || !engineStarted) {
	    			// Ensure time has not expired
		    		final long currentTime = System.currentTimeMillis();
		    		long timeLeft = endTime - currentTime;
		    		
		    		// If timeleft is 0 or negative, then we have expired
		    		if (timeLeft <= 0) {
		    			// This check also stops a call with 0 or a negative time from reaching
		    			// lock.wait(0), which would wait with no limit.
		    			break;
		    		}
		    		
		    		try {
		    			// Wait for time left - it should break out early
		    			lock.wait(timeLeft);
		    		} catch (InterruptedException e) {
		    			// An interrupt is logged and the loop keeps waiting until the deadline. It
		    			// does not end the wait early.
		    			Log.w("MyDataManagerService::EngineStartedReceiver", "Interrupted while waiting for the engine started event");
		    		}
	    		}
	        	
	        	String.format("Engine started = [%s], DatabaseAvailable [%s]", engineStarted, databaseAvailable);
	    	}
    		
        	return (databaseAvailable && engineStarted);
    	}
    }
    
    /**
     * Sets whether or not the database is available
     * @param value true if the database is available
     */
    public final void setDatabaseAvailable(boolean value) {
    	// Log our intent
    	String.format("--> setDatabaseAvailable(%s)", String.valueOf(value));
    	
    	synchronized (lock) {
    		databaseAvailable = value;
    		
    		if (databaseAvailable) {
    			// Hand off to onEngineReady as it will signal anyone waiting
            	onEngineReady();
    		}
    	}
    }
    
    /** Wakes any waiting threads and, once the engine is ready, realigns the plans and reports the GUID */
    private void onEngineReady() {
		synchronized (lock) {
			// Notify any threads waiting for the engine to become ready
			lock.notifyAll();
			
    		// A zero timeout makes this a non-blocking check of both flags.
    		if (waitForEngineStarted(0)) {
                // Realign the plans now that the engine is ready
            	this.service.restart();
                
                // The flag is static, so it is shared by every handler. The preference is read
                // again on each ready event until a value other than "-1" is stored.
                if (!guidFetched) {
	                String guid = PersistentContextController.getPreference(this.service.getContext().getContentResolver(), "guid", "-1");
	                CrashReporter.setString("guid", guid);
	                CrashReporter.setString("Locale", Locale.getDefault().toString());
	                if (!guid.equals("-1")) {
	                    guidFetched = true;
	                }
                }
    		}
		}
    }
}
