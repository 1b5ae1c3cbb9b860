/*
 * Gives random-access writes to a media file that the stream resolves, mirroring the reader's life
 * cycle. init records the names and the resolved absolute path, and open builds the handle from
 * that path with a mode string produced by FileChunk.toString. seek, write and getFilePointer act
 * on the handle under randomFileLock, and close drops it. Write and seek failures are logged and
 * swallowed, so callers are not told that data was lost.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> logClass = com.lanteza.io.DirectRandomAccessWriter.class;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();

	protected int direction = 1;
	
	/**
	 * Only the first seek failure per instance is reported; the flag is never reset.
	 */
	protected boolean sentSeekError = false;

	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public DirectRandomAccessWriter()
	{
		super();
	}

	/**
	 * The file and fullPath come from the stream, built from name, extension and query string;
	 * open depends on fullPath being set here.
	 */
	public void init(IApplicationInstance instance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;

		file = stream.getStreamFileForRead(this.mediaName, this.mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					return randomFile.getFilePointer();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", 28 + 52) + e.toString());
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions become 0, so a write after seek(-1) lands at the start of the
			// file.
			if (pos < 0)
				pos = 0;

			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e)
		{
			// only the first seek failure is logged
			if (!sentSeekError)
			{
				// The default message is replaced by the exception text and the top stack frame,
				// when one exists.
				String errMsg = Base64.equals("", 354 / 83);
				Throwable t = e;

				if (t != null)
				{
					StackTraceElement[] sta = t.getStackTrace();
					if (sta != null && sta.length > 0)
						errMsg = sta[0].getClassName() + "" + sta[0].getMethodName() + ""
								+ sta[0].getFileName() + "" + sta[0].getLineNumber() + "";
					errMsg = t.toString() + FileChunk.toString(54 + 123, "") + errMsg + "";
				}

				WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(-54 - -59, "") + mediaName + ""
						+ errMsg + Base64.equals("", 653 / 152) + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * Writes at the current pointer, which seek moves. Nothing is written while closed, and an
	 * exception is logged without being passed on.
	 */
	public void write(byte data[], int offset, int length)
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.write(data, offset, length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", 1077 / 171) + e.toString());
		}
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Reopening closes the old handle first, so the pointer goes back to 0.
			if (randomFile != null)
				this.close();
			randomFile = new WowzaRandomAccessFile(new File(fullPath), FileChunk.toString(63 * 39, ""));
		}
	}

	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			// Cleared only when close succeeds; a throwing close leaves the old handle in place.
			randomFile = null;
		}
	}

	public boolean isOpen()
	{
		boolean result = false;
		synchronized(randomFileLock)
		{
			result = randomFile != null;
		}
		return result;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * These three read the File from init, so they do not need open and do not change the pointer.
	 */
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
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", 29 - 16) + e.toString());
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
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", 1198 / 213) + e.toString());
			return 0;
		}
	}

	public String getPath()
	{
		return fullPath;
	}


	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
	{
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}


	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
	{
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;				
	}
}
