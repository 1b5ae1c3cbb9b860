/*
 * Adapts a response message to the HTTP response interface; every call delegates to the wrapped
 * message, which holds all the state. The constructor calls initHeadersHTTP on the message before
 * any header can be set through this wrapper.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
	private RtmpResponseMessage responseMessage = null;
	public HTTPResponse(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
		responseMessage.initHeadersHTTP();
	}
	
	public OutputStream getOutputStream()
	{
		return responseMessage.getOutputStream();
	}
	
	public boolean containsHeader(String key)
	{
		return responseMessage.getHeaders().containsKey(key);
	}

	public void setHeader(String key, String value)
	{
		responseMessage.setHeader(key, value);
	}

	@Override
	public void setIntHeader(String key, int value)
	{
		// The int is stored as its decimal string.
		responseMessage.setHeader(key, value+"");
	}

	public Map getHeaders()
	{
		return responseMessage.getHeaders();
	}

	public String getHeader(String key)
	{
		return responseMessage.getHeaders().get(key);
	}
	
	public void setResponseCode(int responseCode)
	{
		responseMessage.setResponseCode(responseCode);
	}

	/**
	 * Returns 0 for a missing or non-numeric value, so those cases look the same as a real 0.
	 */
	public int getIntHeader(String key)
	{
		try
		{
			String val = responseMessage.getHeaders().get(key);
			if (val == null)
				return 0;
			return Integer.parseInt(val);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}
	
	/**
	 * Gives callers the wrapped message for features this interface does not cover.
	 */
	public RtmpResponseMessage getRTMPResponse()
	{
		return responseMessage;
	}
}
