/*
 * Two drivers share this connection state. NetConnectionSessionHandler calls sendHandshake when
 * the session opens and readHandshake on every received buffer. Callers queue ResponseFunction
 * objects in respFunctions, and flush serialises them and writes them raw. Each call stores its
 * callback in callResults and carries the reference number it gets back, so
 * NetConnectionProcessFunctions can find the callback when the answer arrives; pings are matched
 * the same way through pingResults. Streams played over the connection are tracked in
 * registeredStreams and taken out of the application's stream map when the session closes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.mina.common.IoSession;

/**
 * An outgoing RTMP connection from an application instance to another server (used by the live
 * repeater): connects and shakes hands, then calls the remote side, keeps the answers' callbacks, pings
 * it and receives the streams it plays into the application's streams.
 */
public class NetConnection implements INetConnection
{
	/**
	 * Key under which NetConnectionSessionHandler stores this connection as a session attribute
	 * when the session is created.
	 */
	public static final String SESSION_NETCONNECTION = Base64.equals("", 27*63);
	/**
	 * Length of each of the C1, S1, C2 and S2 handshake blocks.
	 */
	public static final int HANDSHAKE_SIZE = 1536;

	private IApplicationInstance appInstance = null;
	private VHost vhost = null;
	private int netConnectionId = 0;
	private int clientId = -1;
	private IoSession session = null;
	/**
	 * Base for the handshake timestamp, the ping ids and the ping timeout; connect resets it.
	 */
	private long connectTime = System.currentTimeMillis();

	private INetConnectionCallResult handshakeResult = null;
	/**
	 * Holds S0 (one version byte), S1 and S2, so 1 + 2 × 1536 = 3073 bytes must arrive before the
	 * handshake completes.
	 */
	private byte[] handshakeBuffer = new byte[1 + 2*HANDSHAKE_SIZE];
	private int handshakeRead = 0;
	private boolean handshakeDone = false;
	private byte[] handshakeC1 = null;

	private IMediaStream targetStream = null;
	private INetConnectionIdle idleHandler = null;
	private int liveRepeaterCapabilities = 0;
	private long lastPingWriteId = -1;
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastIdlePingTime = -1;

	/**
	 * Maps call reference numbers to waiting callbacks; NetConnectionProcessFunctions hands
	 * _result and _error answers to it.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	private int objectEncoding = 0;
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private List reqAMFObjs = new ArrayList();
	/**
	 * Queue of messages to send, guarded by synchronizing on the list itself; flush drains it.
	 */
	private List respFunctions = new ArrayList();
	private Map partialFunctions = new HashMap();
	private byte[] leftOverData = null;

	/**
	 * Running totals for this connection; totalIOPerformancePrevious is the snapshot kept by the
	 * last addIOPerformance call.
	 */
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter totalIOPerformancePrevious = new IOPerformanceCounter();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.vhost = (VHost)appInstance.getVHost();
		this.netConnectionId = netConnectionId;
	}

	/**
	 * Opens the connection; the handshake result is called once the handshake is done.
	 */
	public void connect(String host, int port, int timeout, INetConnectionCallResult handshakeResult)
	{
		// Stored before connecting because the handshake that calls it is started from
		// NetConnectionSessionHandler.sessionOpened.
		this.handshakeResult = handshakeResult;
		this.connectTime = System.currentTimeMillis();
		IoSession newSession = vhost.getNetConnectionConnection().connect(this, host, port, timeout);
		// The handler also sets the session when it opens, so a null return leaves any session set
		// that way in place.
		if (newSession != null)
			this.session = newSession;
	}

	/**
	 * Builds C0, the version byte 3, followed by C1. C1 holds the milliseconds since connect as
	 * four big-endian bytes (258 ms gives 00 00 01 02), then four zero bytes, then random bytes up
	 * to 1536.
	 */
	void sendHandshake()
	{
		handshakeC1 = new byte[HANDSHAKE_SIZE];
		new Random().nextBytes(handshakeC1);
		int time = (int)(System.currentTimeMillis() - connectTime);
		handshakeC1[0] = (byte)(time >>> 24);
		handshakeC1[1] = (byte)(time >>> 16);
		handshakeC1[2] = (byte)(time >>> 8);
		handshakeC1[3] = (byte)time;
		handshakeC1[4] = handshakeC1[5] = handshakeC1[6] = handshakeC1[7] = 0;
		byte[] c0c1 = new byte[1 + HANDSHAKE_SIZE];
		c0c1[0] = 0x03;
		System.arraycopy(handshakeC1, 0, c0c1, 1, HANDSHAKE_SIZE);
		writeBytes(c0c1);
	}

	/**
	 * Takes handshake bytes (S0, S1, S2) until the handshake is complete, then answers with C2 and
	 * calls the handshake result. Returns the offset where the RTMP chunks start in bytes, or -1 while
	 * the handshake is still incomplete.
	 */
	int readHandshake(byte[] bytes)
	{
		// Once the handshake is done, every byte is chunk data, so chunks start at offset 0.
		if (handshakeDone)
			return 0;
		// Takes only what the handshake still needs; anything after it in this buffer is chunk
		// data.
		int take = Math.min(bytes.length, handshakeBuffer.length - handshakeRead);
		System.arraycopy(bytes, 0, handshakeBuffer, handshakeRead, take);
		handshakeRead += take;
		// Example: a first buffer of 1537 bytes leaves 1536 missing and returns -1; a second
		// buffer of 1600 bytes takes 1536 and returns 1536, where the chunks begin.
		if (handshakeRead < handshakeBuffer.length)
			return -1;

		handshakeDone = true;
		byte[] c2 = new byte[HANDSHAKE_SIZE];
		// C2 echoes S1, which starts after the one-byte S0.
		System.arraycopy(handshakeBuffer, 1, c2, 0, HANDSHAKE_SIZE);
		writeBytes(c2);
		if (handshakeResult != null)
			handshakeResult.onResult(this, null, null);
		// Sends anything the callback queued without flushing it.
		flush();
		return take;
	}

	/**
	 * Writes the bytes as they are, with no RTMP header, because handshake blocks and the already
	 * chunked output of flush must not be wrapped again; it does nothing without a session or when
	 * there are no bytes.
	 */
	private final void writeBytes(byte[] bytes)
	{
		IoSession ioSession = session;
		if (ioSession == null || bytes.length == 0)
			return;
		RtmpResponseMessage message = new RtmpResponseMessage(vhost.getName());
		message.setSendHeader(false);
		message.appendBody(bytes);
		ioSession.write(message);
		totalIOPerformanceCounter.incrementMessagesOut(bytes.length);
	}

	/**
	 * Sends the queued messages.
	 */
	public void flush()
	{
		// Copies and clears the queue under its lock, so serialising and writing run without
		// holding it and other threads can keep queueing.
		List functions = null;
		synchronized(respFunctions)
		{
			if (respFunctions.size() == 0)
				return;
			functions = new ArrayList(respFunctions);
			respFunctions.clear();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(Object function : functions)
		{
			try
			{
				((ResponseFunction)function).write(out, true, sendChunkSize);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(NetConnection.class).error("NetConnection.flush: " + e.toString());
			}
		}
		// All queued messages go out as one write.
		writeBytes(out.toByteArray());
	}

	public void callConnect(INetConnectionCallResult result, AMFDataObj connectObj)
	{
		callInternal("connect", 0, result, new AMFData[]{connectObj});
	}

	public void call(String method, INetConnectionCallResult result, Object... params)
	{
		callInternal(method, 0, result, AMFUtils.convertParams(params));
	}

	public void call(String method, IMediaStream stream, INetConnectionCallResult result, Object... params)
	{
		// A call for a stream is sent on that stream's id; with no stream it goes on id 0, the
		// connection itself.
		callInternal(method, stream == null ? 0 : stream.getSrc(), result, AMFUtils.convertParams(params));
	}

	private final void callInternal(String method, int src, INetConnectionCallResult result, AMFData[] params)
	{
		// 0 means no answer is awaited; otherwise the reference from callResults goes into the
		// message so the _result or _error answer finds this callback.
		double callRef = 0;
		if (result != null)
			callRef = callResults.add(result);
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(method, callRef);
		respFunction.setSrc(src);
		respFunction.setTimecode(0);
		if (params != null)
		{
			for(int i=0;i<params.length;i++)
				respFunction.addBody(params[i]);
		}
		synchronized(respFunctions)
		{
			respFunctions.add(respFunction);
		}
		flush();
	}

	public int ping(INetConnectionPingResult result)
	{
		long val = System.currentTimeMillis() - connectTime;
		// The id is the milliseconds since connect, cut to 32 bits.
		int pingId = (int)(val & 0xFFFFFFFFL);
		// While an id is still pending in pingResults it is bumped: if 5000 is taken, 5001 is
		// tried.
		while (pingResults.exists(pingId))
		{
			val++;
			pingId = (int)(val & 0xFFFFFFFFL);
		}
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(new byte[0]);
		synchronized(respFunctions)
		{
			respFunctions.add(respFunction);
		}
		// Registered after queueing, with the uncut value as the send time.
		pingResults.add(val, pingId, result);
		flush();
		return pingId;
	}

	public void handlePingResult(int pingId, boolean isPong)
	{
		pingResults.handleResult(this, pingId, isPong);
	}

	public void checkPingTimeout()
	{
		// Timeouts are measured from connectTime, like the ping ids.
		pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	/**
	 * Runs the idle handler when it has not run for two idle periods (the session kept being busy).
	 */
	public void checkLastIdlePing()
	{
		// Without an idle handler there is nothing to run.
		if (idleHandler == null)
			return;
		long now = System.currentTimeMillis();
		// The first call only starts the clock. Later calls run doIdle once more than two idle
		// periods have passed since the last idle run: with a frequency of 5000 ms, that is after
		// more than 10000 ms.
		if (lastIdlePingTime < 0)
			lastIdlePingTime = now;
		else if (now - lastIdlePingTime > 2 * getIdleFrequency())
			doIdle();
	}

	public void doIdle()
	{
		// Records the time first, so checkLastIdlePing measures from this run.
		lastIdlePingTime = System.currentTimeMillis();
		if (idleHandler != null)
			idleHandler.onIdle(this, session);
	}

	public void close()
	{
		IoSession ioSession = session;
		if (ioSession != null)
			ioSession.close();
	}

	void removeStreams()
	{
		List<IMediaStream> streams = null;
		// Iterates a copy taken under the lock, so the list can change while streams are removed
		// from the map.
		synchronized(registeredStreams)
		{
			streams = new ArrayList<IMediaStream>(registeredStreams);
		}
		for(IMediaStream stream : streams)
			getStreams().removeStream(this, stream.getSrc());
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			// Duplicates are ignored, so each stream is listed at most once.
			if (!registeredStreams.contains(stream))
				registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioc)
	{
		// Hands ioc the current snapshot and the one kept from the previous call, then keeps the
		// current one as the baseline for the next call.
		IOPerformanceCounter snapshot = totalIOPerformanceCounter.clone();
		ioc.addDifference(snapshot, totalIOPerformancePrevious);
		totalIOPerformancePrevious = snapshot;
		return totalIOPerformanceCounter;
	}

	public long incrementMediaInBytes(long bytes)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(bytes);
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public VHost getVHost()
	{
		return vhost;
	}

	public IoSession getSession()
	{
		return session;
	}

	void setSession(IoSession session)
	{
		this.session = session;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public String getStreamType()
	{
		return appInstance.getStreamType();
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public long getIdleFrequency()
	{
		// In milliseconds; the session handler divides it by 1000 for the session's idle time.
		return vhost.getNetConnectionIdleFrequency();
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public List getRespFunctions()
	{
		return respFunctions;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public void addPartialFunction(Integer key, RequestFunction function)
	{
		partialFunctions.put(key, function);
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] data, int offset, int length)
	{
		// Copies the bytes, so the caller may reuse data afterwards.
		leftOverData = new byte[length];
		System.arraycopy(data, offset, leftOverData, 0, length);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}
}
