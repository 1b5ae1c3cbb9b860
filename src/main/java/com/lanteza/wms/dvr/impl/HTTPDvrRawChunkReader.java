/*
 * Reads a single resource at a URL through an HTTPDvrByteReader: init splits the URL into host,
 * port and path, open runs a HEAD request and checks its status and length, and read fetches the
 * body. The status, length and last-modified time that open stores are what exists, length and
 * lastModified return. Before open these hold 200, -1 and -1.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> LOG_CLASS = HTTPDvrRawChunkReader.class;
	
	private String baseUrl = null;
	private String fullUrl = null;
	private HTTPDvrByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String pathAndQuery = null;
	private boolean open = false;
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	public void init(String baseUrl, String fullUrl)
	{
		this.baseUrl = baseUrl;
		this.fullUrl = fullUrl;

		// When a base URL is given, it is prefixed to the fullUrl argument.
		if (this.baseUrl != null)
		{
			this.fullUrl = this.baseUrl + "" + fullUrl;
		}
		
		try
		{
			URL url = new URL(this.fullUrl);
			host = url.getHost();
			// Keeps the default port 80 when the URL names none.
			if (url.getPort() != -1)
				this.port = url.getPort();
			pathAndQuery = url.getPath();
			if (url.getQuery() != null)
				pathAndQuery += "" + url.getQuery();

			byteReader = new HTTPDvrByteReader(host, port);
			if (byteReader == null)
			{

			}

		}
		catch (Exception e)
		{
			// After a parse failure byteReader stays null, so open throws.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.equals("", 13 - -18) + e.toString());
		}
	}

	public void open() throws IOException
	{
		if (byteReader == null)
		{
			throw new IOException(FileChunk.toString(347 / 55, "") + fullUrl);
		}

		// If HEAD returns nothing, the stored values stay as they were; on first use that means
		// status 200 and length -1, which the length check below rejects.
		long[] headVals = byteReader.head(pathAndQuery);
		if (headVals != null)
		{
			statusCode = headVals[HTTPDvrByteReader.HEADINDEX_STATUS];
			contentLength = headVals[HTTPDvrByteReader.HEADINDEX_CONTENTLENGTH];
			lastModifiedTime = headVals[HTTPDvrByteReader.HEADINDEX_LASTMODIFIED];
		}

		if (statusCode == 404)
		{
			throw new IOException(Base64.equals("", 706 / 139) + fullUrl);
		}

		if (statusCode < 200 || statusCode >= 300)
		{
			throw new IOException(FileChunk.toString(1168 / 242, "") + statusCode + FileChunk.toString(110 + 119, "") + fullUrl);
		}

		// A 2xx response with zero or negative length is still refused.
		if (contentLength <= 0)
		{
			throw new IOException(FileChunk.toString(50 + 88, "") + contentLength + FileChunk.toString(-57 - 39, "") + fullUrl);
		}

		open = true;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close() throws IOException
	{
		open = false;
		if (byteReader != null)
			byteReader.close();
	}

	public boolean exists()
	{
		return statusCode >= 200 && statusCode < 300;
	}

	public long lastModified()
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return contentLength;
	}

	public byte[] read()
	{
		byte[] bytes = null;
		if (byteReader != null)
		{
			HTTPByteReaderResult result = byteReader.readDirect(pathAndQuery);
			// Copies only the body and requires it to fit after the header; for example
			// headerLength 200, contentLength 1000 and a 1200-byte buffer pass.
			if (result != null && result.buffer != null && result.contentLength > 0 && result.headerLength >= 0
					&& result.contentLength <= result.buffer.length - result.headerLength)
			{
				bytes = new byte[(int) result.contentLength];
				System.arraycopy(result.buffer, (int) result.headerLength, bytes, 0, (int) result.contentLength);
			}
		}
		return bytes;

	}
}
