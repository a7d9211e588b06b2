package com.velnovel.android.mdm.engine.context;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.velnovel.android.mdm.engine.NetStats;
import com.velnovel.android.mdm.engine.database.DatabaseManager;
import com.velnovel.android.mdm.engine.record.SlotState;
import com.velnovel.android.mdm.util.CalendarTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-app usage: on each pass the per-uid byte counters (engine.AppStats) are read, and what each
 * uid moved since the last pass is added to its app's app_stats row of the hour, under the
 * operator, network type and Wi-Fi id that PlanStatsManager last set here and the location the
 * location manager holds. While enabled is off
 * the bytes are held and stored on a later pass.
 */
public final class AppStats
{
	public static boolean enabled = true;
	public static int activeInterface = -1;
	public static int networkType = 0;
	public static int wifiId = -1;
	public static int operatorId = -1;
	public static int pendingUpdate = 0;

	private static final String UNKNOWN_PACKAGE = "unknown";
	private static AppStats instance = null;
	private static Context context = null;
	private static String currentPackage = UNKNOWN_PACKAGE;
	private static String mediaPlayerUser = null;

	private Map<Integer, NetStats> lastCounts = null;
	private final List<Usage> pending = new ArrayList<Usage>();
	private CalendarTime lastHour = null;

	/** Bytes of one uid on one network, not yet stored. */
	private static final class Usage
	{
		int uid;
		int operator;
		int network;
		int wifi;
		int location;
		long rx;
		long tx;
	}

	public static synchronized AppStats getInstance(final Context c)
	{
		if (instance == null)
		{
			instance = new AppStats();
			context = c;
		}
		return instance;
	}

	/** Takes the counters as they stand, so a following flush stores everything up to now. */
	public static synchronized void initialize(final Context c)
	{
		final AppStats current = getInstance(c);
		synchronized (current)
		{
			current.collect();
		}
	}

	public static synchronized void flush()
	{
		final AppStats current = instance;
		if (current != null)
		{
			synchronized (current)
			{
				current.store(false);
			}
		}
	}

	/** The app that streams through the media server; its streaming bytes go to that app. */
	public static void updateMediaPlayerUser(final String user)
	{
		mediaPlayerUser = user;
	}

	public static String unknownPackage()
	{
		return UNKNOWN_PACKAGE;
	}

	public static String getCurrentPackage()
	{
		return currentPackage;
	}

	public static void setCurrentPackage(final String packageName)
	{
		currentPackage = packageName;
	}

	/** Collects and stores now (the device shuts down). */
	public synchronized void refresh()
	{
		collect();
		store(false);
	}

	/** A request to store the held bytes now. */
	public synchronized void handleIntent(final Intent intent)
	{
		refresh();
	}

	public synchronized void stop()
	{
		refresh();
		instance = null;
	}

	/**
	 * One pass for the foreground package. On the first pass of a new hour (hourChanged) the bytes
	 * go to the hour of the previous pass. Returns true when bytes were stored.
	 */
	public synchronized boolean recordUsage(final String packageName, final SlotState delta, final boolean hourChanged,
		final int timeZone, final boolean sync, final boolean flush)
	{
		collect();
		pendingUpdate = 0;
		return enabled && store(hourChanged);
	}

	private void collect()
	{
		final Map<Integer, NetStats> counts = com.velnovel.android.mdm.engine.AppStats.getAppStats(0, 0);
		final int location = LocationInfoManager.getInstance(context).getCurrentRecordId();
		// a uid that this pass leaves out, or whose count could not be read (negative), keeps its last counts
		final Map<Integer, NetStats> kept = lastCounts != null ? new HashMap<Integer, NetStats>(lastCounts) : new HashMap<Integer, NetStats>();
		for (final Map.Entry<Integer, NetStats> entry : counts.entrySet())
		{
			final NetStats now = entry.getValue();
			if (now.rxBytes < 0 || now.txBytes < 0)
			{
				continue;
			}
			kept.put(entry.getKey(), now);
			// the first pass only takes the counters as they stand
			if (lastCounts == null)
			{
				continue;
			}
			final NetStats last = lastCounts.get(entry.getKey());
			// a counter below its last value was reset, so all of it is new
			final long rx = last != null && now.rxBytes >= last.rxBytes ? now.rxBytes - last.rxBytes : now.rxBytes;
			final long tx = last != null && now.txBytes >= last.txBytes ? now.txBytes - last.txBytes : now.txBytes;
			if (rx > 0 || tx > 0)
			{
				final Usage usage = new Usage();
				usage.uid = entry.getKey();
				usage.operator = operatorId;
				usage.network = networkType;
				usage.wifi = wifiId;
				usage.location = location;
				usage.rx = rx;
				usage.tx = tx;
				pending.add(usage);
			}
		}
		lastCounts = kept;
	}

	private boolean store(final boolean previousHour)
	{
		final CalendarTime hour = new CalendarTime((byte) 0);
		final int offset = hour.toUtcOffset();
		hour.zeroMinuteAndBelow();
		final CalendarTime rowHour = previousHour && lastHour != null ? lastHour : hour;
		if (!previousHour)
		{
			lastHour = hour;
		}
		final DatabaseManager database = DatabaseManager.getInstance();
		final AppRegistry registry = AppRegistry.getInstance();
		if (pending.isEmpty() || database == null || registry == null)
		{
			return false;
		}
		boolean stored = false;
		final SQLiteDatabase db = database.getDatabase();
		synchronized (database)
		{
			final SQLiteStatement update = db.compileStatement("UPDATE app_stats SET bytes_ul=bytes_ul+?, bytes_dl=bytes_dl+? "
				+ "WHERE operator_id=? AND net_type_id=? AND wifi_id=? AND package_id=? AND location_id=? AND start_time=?");
			final SQLiteStatement insert = db.compileStatement("INSERT INTO app_stats (operator_id, net_type_id, wifi_id, "
				+ "package_id, location_id, start_time, gmt_offset, bytes_ul, bytes_dl, hidden) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			for (final Usage usage : pending)
			{
				AppRegistry.AppRecord app = registry.getRecordByUid(usage.uid);
				if (app != null && mediaPlayerUser != null && app.packageName != null
					&& (app.packageName.startsWith(AppRegistry.systemPrefixes[0]) || app.packageName.startsWith(AppRegistry.systemPrefixes[1])))
				{
					final AppRegistry.AppRecord streaming = registry.getStreamingRecord(mediaPlayerUser);
					app = streaming != null ? streaming : app;
				}
				if (app == null || usage.operator < 0)
				{
					continue;
				}
				update.bindLong(1, usage.tx);
				update.bindLong(2, usage.rx);
				update.bindLong(3, usage.operator);
				update.bindLong(4, usage.network);
				update.bindLong(5, usage.wifi);
				update.bindLong(6, app.rowId);
				update.bindLong(7, usage.location);
				update.bindString(8, rowHour.format2());
				if (update.executeUpdateDelete() == 0)
				{
					insert.bindLong(1, usage.operator);
					insert.bindLong(2, usage.network);
					insert.bindLong(3, usage.wifi);
					insert.bindLong(4, app.rowId);
					insert.bindLong(5, usage.location);
					insert.bindString(6, rowHour.format2());
					insert.bindLong(7, offset);
					insert.bindLong(8, usage.tx);
					insert.bindLong(9, usage.rx);
					// The app_stats routes show the rows whose hidden is 'false'; the column's
					// default reads as 0.
					insert.bindString(10, "false");
					insert.executeInsert();
				}
				stored = true;
			}
			update.close();
			insert.close();
		}
		pending.clear();
		return stored;
	}
}
