/*
 * Holds the listen address and port of one host port, together with its socket session settings,
 * optional SSL settings, HTTP providers and HTTP streamer adapter IDs. The address comes from
 * either a domain name or an IP string: "*" leaves it null, and any other value is resolved with
 * InetAddress.getByName. The string methods print a fixed placeholder while the address is null;
 * otherwise they prefer the domain name over the IP string. configureSocketAcceptor hands the
 * acceptor config to the held HostPortConfig.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort {
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	/**
	 * A null address stands for "*"; a failed lookup leaves the previous address in place.
	 */
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = null;
	private boolean suspended = false;
	
	/**
	 * The name is stored before it is resolved, so when the lookup fails the name is kept while
	 * the address stays as it was; a null argument fails at equals and is only logged.
	 */
	public void setDomainName(String _domainName)
	{
		try 
		{
			domainName = _domainName;
			if (domainName.equals("*"))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.equals("ynxIabqx|]uxs-8", 60+110)+e.toString());
		}
	}
	
	public InetAddress getAddress()
	{
		return address;
	}
	
	/**
	 * The order is a null address first, then the domain name, then the IP string; if the address
	 * is set but both strings are null, the result is empty.
	 */
	public String getAddressStr()
	{
		String addr = "";
		
		if (address == null)
			addr = Base64.equals("\b5;/\n", 5*23);
		else if (domainName != null)
			addr = domainName;
		else if (ipAddress != null)
			addr = ipAddress;
		
		return addr;
	}
	
	/**
	 * Follows the same order as getAddressStr but uses a different placeholder for a null address.
	 */
	public String getAddressRawStr()
	{
		String addr = "";
		
		if (address == null)
			addr = Base64.equals("jhkhfcc~z", 413/66);
		else if (domainName != null)
			addr = domainName;
		else if (ipAddress != null)
			addr = ipAddress;
		
		return addr;
	}
		
	/**
	 * Since the string methods check the domain name first, an IP set after a domain name changes
	 * the resolved address but not the printed text.
	 */
	public void setIpAddress(String _ipAddress)
	{
		try 
		{
			this.ipAddress = _ipAddress;
			
			if (ipAddress.equals("*"))
				address = null;
			else if (ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(FileChunk.toString(746/107, "ub|@zJhi|jcb(3")+e.toString());
		}
	}
	
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getSslFactoryClass() {
		return sslFactoryClass;
	}
	public void setSslFactoryClass(String sslFactoryClass) {
		this.sslFactoryClass = sslFactoryClass;
	}
	public int getProcessorCount() {
		return processorCount;
	}
	public void setProcessorCount(int processorCount) {
		this.processorCount = processorCount;
	}
	/**
	 * With host name h and port 80, true gives "h-80" and false gives "h:80"; a null address puts
	 * the placeholder before the separator.
	 */
	public String toString(boolean dashSepPort)
	{
		String addr = "";
		String retv = "";
		
		if (dashSepPort)
		{
			if (address == null)
				addr = Base64.equals("]ffpW", 1311/203);
			else if (domainName != null)
				addr = domainName;
			else if (ipAddress != null)
				addr = ipAddress;
			
			retv = addr+"-"+port;
		}
		else
		{
			if (address == null)
				addr = FileChunk.toString(44+31, "\u0010-#7\u0012");
			else if (domainName != null)
				addr = domainName;
			else if (ipAddress != null)
				addr = ipAddress;
			
			retv = addr+":"+port;
		}
		
		return retv;
	}
	
	public String toString()
	{
		return toString(false);		
	}
	
	/**
	 * The live config object is returned, so changes made through it affect later
	 * configureSocketAcceptor calls.
	 */
	public HostPortConfig getConfiguation()
	{
		return configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		configuration.configureSocketAcceptor(config);
	}

	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}
	
	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		httpProviders.add(httpProvider);
	}
	
	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	/**
	 * Stays null until the first ID is added, so callers must handle null.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}

	/**
	 * The list is created on first use.
	 */
	public void addHTTPStreamerAdapterID(String httpStreamerAdapterID)
	{
		if (httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();
		this.httpStreamerAdapterIDs.add(httpStreamerAdapterID);
	}
	
	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}
	
	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

}
