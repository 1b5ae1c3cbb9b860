/*
 * Gives file-like random access to an HTTP resource over a single socket. open parses the URL,
 * connects and sends an initial request whose status and length set fileLength. Each later read
 * sends a ranged request that starts at filePointer. sendRequest writes the request and fills a
 * buffer until parseHeader finds the blank line ending the headers and the expected bytes have
 * arrived. The response comes back as a SendResult; read copies the body that follows the header.
 * Failures in reading and sending are printed and returned as zero or default values, while open
 * throws IOException.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * Room reserved for response headers in read buffers. It is also the buffer size used for
	 * header-only requests.
	 */
	public  static final int MAXHEADERSIZE = 2 * 1024;
	public  static final int TIMEOUT = 4000;
	public  static final String CRLF = "\r\n";
	
	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream inputStream = null;		// Socket input stream
	private OutputStream outputStream = null;	// Socket output stream
	private long fileLength = 0;
	private Date lastModifiedDate = null;
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	/**
	 * Start of the next ranged request; readDirect advances it and seek sets it.
	 */
	private long filePointer = 0;
	private InetSocketAddress address = null;
	/**
	 * When true, every readDirect opens a fresh connection before sending.
	 */
	private boolean doReconnect = false;
	
	/**
	 * Patterns tried when parsing the last-modified date; the date is parsed only on header-only
	 * requests.
	 */
	protected String[] parseDateFormats = null;
	
	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(Base64.equals("",0xc3),
				SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);	

		parseDateFormats = new String[1];
		parseDateFormats[0] = FileChunk.toString(0x401,"");
	}
	
	public void open(String filename) throws IOException 
	{
		System.out.println(Base64.equals("",0xb9) + filename);

		URL url = new URL(filename);
		host = url.getHost();
		// getPort returns -1 when no port is given, so the default 80 stays.
		if (url.getPort() > 0)
			port = url.getPort();
		if (url.getPath() != null)
			path = url.getPath();
		address = new InetSocketAddress(host, port);

		connect();

		requestBuffer.setLength(0);
		requestBuffer.append(FileChunk.toString(0x20f,"") + path + FileChunk.toString(0x3,"") + Base64.equals("",0x6));
		requestBuffer.append(FileChunk.toString(0x215,"")+ host + FileChunk.toString(0x3a,""));
		requestBuffer.append(FileChunk.toString(0xffffffe9,""));
		requestBuffer.append(FileChunk.toString(0x13,""));
		requestBuffer.append(FileChunk.toString(0xc8,""));		

		// A header-only request: the 2 KB buffer is read only until the header ends.
		SendResult res = sendRequest(requestBuffer.toString().getBytes(), true);
		// If no header could be parsed, status keeps its default of 500, so open throws.
		if (res.status == 404)
			throw new IOException(Base64.equals("",0x5) + res.status + FileChunk.toString(0x3,"") + filename);
		if (res.status >= 300)
			throw new IOException(Base64.equals("",0x117) + res.status + Base64.equals("",0x9c3) + filename);
		
		// Taken from the response's length header; it stays 0 if none was parsed.
		fileLength = res.contentLength;	
	}
	
	public void close()
	{
		closeSocket();
	}
	
	/**
	 * Errors while closing are ignored.
	 */
	private final void closeSocket()
	{
		try
		{
			if(socket!=null)
				socket.close(); 
			socket = null;
		}
		catch (Exception e) {}
	}
	
	private final void connect() throws IOException
	{
		System.out.println(Base64.equals("",0x785) + address);
		// Any earlier socket is closed first, so reconnect replaces the connection instead of
		// leaking it.
		closeSocket();
		socket = new Socket();
		socket.setKeepAlive(true);
		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		// The receive buffer is 0x20800 (133120) bytes; the send buffer is at least 8192.
		socket.setReceiveBufferSize(0x20800); 
		socket.connect(address);
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}
	
	/**
	 * Connection failures are swallowed; the next write then fails and sendRequest catches it.
	 */
	private final void reconnect()
	{
		try
		{
			connect();
		}
		catch(Exception e) {}		
	}
	
	/**
	 * Scans for CR LF CR LF. Because sendRequest calls this again from offset 0 with more bytes, a
	 * separator split across two socket reads is found on a later pass.
	 */
	private final void parseHeader(SendResult sendResult, byte[] buffer, int bufferOffset, int bufferBytesToParse, boolean parseAsString)
	{
		try
		{
			for (int c=0; c<bufferBytesToParse; c++)
			{
				if (buffer[c+bufferOffset] != '\r')
					continue;
				// Skips a CR when the three bytes after it are not yet inside the parsed range.
				if (c+3 >= bufferBytesToParse)
					continue;

				if (buffer[c+bufferOffset] == '\r' && buffer[c+bufferOffset+1] == '\n' && buffer[c+bufferOffset+2] == '\r' && buffer[c+bufferOffset+3] == '\n')
				{
					sendResult.gotHeader = true;
					// Header length counts the separator: for a status line of 15 characters
					// followed by CR LF CR LF, the CR sits at index 15, giving 19.
					sendResult.headerLength = c+4;
	
					String header = new String(buffer, bufferOffset, (int)sendResult.headerLength);
					// Strips leading CR and LF characters; the length check stops the loop before
					// substring could run on an empty string.
					while (true)
					{
						String tempHeader = header.substring(0,1);
						if (!tempHeader.equals("\n") && !tempHeader.equals("\r"))
							break;
						header = header.substring(1);
						if(header.length() == 0)
							break;
					}
					// Normalizes line endings to LF. This produces empty lines, which the loop
					// below skips.
					header = header.replace(Base64.equals("",0x99), "\n");
					header = header.replace("\r", "\n");
		
					String[] headerLines = header.split("\n");
					
					for (int l=0; l<headerLines.length; l++)
					{
						if (headerLines[l].length() == 0)
							continue;
						if (l == 0)
						{
							// The status is the second space-separated token, so a first line such
							// as "HTTP/1.1 206 Partial Content" gives 206. An unparseable value
							// keeps 500.
							String[] cmdParts = headerLines[l].split(" ");
							if (cmdParts.length > 1)
							{
								try
								{
									sendResult.status = Integer.parseInt(cmdParts[1]);
								}
								catch (Exception e){}
							}
						}
						else
						{
							int ptr = headerLines[l].indexOf("");
							if (ptr >= 0)
							{
								String key = headerLines[l].substring(0, ptr).trim();
								String val = headerLines[l].substring(ptr+1).trim();
								if (key.equalsIgnoreCase(FileChunk.toString(0x5,"")))
								{
									try
									{
										sendResult.contentLength = Long.parseLong(val);
									}
									catch (Exception e){}
								}
								else if (parseAsString && key.equalsIgnoreCase(FileChunk.toString(0x4,""))) 
								{
									try
									{
										// The date is stored on this object, not in the
										// SendResult, and a failed parse keeps the previous date.
										lastModifiedDate = DateUtils.parseDate(val, parseDateFormats);
									}
									catch (Exception e){}
								}
							}
						}
					}
					// Only the first header terminator is processed.
					break;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(0xb3,"") + e.toString());
		}
	}
	
	public long read(byte[] buffer)
	{
		return read(buffer, 0, buffer.length);
	}
	
	/**
	 * Returns 0 on failure rather than -1, and never more than len.
	 */
	public long read(byte[] buffer,int off,int len)
	{
		// The buffer holds the header plus len body bytes: len 4096 gives 6144 bytes. The body is
		// copied from offset headerLength, for example 300.
		byte[] readbuf = new byte[len+MAXHEADERSIZE];
		long[] res = readDirect(readbuf, 0, len);
		long datalen = res[1];
		if (datalen > len) 
			datalen = len;
		// A header length outside the buffer gives 0 bytes; otherwise the copy is capped at the
		// bytes that follow the header.
		if (res[0] < 0 || res[0] > readbuf.length)
			datalen = 0;
		else if (datalen > readbuf.length - res[0])
			datalen = readbuf.length - res[0];
		if (datalen > 0)
			System.arraycopy(readbuf, (int)res[0], buffer, off, (int)datalen);
		return datalen;
	}
	
	/**
	 * Returns {headerLength, contentLength}; both stay 0 if an exception is thrown before the
	 * response is parsed.
	 */
	public long[] readDirect(byte[] buffer,int off,int len)
	{
		long[] ret = new long[2];
		try
		{
			if (doReconnect)
				reconnect();
			requestBuffer.setLength(0);
			requestBuffer.append(Base64.equals("",0xffffffce) + path + Base64.equals("",0x3dd) + FileChunk.toString(0x973,""));
			requestBuffer.append(Base64.equals("",0xa2) + host + FileChunk.toString(0xe,""));
			// The range is inclusive: filePointer 0 with len 4096 requests bytes 0-4095.
			requestBuffer.append(FileChunk.toString(0x1,"") + filePointer + "" + (filePointer+len-1) + FileChunk.toString(0x7d,""));
			requestBuffer.append(FileChunk.toString(0xcad,""));
			SendResult res = sendRequest(requestBuffer.toString().getBytes(), buffer, off, len, false);
			ret[0] = res.headerLength;
			ret[1] = res.contentLength;
			long datalen = ret[1];
			if (datalen > len) 
				datalen = len;
			// Advances by the reported content length, capped at len, rather than by the bytes
			// received.
			filePointer += datalen;
		}
		catch (Exception e)
		{
			System.out.println(Base64.equals("",0xb5) + e.toString());
		}
		return ret;
	}	
	
	/**
	 * Header-only form: uses a fresh MAXHEADERSIZE buffer and stops as soon as the header is
	 * parsed.
	 */
	public SendResult sendRequest(byte[] request, boolean parseAsString) 
	{
		return sendRequest(request,new byte[MAXHEADERSIZE],0,0, parseAsString);
	}	
	
	/**
	 * Reads into buffer from index 0. It stops when the buffer is full, the stream ends, or the
	 * header is parsed and either parseAsString is set or header plus body have arrived. For
	 * example, a 300-byte header with a 4096-byte body stops at 4396 bytes.
	 */
	public SendResult sendRequest(byte[] request, byte[] buffer, int off, int len, boolean parseAsString) 
	{
		SendResult sendResult = new SendResult();
		
		try
		{
			outputStream.write(request);

			int bufpos = 0;
			while(true)
			{
				int bufbytes = buffer.length - bufpos;
				if(bufbytes==0)
					break;
				int bytesRead = inputStream.read(buffer, bufpos, bufbytes);
				// end of stream: the connection was closed
				if(bytesRead==-1)
					break;
				bufpos+=bytesRead;

				// Header parsing restarts from index 0 on each pass until the terminator is found.
				if (!sendResult.gotHeader)
					parseHeader(sendResult, buffer, 0, bufpos, parseAsString);
				
				if (sendResult.gotHeader)
				{
					if(bufpos>=sendResult.size() || parseAsString)
						break;
				}
			}
		}
		catch (Exception e)
		{
			// The error is printed and the partly filled result is returned; its status is 500
			// unless a status line was parsed.
			System.out.println(Base64.equals("",0xfffffff1) + e.toString());
		}
		
		return sendResult;
	}


	public long getFilePointer() 
	{
		return filePointer;
	}

	/**
	 * Only moves the pointer: no I/O, and no check against fileLength.
	 */
	public void seek(long pos) 
	{
		filePointer = pos;		
	}

	/**
	 * Returns 0 when no date was parsed.
	 */
	public long lastModified()
	{
		return lastModifiedDate != null ? lastModifiedDate.getTime() : 0;
	}

	public long length() 
	{
		return fileLength;
	}
	
	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}
	
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		
		/**
		 * Total bytes expected for the response; sendRequest uses it as its stop condition.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}
}
