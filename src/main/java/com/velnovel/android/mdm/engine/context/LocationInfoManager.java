/*
 * Tracks the device location by requesting one fix at a time from either the Play Services
 * location client or the platform network and GPS providers, switching between them through
 * messages handled serially on its own HandlerThread. Every fix passes through
 * processLocationChange, which compares it with the previous fix by age, accuracy, provider and
 * distance, and which may ask for a higher-accuracy source. Accepted fixes under 120 m are rounded
 * to a 4-second grid, looked up or inserted in the database, and announced with a LOCATION_CHANGED
 * broadcast. Callers drive it by polling getTimeUntilNextUpdate, which posts a new request
 * whenever the poll interval has passed. They read the result with getCurrentRecordId, which goes
 * back to -1 once updates stop for the idle timeout or the manager is disabled.
 */
package com.velnovel.android.mdm.engine.context;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.velnovel.android.mdm.config.IntervalConfig;
import com.velnovel.android.mdm.engine.database.DatabaseManager;
import com.velnovel.android.mdm.engine.record.LocationFix;

public final class LocationInfoManager
{
    /** Static instance **/
    private static LocationInfoManager instance = null;

    /** Get the time until next update. Init to 0 for initial update **/
    private long nextUpdateTime = 0;

    /** Last time a location change was processed **/
    private long lastUpdateTime = 0;

    /**
     * Variable representing the location information of the most recent
     * location change. Null if it is not available.
     **/
    private android.location.Location lastLocation;

    /**
     * Indicator as to whether the location record has changed
     **/
    private boolean freshLocation;

    /** Handlerthread to execute updatelocation **/
    private HandlerThread handlerThread;

    /** Handler for Location Listner **/
    private LocationHandler handler;

    /** Reference to the context **/
    private static Context appContext;

    /**
     * Database id of the last stored fix; -1 means no usable record, and it is reset when a fix is
     * too coarse or when the manager is disabled.
     */
    private int lastRecordId = -1;

    /**
     * Guards the record state (lastRecord, lastRecordId, freshLocation and lastLocation) shared
     * between processLocationChange and the MESSAGE_PROCESS_RTC handler.
     */
    private final Object lock = new Object();
    private LocationFix lastRecord;
    private boolean enabled;

    private final String networkProvider = LocationManager.NETWORK_PROVIDER;
    private final String gpsProvider = LocationManager.GPS_PROVIDER;
    private DatabaseManager database;
    private BaseListener activeListener;
    private ProviderListener providerListener;
    private PlayServicesListener playServicesListener;
    /**
     * Time in elapsedRealtime milliseconds at which getTimeUntilNextUpdate last posted a request.
     */
    private long lastRequestTime = 0;


    private enum Accuracy {
        LOW_ACCURACY,
        MID_ACCURACY, 
        HIGH_ACCURACY
    }

    /**
     * Obtain an instance of this singleton Class.
     * 
     * @param ctx
     *            the Context this class is running in
     * @return a handle to the singleton instance of this class.
     */
    public static LocationInfoManager getInstance(Context ctx) {

        // The first call builds both listeners and starts the handler thread before any message is
        // sent, because the handler needs the thread's looper.
        if (instance == null) {
            // Not thread safe
            instance = new LocationInfoManager();
            instance.lastLocation = null;
            instance.freshLocation = false;
            instance.lastRecord = null;
            appContext = ctx;
            instance.enabled = true;
            instance.database = DatabaseManager.getInstance(); 
            instance.providerListener = instance.new ProviderListener(instance, ctx);
            instance.playServicesListener = instance.new PlayServicesListener(instance, ctx);

            instance.handlerThread = new HandlerThread("LocUpdatesListenerThread");
            instance.handlerThread.start();
            // The opening request tries Play Services at balanced priority;
            // MESSAGE_SET_MID_ACCURACY falls back to the platform network provider if Play
            // Services cannot be used.
            instance.handler = instance.new LocationHandler(instance.handlerThread.getLooper());

            // Start with mid accuracy and then try to get
            // better accuracy
            instance.handler.sendMessage(instance.handler.obtainMessage(LocationHandler.MESSAGE_SET_MID_ACCURACY));

        }
        return instance;
    }

    /**
     * Posts a new location request once the poll interval has passed and returns the milliseconds
     * until the next one is due; for example, with pollSec 60 a call at elapsed time 100,000 posts
     * a request and returns 60,000, and a call at 130,000 returns 30,000.
     */
    public long getTimeUntilNextUpdate() {

        long periodMs;
        long now = SystemClock.elapsedRealtime();
        if(now >= nextUpdateTime) {
            // A provider-based source is moved back to Play Services as soon as Play Services
            // report available again, and a Play Services source drops to the providers when they
            // report unavailable; otherwise the current source just asks again through
            // MESSAGE_CHECK_ACCURACY.
            if(activeListener == providerListener) {
                if(playServicesListener.isPlayServicesAvailable()) {
                    handler.sendMessage(handler.obtainMessage(LocationHandler.MESSAGE_SET_MID_ACCURACY));
                } else {
                    handler.sendMessage(handler.obtainMessage(LocationHandler.MESSAGE_CHECK_ACCURACY));
                }
            } else {
                if(!playServicesListener.isPlayServicesAvailable()) {
                    handler.sendMessage(handler.obtainMessage(LocationHandler.MESSAGE_SET_LOW_ACCURACY));
                } else {
                    handler.sendMessage(handler.obtainMessage(LocationHandler.MESSAGE_CHECK_ACCURACY));
                }
            }
            lastRequestTime = now;
            // Uses the elapsedRealtime clock, so the schedule is not affected by wall-clock
            // changes.
            nextUpdateTime = lastRequestTime + IntervalConfig.pollSec * 1000;
            periodMs = IntervalConfig.pollSec * 1000;
        } else {
            periodMs = nextUpdateTime - now;
        }
        return periodMs;
    }

    /**
     * Platform LocationManager source; every request is a single update delivered on the handler
     * thread's looper, so each request produces at most one callback.
     */
    private final class ProviderListener extends BaseListener implements LocationListener {

        private LocationManager locationManager = null;
        private boolean networkReceived;
        private boolean gpsReceived;
        private LocationInfoManager owner;
        private Context context;

        public ProviderListener(LocationInfoManager locMgr, Context ctx) {
            super();
            owner = locMgr;
            context = ctx;
            locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        }

        public boolean isProviderEnabled(String provider) {
            return locationManager.isProviderEnabled(provider);
        }

        @Override
        public void onLocationChanged(Location location) {

            processLocationChange(owner, location);

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Removing updates on a disabled provider means no fix arrives until a later handler
            // message issues a new request.
            stopListening();
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            String logMessage = "onStatusChanged - status: " + status;
            // An out-of-service or temporarily unavailable provider also cancels the pending
            // single update.
            if ((status == LocationProvider.OUT_OF_SERVICE)
                    || (status == LocationProvider.TEMPORARILY_UNAVAILABLE)) {
                stopListening();
            }
        }

        /**
         * Returns true only when GPS is enabled and the request was made without throwing; on
         * failure the accuracy level stays as it was.
         */
        @Override
        public boolean useHighAccuracy() {
            boolean rtn = false;
            try {
                if (locationManager.isProviderEnabled(gpsProvider)) {
                    locationManager.requestSingleUpdate(gpsProvider, this, handlerThread.getLooper());
                    setAccuracy(Accuracy.HIGH_ACCURACY);
                    markProviderUsed(gpsProvider);
                    rtn = true;
                }
            } catch (Exception e) {
                Log.e("LocationInfoManager", "Got exception when request network location updates: "
                        + e.getMessage());
            } catch (Throwable t) {
            }

            return rtn;
        }

        /**
         * Same as useHighAccuracy but on the network provider, recording MID_ACCURACY.
         */
        @Override
        public boolean useMidAccuracy() {
            boolean rtn = false;
            try {
                if (locationManager.isProviderEnabled(networkProvider)) {
                    locationManager.requestSingleUpdate(networkProvider, this, 
                            handlerThread.getLooper());
                    setAccuracy(Accuracy.MID_ACCURACY);
                    markProviderUsed(networkProvider);
                    rtn = true;
                }
            } catch (Exception e) {
                Log.e("LocationInfoManager", "Got exception when request network location updates: "
                        + e.getMessage());
            } catch (Throwable t) {
            }
            return rtn;
        }

        public void stopListening() {
            locationManager.removeUpdates(this);
        }

        private void markProviderUsed(String provider) {
            if(networkProvider.equals(provider)) {
                networkReceived = true;
            } else if (gpsProvider.equals(provider)) {
                gpsReceived = true;
            }
        }

    }

    /**
     * Records which accuracy level a source last requested; processLocationChange reads it through
     * activeListener to decide whether to ask for an upgrade.
     */
    private abstract class BaseListener
    {
        private Accuracy accuracy;
        protected final void setAccuracy(Accuracy location) { accuracy = location; }
        protected final Accuracy getAccuracy() { return accuracy; }
        public abstract boolean useHighAccuracy();
        public abstract boolean useMidAccuracy();
    }

    /**
     * Play Services source built on one reusable LocationRequest whose priority is changed before
     * each request; each delivered fix stops updates, so it also yields one fix per request.
     */
    public final class PlayServicesListener extends BaseListener implements com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks,
            com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener, 
            com.google.android.gms.location.LocationListener 
    {

        private com.google.android.gms.location.LocationClient locationClient;
        private LocationInfoManager owner;
        private Context context;
        private LocationRequest locationRequest;
        private boolean updatesActive;

        protected PlayServicesListener(LocationInfoManager locMgr, Context ctx) {
            super();
            context = ctx;
            owner = locMgr;
            locationRequest = LocationRequest.create();
            // Interval and fastest interval are both the poll period, so the client delivers at
            // most one fix per poll period.
            locationRequest.setInterval((long) (IntervalConfig.pollSec * 1000));
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setFastestInterval(IntervalConfig.pollSec * 1000);

            locationClient = new com.google.android.gms.location.LocationClient(ctx, this, this);
            updatesActive = false;
        }

        /**
         * When the client is not yet connected this only starts connecting, and onConnected issues
         * the request later; it still returns true, so callers treat a pending connection as
         * success.
         */
        private boolean requestUpdates() {
            boolean rtn = false;
            if(isPlayServicesAvailable()) {
                if(locationClient.isConnected()) {
                    requestLocationUpdates();
                } else if (!locationClient.isConnecting()) {
                    // Not connected so...
                    locationClient.connect();
                }
                rtn = true;
            }
            return rtn;
        }

        public boolean stopUpdates() {
            boolean rtn = false;
            // Removal is only tried on a connected client; otherwise false is returned and nothing
            // changes.
            if(isPlayServicesAvailable() && locationClient.isConnected()) {
                try {
                    locationClient.removeLocationUpdates(this);
                } catch (IllegalStateException exc){
                    String err = exc.getMessage();                    
                }
                updatesActive = false;
                rtn = true;
            }
            return rtn;
        }

        @Override
        public void onConnected() {
            // Issues the request that requestUpdates deferred while the client was connecting.
            requestLocationUpdates();
        }


        @Override
        public void onDisconnected() {
            updatesActive = false;            
        }


        @Override
        public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
            updatesActive = false; 
        }


        @Override
        public void onLocationChanged(Location location) {
            processLocationChange(owner, location);
            // Stopping after the first fix keeps Play Services to one fix per request, matching
            // the single-update provider path.
            stopUpdates();
        }

        private void requestLocationUpdates() {
            locationRequest.getInterval();
            // The expiration duration counts from when it is set, so it is set again right before
            // each request to give each one the full idle timeout.
            locationRequest.setExpirationDuration(IntervalConfig.idleTimeoutSec * 1000);
            try {
                locationClient.requestLocationUpdates(locationRequest, this, handlerThread.getLooper());
            } catch (IllegalStateException exc) {
                String err = exc.getMessage();
            }
        }

        private boolean isPlayServicesAvailable() {
            // 0 means Play Services are available
            return com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0;
        }

        @Override
        public boolean useHighAccuracy() {
            // The shared request is changed in place, so the new priority also applies to any
            // later request until another level is chosen.
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            setAccuracy(Accuracy.HIGH_ACCURACY);
            return requestUpdates();
        }

        @Override
        public boolean useMidAccuracy() {
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            setAccuracy(Accuracy.MID_ACCURACY);
            return requestUpdates();
        }

    }

    /**
     * Runs on handlerThread, so source switches, accuracy changes and record storage run one at a
     * time in the order posted.
     */
    private final class LocationHandler extends Handler {

        static public final int MESSAGE_SET_MID_ACCURACY = 0x02;
        static public final int MESSAGE_SET_LOW_ACCURACY = 0x03;
        static public final int MESSAGE_UPGRADE_ACCURACY = 0x04;
        static public final int MESSAGE_CHECK_ACCURACY = 0x05;
        static public final int MESSAGE_PROCESS_RTC = 0x01;

        // Sent when upgrading fails; not handled
        static public final int MESSAGE_CHECK_MID_ACCURACY = 0x06;
        static public final int MESSAGE_CHECK_LOW_ACCURACY = 0x07;
        

        public LocationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what)
            {
            // The provider listener is stopped first so that only one source is active; if Play
            // Services cannot be used, the low-accuracy message switches to the network provider
            // instead.
            case MESSAGE_SET_MID_ACCURACY: {
                providerListener.stopListening();
                if(!playServicesListener.useMidAccuracy()) {              
                    sendMessage(obtainMessage(LocationHandler.MESSAGE_SET_LOW_ACCURACY));                
                } else {
                    activeListener = playServicesListener;
                }
                break;
            }

            // activeListener becomes the provider listener even when the network provider request
            // fails.
            case MESSAGE_SET_LOW_ACCURACY: {
                playServicesListener.stopUpdates();
                providerListener.useMidAccuracy();
                activeListener = providerListener;
                break;
            }

            case MESSAGE_UPGRADE_ACCURACY: {
                // An upgrade needs GPS enabled even when Play Services is the active source; if
                // GPS is off or the request fails, MESSAGE_CHECK_MID_ACCURACY is posted.
                if(!providerListener.isProviderEnabled(gpsProvider) || !activeListener.useHighAccuracy()) {
                    sendMessage(obtainMessage(LocationHandler.MESSAGE_CHECK_MID_ACCURACY));
                }
                break;
            }
            
            case MESSAGE_CHECK_ACCURACY: {
                // Repeats a mid-accuracy request on the current source; if the network provider is
                // disabled or the request fails, the chain continues through
                // MESSAGE_CHECK_LOW_ACCURACY to an upgrade attempt.
                if(!providerListener.isProviderEnabled(networkProvider) || !activeListener.useMidAccuracy()) {
                    sendMessage(obtainMessage(LocationHandler.MESSAGE_CHECK_LOW_ACCURACY));
                }
                break;
            }

            case MESSAGE_CHECK_LOW_ACCURACY: {
                // Mid accuracy could not be requested, so try upgrading
                sendMessage(obtainMessage(LocationHandler.MESSAGE_UPGRADE_ACCURACY));
                break;
            }

            // Stores lastLocation as a rounded record with fixed accuracy 4 and an empty provider,
            // reusing an existing row with the same E6 coordinates and accuracy so that repeated
            // visits to one grid cell share an id.
            case MESSAGE_PROCESS_RTC: {
                Location eolLocation = lastLocation;
                synchronized (lock) {
                    LocationFix newRecord = new LocationFix.Builder(
                            roundCoordinate(eolLocation.getLatitude()),
                            roundCoordinate(eolLocation.getLongitude()), 
                            4)
                            .setBearing(eolLocation.getBearing())
                            .setTimestamp(eolLocation.getTime())
                            .setProvider("")
                            .build();
                    int existingRecordId = database.findLocationId(
                            newRecord.getLatitudeE6(), 
                            newRecord.getLongitudeE6(),
                            newRecord.getAccuracy());
                    if(existingRecordId == -1) {
                        existingRecordId = (int)database.insertLocation(newRecord);
                    }
                    // The state is updated and the broadcast sent only when a row id was found or
                    // the insert succeeded.
                    if(existingRecordId != -1) {
                        freshLocation = true;
                        lastRecordId = existingRecordId;
                        lastRecord = newRecord;
                        Intent LWDProcessStartIntent = new Intent();
                        LWDProcessStartIntent.setAction(
                                "com.velnovel.android.mdm.LOCATION_CHANGED");
                        appContext.sendBroadcast(LWDProcessStartIntent);
                    }
                }
                break;
            }
            }
        }

    }

    /**
     * Decides whether a fix replaces the previous one: more than two minutes newer is accepted,
     * more than two minutes older is rejected, and inside that window accuracy and provider decide
     * as in the branches below.
     */
    private static void processLocationChange(LocationInfoManager owner, Location location) {

        String log = "processLocationChange: location = " + location;
        boolean ignoreLocation;

        if (owner.lastLocation != null) {
            Location existingLocation = owner.lastLocation;           
            if (existingLocation != null) {

                long timeDelta = location.getTime() - existingLocation.getTime();
                boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 2; /* two minutes */
                boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 2; /* two minutes */
                boolean isNewer = timeDelta > 0;

                if (isSignificantlyNewer) {
                    // If it's been over two minutes since the previous location, immediately accept the new
                    // one.
                    ignoreLocation = false;
                } else if (isSignificantlyOlder) {
                    // If the new location is more than two minutes older, it must be worse.
                    ignoreLocation = true;
                } else {
                    // Check whether the new location fix is more or less accurate
                    int accuracyDelta = (int) (location.getAccuracy() - existingLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                    // Check if the old and new location are from the same provider
                    boolean isFromSameProvider = isSameProvider(location.getProvider(), existingLocation
                            .getProvider());

                    // Determine location quality using a combination of timeliness and accuracy
                    if (isMoreAccurate) {
                        ignoreLocation = false;
                    } else if (isNewer && !isLessAccurate) {
                        ignoreLocation = false;
                    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                        ignoreLocation = false;
                    } else {
                        ignoreLocation = true;
                    }
                }

            } else {
                //No location is available at the moment
                //record this one if it's accurate enough
                ignoreLocation = false;
            }

            // A fix rejected by the quality test is still accepted if it comes from the same
            // provider and lies more than 120 m from the previous fix, so real movement is not
            // hidden by a slightly worse accuracy.
            if(ignoreLocation && isSameProvider(location.getProvider(), owner.lastLocation.getProvider())) {
                // Accept a fix from the same provider that moved more than 120 m
                float d = location.distanceTo(owner.lastLocation);
                if(d > 120)
                    ignoreLocation = false;
            }

            if(ignoreLocation) {
                // A rejected fix still refreshes lastUpdateTime, so getCurrentRecordId keeps
                // returning the current record while fixes keep arriving.
                owner.lastUpdateTime = SystemClock.elapsedRealtime();
                return;
            }

        } 

        synchronized(owner.lock) {
            // A fix worse than 120 m asks for GPS unless high accuracy is already active; for
            // example, a 150 m network fix posts an upgrade and clears lastRecordId, while an 80 m
            // fix is stored through MESSAGE_PROCESS_RTC.
            if(location.getAccuracy() > 120 && owner.activeListener.getAccuracy() != Accuracy.HIGH_ACCURACY) {
                owner.handler.sendMessage(owner.handler.obtainMessage(LocationHandler.MESSAGE_UPGRADE_ACCURACY));
            }
            if(location.getAccuracy() < 120) {
                owner.lastLocation = location;
                owner.handler.sendMessage(owner.handler.obtainMessage(LocationHandler.MESSAGE_PROCESS_RTC));
            } else {
                // Accuracy of 120 m or worse leaves lastLocation unchanged, so later fixes are
                // still compared against the last good one.
                owner.lastRecordId = -1;
            }
        } 

        owner.lastUpdateTime = SystemClock.elapsedRealtime();

    }

    /* Set the new state and broadcast it out */
    public final void setEnabled(boolean enabled) {

        // Re-enabling only sets the flag; no broadcast is sent until the next stored fix.
        this.enabled = enabled;

        /* If we are just disabling, pretend like we are no longer available */
        if (false == this.enabled) {

            // Disabling clears the record and broadcasts at once, so receivers see record id -1
            // without waiting for a fix.
            freshLocation = true;
            lastRecordId = -1;
            lastRecord = null;
            Intent locationChangeIntent = new Intent();
            locationChangeIntent.setAction("com.velnovel.android.mdm.LOCATION_CHANGED");
            appContext.sendBroadcast(locationChangeIntent);
        }

        /* Otherwise we wait to update on the next scheduler iteration */
    }

    public final boolean isEnabled() {
        return this.enabled;
    }


    public boolean hasFreshLocation() {
        return freshLocation;
    }

    /**
     * Returns lastRecordId only while enabled and while the last processed fix, accepted or not,
     * is within the idle timeout; for example, with idleTimeoutSec 300 a fix 200 s ago gives the
     * id and one 301 s ago gives -1.
     */
    public int getCurrentRecordId() {

        boolean active = enabled;
        if(active) {
            long duration = SystemClock.elapsedRealtime() - lastUpdateTime;
            active = duration < IntervalConfig.idleTimeoutSec  * 1000;
        }
        if(active) return lastRecordId;
        return -1;

    }

    /**
     * Truncates toward zero onto a 4 arc-second grid; for example, 37.501 becomes 135003.6
     * seconds, step 33750, and then 37.5, and -37.501 becomes -37.5.
     */
    private static double roundCoordinate(double coordinate)
    {
        double rounded = (int)((coordinate*3600)/4);
        rounded = (rounded*4)/3600;
        return rounded;
    }

    /**
     * Treats two null providers as equal, which plain equals on a null reference cannot do.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
