/*
 * Write side of an HTTP response: output stream, headers, response code and header size.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;
import java.util.Map;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();
	public void setHeader(String key, String value);
	public void setIntHeader(String key, int value);
	public Map getHeaders();
	public String getHeader(String key);
	public void setResponseCode(int responseCode);
	public int getHeaderSize();
}
