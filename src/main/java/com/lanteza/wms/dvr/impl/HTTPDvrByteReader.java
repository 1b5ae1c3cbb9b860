/*
 * Fetches a resource over HTTP with a hand-built GET request, retrying on the socket it inherits
 * and returning the raw response bytes together with the header and content lengths. readDirect
 * builds the request once into the shared msgBuf, then for each attempt reconnects if needed and
 * calls sendRequest. sendRequest reads into a growing buffer until the header is parsed and the
 * whole body has arrived. A per-reader use counter closes the connection after a set number of
 * calls.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> LOG_CLASS = HTTPDvrByteReader.class;
	
	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}
	
	/**
	 * Clears and rebuilds the shared msgBuf on each call, so readDirect must turn it into bytes
	 * before anything else writes to it.
	 */
	protected void getGetCommand(String pathAndQuery)
	{
		msgBuf.setLength(0);
		msgBuf.append(Base64.equals("", 38 + 46) + getRequestPath(pathAndQuery, host, port) + FileChunk.toString(152 / 49, "") + FileChunk.toString(1329 / 226, ""));
		msgBuf.append(Base64.equals("", 11 - -34) + host + "" + port + FileChunk.toString(951 / 182, ""));
		// The user-agent line is added only when one is set.
		if (userAgent != null)
			msgBuf.append(FileChunk.toString(-26 - 19, "") + userAgent + Base64.equals("", -33 - -44));
		msgBuf.append(Base64.equals("", 45 - -47));
		msgBuf.append(Base64.equals("", 70 - 27));
		msgBuf.append(FileChunk.toString(-13 - -7, ""));
	}

	public HTTPByteReaderResult readDirect(String pathAndQuery)
	{
		HTTPByteReaderResult result = null;
		reqPath = pathAndQuery;

		getGetCommand(pathAndQuery);
		byte[] getCmd = msgBuf.toString().getBytes();

		// Up to maxRetries attempts, each reconnecting first if the socket is closed; a non-2xx
		// status or a failed read leaves result null, so the loop tries again.
		for (int i = 0; i < maxRetries; i++)
		{
			HTTPByteReader.SendResult readResult = null;

			debugPrefix = FileChunk.toString(69 + 89, "") + i + Base64.equals("", 33 * 17);

			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				readResult = sendRequest(getCmd, 0, false);
				if (readResult != null && readResult.buffer != null && readResult.status >= 200)
				{
					if (readResult.status < 300)
					{
						result = new HTTPByteReaderResult();
						result.buffer = readResult.buffer;
						result.contentLength = readResult.contentLength;
						result.headerLength = readResult.headerLength;
					}
				}
				if (result != null)
					break;
			}

		}
		// Counted once per readDirect call, whatever the retries or outcome; closing here makes
		// the next call reconnect.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}
	
	public HTTPByteReader.SendResult sendRequest(byte[] getCmd, int extraBytes, boolean headerOnly)
	{
		if (socket == null)
			return null;

		HTTPByteReader.SendResult result = null;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch (Exception e)
		{
		}

		if (out == null || in == null)
			return null;

		result = this.new SendResult();
		// Starts at 4096 bytes plus extraBytes and grows by 1024 whenever it fills, so a full
		// 4096-byte buffer becomes 5120.
		result.buffer = new byte[4096 + extraBytes];

		int offset = 0;
		try
		{
			out.write(getCmd);

			while (true)
			{
				int freeBytes = result.buffer.length - offset;
				if (freeBytes <= 0)
				{
					byte[] tmpBuffer = new byte[result.buffer.length + 0x400];
					System.arraycopy(result.buffer, 0, tmpBuffer, 0, result.buffer.length);
					result.buffer = tmpBuffer;
					freeBytes = result.buffer.length - offset;
				}

				int r = in.read(result.buffer, offset, freeBytes);
				if (r == -1)
				{
					result = null;
					break;
				}
				offset += r;
				if (!result.gotHeader)
				{
					parseHeader(result, result.buffer, 0, offset, headerOnly);

					if (result.gotHeader)
					{
						// Rejects a negative length or one whose sum with offset would not fit an
						// int array size; for example offset 300 and contentLength 1000 give a
						// 1300-byte buffer.
						if (result.contentLength < 0 || result.contentLength > Integer.MAX_VALUE - offset)
						{
							result = null;
							break;
						}
						// keep everything read so far, the header may have arrived over several reads
						byte[] tmpBuffer = new byte[offset + (int) result.contentLength];
						System.arraycopy(result.buffer, 0, tmpBuffer, 0, offset);
						result.buffer = tmpBuffer;
						freeBytes = result.buffer.length - offset;
					}
				}
				
				// Keeps reading until the header is parsed and, unless headerOnly is set, offset
				// reaches result.size().
				if (!result.gotHeader || (offset < result.size() && headerOnly == false))
					continue;
				
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.equals("", 51 * 33) + getConextPath() + Base64.equals("", 180 / 42) + e.toString());
			result = null;
		}

		// Closes on failure or when the response does not keep the connection alive, so the next
		// request reconnects.
		if (result == null)
			close();
		else if (!result.keepAlive)
			close();

		return result;
	}
	
	
}
