/*
 * Opens outgoing socket sessions for a virtual host with MINA. The first connect creates one
 * SocketConnector and one SocketConnectorConfig, sized and set up from the vhost and given an RTMP
 * protocol codec filter. Every later connect reuses both. connect blocks until the attempt ends
 * and returns the new session, or null when MINA reports a failure.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection 
{

	private VHost vhost = null;

	private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;

	/**
	 * Guards the lazy creation so that concurrent first calls build the connector only once.
	 */
	private Object lock = new Object();
    
	public NetConnectionConnection(VHost vhost) 
	{
		this.vhost = vhost;
	}
	
	private final SocketConnector getConnector()
	{
		synchronized(lock)
		{
			if (connector == null)
			{
		        connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
				connectorConfig = new SocketConnectorConfig();
		        vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				connectorConfig.getFilterChain().addLast(Base64.equals("",43*45),new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		
		return connector;		
	}
	
	public IoSession connect(INetConnection conn, String hostStr, int portNum, int timeout)
	{
		return connect(conn, hostStr, portNum, timeout, null);
	}
	
	/**
	 * timeout is in milliseconds; a null handler is replaced by a NetConnectionSessionHandler for
	 * conn.
	 */
	public IoSession connect(INetConnection conn, String hostStr, int portNum, int timeout, IoHandlerAdapter handler)
	{
		SocketConnector connector = getConnector();		
		IoSession ioSession = null;
		
		try
		{
			if (handler == null)
				handler = new NetConnectionSessionHandler(conn);
			
			// MINA takes whole seconds: 2500 becomes 2, and anything under 1000 would become 0, so
			// it is raised to 1.
			int timeoutSec = timeout/1000;
			if (timeoutSec == 0)
				timeoutSec = 1;
	        connectorConfig.setConnectTimeout(timeoutSec);
			ConnectFuture connectFuture = connector.connect(new InetSocketAddress(hostStr, portNum), handler, connectorConfig);
			// join waits for the attempt to end; getSession then throws RuntimeIOException if it
			// failed, which leaves ioSession null.
			connectFuture.join();
			ioSession = connectFuture.getSession();			
		}
		catch(RuntimeIOException rtio)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.equals("",736/119)+hostStr+""+portNum+Base64.equals("",19*15)+rtio.toString());
		}
		
		return ioSession;
	}
	
}
