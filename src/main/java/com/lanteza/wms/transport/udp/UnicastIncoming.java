/*
 * Binds incoming unicast UDP ports onto a fixed-size pool of Mina datagram acceptors, spreading
 * bindings by how many each holds. Acceptors are created lazily the first time findConnectorIndex
 * reaches an empty slot. bind picks an acceptor, configures an executor filter and datagram
 * options, binds the address (falling back to the wildcard address) and records the connection
 * with its acceptor index. unbind uses that index to decrement the count before releasing the
 * socket. The lock guards the pool, the connection list and the counters.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming {

	/**
	 * Load below which an acceptor is reused before later slots are filled or created.
	 */
	public static int MINCONNECTIONS = 20;
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	
	private long connectionCount = 0;
	
	/**
	 * Must run before bind; connectorCount fixes the pool size, and the vhost's transport thread
	 * pool supplies the executor shared by every acceptor and filter.
	 */
	public void init(int connectorCount, IVHost vhost) {
		this.connectorCount = connectorCount;
		this.connectorHolders = new ConnectorHolder[connectorCount]; 
		this.vhost = vhost;
		this.executor = vhost.getTransportThreadPool().getExecutor();
	}
	
	// Picks a free or lightly loaded connector, else the least loaded one
	private final int findConnectorIndex()
	{
		int ret = 0;
		
		int last_min = Integer.MAX_VALUE;
		// Scans in order; with MINCONNECTIONS 20 and a full pool with counts 20, 25 and 22, no
		// slot is under 20, and strict less-than keeps the first minimum, so index 0 is returned.
		for(int i=0; i<connectorHolders.length; i++)
		{
			// Reaching an empty slot means every earlier slot holds at least MINCONNECTIONS, so a
			// new acceptor is created here; this mutates the array, so callers hold lock.
			if(connectorHolders[i] == null) {
				connectorHolders[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				ret = i;
				break;
			}
			
			if(connectorHolders[i].count < MINCONNECTIONS) {
				ret = i;
				break;
			}
			
			if(connectorHolders[i].count < last_min) {
				last_min = connectorHolders[i].count;
				ret = i;
			}
		}

		return ret;
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig udpDatagramConfig, IUDPMessageHandler handler, String localHost, int localPort) {
		UnicastIncomingConnection connection = null;
		RTPUDPHandler handlerAdapter = null;
		
		try {
			synchronized(lock) {
				int connectorIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = connectorHolders[connectorIndex];
				InetSocketAddress localAddress = null;
				// A null host binds all local interfaces on the port.
				if (localHost == null)
					localAddress = new InetSocketAddress(localPort);
				else
					localAddress = new InetSocketAddress(localHost, localPort);

				DatagramAcceptorConfig config = new DatagramAcceptorConfig();
				// MANUAL with an explicit ExecutorFilter hands event processing to the vhost's
				// executor instead of Mina's own thread model.
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast( FileChunk.toString(54 - 3, ""), new ExecutorFilter( new ExecutorExecutor(executor)));

				IoSessionConfig sessionConfig = config.getSessionConfig();
				// Datagram options are applied only when a config is given and the session config
				// is the datagram kind.
				if(udpDatagramConfig != null && (sessionConfig instanceof DatagramSessionConfig)) {
					udpDatagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				}
				
				handlerAdapter = new RTPUDPHandler(handler, localAddress, null);
				
				boolean boundSuccess = false;
				String lastException = Base64.equals("", 51 - 4);
				try {
					connectorHolder.acceptor.bind(localAddress, handlerAdapter, config);
					boundSuccess = true;
				} catch (Exception e) {
					lastException = e.toString();
				}
				// If the first bind fails and the address resolved, retry once on the wildcard
				// address with the same port, using a new adapter built for that address.
				if(!boundSuccess && localAddress.getAddress() != null) {
					localAddress = new InetSocketAddress(localAddress.getPort());
					handlerAdapter = new RTPUDPHandler(handler, localAddress, null);
					try {
						connectorHolder.acceptor.bind(localAddress, handlerAdapter, config);
						boundSuccess = true;
					} catch (Exception e) {
						lastException = e.toString();
					}
				}

				if (boundSuccess)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(13 * 27, "") + localAddress.toString());
				else {
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.equals("", 21 - -14) + localAddress.toString() + FileChunk.toString(15 - 56, "") + lastException);
					// A failed bind returns null without touching any count; callers must handle
					// null.
					return null;
				}
				
				// The connector index is stored so unbind decrements the same acceptor's count.
				connection = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorIndex, handlerAdapter);
				connections.add(connection);
				connectorHolder.count++;
				connectionCount++;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.equals("", -61 - -23)+e.toString());
			e.printStackTrace();			
		}
		
		// Null if binding failed or an exception was thrown before the connection was recorded.
		return connection;
	}
	
	public void unbind(IUDPTransportIncomingConnection connection) {
		UnicastIncomingConnection usSession = null;
		
		try {
			synchronized(lock) {
				if(!(connection instanceof UnicastIncomingConnection))
					return;
				
				// Unknown or already unbound connections are ignored, so a repeated unbind does
				// not decrement the counts twice.
				if(!connections.contains(connection))
					return;
				
				usSession = (UnicastIncomingConnection)connection;
				
				int connectorIndex = usSession.connectorIndex;
				connectorHolders[connectorIndex].count--;
				connectionCount--;
				
				connections.remove(usSession);
			}
			
			// The socket is released after leaving the pool lock, synchronised on the connection
			// itself; counts drop first, so this acceptor can be chosen for a new binding while
			// this one is still closing.
			if (usSession != null) {
				synchronized(usSession) {
					usSession.handlerAdapter.unbind();
					usSession.acceptor.unbind(usSession.getAddress());
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.equals("", 61 * 35)+e.toString());
			e.printStackTrace();			
		}
	}
	
	public long getConnectionCount() {
		synchronized (lock) {
			return connectionCount;
		}
	}
	
	/**
	 * One acceptor and the number of bindings it currently holds, changed only under the outer
	 * lock.
	 */
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		public ConnectorHolder(DatagramAcceptor acceptor) {
			this.acceptor = acceptor;
		}
	}
}
