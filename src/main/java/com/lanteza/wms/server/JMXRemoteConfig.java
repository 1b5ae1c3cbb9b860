/*
 * Plain holder of the remote JMX settings. Server.loadConfig fills it from JMXRemoteConfiguration
 * in Server.xml and passes it to AdminAgent.start; the setters do no checking.
 */
package com.lanteza.wms.server;

/**
 * Settings of the remote JMX connector that AdminAgent starts; off unless the server config turns it on.
 */
public class JMXRemoteConfig
{
	private boolean enabled = false;
	/**
	 * These port defaults stay unless Server.xml gives RMIConnectionPort or RMIRegistryPort.
	 */
	private int rmiConnectionPort = 8084;
	private int rmiRegistryPort = 8085;
	private String ipAddress = "127.0.0.1";
	/**
	 * Stays null unless loadConfig reads RMIServerHostName; it is the only string setting loaded
	 * without a default value.
	 */
	private String rmiServerHostName = null;
	/**
	 * loadConfig replaces this null with "" when PasswordFile is absent; AccessFile is handled the
	 * same way.
	 */
	private String passwordFile = null;
	private String accessFile = null;
	private boolean ssl = false;
	/**
	 * Authentication is on by default, and loadConfig keeps that unless Authenticate says
	 * otherwise.
	 */
	private boolean authenticate = true;

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}

	public String getPasswordFile()
	{
		return passwordFile;
	}

	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}

	public String getAccessFile()
	{
		return accessFile;
	}

	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}
}
