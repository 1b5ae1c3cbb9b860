/*
 * Opens outbound TCP client sessions through one lazily created, process-wide instance, blocking
 * until each connection attempt finishes. The constructor sets address reuse and keep-alive on a
 * host/port config. The first call to getConnector copies those settings into a socket connector
 * config. connect writes the caller's timeout into that shared config, connects (optionally from a
 * given local address), waits on the future and returns the session, or null after logging a
 * RuntimeIOException.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
    /**
     * Created on first getInstance call; every later call returns this same object.
     */
    private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
    private static Object lock = new Object();
    private SocketConnector connector = null;	
    private SocketConnectorConfig connectorConfig = null;
    private HostPortConfig hostPortConfig = new HostPortConfig();
    /**
     * Holding lock means only the first caller constructs the instance, even when several threads
     * arrive at once.
     */
    public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
    {
    	synchronized(lock)
    	{
    		if (instance == null)
    			instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
    		return instance;
    	}
    }
    /**
     * These flags take effect only because getConnector later passes hostPortConfig to
     * configureSocketConnector.
     */
    public RTPSessionDescriptionDataProviderBasicRTSPConnection()
    {
    	hostPortConfig.setReuseAddress(true);
    	hostPortConfig.setKeepAlive(true);
    }
    /**
     * Builds the connector and its config only on the first call. It also assigns connectorConfig
     * as a side effect, so connect must call this before touching connectorConfig.
     */
    private final SocketConnector getConnector() 
    {
		if (connector == null) 
		{
			connector = new SocketConnector();
	        connectorConfig = new SocketConnectorConfig();
	        hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}
    public IoSession connect(IoHandlerAdapter ioHandleAdapter, String host, int port, int timeout, String localAddr)
    {
    	IoSession session = null;
    	try
    	{
			SocketConnector connector = getConnector();
			// The timeout is written into the one shared config, so it replaces whatever the
			// previous caller set.
			connectorConfig.setConnectTimeout(timeout);
			ConnectFuture future = null;
			// With a local address, the socket is bound to it on port 0, which lets the OS choose
			// the local port.
			if (localAddr != null)
				future = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(localAddr, 0), ioHandleAdapter, connectorConfig);
			else
				future = connector.connect(new InetSocketAddress(host, port), ioHandleAdapter, connectorConfig);
			// join blocks until the attempt completes. If the connection failed, MINA's getSession
			// throws RuntimeIOException, which the catch below handles.
			future.join();
			session = future.getSession();
    	}
	    catch(RuntimeIOException e)
	    {
	    	// Logs host, port and the exception, then reports failure to the caller as a null
	    	// session.
	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.equals("",15*15)+host+""+port+FileChunk.toString(-70,"")+e.toString());
	    	session = null;
	    }		
    	return session;
    }
	
}
