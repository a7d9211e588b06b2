/*
 * Reports the current mobile network state as a NetworkInfoRecord: network type, numeric operator
 * code, GSM cell id and LAC, and a coarsened latitude and longitude taken from the network
 * location provider. getInstance must be called first, because it fetches the telephony and
 * location services and creates the coordinate cache that the static fields hold for every later
 * call. Location handling keeps the last accepted network fix in a static field and keeps
 * reporting it while it stays fresh, so results depend on earlier calls as well as on the current
 * fix. Coordinates are turned into degree:minute:seconds-step strings and memoised in a small
 * cache.
 */
package com.velnovel.android.mdm.engine.context;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.velnovel.android.mdm.general.PersistentLog;
import com.velnovel.android.mdm.util.CalendarTime;

import java.util.Hashtable;

/**
 *  This class is responsible for gathering information about operator code, Network type, CellID, LAC
 *  and the rounded location
 */
public final class ConnectionInfo {

    private static ConnectionInfo            instance             = null;
    private static TelephonyManager          telephonyManager     = null;
    private static LocationManager           locationManager      = null;
    private static WifiManager               wifiManager          = null;
    private static Context                   context              = null;
    private static Location                  cachedLocation       = null;
    /**
     * Last network fix that was reported; getNwkInfo2 replaces it with a better fresh fix and sets
     * it to null once it goes stale.
     */
    private static Location                  lastLocation         = null;
    /**
     * Maps a raw coordinate value to its formatted string; holds at most cacheCapacity entries
     * before formatCoordinate empties it.
     */
    private static Hashtable<Double, String> coordinateCache      = null;
    private static int                       cacheCapacity        = 50;

    //Its logical to use static members throughout as class is singleton
    
    /**
     * Obtain an instance of this singleton Class.
     * 
     * @param ctx
     *            the Context this class is running in
     * @return a handle to the singleton instance of this class.
     */
    public static ConnectionInfo getInstance(Context ctx) {

        // Only the first call creates the instance and fetches the system services; later calls
        // skip this block.
        if (instance == null) {

            instance = new ConnectionInfo();
            wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

            telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            coordinateCache = new Hashtable<Double, String>(cacheCapacity);

        }
        // The context is overwritten on every call, even when the instance already exists.
        context = ctx;
        return instance;

    }

    /**
     * Field defaults mark values that could not be read: -1 for codes and ids, 0 for network type
     * and "N/A" for coordinates.
     */
    public final class NetworkInfoRecord {

        public int    operatorCode = -1;
        public int    networkType  = 0;
        public int    cellId       = -1;
        public int    lac          = -1;
        public String latitude     = "N/A";
        public String longitude    = "N/A";
        public int    reserved1    = -1;
        public int    reserved2    = -1;
    }

    /**
     * Fills the record in a fixed order (network type, operator, cell, location); a failure in the
     * operator or cell step returns at once, so later fields keep their defaults.
     */
    public final NetworkInfoRecord getNwkInfo2(CalendarTime currentDate) {

        NetworkInfoRecord result = new NetworkInfoRecord();
        result.networkType = telephonyManager.getNetworkType();
        String networkOperator = telephonyManager.getNetworkOperator();
        // The operator string is the concatenated MCC and MNC digits, so "310260" becomes 310260;
        // an empty or null value leaves the code at -1.
        if (null != networkOperator && !networkOperator.equals("")) {
            try {
                result.operatorCode = Integer.parseInt(networkOperator);
            } catch (NumberFormatException nfexe) {
                Log.e("ConnectionInfo", " getNwkInfo() Exception On getNetworkOperator(): "
                        + networkOperator + " Reason: " + nfexe.getMessage());
                result.operatorCode = -1;
                // Returning here skips the cell and location steps, so cellId, lac, latitude and
                // longitude stay at their defaults.
                return result;
            }
        }
        CellLocation loc = telephonyManager.getCellLocation();
        if (null != loc) {
            try {
                // A cell location that is not a GsmCellLocation makes this cast throw, and the
                // catch below returns with cellId -1 and no coordinates.
                GsmCellLocation gsmLoc = ((GsmCellLocation) loc);
                result.cellId = gsmLoc.getCid();
                result.lac = gsmLoc.getLac();
            } catch (Exception cloexe) {
                result.cellId = -1;
                return result;
            }
        }

        /** Obtain and compute latitude and longitude values **/
        Location tempLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // Freshness is judged against the caller's time, not the device clock.
        long currentTimestamp = currentDate.getEpochMillis();
        if (tempLocation != null) {
            if (isFreshLocation(tempLocation, currentTimestamp)) {
                // A fresh fix replaces lastLocation when there is none, when the stored one has
                // gone stale, or when isBetterLocation prefers the new one; otherwise the stored
                // fix is reported again.
                if ((lastLocation == null) || (isFreshLocation(lastLocation, currentTimestamp) == false)
                        || isBetterLocation(tempLocation, lastLocation)) {

                    result.latitude = formatCoordinate(tempLocation.getLatitude());
                    result.longitude = formatCoordinate(tempLocation.getLongitude());
                    lastLocation = tempLocation;
                } else {
                    //Instance Lastlocation should not be null here 
                    result.latitude = formatCoordinate(lastLocation.getLatitude());
                    result.longitude = formatCoordinate(lastLocation.getLongitude());
                }
            } else {
                // Network location is not fresh
                if (lastLocation != null) {
                    if (isFreshLocation(lastLocation, currentTimestamp)) {
                        result.latitude = formatCoordinate(lastLocation.getLatitude());
                        result.longitude = formatCoordinate(lastLocation.getLongitude());
                    } else {
                        // No usable location, so forget the last one
                        lastLocation = null;
                    }
                } // No location: latitude and longitude keep their N/A default
            }// else for FreshLocation
        } else {
            if (lastLocation != null) {
                if (isFreshLocation(lastLocation, currentTimestamp)) {
                    result.latitude = formatCoordinate(lastLocation.getLatitude());
                    result.longitude = formatCoordinate(lastLocation.getLongitude());
                } else {
                    // The stale fix is dropped so that a later call cannot fall back to it.
                    lastLocation = null;
                }
            }

        }// else for the tempLocation retrieval

        return result;
    }

    /**
     * A fix counts as fresh only if it reports an accuracy of 100 m or better and is at most 30
     * minutes (1,800,000 ms) older than timestamp; for example, a 60 m fix that is 20 minutes old
     * is fresh, while a fix without accuracy never is.
     */
    private static boolean isFreshLocation(Location location, long timestamp) {
        boolean isFresh = false;
        if (location.hasAccuracy()) {
            if (location.getAccuracy() <= 100) {
                if (timestamp - location.getTime() <= 1000 * 60 * 30) // Thirty Minutes
                    isFresh = true;
            }
        }
        return isFresh;
    }

    /**
     * Time decides first: a fix more than five minutes newer always wins and one more than five
     * minutes older always loses; inside that window accuracy and provider decide, so a fix one
     * minute newer at 50 m against 30 m from the same provider wins because it is newer and less
     * than 200 m worse.
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 5; /* five minutes */
        boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 5; /* five minutes */
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // The float difference is truncated to int, so accuracies within one metre of each other,
        // such as 30.4 and 30.0, count as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        String provider = location.getProvider();
        String bestProvider = currentBestLocation.getProvider();
        boolean isFromSameProvider = provider == null ? bestProvider == null : provider.equals(bestProvider);

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Converts a coordinate with Location.convert to degrees:minutes:seconds, then replaces the
     * seconds with the whole seconds divided by 4; for example, "37:25:19.12345" gives seconds 19
     * and the result "37:25:4".
     */
    private final static String formatCoordinate(double coordinate) {
        String rounded = "N/A";

        // A value of exactly -1.0 is never formatted and gives "N/A".
        if (-1.0 != coordinate) {
            // Cache lookup uses the exact double, so only a repeat of the same raw value hits.
            rounded = coordinateCache.get(coordinate);

            if (null == rounded) {
                try {
                    // FORMAT_SECONDS output has the form degrees:minutes:seconds with a fractional
                    // seconds part, and convert throws IllegalArgumentException for out-of-range
                    // values.
                    rounded = Location.convert(coordinate, Location.FORMAT_SECONDS);
                } catch (IllegalArgumentException iae) {
                    PersistentLog.logDebug("ConnectionInfo", "convertCoordinateToString() Exception "
                            + iae.getMessage());
                    return "N/A";
                }

                rounded = rounded.trim();
                String seconds;

                int lastDot = rounded.trim().lastIndexOf(".");
                if (-1 == lastDot) {
                    PersistentLog.logDebug("ConnectionInfo", "convertCoordinateToString() "
                            + "Coordinate: " + rounded
                            + " does not have a dot delimter");
                    rounded = "N/A";
                } else {

                    // Cutting at the last dot drops the fraction of the seconds; the seconds text
                    // is then the part between the last colon and that dot.
                    String lonLatWithoutLastDot = rounded.substring(0, lastDot);
                    int maxIndex = lonLatWithoutLastDot.length();
                    seconds = rounded.substring(rounded.lastIndexOf(":") + 1, maxIndex);

                    int iseconds;
                    try {
                        iseconds = Integer.parseInt(seconds);
                    } catch (NumberFormatException nfe) {
                        Log
                                .e("ConnectionInfo",
                                        "convertCoordinateToString() Exception: " + nfe.getMessage());
                        return "N/A";
                    }

                    // Seconds 0 to 3 give step 0, and larger values give the integer quotient, so
                    // 59 gives 14; the stored value is the step number, not the seconds.
                    if (iseconds < 4) {
                        iseconds = 0;
                    }
                    else {
                        iseconds = iseconds / 4;
                    }

                    // Only the seconds field (after the last colon) is replaced by its 4-second step
                    rounded = lonLatWithoutLastDot.substring(0, lonLatWithoutLastDot.lastIndexOf(":") + 1)
                            + String.valueOf(iseconds);

                    // When the cache reaches 50 entries it is emptied entirely rather than
                    // evicting single entries.
                    if (coordinateCache.size() >= cacheCapacity) {
                        coordinateCache.clear();
                    }
                    coordinateCache.put(coordinate, rounded);
                }
            }
        } else {
            rounded = "N/A";
        }

        return rounded;
    }

}
