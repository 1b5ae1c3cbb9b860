/*
 * Fetches byte ranges and header values from an HTTP server over one raw socket, which connects to
 * the proxy address if one is set and to the target otherwise. head and read/readDirect build
 * request text into the shared msgBuf, then call sendRequest up to maxRetries times, reconnecting
 * whenever the socket has been closed. sendRequest writes the request and reads into a growing
 * buffer, calling parseHeader until the header block ends, then keeps reading until header plus
 * content length has arrived. Each request overwrites the instance fields socket, msgBuf, reqPath
 * and debugPrefix, and the uses counter drops the connection after maxUsesBeforeReconnect
 * requests.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;

	/**
	 * Extra room reserved in the receive buffer beyond the requested content size to hold the
	 * response header; if it runs out, sendRequest grows the buffer by BUFFERINCSIZE bytes at a
	 * time.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;

	/**
	 * Milliseconds, used by default both as the socket read timeout and as the connect timeout.
	 */
	public static final int TIMEOUT = 6000;

	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	public static final String CRLF = "\r\n";

	/**
	 * Positions in the array returned by head.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;

	/**
	 * host and port go into the request text; proxyHost and proxyPort are where connect actually
	 * opens the socket.
	 */
	protected String host = null;
	protected int port = 80;
	/**
	 * Last requested path, read only by getConextPath to build log messages.
	 */
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Reused by every request: the command builders clear and refill it, and the caller turns it
	 * into bytes before building the next request.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Requests made on the current connection, counted by head and readDirect whether they succeed
	 * or not.
	 */
	protected int uses = 0;
	
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;

	/**
	 * When non-null, parseHeader appends each header line, prefixed by debugPrefix; readDirect
	 * prints the list if it fails and then sets it to null.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;

	/**
	 * When true, getRequestPath puts host and port in front of the path in the request line.
	 */
	protected boolean requestFullURL = false;
	
	/**
	 * Patterns handed to DateUtils.parseDate for the last-modified header value.
	 */
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;
	
	/**
	 * What has been learned about one response while it is being read. status starts at 500, so a
	 * reply whose status line cannot be parsed is rejected by readDirect's 2xx check.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte buffer[] = null;
		public boolean keepAlive = true;
		public long contentRangeStart = 0;		// HTTP/1.1
		public long contentRangeStop = 0;		// HTTP/1.1

		public SendResult()
		{
		}

		/**
		 * Total bytes expected for a full reply, e.g. a 200-byte header plus 1000 bytes of content
		 * gives 1200; sendRequest stops reading once it has that many.
		 */
		public long size()
		{
			return (contentLength + headerLength);
		}
	}
	
	/**
	 * The proxy address defaults to the target, so without setProxyAddress the socket connects
	 * directly to host and port.
	 */
	public HTTPByteReader(String requestHost, int requestPort)
	{
		host = requestHost;
		port = requestPort;
		proxyHost = host;
		proxyPort = port;

		dateFormat = FastDateFormat.getInstance(Base64.equals("", 300 / 98), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.equals("", 13 * 49);
	}

	/**
	 * Used only by the next connect; an already open socket stays connected to the old address.
	 */
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}
	
	/**
	 * Errors on close are ignored, and socket is always set to null, so isOpen turns false and the
	 * next request reconnects.
	 */
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch(Exception exc)
		{
		}
		socket = null;
	}

	/**
	 * Options are set before connecting so the buffer sizes and read timeout apply to this
	 * connection. A failure throws nothing and leaves socket null; callers check isOpen.
	 */
	public void connect()
	{
		if (socket != null)
			close();
        try
        {
    		socket = new Socket();
    		socket.setKeepAlive(true);
    		socket.setSendBufferSize(sendBufferSize);
    		socket.setReceiveBufferSize(receiveBufferSize);
    		socket.setSoTimeout(readTimeout);
    		socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
        }
        catch(Exception exc)
        {
        	close();
        }
	}
	
	protected void reconnect()
	{
		connect();
	}

	public boolean isOpen()
	{
		return (socket != null);
	}

	/**
	 * Looks for the first blank-line terminator in the bytes read so far. sendRequest calls it
	 * after every read with the growing total, rescanning from the start until gotHeader is set;
	 * headerLength is the terminator index plus 4, e.g. a terminator at i=120 gives 124.
	 */
	protected void parseHeader(SendResult result, byte[] buffer, int offset, int bytesRead, boolean getHeadOnly)
	{
		try
		{
	        for(int i=0; i<bytesRead; i++)
	        {
	        	if (buffer[offset+i] == '\r')
				{
					// The i+3 bound keeps the four-byte look-ahead inside the bytes read; a
					// terminator split across reads is found on a later call, once more bytes have
					// arrived.
					if (((i+3) < bytesRead) && (buffer[offset+i] == '\r' && buffer[offset+i+1] == '\n') && (buffer[offset+i+2] == '\r' && buffer[offset+i+3] == '\n'))
					{
						result.gotHeader = true;
						result.headerLength = i + 4;
						
						String headStr = new String(buffer, offset, (int)result.headerLength);
						// Strips leading CR and LF bytes so the first remaining line is the status
						// line.
						do
						{
							String c = headStr.substring(0,1);
							if (c.equals("\n") || c.equals("\r"))
								headStr = headStr.substring(1);
							else
								break;
						}
						while(headStr.length() != 0);
						
						headStr = headStr.replace(FileChunk.toString(49 * 11, ""), "\n");		// should we do this?
						headStr = headStr.replace("\r", "\n");
						
				        // After line breaks are normalized to \n, an empty string can appear
				        // between two breaks; such lines are skipped below.
				        String[] headerLines = headStr.split("\n");
				        for(int j=0; j<headerLines.length; j++)
				        {
				        	if (headerLines[j].length() == 0)
				        		continue;
			        							        	
				            if (debugInfo != null)
				            {
				            	String dbgTxt = debugPrefix + headerLines[j];
				            	debugInfo.add(dbgTxt);
				            }
				            
				            if (j == 0)	// should be the HTTP response line; ex: HTTP/1.0 200 OK
				            {
				                // The second space-separated token is the status code, e.g.
				                // "HTTP/1.1 206 Partial Content" gives 206; if it is missing or
				                // not a number, status stays 500.
				                String[] resp = headerLines[j].split(" ");
				                if (resp.length > 1)
				                {
				                	try
				                	{
				                		result.status = Integer.parseInt(resp[1]);
				                	}
				                	catch(Exception exc)
				                	{
				                	}
				                }
				            }
				            else
				            {
				            	int idx = headerLines[j].indexOf("");
				            	if (idx >= 0)
				            	{
						            // The field name is matched case-insensitively against three
						            // names; a value that cannot be parsed leaves that result
						            // field at its default.
						            String fieldName = headerLines[j].substring(0, idx).trim();
						            String fieldValue = headerLines[j].substring(idx+1).trim();
						            
									if (fieldName.equalsIgnoreCase(FileChunk.toString(-19 - -38, "")))
									{
										try
										{
											result.contentLength = Long.parseLong(fieldValue);
										}
										catch(Exception exc)
										{
										}
									}
				            		else if (fieldName.equalsIgnoreCase(Base64.equals("", -7 - 9)))
									{
										try
										{
											result.lastModified = DateUtils.parseDate(fieldValue, parseDateFormats);
										}
										catch(Exception exc)
										{
										}
									}
				            		else if (fieldName.equalsIgnoreCase(FileChunk.toString(13 + 114, "")))
									{
										fieldValue = fieldValue.trim();
										if (fieldValue.startsWith(Base64.equals("", 66 + 88)))
											fieldValue = fieldValue.substring(Base64.equals("", 53 * 57).length());
										// Drops an optional prefix and anything after a separator,
										// then splits the rest into start and stop. If the stop
										// part is missing, the exception is caught, so start may
										// be set while stop stays 0.
										fieldValue = fieldValue.split(FileChunk.toString(547 / 98, ""))[0];
										String[] range = fieldValue.split(FileChunk.toString(16 - -18, ""));
										try
										{
											result.contentRangeStart = Long.parseLong(range[0]);
											result.contentRangeStop = Long.parseLong(range[1]);
										}
										catch(Exception exc)
										{
										}
									}
				                }
				            }
				        }
						
						// Stops at the first terminator so body bytes are never read as header
						// lines.
						break;
					}
				}
	        }
		}
		catch(Exception exc)
		{
			// Any failure while parsing is logged with the request context; fields already set on
			// result are kept.
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", -40 - 1) + getConextPath() + FileChunk.toString(48 - 47, "") + exc.toString());
		}

	}
	
	/**
	 * Records the path and delegates to readDirect.
	 */
	public HTTPByteReaderResult read(String urlPathname, long offset, int size)
	{
		reqPath = urlPathname;
		return readDirect(urlPathname, offset, size);
	}
		
    protected String getRequestPath(String pathname, String host, int port)
    {
        if (requestFullURL)
            pathname = FileChunk.toString(31 * 15, "") + host + "" + port + (pathname.startsWith("") ? pathname : "" + pathname);
        return pathname;
    }

    /**
     * Used only in log messages; it is built from host, port and the last requested path.
     */
    protected String getConextPath()
    {
    	String pathname = "";
    	if (reqPath != null)
    	{
    		pathname = reqPath;
    	}
        return FileChunk.toString(3 + 109, "") + host + "" + port + (pathname.startsWith("") ? pathname : "" + pathname);
    }

    /**
     * Fills msgBuf with a request line, a host line, an optional user-agent line when userAgent is
     * set, and fixed closing lines.
     */
    protected void getHeadCommand(String pathname)
	{
		msgBuf.setLength(0);
		msgBuf.append(Base64.equals("", -31 - -63) + getRequestPath(pathname, host, port) + FileChunk.toString(15 * 29, "") + Base64.equals("", 641 / 100));
		msgBuf.append(Base64.equals("", 410 / 110) + host + "" + port + FileChunk.toString(51 * 53, ""));
		if (userAgent != null)
			msgBuf.append(Base64.equals("", 55 * 39) + userAgent + FileChunk.toString(241 / 60, ""));
		msgBuf.append(FileChunk.toString(-19 - 52, ""));
		msgBuf.append(Base64.equals("", 125 + 96));
		msgBuf.append(FileChunk.toString(-56 - 49, ""));
	}
	
	/**
	 * Returns status, content length and last-modified time in milliseconds (0 if absent), or null
	 * if every attempt fails.
	 */
	public long[] head(String urlPathname)
	{
		long headVals[] = null;
		reqPath = urlPathname;
		
		getHeadCommand(urlPathname);
		
		byte byteBuf[] = msgBuf.toString().getBytes();
		
		// sendRequest closes the socket when an attempt fails, so each retry opens a new
		// connection.
		for(int i=0; i<maxRetries; i++)
		{
			if (!isOpen())
				reconnect();
			
			if (isOpen())
			{
				SendResult sendResult = sendRequest(byteBuf, true);
				if (sendResult != null)
				{
					headVals = new long[HEADINDEX_SIZE];
					headVals[HEADINDEX_STATUS] = (long)sendResult.status;
					headVals[HEADINDEX_CONTENTLENGTH] = sendResult.contentLength;
					headVals[HEADINDEX_LASTMODIFIED] = ((sendResult.lastModified)!=null?sendResult.lastModified.getTime():0);
					break;
				}
			}
		}
		
		// Once the counter reaches the limit it is reset and the socket closed, forcing a fresh
		// connection on the next request.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
	
		return headVals;
	}
	
	protected void getGetCommand(String pathname, long position, int size)
	{
		long start = position;
		// stop is inclusive: position 1000 and size 500 give bytes 1000 to 1499.
		long stop = position + (long)size - (long)1;
	
		msgBuf.setLength(0);
		msgBuf.append(FileChunk.toString(509 / 155, "") + getRequestPath(pathname, host, port) + FileChunk.toString(52 + 119, "") + Base64.equals("", 115 + 89));
		msgBuf.append(Base64.equals("", 63 - 3) + host + "" + port + FileChunk.toString(9 * 57, ""));
		if (userAgent != null)
			msgBuf.append(Base64.equals("", -75 + 122) + userAgent + Base64.equals("", 11 * 47));
		msgBuf.append(FileChunk.toString(841 / 153, "") + start + "" + stop + Base64.equals("", 648 / 212));
		msgBuf.append(FileChunk.toString(19 * 15, ""));
		msgBuf.append(Base64.equals("", 49 * 63));
		msgBuf.append(Base64.equals("", 1472 / 221));
	}

	/**
	 * Succeeds only for a 2xx status, a content length equal to size and a content range matching
	 * start and stop; any mismatch is logged and retried. The returned buffer still begins with
	 * the header, so content starts at headerLength.
	 */
	public HTTPByteReaderResult readDirect(String urlPathname, long position, int size)
	{
		HTTPByteReaderResult byteReaderResult = null;
		
		reqPath = urlPathname;
		
		long start = position;
		long stop = position + (long)size - (long)1;

		getGetCommand(urlPathname, position, size);
		
		byte byteBuf[] = msgBuf.toString().getBytes();
		
		for(int i=0; i<maxRetries; i++)
		{
			// The attempt number goes into each collected header line so the debug dump shows
			// which try produced it.
			debugPrefix = FileChunk.toString(710 / 120, "") + i + Base64.equals("", 502 / 73);
			if (!isOpen())
				reconnect();
			
			if (isOpen())
			{
				SendResult sendResult = sendRequest(byteBuf, size, false);
				if (sendResult != null && sendResult.buffer != null && (sendResult.status >= 200 && sendResult.status < 300)  && (sendResult.contentLength == size))
				{
					if (sendResult.contentRangeStart != start)
						WMSLoggerFactory.getLogger(logClass).debug(Base64.equals("", 312 / 89) + sendResult.contentRangeStart + "" + start);
					else if (sendResult.contentRangeStop != stop)
						WMSLoggerFactory.getLogger(logClass).debug(FileChunk.toString(29 * 23, "") + sendResult.contentRangeStop + "" + stop);
					else
					{
						byteReaderResult = new HTTPByteReaderResult();
						byteReaderResult.buffer = sendResult.buffer;
						byteReaderResult.contentLength = sendResult.contentLength;
						byteReaderResult.headerLength = sendResult.headerLength;
					}
				}

				if (byteReaderResult != null)
					break;
			}
		}
		
		// debugInfo is cleared whether or not the read succeeded, so any lines printed belong to
		// this call only.
		if (byteReaderResult == null)
			dumpDebug();
		debugInfo = null;
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		
		return byteReaderResult;
	}
	
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		for(String s : debugInfo)
		{
			System.out.println(s);
		}
	}
	
	/**
	 * With size 0 the initial buffer holds just MAXHEADERSIZE bytes, which suits a reply that is
	 * read only up to the end of its header.
	 */
	public SendResult sendRequest(byte[] msg, boolean getHeadOnly)
	{
		return sendRequest(msg, 0, getHeadOnly);
	}
	
	/**
	 * Returns null if there is no socket, the streams cannot be obtained, the stream ends early,
	 * or any exception occurs, including a read timeout; on null the socket is closed.
	 */
	public SendResult sendRequest(byte[] msg, int size, boolean getHeadOnly)
	{
		if (socket == null)
			return null;
		
		OutputStream outStream = null;
		InputStream inStream = null;
		
		try
		{
			outStream = socket.getOutputStream();
			inStream = socket.getInputStream();
		}
		catch(Exception e)
		{
			return null;
		}
		if (outStream == null || inStream == null)
			return null;
		
		
		SendResult sendResult = new SendResult();
		// Sized so a header of up to 4096 bytes plus the full content fits without growing, e.g.
		// size 65536 gives 69632 bytes.
		sendResult.buffer = new byte[size + HTTPByteReader.MAXHEADERSIZE];

		try
		{
	        outStream.write(msg);
	        int totalRead = 0;
	
	        while(true)
	        {
	        	int avail = sendResult.buffer.length - totalRead;
	        	// Buffer full: copy it into one BUFFERINCSIZE bytes larger and keep reading.
	        	if (avail <= 0)
	        	{
	        		byte[] newBuf = new byte[sendResult.buffer.length + HTTPByteReader.BUFFERINCSIZE];
	        		System.arraycopy(sendResult.buffer, 0, newBuf, 0, sendResult.buffer.length);
	            	sendResult.buffer = newBuf;
	        		avail = sendResult.buffer.length - totalRead;
	        	}
	        	
	    		int bytesRead = inStream.read(sendResult.buffer, totalRead, avail);
	            // End of stream before the reply is complete makes the whole result null, even if
	            // the header was already parsed.
	            if (bytesRead == -1)
	            {
	            	sendResult = null;
	                break;
	            }
	            
	            totalRead += bytesRead;
	            if (!sendResult.gotHeader)
	            	parseHeader(sendResult, sendResult.buffer, 0, totalRead, getHeadOnly);
	            if (sendResult.gotHeader)
	            {
	                // Without a content length field, contentLength stays 0, so reading stops
	                // right after the header.
	                if (totalRead >= sendResult.size() || getHeadOnly)
	                    break;
	            }
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(-3 + 39, "") + getConextPath() + FileChunk.toString(72 - 40, "") + e.toString());
			sendResult = null;
		}
		
		if (sendResult == null)
			close();
		else if (!sendResult.keepAlive)
			close();
		
		return sendResult;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * Values of 1 or less close the connection after every request, since uses is at least 1 after
	 * being incremented.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * Zero or less means no attempt is made, so head and readDirect return null.
	 */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}
	
	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * Like the other timeout and buffer settings, this takes effect only at the next connect.
	 */
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}
	
	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * When null, the request carries no user-agent line.
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	
}
