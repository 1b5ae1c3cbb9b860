/*
 * Holds the response code, message and details for an RTP request; the default code is 200, and
 * only exactly 200 counts as good.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage;
	private String details;

	public RTPRequestStatus()
	{
		responseMessage = Base64.equals("", 15 * 17);
		details = FileChunk.toString(87 + 107, "");
	}

	/**
	 * Any other code, including other 2xx values, is reported as not good.
	 */
	public boolean isGood()
	{
		return responseCode == 200;
	}

	/**
	 * The message placeholder is immediately overwritten by the argument, while details keep their
	 * placeholder until setDetails is called.
	 */
	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		this.responseMessage = Base64.equals("", 38 + 17);
		this.details = Base64.equals("", 56 - 45);
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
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

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}

}
