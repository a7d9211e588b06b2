package com.velnovel.android.mdm.engine.http.bookmark;

import com.velnovel.android.mdm.engine.context.AppRegistry;
import com.velnovel.android.mdm.engine.record.PeriodRecord;
import com.velnovel.android.mdm.util.CalendarTime;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Follows the foreground app while the screen is on: each finished foreground session becomes a
 * PeriodRecord that MdmService takes with nextRecord and stores, and the apps used since the last
 * snapshot are counted for the activity track, with the network they were used on. Sessions are
 * only kept where collection is supported.
 */
public final class EngineBootstrap
{
	private static EngineBootstrap instance = null;

	private final LinkedList<PeriodRecord> records = new LinkedList<PeriodRecord>();
	private final HashSet<String> usedPackages = new HashSet<String>();
	private boolean supported = true;
	private String currentPackage = null;
	private long sessionStartMillis = 0;
	private int networkType = 0;
	private int wifiId = -1;
	private boolean wifiPublic = false;

	/** What the apps used since the last snapshot were used on. */
	public static final class Snapshot
	{
		public int count;
		public int networkType;
		public int wifiId;
		public boolean wifiPublic;
	}

	public static EngineBootstrap getInstance()
	{
		return instance;
	}

	public static synchronized void start()
	{
		if (instance == null)
		{
			instance = new EngineBootstrap();
		}
	}

	public synchronized void setSupported(final boolean isSupported)
	{
		supported = isSupported;
		if (!supported)
		{
			shutdown();
		}
	}

	/** A new foreground session starts, even for the same package (the clock may have moved). */
	public void onForeground(final String packageName)
	{
		onForeground(packageName, false);
	}

	/**
	 * Ends the running session and starts one for the package. A new activity period (the screen
	 * was off for a while) also starts a new count of apps used.
	 */
	public synchronized void onForeground(final String packageName, final boolean newActivity)
	{
		if (!supported)
		{
			return;
		}
		pause();
		if (newActivity)
		{
			usedPackages.clear();
		}
		if (packageName != null)
		{
			currentPackage = packageName;
			sessionStartMillis = System.currentTimeMillis();
			usedPackages.add(packageName);
		}
	}

	/** Ends the running session (screen off). */
	public synchronized void pause()
	{
		if (currentPackage == null)
		{
			return;
		}
		final long now = System.currentTimeMillis();
		if (now > sessionStartMillis)
		{
			final PeriodRecord record = new PeriodRecord();
			record.label = currentPackage;
			record.startRange = new CalendarTime(true, sessionStartMillis);
			record.endRange = new CalendarTime(true, now);
			record.offset = CalendarTime.getLocalOffset();
			final AppRegistry registry = AppRegistry.getInstance();
			record.uid = registry != null ? registry.getUidForPackage(currentPackage) : -1;
			records.add(record);
		}
		currentPackage = null;
	}

	/** Drops the running session, the queued records and the count. */
	public synchronized void shutdown()
	{
		currentPackage = null;
		records.clear();
		usedPackages.clear();
	}

	/** The apps used so far; a refresh starts a new count. Null where sessions are not kept. */
	public synchronized Snapshot takeSnapshot(final boolean refresh)
	{
		if (!supported)
		{
			return null;
		}
		final Snapshot snapshot = new Snapshot();
		snapshot.count = usedPackages.size();
		snapshot.networkType = networkType;
		snapshot.wifiId = wifiId;
		snapshot.wifiPublic = wifiPublic;
		if (refresh)
		{
			usedPackages.clear();
			if (currentPackage != null)
			{
				usedPackages.add(currentPackage);
			}
		}
		return snapshot;
	}

	/** The oldest finished session not yet taken, or null. */
	public synchronized PeriodRecord nextRecord()
	{
		return records.poll();
	}

	public synchronized void setNetworkType(final int type)
	{
		networkType = type;
	}

	public synchronized int getNetworkType()
	{
		return networkType;
	}

	public synchronized void setActiveWifi(final int id, final boolean isPublic)
	{
		wifiId = id;
		wifiPublic = isPublic;
	}
}
