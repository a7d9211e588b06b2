package com.velnovel.android.mdm.engine;

import com.velnovel.android.mdm.engine.record.TetherRecord;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine's view of the kernel's per-interface byte counters (/proc/net/dev), which it reads
 * for tethering and for devices whose mobile or Wi-Fi counters sit on another interface, and the
 * count of per-app rules in force on the active plan. The state is the number of interfaces the
 * kernel reports; 0 means the counters cannot be read.
 */
public final class KEInterface
{
	private static final String INTERFACE_TABLE = "/proc/net/dev";
	/**
	 * Created on the first getInstance call. Only getInstance is synchronized, and state and
	 * activeRules are plain fields.
	 */
	private static KEInterface instance = null;

	private int state = 0;
	private int activeRules = 0;

	public static synchronized KEInterface getInstance()
	{
		if (instance == null)
		{
			instance = new KEInterface();
			// The table is read once at creation, so getState is meaningful from the first call.
			instance.refresh();
		}
		return instance;
	}

	public int getState()
	{
		return state;
	}

	public int getActiveRuleCount()
	{
		return activeRules;
	}

	public void resetActiveRules()
	{
		activeRules = 0;
	}

	/** Drops the rules and the interface table, until the next refresh. */
	public void deregister()
	{
		activeRules = 0;
		state = 0;
	}

	public void refresh()
	{
		// Counts every interface listed. The result is 0 both when the table cannot be read and
		// when it lists none.
		state = readInterfaces(null).length;
	}

	/** The counters of the named interface: one record, or none if the kernel does not list it. */
	public TetherRecord[] getTetherRecords(final String ifName)
	{
		// The name must match exactly after trimming, so "wlan0" does not match "wlan0:1".
		return readInterfaces(ifName);
	}

	/**
	 * Reads the interface table; each line after the two header lines is "name: rx_bytes
	 * rx_packets ... (8 receive fields) tx_bytes ...". A null name returns every interface.
	 */
	private static TetherRecord[] readInterfaces(final String ifName)
	{
		final List<TetherRecord> records = new ArrayList<TetherRecord>();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(INTERFACE_TABLE));
			// The first two lines of /proc/net/dev are column headers with no counters.
			in.readLine();
			in.readLine();
			String line;
			while ((line = in.readLine()) != null)
			{
				final int colon = line.indexOf(':');
				if (colon < 0)
				{
					continue;
				}
				final String name = line.substring(0, colon).trim();
				final String[] fields = line.substring(colon + 1).trim().split("\\s+");
				// fields[8] is the first transmit field, so a line needs at least 9 fields. For
				// example, "wlan0: 1200 10 0 0 0 0 0 0 3400 ..." gives rx 1200 and tx 3400.
				if (fields.length > 8 && (ifName == null || ifName.equals(name)))
				{
					// A number that fails to parse stops the whole read. Interfaces found before
					// it are still returned.
					records.add(new TetherRecord(name, Long.parseLong(fields[0]), Long.parseLong(fields[8])));
				}
			}
		}
		catch (final IOException e)
		{
			// no interface table: no records
		}
		catch (final NumberFormatException e)
		{
			// a malformed line ends the table
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (final IOException e)
				{
					// already read
				}
			}
		}
		return records.toArray(new TetherRecord[records.size()]);
	}
}
