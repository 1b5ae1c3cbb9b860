/*
 * Opens outgoing TCP connections for media casters through one MINA SocketConnector per instance,
 * built on first use from the virtual host's media caster settings and thread pool. connect blocks
 * until the attempt finishes and returns the session, or null when MINA reports a
 * RuntimeIOException, which is logged as an error.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost												vHost = null;
	private SocketConnector 									connector = null;
	private SocketConnectorConfig 								connectorConfig = null;
	
	public MediaCasterConnection(VHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * The connector and its config are created together on the first call and reused afterwards;
	 * vHost must be non-null and supply media caster settings.
	 */
	private final SocketConnector getConnector()
	{
		if(connector == null)
		{
			connector = new SocketConnector(vHost.getMediaCasterSettings().getMediaCasterProcessorCount(),vHost.getThreadPool().getExecutor());
			connectorConfig = new SocketConnectorConfig();
			vHost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		
	    return connector;
	}
	
	/**
	 * Same as the five-argument connect with no local bind address.
	 */
	public IoSession connect(IoHandlerAdapter handler,String host,int port,int connectTimeout)
	{
		return connect(handler, host, port, connectTimeout,null);
	}
	
	public IoSession connect(IoHandlerAdapter handler,String host,int port,int connectTimeout,String bindAddress)
	{
		IoSession ioSession = null;
		
		SocketConnector socketConnector = getConnector();
		try 
		{
			ConnectFuture future;
			if(bindAddress!=null)
			{
				// Port 0 lets the system choose the local port while binding to the given address.
				future = socketConnector.connect(new InetSocketAddress(host, port), new InetSocketAddress(bindAddress, 0), handler, connectorConfig);
			}
			else
			{
				future = socketConnector.connect(new InetSocketAddress(host, port), handler, connectorConfig);				
			}
			
		    // Waits for the attempt to finish; a failed connect surfaces as RuntimeIOException,
		    // which the catch below turns into a null return.
		    future.join();
	        ioSession = future.getSession();    

		} 
		catch(RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.equals("", 929 / 145)+host+""+port+FileChunk.toString(27 - 17, "")+e.toString());
		}		
		return ioSession;		
	}
}
