package com.velnovel.android.mdm.engine.http.bookmark;

/**
 * Gets the time of the previous engine tick on every tick it is set on. Nothing in the engine sets
 * one yet (MdmService's field stays null), so this only keeps the last tick time.
 */
public final class BookmarkLoader
{
	private long lastTickMillis = 0;

	public void onTick(final long previousTickMillis)
	{
		lastTickMillis = previousTickMillis;
	}
}
