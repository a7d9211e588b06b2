package com.velnovel.android.mdm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.crash.reporting.CrashReporter;
import com.velnovel.android.mdm.common.sdk.ICallback;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.mdm.common.sdk.entities.ImportExportResponseTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.BoundaryType;
import com.velnovel.android.mdm.common.util.CalendarUtils;
import com.velnovel.android.mdm.config.StoreConstants;
import com.velnovel.android.mdm.service.usage.PersistentContextController;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bound service with a synchronous and an asynchronous stub. It keeps at most one pending
 * import/backup callback and tracks cancellable requests by name.
 */
public class MyDataManagerService extends Service implements ServiceHost {
	/** static reference to the current instance of MyDataManagerService service */
	private static MyDataManagerService instance;
		
	/** Global application context for this service */
	private Context appContext;
	
	/** The connectivity manager for this service. */
	private ConnectivityManager connectivityManager;
	
	/** reference to the callback to request a backup and export */
	private ICallback callback;
	
	/** listener to recieve notifications that the engine has started */
	private EngineIntentHandler engineIntentHandler;

	/* We store a reference to each synchronous thread, so that it can be interrupted. */
	private Hashtable<String, Thread> activeThreads;

	/* We keep track of each time a request was interrupted, so we can refuse to start it
	 * again until the current thread exits. */
	private Hashtable<String, Long> lastCancelTimes;

	@Override
	public void onCreate() {
		// Initialize the crash reporter
		CrashReporter.start(this);

		// Keep a static reference to this instance
		MyDataManagerService.instance = this;
		
		// Initialize parent
		super.onCreate();
		
		// Stash the application context
		appContext = getApplicationContext();
		
		// Initialize collections
		this.activeThreads = new Hashtable<String, Thread>();
		this.lastCancelTimes = new Hashtable<String, Long>();

        // restart() uses syncService, and the handler created below can call restart() as soon as
        // intents arrive. These must exist first.
        asyncService = new AsyncService(this);
        syncService = new SyncService(this);

		// Initialize the engine listener, once the services its realignment uses exist
		this.engineIntentHandler = new EngineIntentHandler(this);
		 
		Intent intent = new Intent();
		intent.setAction("com.velnovel.android.mdm.REGISTER_SERVICE");
		// Setting the package keeps the service intent resolvable on API 21+, which rejects fully
		// implicit service intents.
		intent.setPackage(appContext.getPackageName());
		appContext.startService(intent);

		// Inform the engine that the GUI is launching
		Intent guiOpenEvent = new Intent("com.velnovel.android.mdm.GUI_OPEN");
		
		guiOpenEvent.setAction("com.velnovel.android.mdm.GUI_OPEN");
		appContext.sendBroadcast(guiOpenEvent);

		// Ensure the service stays restarts in the event we get shutdown
		appContext.startService(new Intent(appContext, MyDataManagerService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
        String bindMessage = "--> onBind(" + intent.getAction() + ")";
        final String MY_CATEGORY_SDK = "android.intent.category.mydatamanager_synchronous";
        final String MY_CATEGORY_ASYNC = "android.intent.category.mydatamanager_asynchronous";
        Set<String> categories = intent.getCategories();
        // Categories are compared ignoring case, and the first match in set iteration order wins.
        // If no category matches, null is returned and the client gets no interface.
        if (categories != null) {
            for (String category : categories) {
                String categoryMessage = "Category: " + category;
                if (category.compareToIgnoreCase(MY_CATEGORY_SDK) == 0) {
                    return this.syncService;
                } else if (category.compareToIgnoreCase(MY_CATEGORY_ASYNC) == 0) {
                    return this.asyncService;
                }
            }
        }
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// Release to the engine intent handler
		engineIntentHandler.release();

        // After this, a later onBind returns null stubs.
        asyncService = null;
        syncService = null;

		// Destroy the parent class
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed. The new start
		// arrives with a null intent.
		super.onStartCommand(intent, flags, startId);
		
		// Ensure the service restarts
		return START_STICKY;
	}

	/** The async service stub which is returned in onBind for asynchronously data requests */
	private AsyncService asyncService;
	
	/** The sync service stub which is returned in onBind for synchronously data requests */	
	private SyncService syncService;

	private ConnectivityManager getConnectivityManager() {
		// Cached after the first lookup. Callers treat null as no network.
		if (connectivityManager == null) {
			connectivityManager =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return connectivityManager;
	}

	@Override
	public final Context getContext() {
		return this.appContext;
	}

	@Override
	public final String getSubscriberId() {
		String deviceId = PersistentContextController.getPreference(getContentResolver(), "last_known_subscriber_id", "-1");
		String.format("SubscriberId [%s]", deviceId);
		return deviceId;
	}

	@Override
	public final boolean isRunning() {
		ConnectivityManager connectivityManager = null;
		if ((connectivityManager = getConnectivityManager()) == null) return false;
		return (connectivityManager.getActiveNetworkInfo() != null);
	}

	@Override
	public final boolean isConnected() {
		boolean connected = false;
		// A missing "mobile_data" setting defaults to 1 and counts as connected. Wifi counts only
		// when it is enabled and has a non-zero IP address.
		if (Settings.Secure.getInt(appContext.getContentResolver(), "mobile_data", 1) == 1) {
			connected = true;
		} else {
			WifiManager wifiManager = (WifiManager) appContext.getSystemService(WIFI_SERVICE);
			if (wifiManager != null) {
				switch (wifiManager.getWifiState()) {
					case WifiManager.WIFI_STATE_ENABLED:
						if (wifiManager.getConnectionInfo().getIpAddress() != 0) {
							connected = true;
						}
						break;
					default:
				}
			}
		}
		if (connected == false) {
			return false;
		}
		return true;
	}

	@Override
	public final int getStatus() {
		// 8 is reported when there is no active network
		int networkType = 8;
		ConnectivityManager connectivityManager = null;
		if ((connectivityManager = getConnectivityManager()) == null) return networkType;
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null) {
			// Otherwise this is the ConnectivityManager TYPE_* value of the active network.
			networkType = info.getType();
		}
		return networkType;
	}

	@Override
	public final boolean isRegistered() {
		boolean roamingState = false;
		ConnectivityManager connectivityManager = null;
		if ((connectivityManager = getConnectivityManager()) == null) return false;
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null) {
			// This is the roaming state of the active network, and false when there is none.
			roamingState = info.isRoaming();
		}
		return roamingState;
	}

	@Override
	public final boolean isReady() {
		boolean roamingState = false;
		ConnectivityManager connectivityManager = null;
		if ((connectivityManager = getConnectivityManager()) == null) return false;
		// Unlike isRegistered, this checks the mobile network even when it is not the active one.
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info != null) {
			roamingState = info.isRoaming();
		}
		return roamingState;
	}

    @Override
    public final boolean hasPlan(long timeout) {
    	// Blocks for up to timeout ms. A timeout of 0 only checks the current state.
    	return (this.engineIntentHandler.waitForEngineStarted(timeout));
    }
	
	@Override
	public final void restart() {
		try {
			// When the wifi alignment setting is "mobile", wifi plans take the interval of the
			// preferred non-wifi plan; otherwise they are aligned to the start of the current month
			boolean alignPlan = syncService.getSetting("wifi_alignment", "").equals("mobile");

			// The list must be mutable, because non-wifi plans are removed from it below.
			List<PlanConfig> plans = syncService.getAllPlans();
			
			PlanConfig firstPlan = null;
			Date firstPlanDate = new Date();
			IntervalTypeEnum firstIntervalType = IntervalTypeEnum.Monthly;
			int firstIntervalCount = 1;
			
			// Pick the plan to align to, and keep only the wifi plans in the list
			for (int i = plans.size() - 1; i >= 0; i--) {
				PlanConfig planConfig = plans.get(i);
				
				PlanModeTypeEnum planMode = planConfig.getPlanMode();
				if (planMode != PlanModeTypeEnum.Wifi) {
					if (planConfig.isActive() && (firstPlan == null || planMode == PlanModeTypeEnum.Mobile)) {
						firstPlan = planConfig;
					}
					plans.remove(i);
				}
			}
			
			if (firstPlan != null && alignPlan) {
				firstPlanDate = firstPlan.getEndDate();
				firstIntervalType = firstPlan.getIntervalType();
				firstIntervalCount = firstPlan.getIntervalCount();
			} else {
				// Also used when alignment is "mobile" but no active non-wifi plan exists. The
				// default is a monthly, count-1 interval that ends at the start of the current
				// month.
				firstPlanDate = CalendarUtils.getBoundaryDate(new Date(), IntervalTypeEnum.Monthly, 1, null, BoundaryType.StartBoundary);
			}
						
			for (PlanConfig planConfig : plans) {
				// Saves only plans that differ, so once aligned a restart writes nothing.
				if (!firstPlanDate.equals(planConfig.getEndDate()) || firstIntervalType != planConfig.getIntervalType() || firstIntervalCount!= planConfig.getIntervalCount()) {
					planConfig.setEndDate(firstPlanDate);
					planConfig.setIntervalType(firstIntervalType);
					planConfig.setIntervalCount(firstIntervalCount);
					syncService.savePlanConfig(planConfig);
				}
			}
		} catch (RemoteException e) {
			// A failing save stops the loop. Plans saved before it keep their new values.
			Log.e("MyDataManagerService", "Caught the following exception:\n\n" , e);
		}
	}
	
    /** registers a callback for completion of backups/imports */
    @Override
    public final boolean registerCallback(ICallback callback) {
        boolean started = false;
        // One callback is shared by backups and imports. It is cleared only by setFlag or
        // setValue, so a second request is refused until the first reports back.
        if (this.callback == null) {
            // Make this the current callback
        	this.callback = callback;

		    Intent intent = new Intent("com.velnovel.android.mdm.REQUEST_BACKUP");
		    intent.putExtra("version", StoreConstants.marketName);
		    this.sendBroadcast(intent);
            
            started = true;
        } else {
            String.format("Busy - cannot start export");
        }
        
        return started;
    }
	
	/**
	 * attempts to register a callback, mark the database unavailable and request an import of the given file
	 * @param fileToImport to import, given as a number
	 * @param fileFlags value passed along as the import_other extra
	 * @param callback the callback to handle the request response
	 * @return true if the request was allowed, else false
	 */
	@Override
	public final boolean requestRefresh(String fileToImport, long fileFlags, ICallback callback) {
		boolean started = false;
		if (this.callback == null) {
			// Make this the current callback
            this.callback = callback;

            // Indicate to the engine that no import has completed
            engineIntentHandler.setDatabaseAvailable(false);

			// Notify the engine that an import is needed
		    Intent intent = new Intent("com.velnovel.android.mdm.REQUEST_IMPORT");
			intent.putExtra("version", StoreConstants.marketName);
			// fileToImport must parse as a long. Otherwise this throws NumberFormatException.
			intent.putExtra("import_file", Long.parseLong(fileToImport));
			intent.putExtra("import_other", fileFlags);
			
		    this.sendBroadcast(intent);
			
			// Indicate to that caller that the request was allowed
			started = true;
		} else {
			String.format("Busy - cannot start import");
		}
		
		return started;
	}
	
    /**
     * Signal to the callback that a backup has finished
     * @param success true if the backup succeeded, otherwise false
     * @param fileNameReference the reference name for the file that was just backed up or empty
     */
    @Override
    public final void setFlag(boolean success, String fileNameReference) {
    	String.format("--> onBackupComplete(%s, %s)", success, fileNameReference);
    	
    	try {
    		// Build a response object
			ImportExportResponse response = new ImportExportResponse();
			response.setType(ImportExportResponseTypeEnum.Export);
			response.setSuccess(success);
			response.setMessage(fileNameReference);
			
			// Respond back to our callback if it is set
			if (callback != null) {
				// Backups report through onImportExportResponse, and imports through
				// onImportExportCompleted.
				callback.onImportExportResponse(response);
			}
		} catch (RemoteException e) {
			Log.w("MyDataManagerService", "Remote exception thrown when reporting onExported to requester");
		} finally {
			// Clear out our callback
	    	callback = null;
		}
    }
    
    /**
     * Signal to the engine and callback that an import has finished
     * @param success true if the import succeeded, otherwise false
     * @param fileNameReference the reference name for the file that was just imported from or empty
     */
    @Override
    public final void setValue(boolean success, String fileNameReference) {
		String.format("--> onRestoreComplete(%s, %s)", success, fileNameReference);
		
		// Runs before the database is marked available, so anything woken by that finds the cache
		// already cleared.
		PersistentContextController.clearPreferenceCache();
		
		// Set the state of the current import to one of success or failure
		this.engineIntentHandler.setDatabaseAvailable(true);
		
		try {
			// Build a response object
			ImportExportResponse response = new ImportExportResponse();
			response.setType(ImportExportResponseTypeEnum.Import);
			response.setSuccess(success);
			response.setMessage(fileNameReference);
			
			// Respond back to our callback if it is set
			if (callback != null) {
				callback.onImportExportCompleted(response);
			}
		} catch (RemoteException e) {
			Log.w("MyDataManagerService", "Remote exception thrown when reporting onExported to requester");
		} finally {
			// Clear out our callback
	    	callback = null;
		}
	}	/**
	 * Registers the calling thread under the given request name, so that it
	 * can be interrupted, unless that request was recently cancelled.
	 * 
	 * @param name	the request name
	 */
	@Override
	public final boolean isAllowed(String name) {
		boolean allowed = false;
		
		String.format("Thread %s --> %s", Thread.currentThread().getName(), name);
		
		synchronized(this.activeThreads) {
			/* Reset the current thread's interupt state. We collect this here because
			 * it's an easy, convenient place to call it. We have to call it for the
			 * next call to isInterrupted to function correctly. */
			Thread.interrupted();
			
			/* Only start the request if there isn't a request with this name that
			 * was recently cancelled. */
			if (!wasRecentlyCancelled(name)) {
				/* Store the current thread so that we can check to see if it has
				 * been interrupted. */
				this.activeThreads.put(name, Thread.currentThread());
				
				/* Take note that the thread is allowed to start executing. */
				allowed = true;
			}
		}
		
		return allowed;
	}

	@Override
	public final void setUser(String name) {
		String.format("Thread %s <-- %s", Thread.currentThread().getName(), name);
		
		synchronized(this.activeThreads) {
			/* Remove the request as an active thread. */
			this.activeThreads.remove(name);
			// Removing the cancel time as well means a cancel recorded while nothing was running
			// stops blocking the name once a run ends.
			this.lastCancelTimes.remove(name);
		}
	}

	@Override
	public final boolean isPending(String name) {
		// Despite its name, this cancels the named request: it interrupts the running thread and
		// returns true. With no thread, it records a cancel time that blocks the next start for 5
		// s, and returns false.
		boolean cancelled = false;
		
		synchronized(this.activeThreads) {
			Thread t = this.activeThreads.get(name);
			
			if (t == null) { // No running thread for this request
				// Clean up our timestamp list by removing anything that's too old.
				synchronized(this.activeThreads) {
					long timeLimit = System.currentTimeMillis() - 5000;
					Iterator<Map.Entry<String, Long>> iterator = this.lastCancelTimes.entrySet().iterator();
					
					while (iterator.hasNext()) {
						Map.Entry<String, Long> entry = iterator.next();
						
						if (entry.getValue().longValue() < timeLimit) {
							iterator.remove();
						}
					}
				}
								
				// Record the last time trying to cancel the request
				this.lastCancelTimes.put(name, System.currentTimeMillis());
				cancelled = false;
			} else {
				// Attempt to interrupt the thread.
				t.interrupt();
				cancelled = true;
			}
		}
				
		return cancelled;
	}
	
	/**
	 * Checks whether a request with this name was recently cancelled.
	 * 
	 * @param	name	The request name.
	 * @return	true if the request was recently cancelled and should not be started.
	 */
	private boolean wasRecentlyCancelled(String name) {
		// The bound is inclusive: a cancel exactly 5000 ms old still blocks. The pruning above
		// drops only strictly older entries, so the two agree.
		synchronized(this.activeThreads) { Long cancelTime = this.lastCancelTimes.get(name); return cancelTime != null && cancelTime.longValue() >= System.currentTimeMillis() - 5000; }
	}
}
