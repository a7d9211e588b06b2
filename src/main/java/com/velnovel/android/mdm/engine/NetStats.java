package com.velnovel.android.mdm.engine;

/**
 * Received and sent byte counts of one uid, as AppStats reads them.
 */
public final class NetStats
{
	/**
	 * A negative value marks a count that could not be read; AppStats skips such entries.
	 */
	public final long rxBytes;
	public final long txBytes;

	public NetStats(final long rx, final long tx)
	{
		rxBytes = rx;
		txBytes = tx;
	}
}
