/*
 * Gives random-access reads of a media file that the stream resolves. init finds the file and
 * records its absolute path, open creates the random-access handle from that path, and seek, read
 * and getFilePointer work on that handle until close drops it. Every use of the handle is guarded
 * by randomFileLock, so opening, closing, seeking and reading from different threads never overlap
 * on it. While no handle is open, reads return 0 and seeks do nothing. Failures in these calls are
 * logged and become zero results instead of exceptions.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	
	protected File file = null;
	/**
	 * A null handle means the reader is closed, and isOpen tests exactly this.
	 */
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();

	protected int direction = 1;
	
	/**
	 * Set after the first seek failure is logged and never cleared, so later seek failures on this
	 * instance are silent.
	 */
	protected boolean sentSeekError = false;

	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public DirectRandomAccessReader()
	{
		super();
	}

	/**
	 * Must run before open, exists, lastModified or length, which use file and fullPath. The
	 * stream resolves the file from name, extension and its query string, and basePath is only
	 * stored.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.equals("", 17 * 45) + e.toString());
		}
		// Reached both when closed and after a logged failure, so 0 alone cannot tell these apart
		// from a real start position.
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped, so seek(-5) moves to the start of the file.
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
				String errMsg = FileChunk.toString(1594 / 249, "");
				Throwable t = e;

				if (t != null)
				{
					// The message gets the exception text plus the top stack frame's class,
					// method, file and line, when a frame exists.
					StackTraceElement[] sta = t.getStackTrace();
					if (sta != null && sta.length > 0)
						errMsg = sta[0].getClassName() + "" + sta[0].getMethodName() + ""
								+ sta[0].getFileName() + "" + sta[0].getLineNumber() + "";
					errMsg = t.toString() + FileChunk.toString(72 + 72, "") + errMsg + "";
				}

				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.toString(54 - 9, "") + mediaName + ""
						+ errMsg + FileChunk.toString(83 - 73, "") + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * Takes a snapshot of the pointer and file length, then loops until the request is filled, a
	 * read returns nothing, or the snapshot end is reached. With length 1000, pointer 900 and a
	 * request of 200, the first read gives 100, 900+100 is not below 1000, and 100 is returned.
	 * End of file is returned as 0, never -1.
	 */
	public int read(byte data[], int offset, int length)
	{
		try
		{
			long filePointer = 0;
			long fileLength = 0;
			
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					filePointer = randomFile.getFilePointer();						
					fileLength = randomFile.length();
				}
			}

			// Also true when closed, because both values stay 0 if randomFile is null.
			if (fileLength <= 0)
				return 0;

			int readBytes = 0;
			int totalReadBytes = 0;
			int requestBytes = length;
				
			// keep reading until the request is filled or the end of the file is reached
			do
			{				
				readBytes = 0;

				// The lock is taken again for each chunk, so another thread may seek or close
				// between chunks; a close makes readBytes 0 and ends the loop.
				synchronized(randomFileLock)
				{
					if (randomFile != null)
						readBytes = randomFile.read(data, offset + totalReadBytes, requestBytes);
				}
					
				if (readBytes <= 0)
					break;
				
				totalReadBytes += readBytes;
				requestBytes -= readBytes;

			} while (requestBytes > 0 && ((filePointer + totalReadBytes) < fileLength));
			
			// Both counters get the bytes actually delivered, including partial or zero counts.
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(totalReadBytes);		
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(totalReadBytes);					

			return totalReadBytes;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.toString(28 - 53, "") + e.toString());
			return 0;
		}
	}

	/**
	 * Opening again closes the existing handle first, so the new handle starts at position 0.
	 */
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				this.close();
			randomFile = new WowzaRandomAccessFile(new File(fullPath),"");
		}
	}

	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			// If close throws, the field keeps the old handle and isOpen still reports true.
			if (randomFile != null)
				randomFile.close();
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
	 * exists, lastModified and length query the File from init rather than the open handle, so
	 * they work while closed.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.equals("", 80 + 87) + e.toString());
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.equals("", 17 * 9) + e.toString());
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
