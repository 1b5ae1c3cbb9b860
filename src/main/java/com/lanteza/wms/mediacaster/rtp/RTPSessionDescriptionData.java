/*
 * Carries the provider's answer for one connect attempt. When ports are negotiated, RTPMediaCaster
 * skips its local port checks and marks the stream as an RTSP pull. isValid checks only that the
 * text is non-null.
 */
package com.lanteza.wms.mediacaster.rtp;

public class RTPSessionDescriptionData
{
	private String sessionDescription = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	public String getSessionDescriptionData()
	{
		return sessionDescription;
	}

	public void setSessionDescriptionData(String sessionDescription)
	{
		this.sessionDescription = sessionDescription;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public boolean isValid()
	{
		return sessionDescription != null;
	}

	public boolean isSinglePort()
	{
		return singlePort;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
