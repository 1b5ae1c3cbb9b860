package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

/**
 * Identifies the version of a media file whose index is kept: an index built for one checksum is
 * stale once the file's path, length or modification time differ.
 */
public class MediaIndexCacheSingleton
{
	public static String toChecksum(IRandomAccessReader randomAccessReader)
	{
		// A null reader gives an empty checksum rather than throwing.
		if (randomAccessReader == null)
			return "";
		// E.g. path /content/a.mp4, length 1048576 and lastModified 5000 give
		// "/content/a.mp4|1048576|5000"; a change in any of the three gives a different checksum.
		return randomAccessReader.getPath() + "|" + randomAccessReader.length() + "|" + randomAccessReader.lastModified();
	}
}
