package com.velnovel.android.mdm.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;

/**
 * Reads a /proc stats table token by token: whitespace separates the tokens of a line, and
 * skipLine moves to the start of the next line. Read errors come back as unchecked exceptions.
 */
public final class StatsFileReader
{
	private final BufferedReader reader;
	private String line;
	private int position;

	public StatsFileReader(final InputStream in)
	{
		reader = new BufferedReader(new InputStreamReader(in));
		// The first line is read at once, so hasMore and skipLine start on it.
		nextLine();
	}

	private void nextLine()
	{
		try
		{
			line = reader.readLine();
		}
		catch (final IOException e)
		{
			// Turned unchecked so the read methods do not declare IOException.
			throw new IllegalStateException(e.getMessage(), e);
		}
		position = 0;
	}

	private void skipBlanks()
	{
		while (line != null && position < line.length() && Character.isWhitespace(line.charAt(position)))
		{
			position++;
		}
	}

	/** True while a token is left on this line or on a later one. */
	public boolean hasMore()
	{
		skipBlanks();
		// Empty and all-blank lines are stepped over, so tokens flow on across lines.
		while (line != null && position >= line.length())
		{
			nextLine();
			skipBlanks();
		}
		return line != null;
	}

	private String nextToken()
	{
		if (!hasMore())
		{
			throw new NoSuchElementException("end of stats");
		}
		final int start = position;
		// A token ends at whitespace or at the end of its line; it never spans two lines.
		while (position < line.length() && !Character.isWhitespace(line.charAt(position)))
		{
			position++;
		}
		return line.substring(start, position);
	}

	public void skipLine()
	{
		if (line != null)
		{
			// Drops whatever is left of the current line, including tokens not yet read.
			nextLine();
		}
	}

	public int readInt()
	{
		// A token that is not decimal, such as "0x0", throws NumberFormatException.
		return Integer.parseInt(nextToken());
	}

	public void skipToken()
	{
		nextToken();
	}

	/** Skips a token such as 0x0; anything else is an error. */
	public void skipHexToken()
	{
		final String token = nextToken();
		// Only the prefix is checked, so any token starting with 0x passes.
		if (!token.startsWith("0x"))
		{
			throw new NumberFormatException("not a hex token: " + token);
		}
	}

	public void close()
	{
		try
		{
			reader.close();
		}
		catch (final IOException e)
		{
			// nothing left to read
		}
	}
}
