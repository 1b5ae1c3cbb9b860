/*
 * Writes text to the file at basePath/mediaName. init builds the File from those parts, setAppend
 * picks append or truncate, and open creates a FileWriter using that choice, closing any earlier
 * writer. Every text write goes through fileLock and is dropped while closed. Write failures are
 * logged and printed instead of thrown, despite the throws clauses. Byte writes are accepted but
 * ignored.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> logClass = com.lanteza.io.DirectTextFileWriter.class;

	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	
	protected Object fileLock = new Object();			
	protected FileWriter fileWriter = null;
	/**
	 * false makes open truncate the file; the flag is read only when the FileWriter is created.
	 */
	protected boolean append = false;

	public DirectTextFileWriter()
	{
		super();
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}

	
	/**
	 * With append false, reopening truncates what was written before.
	 */
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null)
				this.close();
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	public void close() throws IOException
	{
		// Closing also flushes characters still buffered inside the FileWriter, so text may not
		// reach the file before this.
		synchronized(fileLock)
		{
			if (fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}


	public boolean isOpen()
	{
		boolean result = false;
		synchronized(fileLock)
		{
			result = fileWriter != null;
		}
		return result;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public boolean exists()
	{
		return file.exists();
	}

	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(54 - 19, "") + e.toString());
			return 0;
		}
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(727 / 113, "") + e.toString());
			return 0;
		}
	}

	public String getPath()
	{
		return fullPath;
	}

	public boolean isAppend()
	{
		return append;
	}

	/**
	 * Takes effect only at the next open.
	 */
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	/**
	 * A null array throws NullPointerException here, before the guarded write is reached.
	 */
	public void write(char[] cbuf) throws IOException
	{
		write(cbuf, 0, cbuf.length);
	}

	/**
	 * Nothing is written while closed. Exceptions are logged and printed, then swallowed.
	 */
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(cbuf, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(79 + 28, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A null string throws NullPointerException from length() before the guarded write.
	 */
	public void write(String str) throws IOException
	{
		write(str, 0, str.length());
	}

	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(str, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", 904 / 248) + e.toString());
			e.printStackTrace();
		}
	}

	public void write(byte[] data, int offset, int length)
	{
		// byte writes are ignored by this text writer
	}
}
