/*
 * Mutable per-session record that the codec finds under ServerHandler.WMSSESSIONINFO; the codec
 * reads and sets its protocol and HTTP streamer adapter. Most fields are plain and unsynchronized.
 * The pending request, the HTTP session set and the interleave handler map each take their own
 * lock; the handler count and message queue rely on callers holding the session's lock.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of one network session on a host port: the protocol the codec found (1 RTMP, 3 RTMPT,
 * 32 HTTP, 34 RTSP, 37 HTTP streaming, 38/39 RTSP tunnelled over HTTP GET/POST), whether it is open,
 * its client, the messages queued while the handler is busy and the bytes left over between reads.
 */
public class RtmpSessionInfo
{
	private boolean ssl = false;
	private String transportName = null;
	/**
	 * 0 until the codec sees the first byte, then one of the RtmpServerProtocolCodecFactory codes,
	 * which can change as requests are classified.
	 */
	private int protocol = 0;
	private boolean open = false;
	private boolean closed = false;
	/**
	 * -1 until a client id is set.
	 */
	private int clientId = -1;
	private String ipAddress = null;
	private String localIpAddress = null;
	private IServer server = null;
	private HostPort hostPort = null;
	private IVHost vhost = null;
	private boolean idleRunning = false;
	/**
	 * Handler calls in progress for this session; together with messageQueue it lets messages wait
	 * while a call is running.
	 */
	private int inHandler = 0;
	/**
	 * First in, first out: addMessageQueue appends and getFirstMessageQueue removes the oldest.
	 * removeFirst throws NoSuchElementException on an empty queue, so isMessageQueueEmpty must be
	 * checked first.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	/**
	 * Holds at most one request; setting a new one replaces any earlier one.
	 */
	private RtmpRequestMessage pendingRequest = null;
	/**
	 * -1 in both fields means nothing has been recorded yet.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	private boolean closeOnIdle = false;
	/**
	 * Guarded by its own monitor; getHTTPSession hands out a copy, so callers can iterate while
	 * others add.
	 */
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 12000;
	/**
	 * Unconsumed byte ranges, described by RtmpLeftover; the list is unsynchronized and
	 * getLeftovers returns it live.
	 */
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	/**
	 * Keys are interleave channel numbers; the map is guarded by its own monitor.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	public RtmpSessionInfo(boolean ssl, String transportName)
	{
		this.ssl = ssl;
		this.transportName = transportName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	// callers hold the session's lock around the handler count and the message queue
	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	public void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	public Object getFirstMessageQueue()
	{
		return messageQueue.removeFirst();
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	/**
	 * Returns the held request, or null, and clears it under the same lock, so two callers can
	 * never both receive it.
	 */
	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		synchronized(httpSessions)
		{
			httpSessions.add(httpSession);
		}
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		synchronized(httpSessions)
		{
			// A snapshot: sessions added later do not show in it, and changes to it do not reach
			// this record.
			return new HashSet<IHTTPStreamerSession>(httpSessions);
		}
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		synchronized(rtpInterleaveHandlers)
		{
			// A second handler on the same channel replaces the first.
			rtpInterleaveHandlers.put(new Integer(channel), handler);
		}
	}

	public IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		synchronized(rtpInterleaveHandlers)
		{
			return rtpInterleaveHandlers.get(new Integer(channel));
		}
	}

	public void clearRTPInterleaveHandler()
	{
		synchronized(rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}
}
