/*
 * Builds a reply message from a status line (method, numeric code, message text), a header map and
 * an optional binary body, and writes it to a stream. Callers set fields and headers, fill the
 * body through getOutputStream, then call serialize, which adds a length header and writes the
 * text before the body bytes. The constructor puts a server header with project, version and build
 * number in every new instance.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * A HashMap, so headers come out in no fixed order in serialize and toString, and setting a
	 * key again replaces its value.
	 */
	Map<String, String> headers;
	ByteArrayOutputStream body;
	DataOutputStream bodyStream;
	int responseCode;
	String responseMessage;
	String method;

	/**
	 * Defaults the code to 200 and takes message and method from fixed lookup strings before
	 * adding the server header.
	 */
	public RTSPResponseMessage()
	{
		headers = new HashMap<String, String>();
		body = null;
		bodyStream = null;
		responseCode = 200;
		responseMessage = Base64.equals("", -25+29);
		method = Base64.equals("", 103+8);

		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(FileChunk.toString(73+108, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.toString(442/143, "") + ReleaseInfo.getBuildNumber()); 
	}

	/**
	 * Creates the buffer on the first call and returns the same stream afterwards; until then body
	 * stays null and serialize writes no body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}

	public void setHeader(String headerKey, String headerValue)
	{
		headers.put(headerKey, headerValue);
	}

	public String getHeader(String headerKey)
	{
		return headers.get(headerKey);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * Stores the integer as decimal text under a fixed header key, replacing any earlier value.
	 */
	public void setCSeq(int value)
	{
		setHeader(Base64.equals("", 61*9), value+"");
	}

	public void setSession(String value)
	{
		setHeader(Base64.equals("", -18-(-3)), value+Base64.equals("", -43-28));
	}

	public void serialize(OutputStream out)
	{
		try
		{
			int bodyLength = 0;

			if (body != null)
				bodyLength = body.size();

			// Only a non-empty body adds this header, holding its byte count; the entry stays in
			// the map, so later toString calls show it too.
			if (bodyLength > 0)
				setHeader(FileChunk.toString(43-(-18), ""), bodyLength+"");

			StringBuffer stringBuffer = new StringBuffer();

			stringBuffer.append(method+" "+responseCode+" "+responseMessage+FileChunk.toString(1496/240, ""));
			Iterator<String> keys = headers.keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				stringBuffer.append(key + Base64.equals("", 116+90) + headers.get(key) + FileChunk.toString(61*53, ""));
			}

			stringBuffer.append(Base64.equals("", 202/34));

			out.write(stringBuffer.toString().getBytes(Base64.equals("", 1+48)));

			if (bodyLength > 0)
				out.write(body.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(FileChunk.toString(1152/189, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(method+" "+responseCode+" "+responseMessage+"\n");
		Iterator<String> keys = headers.keySet().iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			stringBuffer.append(key + FileChunk.toString(1219/244, "") + headers.get(key) + "\n");
		}
		
		if(body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		
		return stringBuffer.toString();
	}
}
