/*
 * Plain holder that is filled through setters and read only through toString, which renders each
 * field as a name=value pair; unset fields print as null.
 */
package com.lanteza.wms.admin.notification;

/**
 * The connection that hit a licence limit, as the text of a JMX notification.
 */
public class ConnectionLicenseLimit
{
	private String vhostName = null;
	private String applicationName = null;
	private String applicationInstanceName = null;
	private String ipAddress = null;
	private String referrer = null;

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	@Override
	public String toString()
	{
		// Example: with only the vhost set to v1, the text is vhost=v1, application=null,
		// appInstance=null, ipAddress=null, referrer=null.
		return "vhost=" + vhostName + ", application=" + applicationName + ", appInstance=" + applicationInstanceName + ", ipAddress=" + ipAddress + ", referrer=" + referrer;
	}
}
