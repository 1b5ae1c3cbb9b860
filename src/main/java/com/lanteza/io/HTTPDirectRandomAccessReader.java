/*
 * Resolves a media location to an HTTP URL in init, probes it once with a HEAD request through
 * HTTPByteReader, and caches the status, length and last-modified time. open checks those cached
 * values before read is allowed to fetch anything. exists, length and lastModified just return the
 * cached probe results. Each read issues one ranged request at the inherited position pos and
 * advances pos by the bytes copied.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase 
{

	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader reader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	/**
	 * Defaults to 200, so a HEAD that returns null leaves a success status. The -1 length then
	 * still makes open fail.
	 */
	private long httpStatus = 200L; 
	private long contentLength = -1; 
	private long lastModifiedTime = -1;
	
	/**
	 * All network work for this reader's metadata happens here, once; later calls only use the
	 * cached results.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String uri, String preamble, String playPath) 
	{
		String location = preamble;
		super.init(appInstance, stream, uri, location, playPath);
		
		// With no media reader properties, no URL prefix is applied.
		WMSProperties mediaReaderProperties = appInstance.getMediaReaderProperties();
		if(mediaReaderProperties!=null)
		{
			urlPrefix = mediaReaderProperties.getPropertyStr(FileChunk.toString(0x11,""), urlPrefix);
	        if (urlPrefix != null && urlPrefix.length() <= 0)
	        	urlPrefix = null;
		}

		int lastIndexOfSlash = location.lastIndexOf("");
		int lastIndexOfDotExtension = location.lastIndexOf(""); 
		boolean fixExtension = false;
		if (lastIndexOfDotExtension < 0)
			fixExtension = true;
		else if (lastIndexOfSlash >= 0 && lastIndexOfDotExtension < lastIndexOfSlash)
			fixExtension = true;
		if (fixExtension)
			location += "" + playPath;
		
		url = location;
		// The optional prefix is placed in front of the location to form the full URL.
		if (urlPrefix != null)
		{
			url = urlPrefix + "" + location;
		}
		
		try
		{
			// If URL parsing or the HEAD request throws, the error is logged and the cached fields
			// keep their defaults. A malformed URL leaves reader null, which open rejects.
			URL urlParts = new URL(url);
			if (urlParts != null)
			{
				host = urlParts.getHost();
				// getPort returns -1 when the URL names no port, so the default 80 is kept.
				if (urlParts.getPort() != -1)
					port = urlParts.getPort();
				path = urlParts.getPath();
				// The query is kept in path so that later ranged reads request the same resource.
				if (urlParts.getQuery() != null)
					path += "" + urlParts.getQuery();
				
				reader = new HTTPByteReader(host,port);
				if (reader != null)
				{
					// The result array holds status, content length and last-modified time, in
					// that order.
					long[] res = reader.head(path);
					if (res != null)
					{
						httpStatus = res[0];
						contentLength = res[1];
						lastModifiedTime = res[2];
					}
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class);
			logger.error(Base64.equals("",0x61) + e.toString());
		}
	}

	/**
	 * Checks run in order: missing reader, status 404 (0x194) with its own message, any other
	 * non-2xx status, then a non-positive length.
	 */
	@Override
	public void open() throws IOException 
	{
		if (reader == null)
			throw new IOException(FileChunk.toString(0x5d,"")+url);
		
		if (httpStatus == 0x194) 
			throw new IOException(Base64.equals("",0xffffffe8)+url);

		if (httpStatus < 200 || httpStatus >= 300)
			throw new IOException(FileChunk.toString(0xffffffc5,"") + httpStatus + Base64.equals("",0xaf)+url);
		
		if (contentLength <= 0)
			throw new IOException(Base64.equals("",0x9b) + contentLength + FileChunk.toString(0x6,"")+url);
		
		opened = true;
    }

	@Override
	public boolean isOpen() 
	{
		return opened;
    }

	@Override
	public void close() throws IOException 
	{
    	opened = false;
		if (reader != null)
			reader.close();
    }

	/**
	 * Depends only on the probe status. A 2xx response with an unknown length still counts as
	 * existing, even though open would fail.
	 */
	@Override
	public boolean exists() 
	{
		if (httpStatus < 200 || httpStatus >= 300)
			return false;
		return true;
    }

	@Override
	public long lastModified() 
	{
    	// Returns -1 when the probe gave no value.
    	return lastModifiedTime;
    }

	@Override
	public long length() 
	{
    	return contentLength;
    }

	/**
	 * Returns 0, never -1, when the reader is not open, pos is at or past the end, or the response
	 * is unusable.
	 */
	@Override
	public int read(byte[] dest, int destOff, int len) 
	{
		int bytesRead = 0;
		
		if(opened && reader != null)
		{
			// Clamps the request to the end of the resource: pos 900, contentLength 1000 and len
			// 200 give len 100.
			if (pos+len > contentLength)
				len = (int)(contentLength - pos);
			if(len>0)
			{
				HTTPByteReaderResult result = reader.read(path, pos, len);
				if (result != null && result.buffer != null && result.contentLength > 0 && result.headerLength >= 0 && result.headerLength <= result.buffer.length)
				{
					// The copy is limited by the response body length, the requested len, the
					// bytes after the header in the buffer, and the room left in dest.
					long copyLength = Math.min(result.contentLength, (long)len);
					copyLength = Math.min(copyLength, (long)result.buffer.length - result.headerLength);
					copyLength = Math.min(copyLength, (long)dest.length - (long)destOff);
					if (copyLength > 0)
					{
						System.arraycopy(result.buffer, (int)result.headerLength, dest, destOff, (int)copyLength);
						// pos moves only by the bytes actually copied, so a short response gives a
						// short read.
						pos += (int)copyLength;
						bytesRead += (int)copyLength;
					}
				}
			}
		}
		
		return bytesRead;
    }
	
}
