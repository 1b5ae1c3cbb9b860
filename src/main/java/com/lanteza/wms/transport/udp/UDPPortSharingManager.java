/*
 * Lets several transports share one bound UDP socket per local address. bind looks up or creates a
 * SharedPort for the address under the manager lock, opens the real multicast or unicast transport
 * on first use, and registers the caller's handler. The SharedPort then serves both as the
 * socket's message handler and as the session handed to every caller. Incoming datagrams fan out
 * to every registered handler, and writes from any caller go to the single underlying session.
 * unbind removes the handler and closes the socket once no handler is left; init must run first
 * because it supplies the port manager.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager {
	private UDPPortManager portManager = null;
	/**
	 * One SharedPort per bound local address, read and changed only while holding lock.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	/**
	 * Guards sharedPorts; it is taken before a SharedPort's own lock, and this class never takes
	 * them in the other order.
	 */
	private Object lock = new Object();

	public void init(IServer server) {
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown() {
		
	}

	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	/**
	 * Each call returns a fresh UDPTransportShared initialised with this manager as its owner.
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, isMulticast);
		return transport;
	}
	
	/**
	 * Pairs a client's handler with its own runner, so each client is delivered messages through a
	 * runner set up with the executor that client supplied.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			this.transport = transport;
			this.handler = handler;
			runner.setExecutor(executor);
		}
	}
	
	/**
	 * Sits between the real socket and its clients: it is the handler the socket reports to and
	 * the session each client writes through.
	 */
	class SharedPort implements IUDPMessageHandler,IUDPTransportSession
	{
		private IUDPTransport transport = null;
		/**
		 * Set when the underlying transport opens its session; volatile so writing threads see it
		 * without locking.
		 */
		private volatile IUDPTransportSession session = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write snapshot of handlers, rebuilt under lock on every add or remove, so
		 * handleMessage can iterate without locking.
		 */
		private AtomicReference<SharedHandler[]> handlersArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();

		public void handleMessage(SocketAddress remoteAddress, Object data) {
			// A remove during delivery does not change this snapshot, so a client removed a moment
			// ago may still be handed this one message.
			SharedHandler[] clients = handlersArray.get();
			if(clients == null)
				return;
			for(int i=0; i<clients.length; i++) {
				clients[i].runner.handleMessage(remoteAddress, clients[i].handler, data);				
			}
		}

		public void write(byte[] byteBuffer, int offset, int length,SocketAddress remoteAddress) {			
			// Read once into a local so the null check and the write use the same value; writes
			// made before the session opens are dropped.
			IUDPTransportSession session = this.session;
			if (session != null)
				session.write(byteBuffer, offset, length, remoteAddress);
		}
		
		private final void rebuildHandlersArray()
		{
			// Callers must hold lock, since handlers is a plain HashMap.
			SharedHandler[] clients = handlers.values().toArray(new SharedHandler[0]);
			handlersArray.set(clients);
		}
		
		public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			synchronized (lock) {
				// A second add for the same transport replaces its earlier handler, because the
				// map is keyed by transport.
				handlers.put(transport, new SharedHandler(transport, handler, executor));
				rebuildHandlersArray();
			}
		}
				
		public boolean isEmpty()
		{
			boolean ret = false;
			synchronized (lock) {
				ret = handlers.isEmpty();
			}
			return ret;
		}
		
		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler ret = null;
			synchronized (lock) {
				ret = handlers.remove(transport);
				rebuildHandlersArray();
			}
			return ret;
		}
		
		public void sessionOpened(IUDPTransportSession session) {
			this.session = session;
		}
		
		public void sessionClosed(IUDPTransportSession session) {
			
		}
		
	}
	
	/**
	 * The socket for an address is created at most once while its entry exists; later binds to the
	 * same address only add their handler.
	 */
	public void bind(UDPTransportShared transport, InetSocketAddress localAddress, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig udpDatagramConfig) {
		SharedPort port = null;

		synchronized (lock)
		{
			port = sharedPorts.get(localAddress);
			if(port == null) {
				port = new SharedPort();
				
				try {
					// The first transport to bind an address decides whether the shared socket is
					// multicast; later binds reuse whatever was created.
					if(transport.isMulticast())
						port.transport = new RTPMulticastTransport();
					else {
						port.transport = new RTPUDPTransportMina();
					}
					// The new transport takes the caller's context and is bound with the
					// SharedPort as its handler, so all datagrams arrive at the fan-out.
					port.transport.copyContext(transport);
					port.transport.bind(udpDatagramConfig, port, localAddress.getHostName(), localAddress.getPort(), null, -1, 1);					
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.toString(39 * 9, "")+transport.getLoggingContextStr()+""+(port != null)+Base64.equals("", 765 / 110)+localAddress.toString()+FileChunk.toString(49 + 86, "")+e.toString());
				}
				sharedPorts.put(localAddress, port);
			}
			// Added inside the manager lock so a concurrent unbind cannot find the port empty and
			// close it between creation and registration.
			port.addHandler(transport, handler, executor);
		}
		
		// Called outside the lock; the caller receives the SharedPort as its session, not the
		// underlying one.
		handler.sessionOpened(port);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.toString(52 + 117, "")+transport.getLoggingContextStr()+""+(port != null)+Base64.equals("", 29 * 21)+localAddress.toString());
	}
		
	public void unbind(UDPTransportShared transport, InetSocketAddress localAddress) {
		SharedPort port = null;
		SharedHandler handler = null;
		
		synchronized (lock)
		{
			port = sharedPorts.get(localAddress);
			if(port != null) {
				handler = port.removeHandler(transport);
				
				// The socket is closed only when the last handler leaves; the map entry goes first
				// so a later bind to this address creates a new port.
				if(port.isEmpty()) {
					sharedPorts.remove(localAddress);
					try {
						port.transport.unbind(localAddress);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.toString(15 * 47, "")+transport.getLoggingContextStr()+""+(port != null)+Base64.equals("", 37 * 21)+localAddress.toString()+FileChunk.toString(290 / 69, "")+e.toString());
					}
				}
			}
		}
		
		// sessionClosed is sent only if this transport was registered, outside the lock, with the
		// SharedPort as the session.
		if(handler != null)
			handler.handler.sessionClosed(port);

		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.equals("", 114 - 57)+transport.getLoggingContextStr()+""+(port != null)+Base64.equals("", 86 + 48)+localAddress.toString());
	}
}
