/*
 * Splits one RTSP request out of raw bytes. quickParseHeader finds where the header ends and reads
 * Content-Length, fullParseHeader turns the header lines into a case-insensitive map, and the
 * constructor takes the method, URL and body from them. Accessors then read CSeq, Session and the
 * track name on demand, and setSessionId stores a new id both here and on the connection's session
 * info.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

// One RTSP request (RFC 2326) cut out of the bytes the host port's codec hands on:
// request line, header lines up to the blank line, then Content-Length bytes of body.
public class RTSPRequestMessage
{
	// method numbers as RTSPRequestAdapter switches on them (0: unknown)
	private static final String[] METHOD_NAMES = {null, "DESCRIBE", "ANNOUNCE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY", "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN"};

	private RtmpRequestMessage message = null;
	private String methodStr = null;
	private int method = 0;
	private String url = null;
	private Map<String, String> headers = null;
	private byte[] body = null;
	private String text = null;
	private String sessionId = null;
	private boolean defer = false;
	private boolean lastDefer = false;

	public RTSPRequestMessage(RtmpRequestMessage message, byte[] buffer, int offset, int len)
	{
		this.message = message;

		int[] lens = quickParseHeader(buffer, offset, len);
		// An incomplete header is treated as the whole buffer, which leaves no body.
		int headerLen = lens == null ? len : lens[0];
		this.headers = fullParseHeader(buffer, offset, headerLen);
		this.text = toText(buffer, offset, headerLen);

		int lineEnd = this.text.indexOf('\n');
		String requestLine = (lineEnd < 0 ? this.text : this.text.substring(0, lineEnd)).trim();
		String[] parts = requestLine.split("\\s+");
		if (parts.length > 0 && parts[0].length() > 0)
			this.methodStr = parts[0];
		if (parts.length > 1)
			this.url = parts[1];

		if (this.methodStr != null)
		{
			// Starts at 1 to skip the null entry; matching ignores case, so "play" also gives 6.
			for (int i = 1; i < METHOD_NAMES.length; i++)
			{
				if (METHOD_NAMES[i].equalsIgnoreCase(this.methodStr))
				{
					this.method = i;
					break;
				}
			}
		}

		if (lens != null && lens[1] > 0)
		{
			// The body is cut to the bytes actually present: a Content-Length of 200 with 150
			// bytes after the header yields a 150-byte body.
			int bodyLen = Math.min(lens[1], len - headerLen);
			if (bodyLen > 0)
			{
				this.body = new byte[bodyLen];
				System.arraycopy(buffer, offset + headerLen, this.body, 0, bodyLen);
			}
		}
	}

	private static String toText(byte[] buffer, int offset, int len)
	{
		try
		{
			return new String(buffer, offset, len, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(buffer, offset, len);
		}
	}

	// returns {header length including the blank line, Content-Length} or null while the header is incomplete
	public static int[] quickParseHeader(byte[] buffer, int offset, int len)
	{
		// end is clamped to the array, so a len past the array's end reads no further.
		int end = offset + Math.min(len, buffer.length - offset);
		int headerEnd = -1;
		for (int i = offset; i < end; i++)
		{
			if (buffer[i] != '\n')
				continue;
			// Accepts a blank line ended by LF LF or by LF CR LF. For "OPTIONS * RTSP/1.0\r\nCSeq:
			// 1\r\n\r\n" at offset 0, the LF at index 28 is followed by CR LF, so headerEnd is 31
			// and the result is {31, 0}.
			if (i + 1 < end && buffer[i + 1] == '\n')
			{
				headerEnd = i + 2;
				break;
			}
			if (i + 2 < end && buffer[i + 1] == '\r' && buffer[i + 2] == '\n')
			{
				headerEnd = i + 3;
				break;
			}
		}
		if (headerEnd < 0)
			return null;

		int contentLength = 0;
		Map<String, String> headers = fullParseHeader(buffer, offset, headerEnd - offset);
		String value = headers.get("Content-Length");
		if (value != null)
		{
			try
			{
				// A missing, negative or non-numeric Content-Length counts as 0, so no body is
				// read.
				contentLength = Math.max(0, Integer.parseInt(value.trim()));
			}
			catch (NumberFormatException e)
			{
				contentLength = 0;
			}
		}
		return new int[] {headerEnd - offset, contentLength};
	}

	// header lines (after the first line) as a name to value map; names match without regard to case
	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int len)
	{
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		String[] lines = toText(buffer, offset, Math.min(len, buffer.length - offset)).split("\r?\n");
		// Index 0 is the request line. Lines with no colon, or starting with one, are skipped.
		// Only the first colon splits a line, so values such as URLs keep theirs, and a repeated
		// name keeps its last value.
		for (int i = 1; i < lines.length; i++)
		{
			String line = lines[i];
			int colon = line.indexOf(':');
			if (colon <= 0)
				continue;
			headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		return headers;
	}

	public int getMethod()
	{
		return method;
	}

	public String getMethodString()
	{
		return methodStr;
	}



	public String getHeader(String name)
	{
		return headers.get(name);
	}


	public int getCSeq()
	{
		String value = headers.get("CSeq");
		// Returns -1 for a missing or non-numeric CSeq.
		if (value == null)
			return -1;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	// the Session header without its parameters (";timeout=..."), or the id set for a new session
	public String getSessionId()
	{
		if (sessionId != null)
			return sessionId;
		String value = headers.get("Session");
		if (value == null)
			return null;
		// "12345678;timeout=60" gives "12345678"; an empty value gives null.
		int semi = value.indexOf(';');
		if (semi >= 0)
			value = value.substring(0, semi);
		value = value.trim();
		return value.length() == 0 ? null : value;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
		RtmpSessionInfo sessionInfo = getWMSSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}

	// the last path element of the request URL (the track's control name), without the query
	public String getTrackId()
	{
		if (url == null)
			return null;
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		int slash = path.lastIndexOf('/');
		String trackId = slash >= 0 ? path.substring(slash + 1) : path;
		return trackId.length() == 0 ? null : trackId;
	}


	public String getBodyAsString()
	{
		if (body == null)
			return null;
		return toText(body, 0, body.length);
	}


	public RtmpSessionInfo getWMSSessionInfo()
	{
		return message == null ? null : message.getSessionInfo();
	}

	public IVHost getVHost()
	{
		return message == null ? null : message.getVHost();
	}

	public String getIp()
	{
		RtmpSessionInfo sessionInfo = getWMSSessionInfo();
		return sessionInfo == null ? null : sessionInfo.getIpAddress();
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	@Override
	public String toString()
	{
		// Returns the header text as decoded, followed by the body decoded as UTF-8 when there is
		// one.
		return text + (body == null ? "" : getBodyAsString());
	}
}
