/*
 * Holds a status code, which is 500 until set, and a byte body, and renders both as a complete
 * HTTP/1.0 response of type text/xml with the body's length.
 */
package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The answer of the command interface: a status code and a body, written as an HTTP/1.0 response.
 */
public class CommandInterfaceResponseMessage
{
	private int responseCode = 500;
	private byte[] body = new byte[0];

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setBody(byte[] body)
	{
		this.body = body == null ? new byte[0] : body;
	}

	public byte[] toBytes()
	{
		// Only 200, 404 and 400 get their own reason phrase; any other code, e.g. 500, goes out as
		// "Error".
		String reason = responseCode == 200 ? "OK" : (responseCode == 404 ? "Not Found" : (responseCode == 400 ? "Bad Request" : "Error"));
		// Content-Length counts body bytes, e.g. a 120-byte body gives "Content-Length: 120";
		// setBody turns null into an empty body, so the length is never missing.
		String header = "HTTP/1.0 " + responseCode + " " + reason + "\r\nContent-Type: text/xml\r\nContent-Length: " + body.length + "\r\n\r\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream(header.length() + body.length);
		try
		{
			out.write(header.getBytes(StandardCharsets.US_ASCII));
			out.write(body);
		}
		catch (IOException e)
		{
		}
		return out.toByteArray();
	}
}
