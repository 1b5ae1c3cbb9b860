/*
 * Loads the map file into an entry list and matches stream names against it. load builds the new
 * list without the lock, then swaps it in together with the file's date and size under the lock.
 * findMap takes the list reference under the lock and scans it unlocked, so it always sees one
 * complete list. isChanged compares the file's current date and size with those recorded at the
 * last load.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stream name map file: one "pattern delimiter alias" line per entry ('#' starts a comment). A pattern
 * may hold '*' wildcards; an exact pattern wins over a wildcard one, and wildcard ones match in file order.
 * The file is read again when its date or size changes.
 */
public class BuyDRMStreamNameMapFile
{
	public static final String DEFAULT_DELIMITER = "=";

	class MapEntry
	{
		String pattern = null;
		String alias = null;
		Pattern regex = null;
	}

	private File file = null;
	private String delimiter = DEFAULT_DELIMITER;
	private List<MapEntry> entries = new ArrayList<MapEntry>();
	/**
	 * File.lastModified and length return 0 for a missing file, so these -1 values make isChanged
	 * true until the first load.
	 */
	private long lastModified = -1;
	private long lastSize = -1;
	private Object lock = new Object();

	public BuyDRMStreamNameMapFile(File file, String delimiter)
	{
		this.file = file;
		if (delimiter != null && delimiter.length() > 0)
			this.delimiter = delimiter;
	}

	public boolean isChanged()
	{
		synchronized(lock)
		{
			return file.lastModified() != lastModified || file.length() != lastSize;
		}
	}

	public void load()
	{
		List<MapEntry> newEntries = new ArrayList<MapEntry>();
		// Date and size are taken before reading. A change made during the read leaves them
		// different from the file, so the next isChanged triggers a reload.
		long modified = file.lastModified();
		long size = file.length();
		BufferedReader reader = null;
		try
		{
			// A missing file yields an empty list, and every findMap then returns null. If reading
			// fails partway, the entries read so far are still swapped in below.
			if (file.exists())
			{
				reader = new BufferedReader(new FileReader(file));
				String line;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#"))
						continue;
					// Splits at the first delimiter, so the alias may contain it. With "=", the
					// line "live*=abc=1" gives pattern "live*" and alias "abc=1". Lines without a
					// delimiter, or with nothing before it, are skipped.
					int pos = line.indexOf(delimiter);
					if (pos <= 0)
						continue;
					MapEntry entry = new MapEntry();
					entry.pattern = line.substring(0, pos).trim();
					entry.alias = line.substring(pos+delimiter.length()).trim();
					if (entry.pattern.indexOf('*') >= 0)
						entry.regex = wildcardToRegex(entry.pattern);
					newEntries.add(entry);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error("BuyDRMStreamNameMapFile.load["+file+"]: "+e.toString());
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}

		synchronized(lock)
		{
			entries = newEntries;
			lastModified = modified;
			lastSize = size;
		}
	}

	private static Pattern wildcardToRegex(String pattern)
	{
		StringBuffer regex = new StringBuffer();
		// The -1 limit keeps trailing empty parts, so "a*" splits into "a" and "" and still gets
		// one group. Each literal part is quoted, so characters such as '.' match only themselves.
		String[] parts = pattern.split("\\*", -1);
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				regex.append("(.*)");
			regex.append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(regex.toString());
	}

	/**
	 * The entry for the name, null if none matches.
	 */
	public BuyDRMStreamNameMapMatch findMap(String name)
	{
		List<MapEntry> current;
		synchronized(lock)
		{
			current = entries;
		}

		// All exact patterns are tried before any wildcard one, whatever their order in the file.
		for (MapEntry entry : current)
		{
			if (entry.regex == null && entry.pattern.equals(name))
			{
				BuyDRMStreamNameMapMatch match = new BuyDRMStreamNameMapMatch();
				match.pattern = entry.pattern;
				match.alias = entry.alias;
				return match;
			}
		}

		for (MapEntry entry : current)
		{
			if (entry.regex == null)
				continue;
			Matcher matcher = entry.regex.matcher(name);
			if (matcher.matches())
			{
				BuyDRMStreamNameMapMatch match = new BuyDRMStreamNameMapMatch();
				match.pattern = entry.pattern;
				match.alias = entry.alias;
				match.wildcardMatches = new ArrayList<String>();
				// One string per '*', in order; greedy groups take as much as they can. "live*_*"
				// against "live_cam_1" gives "_cam" and "1". Exact matches leave wildcardMatches
				// null.
				for (int i = 1; i <= matcher.groupCount(); i++)
					match.wildcardMatches.add(matcher.group(i));
				return match;
			}
		}
		return null;
	}
}
