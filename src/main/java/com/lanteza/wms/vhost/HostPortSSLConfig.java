/*
 * Plain holder of SSL settings for a host port: key store path, password and type, SSL protocol
 * name, key manager algorithm, and optional lists of cipher suites and protocols. Path, password,
 * cipher suites and protocols start null; the type and protocol start as fixed strings, and the
 * algorithm is taken from a constant on the SSL context factory class.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;

public class HostPortSSLConfig
{
	String keyStorePath = null;
	String keyStorePass = null;
	String keyStoreType = FileChunk.toString(855, "\u001d\u0013\n");
	String sslProtocol = FileChunk.toString(13, "YB\\");
	String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	String[] cipherSuites = null;
	String[] protocols = null;
	
	public String getKeyStorePath()
	{
		return keyStorePath;
	}
	
	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass()
	{
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}

	public String getKeyStoreType()
	{
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}

	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	/**
	 * The array is stored and returned as given, so later changes to the caller's array show up in
	 * this config.
	 */
	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols()
	{
		return protocols;
	}

	/**
	 * As with the cipher suites, the array reference is shared with the caller, not copied.
	 */
	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}
	
}
