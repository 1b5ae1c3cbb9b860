package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The random access file the readers and writers open; with no mode given it opens for reading.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		// A null or empty mode opens read-only. Other modes go to RandomAccessFile unchanged, and
		// it accepts only r, rw, rws and rwd.
		super(file, (mode == null || mode.length() == 0) ? "r" : mode);
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		this(new File(name), mode);
	}
}
