/*
 * Turns cumulative traffic counters into per-cycle download and upload totals for the active
 * interface: slot 0 Wi-Fi, slot 1 mobile, slot 2 WiMax. Readings come from TrafficStats, from
 * KEInterface tether records, or from packet counts in /proc/net/dev. Each reading is compared
 * with the last raw reading kept for the current network type, and the difference is written
 * through DatabaseManager. updateNetwork runs on connectivity changes: it flushes the old
 * interface, switches activeInterface, seeds a new baseline and samples again. reportUsage samples
 * periodically. Both paths share the static counters, cycle times and operator, network and Wi-Fi
 * ids, so getInstance must run before either.
 */
package com.velnovel.android.mdm.engine.context;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.velnovel.android.mdm.util.CalendarTime;
import com.velnovel.android.mdm.logging.DebugLogWriter;
import com.velnovel.android.mdm.engine.KEInterface;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.database.DatabaseManager;
import com.velnovel.android.mdm.engine.record.IntervalRecord;
import com.velnovel.android.mdm.engine.record.SlotState;
import com.velnovel.android.mdm.engine.record.TetherRecord;
import com.velnovel.android.mdm.general.Selection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Nearly all state is static and shared by the static and instance methods; the single instance
 * holds the system services, the snapshot and the two tether flags.
 */
public final class PlanStatsManager {
	
	private static final String CLASS_NAME = "PlanStatsManager";
	private static final String TAG = CLASS_NAME;

	/**
	 * Time of the last sample that advanced the cycle; an hour, day, month or year that differs
	 * from the next reading's value rolls the cycle through rollCycle.
	 */
	private static CalendarTime currentCycle = null;
	private static CalendarTime previousCycle = null;
	// Interface slots: 0 = Wi-Fi, 1 = mobile, 2 = WiMax
	private static InterfaceCounters counters[] = null;
	/**
	 * Built once by getInstance and cleared by reset, after which the next getInstance builds a
	 * new one.
	 */
	private static PlanStatsManager instance = null;
	/**
	 * When false, updateTrafficStats still counts the delta in memory but writes nothing to the
	 * database; updateNetwork turns it off while flushing an unchanged operator and Wi-Fi id, and
	 * turns it back on before returning.
	 */
	private static boolean persistEnabled = true;
	/**
	 * Index into counters for the interface being measured; -1 means none is selected yet, and
	 * updateTrafficStats then returns false without reading anything.
	 */
	public static int activeInterface = -1;
	/**
	 * Network type id of the active connection, used as the index into every 16-entry array of
	 * InterfaceCounters, so it must stay in the range 0 to 15.
	 */
	public static int networkType = 0;
	public static int wifiId = -1;
	private static int operatorId = -1;
	/**
	 * lastOperatorId, lastNetworkType and lastWifiId hold the ids of the last counted or baselined
	 * sample; any mismatch with the current ids starts the rebaseline branch of the sampling
	 * methods.
	 */
	private static int lastOperatorId = -1;
	private static int lastNetworkType = -1;
	private static int lastWifiId = -1;
	/**
	 * 1 means the next rebaseline adopts the current raw counters as the baseline instead of
	 * counting them; updateNetwork sets it on every interface switch and a counted sample clears
	 * it to 0.
	 */
	private static int needsBaseline = 1;
	/**
	 * Zone value last passed to the sampling methods; a call with a different value counts as a
	 * daily reset and forces a cycle roll.
	 */
	private static int cycleId = 0;
	/**
	 * Copied into each persisted record's enabled field by updateTrafficStats.
	 */
	private static boolean syncRequested = false;
	private static DatabaseManager database  = null;

	private static Context context = null;
	private static ActivityManager activityManager = null;
	
	/**
	 * Stays -1 until the first baseline in this process; only that first baseline compares the
	 * live counters with the persisted ones, and later baselines return early.
	 */
	private static int processId = -1;
	/**
	 * Name of the interface carrying the Wi-Fi address, cached after the first lookup by
	 * getWifiIp; wimaxInterfaceName and mobileInterfaceName below are cached the same way.
	 */
	private static String wifiIp = null;
	private static String wimaxInterfaceName = null;
	private static String mobileInterfaceName = null;
	/**
	 * When true, mobile and WiMax usage is estimated from packet counts through
	 * updateBrokenMobilePackets instead of byte counters.
	 */
	public static boolean usePackets = false;
	
	/**
	 * Output of updateTrafficStats that is passed on to AppStats.recordUsage: endMillis carries
	 * received bytes, startMillis sent bytes, index a previous operator id and slots the network
	 * types that were counted.
	 */
	SlotState snapshot = new SlotState();
	WifiManager wifiManager = null;
	ConnectivityManager connectivityManager = null;
	/**
	 * tetherWifi and tetherMobile select tether records instead of TrafficStats as the byte source
	 * for the Wi-Fi and mobile interfaces.
	 */
	boolean tetherWifi = false;
	boolean tetherMobile = false;

	/**
	 * Only the first call allocates the counters and the services and decides the device flags;
	 * every call, including later ones, replaces the shared context with c.
	 */
	public static PlanStatsManager getInstance(final Context c) {
		if(instance == null) {
			instance = new PlanStatsManager();
			AppStats.enabled = true;
			persistEnabled = true;
			// Starting value of the zone id; a later sampling call made with another value treats
			// the change as a daily reset.
			cycleId = CalendarTime.getLocalOffset();
			database = DatabaseManager.getInstance();
			instance.connectivityManager = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
			activityManager = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
			instance.wifiManager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
			// Three InterfaceCounters, one per interface slot, each with 16 entries per array
			// indexed by network type.
			counters = new InterfaceCounters[3];
			
			counters [1] = instance.new InterfaceCounters();
			counters [0] = instance.new InterfaceCounters();
			counters [2] = instance.new InterfaceCounters();
			
			// Every total and raw baseline starts at -1, meaning not loaded or not seeded; the
			// reported flags start false.
			for (int i = 0; i < 3; i++) {
				counters [i].absDownload = new long [16];
				counters [i].absUpload = new long [16];
				counters [i].lastRxBytes = new long [16];
				counters [i].lastTxBytes = new long [16];
				counters [i].lastRxPackets = new long [16];
				counters [i].lastTxPackets = new long [16];
				counters [i].reported = new boolean [16];
				for (int j = 0; j < 16; j++) {
					counters [i].absDownload [j] = -1L;
					counters [i].absUpload [j] = -1L;
					counters [i].lastRxBytes [j] = -1L;
					counters [i].lastTxBytes [j] = -1L;
					counters [i].lastRxPackets [j] = -1L;
					counters [i].lastTxPackets [j] = -1L;
				}
			}
			
			/**************************************************		
			 * EXCEPTIONS
			 **************************************************/
			/*
			 * **********
			 * Samsung devices whose Wi-Fi traffic is read from the tether records of the Wi-Fi interface
			 * ********** 
			 */
			instance.tetherWifi = (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO 
					&& Build.MANUFACTURER.equalsIgnoreCase("samsung")
					&& (Build.MODEL.startsWith("GT-S5830")// Samsung Galaxy S Ace european GT-S5830
						|| Build.MODEL.startsWith("GT-S5660")// Samsung Galaxy S Gio
						|| Build.MODEL.startsWith("GT-S5570")// Samsung Galaxy Mini
						|| Build.MODEL.startsWith("SCH-R720")// Samsung Galaxy S Aviator (US)
						|| Build.MODEL.startsWith("SCH-i509")// Samsung Galaxy S Attain R(US)
						)
					);
			/*
			 * **********
			 * Devices whose mobile traffic is read from the tether records of the mobile interface
			 * ********** 
			 */
			instance.tetherMobile = ((Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					|| Build.MANUFACTURER.equalsIgnoreCase("lge") 
					&& (Build.MODEL.startsWith("VS910")// Verizon Ally(US) LGE LGVS910
						)
					|| Build.MANUFACTURER.equalsIgnoreCase("samsung") 
					&& Build.MODEL.startsWith("SCH-R930")// Samsung Galaxy S View US
					|| Build.MODEL.startsWith("SCH-S720")// Samsung Galaxy S View US
					|| Build.MODEL.startsWith("SGH-T989")// Samsung Galaxy S II Skyrocket/Blaze US
					|| Build.MODEL.startsWith("SAMSUNG-SGH-T989")// Samsung Galaxy S II Skyrocket/Blaze US
					|| (Build.MODEL.startsWith("DROID3")// Motorola Droid 3 US
					|| Build.MODEL.startsWith("ADR6325"))
					|| ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					&& (Build.MODEL.startsWith("HTC PH39100")
					|| Build.MODEL.startsWith("HTC ph39100")
					|| Build.MODEL.startsWith("HTC PH39150")
					|| Build.MODEL.startsWith("HTC ph39150")
					|| Build.MODEL.startsWith("HTC-X710") // HTC Velocity
					|| Build.MODEL.startsWith("HTC Raider X710") // HTC Velocity
					|| Build.MODEL.startsWith("HTC Velocity") // HTC Velocity
					|| Build.MODEL.startsWith("HTC VELOCITY") // HTC Velocity
					|| Build.MODEL.startsWith("HTC Velocity 4G X710") // HTC Velocity
					|| Build.MODEL.startsWith("ADR6425")))	// Verizon HTC Rezound
					|| ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					&& (Build.MODEL.startsWith("SAMSUNG-SGH-I727") // Samsung Galaxy S II Skyrocket I727
					|| Build.MODEL.startsWith("LT28i") // Sony Xperia Ion LT28i
					)));
							
			/*
			 * **********
			 * Devices with unusable mobile byte counters: usage is estimated from packet counts
			 * ********** 
			 */
			usePackets = (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					&& Build.MANUFACTURER.equalsIgnoreCase("samsung") 
					&& (Build.MODEL.startsWith("GT-I9103")// Samsung Galaxy R
					|| Build.MODEL.startsWith("SGH-I927") // Samsung Galaxy S Advance Rogers
					|| Build.MODEL.startsWith("SAMSUNG-SGH-I927") // Samsung Galaxy S Advance Rogers
					|| ((Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
						&& (Build.MODEL.startsWith("SHW-M380")// Samsung Galaxy Tab 10.1
							|| Build.MODEL.startsWith("GT-P7500")// Samsung Galaxy Tab 10.1 3G
							|| Build.MODEL.startsWith("GT-P7300")// Samsung Galaxy Tab 8.9 3G
							)
						)
					);
		}

		// Replaced on every call, so the latest caller's context is the one used by rollCycle,
		// AppStats and the debug log.
		context = c;
		return(instance);
	}
	
	/**
	 * Drops the instance, counters and cached names; getInstance must be called again before any
	 * sampling, because counters is null afterwards. cycleId, lastNetworkType, lastWifiId,
	 * processId, usePackets and persistEnabled keep their values.
	 */
	public final void reset() {
		currentCycle = null;
		previousCycle = null;
		counters = null;
		instance = null;
		activeInterface = -1;
		networkType = 0;
		wifiId = -1;
		operatorId = -1;
		lastOperatorId = -1;
		needsBaseline = 1;
		syncRequested = false;
		snapshot = new SlotState();
		wifiIp = null;
		wimaxInterfaceName = null;
		mobileInterfaceName = null;
		wifiManager = null;
		connectivityManager = null;
		tetherWifi = false;
		tetherMobile = false;
	}
	/**
	 * Sets the flag that updateTrafficStats copies into each persisted record.
	 */
	public static void setSyncRequested(boolean pEnabled) {
		syncRequested = pEnabled;
	}
	/**
	 * Always returns 0. It first flushes usage on the old interface, then selects the slot for
	 * pType, seeds that slot's baseline for pNetworkTypeId from the matching counter source,
	 * stores the new ids here and in AppStats, and samples once more. With pSync set and the
	 * operator unchanged, only the flush and the usage recording run and the interface is not
	 * switched.
	 */
	public final int updateNetwork(int pOperatorId, boolean pEnabled, String pType, int pNetworkTypeId, int pWifiId, boolean pSync) {
		boolean isInvalidCheck = false;
		
		// With an unchanged operator and no sync, an unchanged connection needs no work: Wi-Fi
		// with the same network and Wi-Fi ids returns here whatever pType says, and so does a
		// disabled network.
		if (operatorId == pOperatorId && pSync == false) {
			if ((activeInterface == 0 && networkType == pNetworkTypeId && wifiId == pWifiId) || !pEnabled) {
				return(0);
			}
			
			// A connected WiMax network is reported as MOBILE
			if (pType.compareToIgnoreCase("MOBILE") == 0) {
				// The active network is looked up so that a connected WiMax network reported as
				// MOBILE is matched against slot 2 rather than slot 1.
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
					pType = "WiMax";
				}
			}
			
			// Mobile on slot 1 or WiMax on slot 2 with the same network and Wi-Fi ids is an
			// unchanged connection, so nothing is flushed or switched.
			if ((pType.compareToIgnoreCase("MOBILE") == 0 && 1 == activeInterface && networkType == pNetworkTypeId && wifiId == pWifiId)
			|| (pType.compareToIgnoreCase("WiMax") == 0 && 2 == activeInterface && networkType == pNetworkTypeId && wifiId == pWifiId)) {
				return(0);
			}
		} 
		else if (operatorId == pOperatorId && pSync == true) {
			// Same operator with sync set: the later block that switches the interface is skipped,
			// and AppStats is told so through its last argument.
			isInvalidCheck = true;
		}
		
		// True only when both the operator id and the Wi-Fi id are unchanged; recording and
		// persisting are then turned off during the flush below and turned back on at the end.
		boolean sameOperator = !(operatorId != pOperatorId || wifiId != pWifiId);
		boolean refresh = true;
		
		// On packet-counted devices the byte path is skipped unless Wi-Fi is active, and the
		// packet estimator runs after the switch instead.
		if (usePackets && activeInterface != 0) {
			refresh = false;
		}
		
		if (sameOperator) {
			AppStats.enabled = false;
			persistEnabled = false;
		}

		// The old interface is sampled only once an operator is known; on the first call
		// operatorId is still -1.
		if (-1 != operatorId && refresh == true) {
			updateTrafficStats(snapshot, false, cycleId, pSync);
		}
		
		// Usage is attributed to whichever package is in the foreground when the network changes.
		String processName = MdmService.getForegroundPackage(context);
		if (refresh == true) {
			AppStats.getInstance(context).recordUsage(processName, snapshot, false, cycleId, pSync, !isInvalidCheck);
		}
		else {
			AppStats.getInstance(context).recordUsage(processName, null, false, cycleId, pSync, !isInvalidCheck);
		}
		
		if (isInvalidCheck == false)
		{
			if (pEnabled && pType.compareToIgnoreCase("MOBILE") == 0) {
				// A connected WiMax network is reported as MOBILE
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
					pType = "WiMax";
				}
			}
			
			// Cleared so that getMobileInterface scans the interfaces again for the new
			// connection.
			mobileInterfaceName = null;
			
			// Select the new interface
			selectInterface: {
				// A disabled network is treated as mobile, so slot 1 becomes active in that case
				// too.
				if (!pEnabled || pType.compareToIgnoreCase("MOBILE") == 0) {
					activeInterface = 1; 
					// The old baseline for this network type is dropped first; if the source below
					// yields nothing, the value stays -1 and the next sample adopts its reading as
					// the baseline.
					counters[activeInterface].lastRxBytes[pNetworkTypeId] = -1L;
					counters[activeInterface].lastTxBytes[pNetworkTypeId] = -1L;
					counters[activeInterface].lastRxPackets[pNetworkTypeId] = -1L;
					counters[activeInterface].lastTxPackets[pNetworkTypeId] = -1L;
					if (usePackets) {
						counters[activeInterface].lastRxPackets[pNetworkTypeId] = TrafficStats.getMobileRxPackets();
						counters[activeInterface].lastTxPackets[pNetworkTypeId] = TrafficStats.getMobileTxPackets();
					}
					else if (tetherMobile == false) {
						counters[activeInterface].lastRxBytes[pNetworkTypeId] = TrafficStats.getMobileRxBytes();
						counters[activeInterface].lastTxBytes[pNetworkTypeId] = TrafficStats.getMobileTxBytes();
					}
					else {
						// Tether-record devices take the first record of the mobile interface; if
						// no interface or no record is found, the baseline stays -1.
						if(getMobileInterface(wifiManager, connectivityManager) != null) {
							TetherRecord[] records = KEInterface.getInstance().getTetherRecords(mobileInterfaceName);
							if (records != null && records.length >0) {
								counters[activeInterface].lastRxBytes[pNetworkTypeId] = records[0].rxBytes;
								counters[activeInterface].lastTxBytes[pNetworkTypeId] = records[0].txBytes;
							}
						}
					}
				}
				else if (pType.compareToIgnoreCase("WIFI") == 0) {
					activeInterface = 0;
					counters[activeInterface].lastRxBytes[pNetworkTypeId] = -1L;
					counters[activeInterface].lastTxBytes[pNetworkTypeId] = -1L;
					counters[activeInterface].lastRxPackets[pNetworkTypeId] = -1L;
					counters[activeInterface].lastTxPackets[pNetworkTypeId] = -1L;

					// The Wi-Fi baseline is either the first tether record of the interface
					// holding the Wi-Fi address or the device-wide TrafficStats totals.
					if (tetherWifi) {
						if (getWifiIp(wifiManager) != null) {
							TetherRecord[] records = KEInterface.getInstance().getTetherRecords(wifiIp);
							if (records != null && records.length >0) {
								counters[activeInterface].lastRxBytes[pNetworkTypeId] = records[0].rxBytes;
								counters[activeInterface].lastTxBytes[pNetworkTypeId] = records[0].txBytes;
							}
						}
					}
					else {
						counters[activeInterface].lastRxBytes[pNetworkTypeId] = TrafficStats.getTotalRxBytes();
						counters[activeInterface].lastTxBytes[pNetworkTypeId] = TrafficStats.getTotalTxBytes();
					}
				}
				else if (pType.compareToIgnoreCase("WiMax") == 0) {			
					activeInterface = 2;
					counters[activeInterface].lastRxBytes[pNetworkTypeId] = -1L;
					counters[activeInterface].lastTxBytes[pNetworkTypeId] = -1L;
					counters[activeInterface].lastRxPackets[pNetworkTypeId] = -1L;
					counters[activeInterface].lastTxPackets[pNetworkTypeId] = -1L;
					// WiMax needs its interface name: packet devices read packet counts from
					// /proc/net/dev, and all others read bytes from the first tether record.
					if(getWimaxInterface(wifiManager, connectivityManager) != null) {
						if (usePackets) {
							long[] stats = readInterfaceCounters(wimaxInterfaceName);
							counters[activeInterface].lastRxPackets[pNetworkTypeId] = stats[0];
							counters[activeInterface].lastTxPackets[pNetworkTypeId] = stats[1];
						}
						else {
							TetherRecord[] records = KEInterface.getInstance().getTetherRecords(wimaxInterfaceName);
							if (records != null && records.length >0) {
								counters[activeInterface].lastRxBytes[pNetworkTypeId] = records[0].rxBytes;
								counters[activeInterface].lastTxBytes[pNetworkTypeId] = records[0].txBytes;
							}
						}
					}
				}
				else {
					// An unknown type leaves the slot and ids unchanged, but the operator id below
					// is still updated.
					Log.e(TAG, "Unhandled network type=" + pType);
					break selectInterface;
				}
				
				// Set values for persistor and reset values
				AppStats.activeInterface = activeInterface;
				AppStats.networkType = pNetworkTypeId;
				networkType = pNetworkTypeId;
				AppStats.wifiId = pWifiId;
				wifiId = pWifiId;
			}
			
			// Stored even for an unhandled type, so the next sample compares this operator id
			// against lastOperatorId.
			operatorId = pOperatorId;
			AppStats.operatorId = pOperatorId;
	
			// Need to re-baseline on the next update call
			needsBaseline = 1;
			
			// Update interface with raw traffic stats
			AppStats.pendingUpdate = 1;
			// Samples right after the switch. Because the ids now differ from the last-sample ids
			// and needsBaseline is 1, this call normally only adopts the current counters as the
			// baseline, so it counts nothing yet.
			if (refresh == true) {
				updateTrafficStats(snapshot, false, cycleId, pSync);

				// A positive index means the first baseline in this process credited bytes to a
				// previously persisted operator; AppStats.operatorId is switched to that operator
				// for the recording, then restored, and the index is cleared so the credit is not
				// applied twice.
				if (snapshot.index > 0) {
					int savedId = AppStats.operatorId;
					AppStats.operatorId = snapshot.index;
					AppStats.getInstance(context).recordUsage(processName, snapshot, false, cycleId, pSync, false);
					AppStats.operatorId = savedId;
					snapshot.index = 0;
				}
				else {
					AppStats.getInstance(context).recordUsage(processName, snapshot, false, cycleId, pSync, false);
				}
			}
			else {
				// Packet devices off Wi-Fi sample through the estimator, whose result is not used
				// here, and record usage without a snapshot.
				updateBrokenMobilePackets(cycleId);
				AppStats.getInstance(context).recordUsage(processName, null, false, cycleId, pSync, false);
			}
		}
		
		// Turns recording and persisting back on after being turned off for an unchanged operator
		// and Wi-Fi id.
		AppStats.enabled = true;
		persistEnabled = true;
		return(0);
	}
	
	/**
	 * Load traffic stats for currently active cycle
	 * @param state absolute state for cycle
	 * @param pOpId operator id
	 * @param pNetId network id
	 * @param pWflId wifi id
	 * @param pCycle calendar
	 */
	private static int loadCycleTraffic(InterfaceCounters state, int pOpId, int pNetId, 
			int pWflId, CalendarTime pCycle) {
		// Always returns 0. Both totals for pNetId are zeroed first, so a missing database row
		// leaves the slot at 0 rather than at -1.
		int err = 0;
		
		state.absDownload[pNetId] = 0;
		state.absUpload[pNetId] = 0;

		// Rows are looked up by operator, network type, Wi-Fi id, the time built from pCycle and
		// the current cycleId.
		Cursor c = database.getOperatorStats(pOpId, pNetId, pWflId, new CalendarTime(true, pCycle.getEpochMillis()), cycleId);
		c.moveToFirst();
		// The loop body ends in break, so only the first row is read; column 1 is the download
		// total and column 2 the upload total.
		while (!c.isAfterLast()) {
			state.absDownload[pNetId] = c.getLong(1);
			state.absUpload[pNetId] = c.getLong(2);
			break;
		}
		c.close();

		return(err);
	}
	
	/**
	 * Update Traffic Stats
	 */
	public final boolean updateTrafficStats(SlotState pDelta, boolean pToday, int pTimeZone, boolean pSync) {
		long curRxBytes = -1L;
		long curTxBytes = -1L;
		long totalRxBytes = -1L;
		long totalTxBytes = -1L;
		String connectionType = "";
		boolean updated = false;
		boolean syncOccured = false;
		int operId = operatorId; 
		CalendarTime now = null;
		CalendarTime time = null;

		boolean dailyReset = false;
		boolean noRefresh = false;
		boolean warmCache = false;
		
		// A zone value that differs from the stored one forces a cycle roll even within the same
		// hour.
		if (pTimeZone != cycleId) {
			dailyReset = true;
		}
		cycleId = pTimeZone;
		
		// A call for today within an unchanged zone, once a cycle exists, reuses the stored cycle
		// times without reading the clock.
		noRefresh =  (pToday == true)
			 && (currentCycle != null) 
			 && (dailyReset == false);
		
		if (noRefresh == true) {
			now = currentCycle;
			time = previousCycle;
		}
		else {
			now = new CalendarTime((byte) 0);
			now.toUtc();
			time = new CalendarTime((byte) 0);
			
			// Refresh less than 20 seconds after the previous one
			if (currentCycle != null && now.millisBetween(currentCycle) < 20000) {
				warmCache = true;
			}

			// Cycles are hourly: a last sample at 10:59 and a reading at 11:00 differ in hour, so
			// the cycle rolls.
			if ((currentCycle == null) 
			|| (currentCycle.getHour() != now.getHour()) 
			|| (currentCycle.getDayOfMonth() != now.getDayOfMonth()) 
			|| (currentCycle.getMonth() != now.getMonth()) 
			|| (currentCycle.getYear() != now.getYear())
			|| (dailyReset == true)) {
				rollCycle(now);
				
				// After the roll, all totals are set to -1 and only the active slot is reloaded
				// from the database for the new hour; other slots are reloaded when they become
				// active.
				if (-1 != activeInterface) {
					for (int i = 0; i < 3; i++) {
						for (int j = 0; j < 16; j++) {
							counters[i].absDownload[j] = -1L;
							counters[i].absUpload[j] = -1L;
						}
					}
					// update interface
					loadCycleTraffic(counters[activeInterface], operId, networkType, wifiId, now);
				}
				
				// We are in a new cycle, refresh plans
				database.refreshPlans(null);
			}
		}
		
		// Only calls that are not for today advance the stored cycle times.
		if (pToday == false) {
			currentCycle = now;
			previousCycle = time;
		}
		
		// The delta is cleared up front so that an early return reports no traffic.
		if (pDelta != null) {
			pDelta.index = 0;
			pDelta.startMillis = 0;
			pDelta.endMillis = 0;
			pDelta.active = false;
		}

		/**************************************************
		 * Grab up to date cycle stats (bytes) (differential call)
		 **************************************************/
		if (activeInterface == 1) {
			if (tetherMobile == false) {
				curRxBytes = TrafficStats.getMobileRxBytes();
				curTxBytes = TrafficStats.getMobileTxBytes();
			}
			else {
				TetherRecord[] records = null;
				if(getMobileInterface(wifiManager, connectivityManager) != null) {
					records = KEInterface.getInstance().getTetherRecords(mobileInterfaceName);
					if (records != null && records.length >0) {
						curRxBytes = records[0].rxBytes;
						curTxBytes = records[0].txBytes;
					}
				}
			}
			connectionType = "mobile";
			
			if (tetherWifi == false) {
				totalRxBytes = TrafficStats.getTotalRxBytes();
				totalTxBytes = TrafficStats.getTotalTxBytes();
				syncOccured = true;
			}
		} 
		else if (activeInterface == 0) {
			if (tetherWifi) {
				TetherRecord[] records = null;
				if (getWifiIp(wifiManager) != null) {
					records = KEInterface.getInstance().getTetherRecords(wifiIp);
					if (records != null && records.length > 0) {
						curRxBytes = records[0].rxBytes;
						curTxBytes = records[0].txBytes;
					}
				}
			}
			else {
				curRxBytes = TrafficStats.getTotalRxBytes();
				curTxBytes = TrafficStats.getTotalTxBytes();
			}
			connectionType = "WIFI";
		} 
		else if (activeInterface == 2) {
			TetherRecord[] records = null;
			if(getWimaxInterface(wifiManager, connectivityManager) != null) {
				records = KEInterface.getInstance().getTetherRecords(wimaxInterfaceName);
				if (records != null && records.length >0) {
					curRxBytes = records[0].rxBytes;
					curTxBytes = records[0].txBytes;
				}
			}
			if (tetherWifi == false) {
				totalRxBytes = TrafficStats.getTotalRxBytes();
				totalTxBytes = TrafficStats.getTotalTxBytes();
				syncOccured = true;
			}
			connectionType = "WiMax";
		} 
		else {
			// Nothing is read while no interface is selected.
			return(false);
		}

		/**************************************************
		 * If we havent figured out what operator we are on, bail
		 */
		if (operId == -1) {
			// Readings are discarded until updateNetwork has set an operator.
			return(false);
		}
		
		/**************************************************
		 * Validate the cumulative bytes
		 */
		if (curRxBytes == -1L || curTxBytes == -1L) {
			// A missing reading, such as no interface name or no tether record, is not counted.
			return(false);
		}
		
		/**************************************************
		 * Check if we need to re-baseline
		 */
		boolean rebaseline = false;
		
		// A changed operator, a changed Wi-Fi id, or a new network type whose totals are still
		// unloaded (-1) reloads the slot from the database before counting.
		if (lastOperatorId != operId 
		|| lastWifiId != wifiId
		|| (lastNetworkType != networkType && counters[activeInterface].absDownload[networkType] == -1L && counters[activeInterface].absUpload[networkType] == -1L)) {
			
			// Reset values associated with the added interface
			loadCycleTraffic(counters[activeInterface], operId, networkType, wifiId, now);
			String text = "Added new if " + activeInterface + "[abdDL=" + counters[activeInterface].absDownload + ",abdUL=" + counters[activeInterface].absUpload + ",TSDL=" + counters[activeInterface].lastRxBytes + ",TSUL=" + counters[activeInterface].lastTxBytes + "]";
			
			// Need to re-baseline?
			if (needsBaseline == 1)
			{
				// The current readings become the baseline, so traffic before this point is not
				// counted for the new ids.
				lastOperatorId = operId;
				lastNetworkType = networkType;
				lastWifiId = wifiId;
				counters[activeInterface].lastRxBytes[networkType] = curRxBytes;
				counters[activeInterface].lastTxBytes[networkType] = curTxBytes;
				
				// Only the first baseline after a process start checks the persisted counters
				if (-1 != processId) {
					return(true);
				}
				
				Cursor c = null;
				// Recorded so that later baselines in this process return at the check above.
				processId = android.os.Process.myPid();
				long prevRxBytes = 0;
				long prevTxBytes = 0;
				int prevOp = 0;

				// Check if we're being reloaded out from under an existing context
				c = database.getStatPersist(connectionType, networkType, wifiId);
				// Persisted row: column 0 received bytes, column 1 sent bytes, column 2 the
				// operator they were last persisted for.
				if (c != null) {
					if (c.moveToFirst()) {
						prevRxBytes = c.getLong(0); 
						prevTxBytes = c.getLong(1);
						prevOp = c.getInt(2);
					}
					c.close();
				}

				// Nothing persisted, or no new bytes since then
				if (prevRxBytes <= 0 && prevTxBytes <= 0) {
					return(true);
				}
				// Readings at or below the persisted values mean the counters restarted after they
				// were persisted, so the gap cannot be measured and the baseline just set stays.
				if (curRxBytes <= prevRxBytes && curTxBytes <= prevTxBytes) {
					return(true);
				}
				// A lower received or sent reading alone is treated the same way, even when the
				// other direction grew.
				if (curRxBytes < prevRxBytes) {
					return(true);
				}
				if (curTxBytes < prevTxBytes) {
					return(true);
				}

				// Bytes since the persisted values belong to the previously persisted operator
				if (syncOccured && prevOp > 0 && prevOp != operId) 
				{
					// Collects the values needed to credit the bytes since the last persist to the
					// previously persisted operator.
					PendingUsage pending = new PendingUsage();
					pending.cycle = now;
					pending.previousOperatorId = prevOp;
					pending.totalDownload = totalRxBytes;
					pending.totalUpload = totalTxBytes;
					pending.prevDownload = prevRxBytes;
					pending.prevUpload = prevTxBytes;
					pending.curDownload = curRxBytes;
					pending.curUpload = curTxBytes;
					pending.currentOperatorId = operId;
					pending.networkType = connectionType;

					// Get calendar stats
					InterfaceCounters pendingState = new InterfaceCounters();
					pendingState.absDownload = new long[16];
					pendingState.absUpload = new long[16];
					pendingState.absDownload[networkType] = 0;
					pendingState.absUpload[networkType] = 0;
					loadCycleTraffic(pendingState, pending.previousOperatorId, networkType, wifiId, pending.cycle);
					
					// Compute traffic
					long rxBytes = pending.curDownload - pending.prevDownload;
					long txBytes = pending.curUpload - pending.prevUpload;
					pendingState.absDownload[networkType] += rxBytes;
					pendingState.absUpload[networkType]  += txBytes;

					// Record it
					IntervalRecord record = new IntervalRecord();
					// The record stores the download total in durationMillis, the upload total in
					// bytes and the operator id in state.
					record.range = pending.cycle;
					record.durationMillis = pendingState.absDownload[networkType];
					record.bytes = pendingState.absUpload[networkType];
					record.state =     pending.previousOperatorId;					

					// Update stats persistor
					database.updateStatPersist(null, pending.curUpload, pending.curDownload, pending.networkType, pending.currentOperatorId, networkType, wifiId);
					
					// Update persistor with total traffic
					database.updateStatPersist(null, pending.totalUpload, pending.totalDownload, "WIFI", 0, networkType, wifiId);

					// Update operator state
					database.upsertOperatorStats(null, null, null, record, context, cycleId, pSync);
					
					// The delta reports the credited bytes with index set to the previous
					// operator, which updateNetwork uses to switch AppStats' operator while
					// recording.
					if (pDelta != null) {
						pDelta.endMillis = rxBytes;
						pDelta.startMillis = txBytes;
						pDelta.active = true;
						pDelta.index = pending.previousOperatorId;
						updated = (pDelta.endMillis + pDelta.startMillis) > 0;
					}
					
					// Reset the cumulative counters to the current values 
					loadCycleTraffic(counters[activeInterface], operId, networkType, wifiId, now);
					counters[activeInterface].lastRxBytes[networkType] = curRxBytes;
					counters[activeInterface].lastTxBytes[networkType] = curTxBytes;
					needsBaseline = 0;
					
					return(updated);
				}
				
				// Count from the persisted values
				counters[activeInterface].lastRxBytes[networkType] = prevRxBytes;
				counters[activeInterface].lastTxBytes[networkType] = prevTxBytes;
				rebaseline = true;
			}
		}
		
		// An unseeded baseline adopts the current reading, which makes this sample's difference 0.
		if (counters [activeInterface].lastRxBytes[networkType] == -1L 
		|| counters [activeInterface].lastTxBytes[networkType] == -1L) {
			counters [activeInterface].lastRxBytes[networkType] = curRxBytes;
			counters [activeInterface].lastTxBytes[networkType] = curTxBytes;
		}
		
		// Counters wrapped?
		if (curRxBytes < counters[activeInterface].lastRxBytes[networkType] 
		|| curTxBytes < counters[activeInterface].lastTxBytes[networkType]) {
			String text = "Traffic stats reset for interface " + activeInterface + ",curTSDl=" + curRxBytes + ",curTSUl=" + curTxBytes + ",absDl=" + counters[activeInterface].absDownload + ",abdUl=" + counters[activeInterface].absUpload;
			String lastText = "Traffic stats reset for interface " + activeInterface + ",curTSDl=" + curRxBytes + ",curTSUl=" + curTxBytes + ",lastDl=" + counters[activeInterface].lastRxBytes + ",lastUl=" + counters[activeInterface].lastTxBytes;
			
			counters[activeInterface].lastRxBytes[networkType] = curRxBytes;
			counters[activeInterface].lastTxBytes[networkType] = curTxBytes;
	
			updated = true;
			return(updated);
		}
		else {
			updated = false;
			
			// Get differential
			long rxBytes = curRxBytes - counters[activeInterface].lastRxBytes[networkType];
			long txBytes = curTxBytes - counters[activeInterface].lastTxBytes[networkType];
			
			// Update maps
			counters[activeInterface].lastRxBytes[networkType] = curRxBytes;
			counters[activeInterface].lastTxBytes[networkType] = curTxBytes;
			counters[activeInterface].absDownload[networkType] += rxBytes;
			counters[activeInterface].absUpload[networkType] += txBytes;
			// Marks this network type for the next database write; the flag is cleared once the
			// type has been written.
			counters[activeInterface].reported[networkType] = true;
	
			if (pDelta != null) {
				pDelta.slots[networkType] = true;
			}
			if (!(rxBytes == 0 && txBytes == 0)) {
				if (pDelta != null) {
					pDelta.endMillis = rxBytes;
					pDelta.startMillis = txBytes;
				}
	
				// Log suspicious counters: more than 20 MB on network type 0, more than 250 MB
				// in one step shortly after the previous refresh, or negative totals
				if (((networkType == 0)
					&&  ((counters [activeInterface].absDownload[networkType] > 20 * 1024 * 1024) 
					|| (counters [activeInterface].absUpload[networkType] > 20 * 1024 * 1024)
					|| (counters [activeInterface].absDownload[networkType] < 0) 
					|| (counters [activeInterface].absUpload[networkType] < 0))
				)
				 || (warmCache
					 && (rxBytes > (250 * 1024 * 1024) 
					 || txBytes > (250 * 1024 * 1024) 
					 || counters [activeInterface].absDownload[networkType] < 0 
					 || counters [activeInterface].absUpload[networkType] < 0
				))) {
					// The debug entry records the calling method and line and an error code: 100
					// for a negative total, 102 for an oversize total on network type 0, and 101
					// otherwise.
					Selection entity = new Selection();
					entity.value = Thread.currentThread().getStackTrace()[2].getMethodName();
					entity.lineNumber =  Thread.currentThread().getStackTrace()[2].getLineNumber();
					entity.errorDomain = 100;
					if ((counters [activeInterface].absDownload[networkType] < 0) || (counters [activeInterface].absUpload[networkType] < 0)) {
						entity.errorCode = 100;
					}
					else {
						if (networkType == 0) {
							entity.errorCode = 102;
						}
						else {
							entity.errorCode = 101;
						}
					}
					entity.label = "cycleDl " + rxBytes + ", cycleUl " + txBytes 
						+ ", absDl " + counters [activeInterface].absDownload[networkType] + ", absUl " + counters [activeInterface].absUpload[networkType] 
						+ ", sMCC " + ContextManager.getMcc() + ", sMNC " + ContextManager.getMnc()
						+ ", nMCC " + ContextManager.getNetworkMcc() + ", nMNC " + ContextManager.getNetworkMnc()
						+ ", ifId " + activeInterface + ", operId " + operatorId + ", lOperId " + lastOperatorId
						+ ", netTypeId " + networkType + ", lNetTypeId " + lastNetworkType
						+ ", wifiId " + wifiId + ", lWifiId " + lastWifiId;
					
					DebugLogWriter.log(context, entity);
				}
			}
	
			// The write is synchronized on the database manager and wrapped in one transaction,
			// with the insert and update statements compiled once for all types.
			if (persistEnabled == true)
			synchronized(database) {
				IntervalRecord record = new IntervalRecord();
				
				SQLiteDatabase statementDatabase = database.getDatabase();
				
				SQLiteStatement inserter = DatabaseManager.compileOperatorStatsInsert(statementDatabase);
				SQLiteStatement updater = DatabaseManager.compileOperatorStatsUpdate(statementDatabase);
	
				statementDatabase.beginTransaction();
				updated = false;
				// Each type flagged as reported with a positive total is written for this operator
				// and Wi-Fi id; the raw counters are persisted only for the current type, as the
				// starting point for the next process's first baseline.
				for (int i = 0; i < 16; i++) {
					if (counters[activeInterface].reported[i] == true && 
					(counters [activeInterface].absDownload[i] > 0 || counters [activeInterface].absUpload[i] > 0)) {
						record.range = now;
						record.durationMillis = counters [activeInterface].absDownload[i];
						record.bytes = counters [activeInterface].absUpload[i];
						record.enabled = syncRequested;
						record.state =     operId;
						record.startIndex = i;
						record.endIndex = wifiId;
					
						if (i == networkType) {
							// Update stats persistor
							database.updateStatPersist(statementDatabase, curTxBytes, curRxBytes, connectionType, record.state, record.startIndex, record.endIndex);
							// Update persistor with total traffic
							if (syncOccured == true) {
								database.updateStatPersist(statementDatabase, totalTxBytes, totalRxBytes, "WIFI", 0, record.startIndex, record.endIndex);
							}
						}
						
						// Update operator state
						database.upsertOperatorStats(statementDatabase, inserter, updater, record, context, cycleId, pSync);
							
						updated = true;
						
						counters[activeInterface].reported[i] = false;
					}
				}
		
				// The statements are closed before the transaction is marked successful and ended.
				inserter.close();
				updater.close();
				
				statementDatabase.setTransactionSuccessful();
				statementDatabase.endTransaction();
			}
			
			// Marks a delta counted from persisted values as active.
			if (rebaseline && pDelta != null) {
				pDelta.active = true;
			}
			
			// The ids of this counted sample become the comparison point for the next rebaseline
			// check, and the baseline request is cleared.
			lastOperatorId = operId;
			lastNetworkType = networkType;
			lastWifiId = wifiId;
			needsBaseline = 0;
			
			return(updated);
		}
	}

	// update broken mobile stats: usage is estimated from packet counts
	public static long updateBrokenMobilePackets(int pTimeZone) {
		// Estimates bytes from packet deltas on the mobile or WiMax slot. Returns -1 for another
		// slot or a missing reading, 0 for an unknown operator or a counter restart, and 1 after
		// adopting a baseline. Unlike updateTrafficStats, it writes nothing to the database and
		// always advances the cycle times.
		long overhead = -1L;
		long rxPkts = -1L;
		long txPkts = -1L;
		int operId = operatorId; 
		boolean dailyReset = false;
		
		if (pTimeZone != cycleId) {
			dailyReset = true;
		}
		cycleId = pTimeZone;
		
		CalendarTime now = new CalendarTime((byte) 0);
		now.toUtc();
		CalendarTime time = new CalendarTime((byte) 0);
		if (currentCycle == null 
		|| (currentCycle.getHour() != now.getHour()) 
		|| (currentCycle.getDayOfMonth() != now.getDayOfMonth()) 
		|| (currentCycle.getMonth() != now.getMonth()) 
		|| (currentCycle.getYear() != now.getYear())
		|| (dailyReset == true)) {
			rollCycle(now);
				
			// On a roll, all totals on all three slots become -1 regardless of whether an
			// interface is selected.
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 16; j++) {
					counters[i].absDownload[j] = -1L;
					counters[i].absUpload[j] = -1L;
				}
			}
			
			// We are in a new cycle, refresh plans
			database.refreshPlans(null);
		}
		currentCycle = now;
		previousCycle = time;
		
		/**************************************************
		 * Grab up to date cycle stats (packets) (differential call)
		 **************************************************/
		if (activeInterface == 1) {
			rxPkts = TrafficStats.getMobileRxPackets();
			txPkts = TrafficStats.getMobileTxPackets();
		} 
		else if (activeInterface == 2) {
			// WiMax packet counts are read from /proc/net/dev by the cached interface name.
			long[] stats = readInterfaceCounters(wimaxInterfaceName);
			
			rxPkts = stats[0];
			txPkts = stats[1];
		}
		else {
			Log.e(TAG, "updatePlanStatsForBrokenMobileStats():: Invalid interface: " + activeInterface);
			return(overhead);
		}
		
		/**************************************************
		 * Validate the cumulative packets
		 */
		if (rxPkts == -1L || txPkts == -1L) {
			return(overhead);
		}
		
		/**************************************************
		 * If we havent figured out what operator we are on, bail
		 */
		if (operId == -1) {
			return(0);
		}

		/**************************************************
		 * Check if we need to re-baseline
		 */
		if (lastOperatorId != operId 
		|| lastWifiId != wifiId
		|| (lastNetworkType != networkType && counters[activeInterface].absDownload[networkType] == -1L && counters[activeInterface].absUpload[networkType] == -1L)) {
			
			// Reset values associated with the added interface
			counters[activeInterface].absDownload[networkType] = 0;
			// The slot's totals are zeroed rather than loaded from the database, since this path
			// does not persist.
			counters[activeInterface].absUpload[networkType] = 0;
			String text = "Added new if " + activeInterface + "[abdDL=" + counters[activeInterface].absDownload + ",abdUL=" + counters[activeInterface].absUpload + ",TSDLPkts=" + counters[activeInterface].lastRxPackets + ",TSULPkts=" + counters[activeInterface].lastTxPackets + "]";

			// Need to re-baseline?
			if (needsBaseline == 1)
			{
				// The current packet counts become the baseline, and the return value 1 marks a
				// baseline-only call.
				lastOperatorId = operId;
				lastNetworkType = networkType;
				lastWifiId = wifiId;
				counters[activeInterface].lastRxPackets[networkType] = rxPkts;
				counters[activeInterface].lastTxPackets[networkType] = txPkts;
				
				return 1L;
			}
		}
		
		// An unseeded baseline adopts the current counts, which makes this sample's difference 0.
		if (counters [activeInterface].lastRxPackets[networkType] == -1L 
		|| counters [activeInterface].lastTxPackets[networkType] == -1L) {
			counters [activeInterface].lastRxPackets[networkType] = rxPkts;
			counters [activeInterface].lastTxPackets[networkType] = txPkts;
		}
		
		// Counters wrapped?
		if (rxPkts < counters[activeInterface].lastRxPackets[networkType] 
		|| txPkts < counters[activeInterface].lastTxPackets[networkType]) {
			String text = "Traffic stats reset for interface " + activeInterface + ",curTSDlPkts=" + rxPkts + ",curTSUlPkts=" + txPkts + ",lastDlPkts=" + counters[activeInterface].lastRxPackets + ",lastUlPkts=" + counters[activeInterface].lastTxPackets;
			
			counters[activeInterface].lastRxPackets[networkType] = rxPkts;
			counters[activeInterface].lastTxPackets[networkType] = txPkts;
	
			return(0);
		}
		else {
			
			// Get differential
			rxPkts = rxPkts - counters[activeInterface].lastRxPackets[networkType];
			txPkts = txPkts - counters[activeInterface].lastTxPackets[networkType];
			
			// Update maps
			counters[activeInterface].lastRxPackets[networkType] += rxPkts;
			counters[activeInterface].lastTxPackets[networkType] += txPkts;
			
			// Estimate 52 bytes per packet
			overhead = 0L;
			// For example, 10 received and 5 sent packets estimate (10 + 5) × 52 = 780 bytes; a
			// non-positive count adds nothing.
			long pkts = 0L;
			if (rxPkts > 0) {
				pkts = 52L * rxPkts;
			}
			overhead += pkts;
			pkts = 0L;
			if (txPkts > 0) {
				pkts = 52L * txPkts;
			}
			overhead += pkts;
			
			// Same bookkeeping as a counted byte sample: the ids become the comparison point and
			// the baseline request is cleared.
			lastOperatorId = operId;
			lastNetworkType = networkType;
			lastWifiId = wifiId;
			needsBaseline = 0;
			
			return(overhead);
		}
	}

	/**
	 * Process the plans for the ending cycle and clear the counters
	 */
	private static void rollCycle(CalendarTime pNow) {
		// Runs before a new hourly cycle starts. When the reporter is enabled, Wi-Fi totals above
		// 0 process the last active plan, mobile or WiMax totals above 0 process the cached plan,
		// and then all totals are zeroed. A day change processes the cached plan again when the
		// current interface differs from the roaming interface.
		boolean reporterEnabled = true;
		if (MdmService.isReporterEnabled()) {
			
			long planBytes = sumCounters(0);
			if (planBytes > 0) {
				database.processPlan(pNow, ContextManager.getLastActivePlanId());
				RuleManager.getInstance(context).processPlan(ContextManager.getLastActivePlanId(), ContextManager.getSubscriberId(), context);
			}
			
			long accelBytes = sumCounters(1);
			long nonAccelBytes = sumCounters(2);
			
			if (accelBytes > 0 || nonAccelBytes > 0) {
				database.processPlan(pNow, ContextManager.getCachedPlanId());
				RuleManager.getInstance(context).processPlan(ContextManager.getCachedPlanId(), ContextManager.getSubscriberId(), context);
			}
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 16; j++) {
					counters [i].absDownload[j] = 0;
					counters [i].absUpload[j] = 0;
					counters [i].absDownload[j] = 0;
					counters [i].absUpload[j] = 0;
					counters [i].absDownload[j] = 0;
					counters [i].absUpload[j] = 0;
				}
			}
		}
		else {
			reporterEnabled = false;
		}

		// True only when the previous cycle exists and has the same day, month and year as pNow.
		boolean sameDay = ((currentCycle != null) && (currentCycle.getDayOfMonth() == pNow.getDayOfMonth()) 
		&& (currentCycle.getMonth() == pNow.getMonth())
		&& (currentCycle.getYear() == pNow.getYear()));
		
		// Because reporterEnabled is only false when the reporter was off at the start, and the
		// reporter must be on here, this fires on a day change while the current interface differs
		// from the roaming interface, unless the reporter state changed in between.
		if ((!reporterEnabled || ContextManager.getCurrentInterface() != ContextManager.getRoamingInterface())
		&& MdmService.isReporterEnabled()
		&& (!sameDay)) {
			database.processPlan(pNow, ContextManager.getCachedPlanId());
			RuleManager.getInstance(context).processPlan(ContextManager.getCachedPlanId(), ContextManager.getSubscriberId(), context);
		}
	}

	/*
	 * Sum of the download and upload counters of an interface
	 */
	private static long sumCounters(int pIf) {
		// Adds every download and upload entry of one slot, including -1 entries; for example,
		// totals of 300 and 200 in one type give 500.
		long ret = 0L;
		
		for (int j = 0; j < 16; j++) {
			ret += counters [pIf].absDownload[j];
			ret += counters [pIf].absUpload[j];
		}
		
		return(ret);
	}
	
	/**
	 * Periodic sample: bytes through updateTrafficStats, or packets through the estimator on
	 * packet devices off Wi-Fi, then usage recorded for the foreground package. Always returns 0.
	 * c is used only to find the foreground package; AppStats gets the shared context.
	 */
	public final int reportUsage(final Context c) {
		
		boolean refresh = true;
		
		if (usePackets && activeInterface != 0) {
			refresh = false;
		}
		
		if (refresh == true) {
			updateTrafficStats(snapshot, false, cycleId, false);
		}
		else {
			updateBrokenMobilePackets(cycleId);
		}
		
		String processName = MdmService.getForegroundPackage(c);
		
		if (refresh == true) {
			AppStats.getInstance(context).recordUsage(processName, snapshot, false, cycleId, false, false);
		}
		else {
			AppStats.getInstance(context).recordUsage(processName, null, false, cycleId, false, false);
		}

		return(0);
	}
	
	/*
	 * Name of the interface carrying the Wi-Fi IP address, looked up once
	 */
	private static String getWifiIp(WifiManager pWifiManager) {
		// After the first lookup the name is returned from the cache even if the Wi-Fi address has
		// changed; a failed lookup caches null, so the next call looks it up again.
		String ret = null;
		
		if (wifiIp != null) {
			ret = wifiIp;
		}
		else {
			// The Wi-Fi address arrives as an int; findInterfaceName matches it in either byte
			// order.
			int ip = pWifiManager.getConnectionInfo().getIpAddress();
			wifiIp = findInterfaceName(ip, 0);
			ret = wifiIp;
		}
			
		return(ret);
	}
	
	/*
	 * Name of the WiMax interface, looked up once while WiMax is the active connection
	 */
	private static String getWimaxInterface(final WifiManager pWifiManager, final ConnectivityManager pConnectionManager) {
		// Returns null unless a connection is up, Wi-Fi is not connected and the active type is
		// WiMax; a null result is not cached, so the lookup is retried on the next call.
		String ret = null;
		
		if (wimaxInterfaceName != null) {
			ret = wimaxInterfaceName;
		}
		else {
			// WiMax handling
			NetworkInfo networkInfo = pConnectionManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected() && ContextManager.isWifiConnected(pWifiManager) == false) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
					ret = findInterfaceName(0, 2);
					wimaxInterfaceName = ret;
				}
			}
		}
		
		return(ret);
	}
	
	/*
	 * Name of the mobile interface, looked up while mobile is the active connection
	 */
	private static String getMobileInterface(final WifiManager pWifiManager, final ConnectivityManager pConnectionManager) {
		// Like getWimaxInterface but for an active mobile connection; updateNetwork clears the
		// cache on each switch so that the name is looked up again.
		String ret = null;
		
		if (mobileInterfaceName != null) {
			ret = mobileInterfaceName;
		}
		else {
			NetworkInfo networkInfo = pConnectionManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected() && ContextManager.isWifiConnected(pWifiManager) == false) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					ret = findInterfaceName(0, 1);
					mobileInterfaceName = ret;
				}
			}
		}
		
		return(ret);
	}
	
	/**
	 * With pIf 0, returns the first interface with a non-loopback address equal to pIp. Otherwise,
	 * a single interface with an address is returned directly; with several, those that have a DNS
	 * property are kept, and with none or several of those, the default-route interface is used.
	 * Returns null on failure.
	 */
	private static String findInterfaceName(int pIp, int pIf) {
		Enumeration<NetworkInterface> enuInterfaces = null;
		String name = null;
		
		try {
			enuInterfaces= NetworkInterface.getNetworkInterfaces();
		} 
		catch (SocketException e) {
			e.printStackTrace();
			return(name);
		}
		
		if (enuInterfaces == null) {
			return(name);
		}

		String ifNames [] = new String[50];
		int ifCount = 0;
		while(enuInterfaces.hasMoreElements())
		{
			NetworkInterface iface = enuInterfaces.nextElement();
			int addrCount = 0;
			Enumeration<InetAddress> addresses = iface.getInetAddresses();
			while(addresses.hasMoreElements())
			{
				InetAddress addr = addresses.nextElement();
				if ( !addr.isLoopbackAddress() ) {
					
					int ip = -1;
					byte[] rawAddress = addr.getAddress();
					
					if (rawAddress != null && rawAddress.length + 0 >= 4) {
						ip  = ( rawAddress[0] << 24 ) & 0xFF000000;
						ip += ( rawAddress[1] << 16 ) & 0x00FF0000;
						ip += ( rawAddress[2] <<  8 ) & 0x0000FF00;
						ip += ( rawAddress[3]       ) & 0x000000FF;
					}

					// Wi-Fi: match the interface by its address
					if (pIf == 0) {
						// Both byte orders of pIp are compared, so a reversed int from the Wi-Fi
						// service still matches.
						if (ip == pIp || ip == Integer.reverseBytes(pIp)) {
							name = iface.getName();
							return(name);	
						}
					}
					// Other interfaces: collect every interface with an address
					else if (ifCount < ifNames.length) {
						// addrCount restarts for each interface, so an interface with several
						// addresses is listed only once.
						if (addrCount == 0) {
							ifNames[ifCount ++] = iface.getName();
						}
						addrCount ++;
					}
					else {
						// More than 50 candidate interfaces give up with null.
						name = null;
						return(name);
					}
				}
			}
		}
		
		// Only one candidate interface
		if (1 == ifCount) {
			name = ifNames[0];
		}
		// No interface found
		else if (ifCount == 0) {
			name = null;
		}
		// Several candidates: keep those with a DNS server
		else {
			// Mobile candidates use the net.<name>.dns1 property and WiMax candidates use
			// dhcp.<name>.dns1; a blank or missing value drops the candidate.
			String dnsIfNames [] = new String[50];
			int dnsCount = 0;
			
			for (int i = 0; i < ifCount; i ++) {
				String dns = null;
				// WiMax interface
				if (2 == pIf) {
					String cmd = "getprop dhcp." + ifNames[i] + ".dns1";
					dns = runCommand(cmd);
				}
				// Mobile interface
				else {
					String cmd = "getprop net." + ifNames[i] + ".dns1";
					dns = runCommand(cmd);
				}
				
				if (dns != null && dns.trim().compareTo("") != 0) {
					dnsIfNames[dnsCount++] = ifNames[i];
				}
			}
			
			// Exactly one interface with DNS wins; zero or several fall back to the routing table.
			if (1 == dnsCount) {
				name = dnsIfNames[0];
			}
			else {
				// Compute default interface
				name = findDefaultInterface();
			}
		}
			
		return(name);
	}
	
	/**
	 * Returns the whole standard output of the command, or null when it cannot be started, when
	 * reading fails or when it is interrupted.
	 */
	private static String runCommand(String pCommand) {
		Process process = null;
		String ret = null;
		
		try {
			process = Runtime.getRuntime().exec(pCommand);
		} catch (IOException e) {
			return ret;
		}
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);

		char [] cbuf = new char[1024];
		int charsRead = 0;
		StringBuffer buf = new StringBuffer();
		try {
			while ((charsRead = stdInput.read(cbuf)) > 0) {
				buf.append(cbuf, 0, charsRead);
			}
			stdInput.close();
			process.waitFor();
			
			ret = buf.toString();
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
		
		return ret;
	}
	
	/**
	 * Scans /proc/net/route for default routes, meaning a destination in column two of 0 and a
	 * non-zero gateway in column three, both hexadecimal. One default route is returned; with two,
	 * the one that is not the wifi.interface property is returned. Otherwise the result is null.
	 */
	private static String findDefaultInterface() {
		Process process = null;
		String ret = null;
		
		try {
			// Read the kernel routing table
			int tokens = 0;
			String[] ifNames = null;
			// Any read or wait failure leaves the result null.
			process = Runtime.getRuntime().exec("cat /proc/net/route");

			// Get an input stream for reading from the shell command's execution.
			BufferedReader reader =	new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);

			String line = "";
			int lineCount = 0;
			ifNames = new String[50];
			while((line=reader.readLine()) != null) {
				// Skip the header line
				if (lineCount == 0) {
					lineCount++;
					continue;
				}
				StringTokenizer st = new StringTokenizer(line);
				if(st.countTokens() >= 3) {
					String ifName = st.nextToken();
					long device = Long.parseLong(st.nextToken(), 16);
					long gateway = Long.parseLong(st.nextToken(), 16);
					// Default route with a gateway
					if (0L == device && 0L != gateway) {
						ifNames[tokens++] = ifName;
					}
				}
			}
			reader.close();
			process.waitFor();

			if (1 == tokens) {
				ret = ifNames[0];
			}
			// Two default routes: take the one that is not the Wi-Fi interface
			else if (2 == tokens) {
				String wifiIf = runCommand("getprop wifi.interface");
				if (wifiIf != null) {
					wifiIf = wifiIf.trim();
					if (wifiIf != null && wifiIf.compareTo("") != 0) {
						if (ifNames[0].compareTo(wifiIf) == 0) {
							ret = ifNames[1];
						}
						else if (ifNames[1].compareTo(wifiIf) == 0) {
							ret = ifNames[0];
						}
					}
				}
			}
		} catch(IOException ex) {
		} catch (InterruptedException e) {
		}
		
		return ret;
	}

	/*
	 * Received and transmitted packets of an interface, -1 where not found
	 */
	private static long [] readInterfaceCounters(String pIf) {
		// Returns {received packets, sent packets} for the interface, with -1 for an interface not
		// found and null when the file cannot be read.
		Process process = null;
		long [] ret = null;
		
		// /proc/net/dev lines start with the name followed by a colon, so the colon is added
		// before comparing tokens.
		pIf = pIf + ":";
		try {
			// Read the per-interface counters
			process = Runtime.getRuntime().exec("cat /proc/net/dev");

			// Get an input stream for reading from the shell command's execution.
			BufferedReader reader =	new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);

			// Read in shell command's output and store it.
			String line = "";
			ret = new long[2];
			ret[0] = -1L;
			ret [1] = -1L;
			int lineCount = 0;
			
			while((line=reader.readLine()) != null) {
				// Skip the two header lines
				if (lineCount < 2) {
					lineCount ++;
					continue;
				}
				StringTokenizer st = new StringTokenizer(line);
				if(st.countTokens() >= 11)
				{
					String ifName =  st.nextToken();
					if (ifName.equals(pIf)) {
						// Field order after the name is received bytes, packets, errs, drop, fifo,
						// frame, compressed and multicast, then sent bytes and packets; one skip
						// reaches received packets, and seven more skips reach sent packets.
						for (int i = 0; i <= 0; i++) st.nextToken();	// received bytes
						ret[0] = Long.parseLong(st.nextToken());
						for (int i = 0; i < 7; i++) st.nextToken();			// up to transmitted packets
						ret[1] = Long.parseLong(st.nextToken());
					}
				}
			}
			reader.close();

			process.waitFor();
		} catch(IOException ex) {
			ret = null;
		} catch (InterruptedException e) {
			ret = null;
		}
		
		return ret;
	}
	
	public static boolean isSyncRequested() {
		return syncRequested;
	}

	/**
	 * Returns the current raw cumulative counter of the active interface from the same source the
	 * sampling methods use, not a per-cycle delta; packet devices return packets × 52. With no
	 * interface, or no name or record, it returns 0.
	 */
	public final long getCurrentUsage() {
		long ret = 0;
		
		if (activeInterface == 0) {
			if (tetherWifi == false) {
				ret = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
			}
			else {
				TetherRecord[] records = null;
				if(getWifiIp(wifiManager) != null) {
					records = KEInterface.getInstance().getTetherRecords(wifiIp);
					if (records != null && records.length >0) {
						ret = records[0].rxBytes + records[0].txBytes;
					}
				}
			}
		}
		else if (1 == activeInterface) {
			if (usePackets) {
				ret = (TrafficStats.getMobileRxPackets() + TrafficStats.getMobileTxPackets()) * 52L;
			}
			else if (tetherMobile == false) {
				ret = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
			}
			else {
				TetherRecord[] records = null;
				if(getMobileInterface(wifiManager, connectivityManager) != null) {
					records = KEInterface.getInstance().getTetherRecords(mobileInterfaceName);
					if (records != null && records.length >0) {
						ret = records[0].rxBytes + records[0].txBytes;
					}
				}
			}
		}
		else if (2 == activeInterface) {
			
			if(getWimaxInterface(wifiManager, connectivityManager) != null) {
				if (usePackets) {
					long[] stats = readInterfaceCounters(wimaxInterfaceName);
					
					ret = (stats[0] + stats[1]) * 52L;
				}
				else {
					TetherRecord[] records = KEInterface.getInstance().getTetherRecords(wimaxInterfaceName);
					if (records != null && records.length >0) {
						ret = records[0].rxBytes + records[0].txBytes;
					}
				}
			}
		}
		
		// Negative values count as no usage
		if (ret < 0) {
			// A TrafficStats result of -1 on both counters, summing to -2, is reported as 0.
			ret = 0;
		}
	
		return ret;
	}
	
	/**
	 * Holds the persisted and current counters used to credit bytes to a previous operator on the
	 * first baseline in a process; the constructor starts every number at -1 and the references at
	 * null.
	 */
	private final class PendingUsage {
		long prevDownload;

		long prevUpload;
		
		long totalDownload;
		long totalUpload;
		long curDownload;
		long curUpload;
		int previousOperatorId;
		int currentOperatorId;
		String networkType;
		
		CalendarTime cycle;
		
		private PendingUsage() {
			prevDownload = -1L;
			prevUpload = -1L;
			totalDownload = -1L;
			totalUpload = -1L;
			curDownload = -1L;
			curUpload = -1L;
			previousOperatorId = -1;
			currentOperatorId = -1;
			networkType = null;
			cycle = null;
		}
	}

	/**
	 * Per-interface arrays indexed by network type id: the abs arrays hold cycle totals, the last
	 * arrays hold the previous raw readings used as baselines, and reported marks the types
	 * waiting to be written. The constructor leaves them null, and getInstance or the pending path
	 * allocate them.
	 */
	private final class InterfaceCounters {
		long[] absDownload;
		long[] absUpload;
		long[] lastRxBytes;
		long[] lastTxBytes;
		boolean[] reported; 
		long[] lastRxPackets;
		long[] lastTxPackets;		
		
		private InterfaceCounters() {
			absDownload = null;
			absUpload = null;
			lastRxBytes = null;
			lastTxBytes = null;
			reported = null;
			lastRxPackets = null;
			lastTxPackets = null;
		}
	}
}
