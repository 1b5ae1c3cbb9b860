/*
 * Pulls a live stream from a remote server over a NetConnection and republishes it in this
 * application as a clientless local stream. init opens the local stream. connect then turns the
 * stream alias into an array of source URLs and queues a Reconnector on the vhost thread pool,
 * which tries the URLs in turn until a socket session opens. From there the replies chain:
 * HandshakeResult sends the connect command, ConnectResult asks for a stream, StreamCreateResult
 * subscribes and plays, and StreamOnStatus turns remote publish and unpublish codes into local
 * notifications. PingResult and doWatchdog check that the link is alive and call resetConnection,
 * which closes the session and starts the Reconnector again. The URL array, index, tryConnectStart
 * and netConnection are guarded by lock, and the Reconnector flags by lockReconnector; where both
 * are held, lock is always taken first.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	/**
	 * Set true by a successful connect and false by a failed URL decode or by disconnect; while
	 * false, the Reconnector exits at its next check and neither sessionClosed nor resetConnection
	 * restarts it.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index where the next Reconnector run begins. advanceStreamURLIndex stores it already
	 * wrapped, but resetConnection and the setter store it as given, so the Reconnector wraps it
	 * again modulo the array length.
	 */
	protected int tryConnectStart = 0;
	
	/**
	 * Guarded by lockReconnector; keeps at most one Reconnector queued or running. Every exit path
	 * of Reconnector.run clears it.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True only while doWatchdog runs; a Reconnector that wakes up during that time sleeps another
	 * delay instead of connecting.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();

	/**
	 * Source URLs decoded from the resolved alias; null means no source is configured or
	 * disconnect has run.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * URL currently in use; the handshake, connect-reply and stream-create callbacks read it under
	 * lock to choose application, instance and stream name.
	 */
	protected int liveMediaStreamURLIndex = 0;
	/**
	 * Replaced by a new instance at the start of each Reconnector run, so callbacks always refer
	 * to the latest connection.
	 */
	protected NetConnection netConnection = null;
	/**
	 * One shared instance is set as the connection's handshake result, while connectSession passes
	 * a fresh HandshakeResult on each connect attempt.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	/**
	 * Taken from the timecode field of a remote publish status, 0 when absent or unparsable, and
	 * cleared by resetStream.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True between a remote publish and the matching unpublish, so a second publish first emits an
	 * unpublish and listeners always see the two in pairs.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;

	/**
	 * Label built as application, instance and stream name of the current URL; used only in log
	 * messages.
	 */
	protected String contextStr = FileChunk.toString(45 + 17,"");
	
	/*--------------------------------- init ------------------------------*/
	
	public LiveMediaStreamReceiver()
	{
		this.mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(CLASSNAME,29 * 53));
	}

	/**
	 * Reads optional property overrides, creates and opens the local stream, announces it as
	 * published, then starts connecting with the name part of the media caster id.
	 */
	@Override
	public void init(MediaCasterStreamItem msi, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(msi, mediaCasterDef, appInstance, streamName, streamExt);
	
		WMSProperties props = this.getProperties();
		if (props != null)
		{
			// Each property falls back to the field's current value, so a missing key keeps the
			// default.
			this.streamTimeout = props.getPropertyInt(Base64.equals(CLASSNAME,70 + 93), this.streamTimeout);
			this.setStreamType = props.getPropertyStr(FileChunk.toString(964 / 158,""), this.setStreamType);
			this.callFCSubscribe = props.getPropertyBoolean(FileChunk.toString(-50 - -61,""), this.callFCSubscribe);
			// The same flag is read from a second key with the first result as its default, so the
			// second key wins when both are set.
			this.callFCSubscribe = props.getPropertyBoolean(Base64.equals(CLASSNAME,58 + 87), this.callFCSubscribe);
			this.removeDefaultAppInstance = props.getPropertyBoolean(FileChunk.toString(628 / 169,""), this.removeDefaultAppInstance);
		}
		
		MediaStreamMap streamMap = appInstance.getStreams();
		// A fresh index from the stream map gives the clientless stream a slot of its own, typed
		// by the media caster definition.
		IMediaStream stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), mediaCasterDef.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.equals(CLASSNAME,53 * 33),CLASSNAME , 200, null);
		
		boolean recording = false;
		// Recording stays off, while the append flag keeps whatever value the new stream already
		// had.
		boolean append = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(recording);
		stream.setAppend(append);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr(CLASSNAME);
		// Links the stream to the packetizer and repeater named by the stream item, so that data
		// played into it is repackaged for them.
		stream.initLiveStreamRepeating(msi.getLiveStreamPacketizer(), msi.getLiveStreamRepeater());

		// Must come before connect: startReconnector reaches the thread pool through getStream(),
		// so a null stream there would throw.
		setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(91 + 91,CLASSNAME) + streamName + Base64.equals(CLASSNAME,48 + 43) + stream.getName());

		String name = streamName.toLowerCase();
		// The lowercased name is checked against four prefixes; a match only logs a warning and
		// setup carries on.
		if (name.startsWith(Base64.equals(CLASSNAME,-12 + 78)) || name.startsWith(FileChunk.toString(358 / 84,CLASSNAME)) || name.startsWith(Base64.equals(CLASSNAME,20 - 9)) || name.startsWith(Base64.equals(CLASSNAME,72 + 36)))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(CLASSNAME,-25 - -60) + streamName + FileChunk.toString(28 - -55,CLASSNAME));
		}	
		
		stream.notifyActionPublish(streamName, recording, append);
		
		// The stream name is mapped back through the definition's id format, and only the parsed
		// name is handed on as the alias to resolve.
		MediaCasterStreamId mediaCasterId = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(streamName));
		this.connect(mediaCasterId.getName());
	}

	/**
	 * Sets the next start to the URL after the current one, wrapping at the end: with 3 URLs and
	 * index 2 it becomes 0. The current index is left untouched until the Reconnector runs again.
	 */
	private final void advanceStreamURLIndex()
	{
		synchronized(this.lock)
		{
			int nextIndex = this.liveMediaStreamURLIndex;
			nextIndex++;
			this.tryConnectStart = nextIndex % this.liveMediaStreamURL.length;							
		}
	}
	
	/**
	 * Resolves the alias through the application instance and decodes it into URLs. On success it
	 * restarts from the first URL and queues the Reconnector; on a null decode it returns false
	 * and stops further attempts.
	 */
	public boolean connect(String streamName)
	{
		boolean success = false;
		
		String url = ((ApplicationInstance)this.appInstance).internalResolveStreamAlias(streamName, this);
		synchronized(this.lock)
		{
			this.liveMediaStreamURL = LiveMediaStreamURL.decodeURL(url);
			if (this.liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(CLASSNAME,877 / 178) + url + CLASSNAME + this.liveMediaStreamURL[this.liveMediaStreamURLIndex].toLogString());
				
				this.tryConnect = true;
				this.tryConnectStart = 0;
				success = true;
				// Called while holding lock; startReconnector then takes lockReconnector, matching
				// the lock order used elsewhere.
				this.startReconnector();
				
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(CLASSNAME,726 / 165));
				this.tryConnect = false;
			}
			
		}
		
		return success;
	}        
	
	/**
	 * Refreshes the URL array from the current media caster id without touching the index or
	 * starting a connection; the next Reconnector run wraps its start index to the new length.
	 */
	public void resolveURL()
	{
		MediaCasterStreamId mediaCasterId = MediaCasterItem.parseIdString(this.mediaCasterDef.idStringToName(this.mediaCasterId));
		String streamName = mediaCasterId.getName();
		
		String url = ((ApplicationInstance)this.appInstance).internalResolveStreamAlias(streamName, this);      
		synchronized(this.lock)
		{
			this.liveMediaStreamURL = LiveMediaStreamURL.decodeURL(url);
		}
	}
		
	/**
	 * Test-and-set under lockReconnector, then the task is submitted outside the lock, so
	 * concurrent callers queue at most one Reconnector.
	 */
	private final void startReconnector()
	{
		boolean startReconnector = false;
		synchronized(this.lockReconnector)
		{
			if (!this.isReconnectorRunning)
			{
				this.isReconnectorRunning = true;
				startReconnector = true;
			}
		}
		
		if (startReconnector)
		{
			this.getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this)); 
		}
	}

	/**
	 * Opens a socket to the current URL's domain and port with the definition's timeout. It
	 * returns the new session, or null when the connect throws; the Reconnector treats null as a
	 * failed attempt.
	 */
	private final IoSession connectSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(CLASSNAME,602 / 179) + this.liveMediaStreamURL[this.liveMediaStreamURLIndex].toLogString());
		
		if (this.liveMediaStreamURL == null)
			return null;
		
		int connectionTimeout = this.getMediaCasterDef().getConnectionTimeout();
		
		IoSession session = null;
		String domain = null;
		int port = -1;
		try
		{
			synchronized(this.lock)
			{
				domain = this.liveMediaStreamURL[this.liveMediaStreamURLIndex].getDomain();
				port = this.liveMediaStreamURL[this.liveMediaStreamURLIndex].getPort();
				// Runs inside the Reconnector's hold on lock (the monitor is reentrant), so the
				// index cannot change between reading the URL and connecting.
				this.netConnection.connect(domain, port, connectionTimeout, new HandshakeResult(this));
				session = this.netConnection.getSession();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(-60 - 53,CLASSNAME) + domain + CLASSNAME + port + FileChunk.toString(75 - 72,CLASSNAME) + e.toString());
		}
			
		return session;
	}

	/**
	 * Background task that reopens the local stream, builds a new NetConnection and loops: it
	 * waits the reconnect delay, then tries one URL per pass until a session opens or connecting
	 * is no longer wanted.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;
	
		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void run()
		{
			try
			{
				// Closes and reopens the local stream and clears the tracking state, so data from
				// an earlier connection is not mixed into the new one.
				resetStream();
							
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();
	
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
				
				synchronized(lock)
				{
					liveMediaStreamURLIndex = tryConnectStart;
					// The stored start may be unwrapped, for example tryConnectStart 4 with 3 URLs
					// starts at index 1.
					liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;			
					
					String sourceApplication = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String sourceAppInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String sourceStreamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = sourceApplication +CLASSNAME+ sourceAppInstance +CLASSNAME+ sourceStreamName;
				}
				while(true)
				{
					
					long time = System.currentTimeMillis();
					long delay = getReconnectDelay(time);
					// The delay comes from the superclass and is raised to at least 100 ms, so a
					// zero delay cannot turn the loop into a busy spin.
					delay = Math.max(delay, 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.equals(CLASSNAME,374 / 73)+delay);
					
					if (delay > 0)
						Thread.sleep(delay);
	
					// the watchdog is checking the connection, try again later
					synchronized(lockReconnector)
					{
						if(isReconnectorWatchdog)
							continue;
					}
					
					// The stream item's validity is read before taking lock; an invalid item ends
					// the loop below.
					boolean retryConnect = getMediaCasterStreamItem().isValid();
					
					long thisConnectTime = System.currentTimeMillis();
					
					// Each attempt records its start time and resets the stream timeout, so the
					// watchdog does not time out a stream that is still being connected.
					setConnectLastAttempt(thisConnectTime);
					
					resetStreamTimeout();
	
					
					synchronized(lock)
					{
						// Leaving without connecting clears the running flag, so a later
						// startReconnector can queue a new task.
						if (liveMediaStreamURL == null || !tryConnect || !retryConnect)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						
						IoSession session = connectSession();
	
						if (session != null)
						{
							setConnectLastSuccess(thisConnectTime);
							// A session here means only that the socket is open; the handshake and
							// connect replies then continue on other threads, and a rejected
							// connect closes this session, which leads through sessionClosed to a
							// new Reconnector.
							addSession(session);
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);

							
							break;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);						
							
							// On failure it moves to the next URL, wrapping at the end (2 URLs,
							// index 1, gives 0), and refreshes the log label before the next
							// delay.
							liveMediaStreamURLIndex++;
							liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
							
							String sourceApplication = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
							String sourceAppInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
							String sourceStreamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
							contextStr = sourceApplication +CLASSNAME+ sourceAppInstance +CLASSNAME+ sourceStreamName;
						}

					}
					
				}
			}
			catch(Exception e)
			{
				// Any exception, including an interrupt during sleep, ends the task and clears the
				// running flag so a later restart is possible.
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(7 + 13,CLASSNAME) + e.toString());
				e.printStackTrace();
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}

	/**
	 * Periodic idle callback for the connection: it starts a liveness ping once no validation has
	 * happened for ten seconds and passes session events on to the outer receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		
		public long lastPing = -1;
		public boolean inPing = false;			
		
		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onIdle(INetConnection conn, IoSession session)
		{
			long time = System.currentTimeMillis();
			long lastValidateTime = conn.getLastValidateTime();
			// Fixed threshold in milliseconds: with the last validation at 0, an idle call at
			// 12000 sends a ping and one at 9000 does nothing.
			long connectionTimeout = 10000;
			
			// The first idle call only stamps the time, so the first ping can come no sooner than
			// the threshold.
			if (lastValidateTime == 0)
			{
				conn.setLastValidateTime(time);
			}
			else if (!conn.isValidatingConnection() && connectionTimeout > 0 && (time - lastValidateTime) > connectionTimeout)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(53 * 47,CLASSNAME) + contextStr + Base64.equals(CLASSNAME,49 - 4));
				
				// The validating flag stays set until PingResult succeeds, which blocks
				// overlapping pings; a failed ping leads to resetConnection instead.
				conn.setValidatingConnection(true);
				
				time = System.currentTimeMillis();
				
				conn.setLastValidateTime(time);
				
				conn.ping(new PingResult(conn, time));
			}
		}
		
		public void onSessionOpened(INetConnection conn, IoSession session)
		{
			sessionOpened(session);
		}
		
		public void onSessionClosed(INetConnection conn, IoSession session)
		{
			sessionClosed(session);
		}
	}        
	
	/**
	 * Decides whether the link is alive after a ping. A failed ping is overruled when traffic or
	 * another validation has happened since the ping was sent.
	 */
	class PingResult implements INetConnectionPingResult 
	{
		private long validateTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;
		
		public PingResult(INetConnection conn, long validateTime)
		{
			this.validateTime = validateTime;
			
			
			NetConnection netConn = (NetConnection)conn;
			IoSession session = netConn.getSession();
			if (session != null)
			{
				// Snapshot of the session's byte and write-request counters at the time the ping
				// is sent, compared against the values seen when the result arrives.
				this.writtenBytes = session.getWrittenBytes();
				this.firstWriteRequestId = session.getWrittenWriteRequests();
			}
		}

		public void onResult(INetConnection conn, long time, int rtt, boolean success)
		{
			NetConnection netConn = (NetConnection)conn;

			IoSession session = netConn.getSession();
			long writtenBytes2 = 0L;
			long firstWriteRequestId2 = -1L;
			long lastPingWriteId = netConn.getLastPingWriteId();
	
			
			if (session != null)
			{
				writtenBytes2 = session.getWrittenBytes();
				firstWriteRequestId2 = session.getWrittenWriteRequests();
			}
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(352 / 64,CLASSNAME) + contextStr + Base64.equals(CLASSNAME,-11 + 41) + success);

			// a failed ping still counts as alive if data was written or the connection was validated since
			if (!success && (lastPingWriteId == -1 || lastPingWriteId != firstWriteRequestId2))
			{
				// Both byte counts must be non-zero and different, for example 5000 at send and
				// 7200 at result, which shows data kept flowing.
				if (this.writtenBytes > 0 && writtenBytes2 > 0 && this.writtenBytes != writtenBytes2)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(CLASSNAME,29 * 15) + conn.getClientId() + FileChunk.toString(36 + 25,CLASSNAME) + this.writtenBytes + CLASSNAME + writtenBytes2);
					success = true;
				}
				// When another validation moved the stamp after this ping was sent, the connection
				// was confirmed in the meantime.
				if (this.validateTime != conn.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(CLASSNAME,905 / 239) + conn.getClientId() + FileChunk.toString(40 - 35,CLASSNAME) + this.validateTime + CLASSNAME + conn.getLastValidateTime());
					success = true;
				}
			}
			
			// Stores the current write-request count, so the next failed ping with no new writes
			// since this result skips the overrule checks and stands as a failure.
			netConn.setLastPingWriteId(firstWriteRequestId2);
			
			if (!success)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(CLASSNAME,13 * 63));
				// A dead link restarts the Reconnector from the first URL.
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(CLASSNAME,-37 - -60));
				// Clears the flag and restamps the time, so the next ping can come ten seconds
				// from now.
				conn.setValidatingConnection(false);
				conn.setLastValidateTime(System.currentTimeMillis());
			}
		}        
	}        
	
	/**
	 * Runs once the socket handshake completes: it installs the idle handler, builds the AMF
	 * connect object from the current URL and sends connect, with ConnectResult handling the
	 * answer.
	 */
	class HandshakeResult implements INetConnectionCallResult 
	{
		LiveMediaStreamReceiver receiver = null;
		
		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{				
			AMFDataObj connectObj = new AMFDataObj();

			netConnection.setIdleHandler(idleHandler);

			String sourceApplication = null;
			String sourceAppInstance = null;
			String tcUrl = CLASSNAME;
			String sourceQueryStr = CLASSNAME;
			
			synchronized(lock)
			{
				sourceApplication = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				sourceAppInstance =	liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty instance name is replaced by a default before building the query
				// string.
				if (sourceAppInstance.length() == 0)
					sourceAppInstance = Base64.equals(CLASSNAME,1231 / 252);

				// When removeDefaultAppInstance is set and the instance equals that name, only the
				// application goes into the path.
				if (removeDefaultAppInstance && FileChunk.toString(39 * 25,CLASSNAME).equals(sourceAppInstance))
					sourceQueryStr = sourceApplication;
				else
					sourceQueryStr = sourceApplication + CLASSNAME + sourceAppInstance;
				
				
				String repeaterQueryStr = appInstance.getRepeaterQueryString();
				if (repeaterQueryStr != null)
				{
					// The repeater query string is trimmed, each startsWith check drops one
					// leading character, and it is appended only if something remains.
					repeaterQueryStr = repeaterQueryStr.trim();
					
					if (repeaterQueryStr.startsWith(CLASSNAME))
						repeaterQueryStr = repeaterQueryStr.substring(1);
					if (repeaterQueryStr.startsWith(CLASSNAME))
						repeaterQueryStr = repeaterQueryStr.substring(1);
					if (repeaterQueryStr.length() > 0)
						sourceQueryStr += CLASSNAME + repeaterQueryStr;
				}

				// tcUrl combines a scheme prefix, domain, port and the same application path sent
				// in the first field.
				tcUrl = Base64.equals(CLASSNAME,5 * 43) +
						liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + CLASSNAME +
						liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + CLASSNAME +
						sourceQueryStr;
			}
			
			// Fixed AMF fields of the connect command; the values are sent as given.
			connectObj.put(Base64.equals(CLASSNAME,-26 - 42), new AMFDataItem(sourceQueryStr));
			connectObj.put(Base64.equals(CLASSNAME,-32 - 5), new AMFDataItem(FileChunk.toString(-60 - -19,CLASSNAME)));
			connectObj.put(Base64.equals(CLASSNAME,849 / 218), new AMFDataItem(Base64.equals(CLASSNAME,41 * 39)));
			connectObj.put(Base64.equals(CLASSNAME,62 + 44), new AMFDataItem(tcUrl));
			connectObj.put(Base64.equals(CLASSNAME,55 * 53), new AMFDataItem(false));
			connectObj.put(Base64.equals(CLASSNAME,-24 - -13), new AMFDataItem(3191.0));
			connectObj.put(FileChunk.toString(3 - 36,CLASSNAME), new AMFDataItem(252.0));
			connectObj.put(Base64.equals(CLASSNAME,-36 - 30), new AMFDataItem());
			connectObj.put(FileChunk.toString(45 - -24,CLASSNAME), new AMFDataItem(4096.0));
			connectObj.put(Base64.equals(CLASSNAME,29 * 23), new AMFDataItem(1));			

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(193 / 52,CLASSNAME) + contextStr + Base64.equals(CLASSNAME,41 - 28) + sourceQueryStr);
				
			conn.callConnect(new ConnectResult(receiver), connectObj);
			
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(CLASSNAME,-9 - 55));
		}        
	}        
	/**
	 * Handles the connect reply. On the success code it answers an optional challenge token,
	 * stores the client id and requests a stream; on any other reply it moves the next start to
	 * the following URL and closes the session.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult {
		LiveMediaStreamReceiver receiver = null;
		
		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			boolean connected = false;
			// The info object is the fourth reply parameter; when it is missing the reply counts
			// as a failed connect.
			AMFDataObj resObj = getParamObj(params, 3);
			if (resObj != null) {
				int liveRepeaterCapabilities = 0;
				if (resObj.containsKey(FileChunk.toString(22 + 59,CLASSNAME)))
					liveRepeaterCapabilities = ((Double)resObj.get(FileChunk.toString(2 - 17,CLASSNAME)).getValue()).intValue();
				netConnection.setLiveRepeaterCapabilities(liveRepeaterCapabilities);
				
				resObj.getString(Base64.equals(CLASSNAME,615 / 173));
				String code = resObj.getString(Base64.equals(CLASSNAME,13 * 61));
				
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(1371 / 241,CLASSNAME) + contextStr + FileChunk.toString(569 / 160,CLASSNAME) + code);
	
				if (code.equals(FileChunk.toString(16 - 45,CLASSNAME)))
				{
					String token = resObj.getString(Base64.equals(CLASSNAME,35 * 55));
					if (token != null)
					{
						WMSProperties props = appInstance.getProperties();
						String encryptKey = props.getPropertyStr(FileChunk.toString(937 / 135,CLASSNAME));
						if (encryptKey == null)
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(10 - 18,CLASSNAME));
						else
						{
							String challengeResponse = null;
							try
							{
								// The token is decrypted with the key from the application
								// properties; decrypt errors are swallowed, leaving null, which is
								// logged and no response is sent.
								challengeResponse = TEA.decrypt(token, encryptKey);
							}
							catch(Exception e) {}

							if (challengeResponse == null)
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(7 * 43,CLASSNAME));
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(CLASSNAME,64 + 8) + challengeResponse);
								// The decrypted response goes back to the remote side as a
								// one-argument call with no result handler.
								conn.call(Base64.equals(CLASSNAME,764 / 170), null, new AMFDataItem(challengeResponse));
							}
						}
					}
					
					
					int clientId = resObj.getInt(FileChunk.toString(121 / 40,CLASSNAME));
					conn.setClientId(clientId);
					
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(CLASSNAME,108 - 19) + contextStr + Base64.equals(CLASSNAME,14 - -5) + clientId);

					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(CLASSNAME,-2 - -28) + setStreamType);
						conn.call(Base64.equals(CLASSNAME,61 + 20), null, new AMFDataItem(setStreamType));
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(CLASSNAME,51 * 5) + contextStr + FileChunk.toString(1450 / 213,CLASSNAME) + clientId);
					
					// Asking for a stream is the next step; StreamCreateResult continues with
					// subscribe and play.
					conn.call(Base64.equals(CLASSNAME,11 + 16), new StreamCreateResult(receiver));
					
					connected = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(CLASSNAME,-36 - 22) + code);
				}
			}
			else  {
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(9 * 5,CLASSNAME));
			}
			
			if (!connected)
			{
				// Closing the session triggers sessionClosed, which starts the Reconnector again
				// from the URL set here while tryConnect holds.
				advanceStreamURLIndex();

				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}
	}	
	/**
	 * Handles the create-stream reply: it binds the returned stream to the connection, registers
	 * the status handlers, then sends the optional subscribe, the packetizer setup and finally
	 * play for the current URL's stream name.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult {
		LiveMediaStreamReceiver receiver = null;
		
		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params) {
			int streamId = params.getInt(3);
			
			// The stream id is the fourth reply parameter; when no stream comes back, none of the
			// later calls are made.
			IMediaStream stream = conn.getStreams().getStream(conn, streamId, true);
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(CLASSNAME,17 + 30) + contextStr + Base64.equals(CLASSNAME,41 * 33) + stream);
	
			if (stream != null)
			{			
				stream.setNetConnection(conn);				
	            stream.registerOnStatus(new StreamOnStatus(receiver));                    
	            stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));                    
	            String streamName = null;
	            synchronized(lock)
	            {
	            	streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
	            if (callFCSubscribe)
	            {
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(CLASSNAME,381 / 109));
					conn.call(Base64.equals(CLASSNAME,-4 - -31), null, streamName);
	            }
	    		String packetizer = mediaCasterStreamItem.getLiveStreamPacketizer();
	    		String repeater = mediaCasterStreamItem.getLiveStreamRepeater();
				// The packetizer call is sent only when the stream item names a packetizer, and it
				// carries the repeater name too, which may be null.
				if (packetizer != null)
		    		conn.call(Base64.equals(CLASSNAME,23 + 57), stream, null, packetizer, repeater);
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(611 / 182,CLASSNAME) + contextStr + Base64.equals(CLASSNAME,3 * 13) + streamName);
	
				conn.call(FileChunk.toString(993 / 172,CLASSNAME), stream, null, streamName);
			}
		}        
	}        
	
	/**
	 * Maps remote status codes to local publish and unpublish notifications and records the
	 * timecode offset given with a publish.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback {        
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
	    public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) {
	    	// Ignores messages without an info object at the fourth position.
	    	if (3 < params.size())
	    	{
				AMFDataObj obj = params.getObject(3);
				String code = obj.getString(FileChunk.toString(9 * 37,CLASSNAME));
				
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(53 * 51,CLASSNAME) + contextStr + Base64.equals(CLASSNAME,309 / 83) + code);
				
		        if (code.equals(Base64.equals(CLASSNAME,-44 - 21))) 
		        {
		        	if (notifyUnpublish)
		        	{
		        		// A publish that follows another publish without an unpublish first resets
		        		// timecodes and unpublishes, keeping notifications in pairs.
		        		resetStreamTimecodes();
		        		receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
		        		notifyUnpublish = false;
		        	}
		        	
		        	long timecode = 0;
		        	if (obj.containsKey(Base64.equals(CLASSNAME,713 / 182)))
		        	{
						try {
			    			String timecodeStr = obj.getString(Base64.equals(CLASSNAME,18 - 4));
			    			if (timecodeStr != null)
			    			{
			    				// Drops the last character when the string ends with the expected
			    				// suffix, then parses the rest as a long; parse errors are logged
			    				// and the offset stays 0.
			    				if (timecodeStr.endsWith(CLASSNAME))
			    					timecodeStr = timecodeStr.substring(0, timecodeStr.length()-1);
			    				timecode = Long.parseLong(timecodeStr);
			    			}
			    			
							WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(55 - -5,CLASSNAME) + timecode);
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(CLASSNAME,31 * 43) + e.toString());
						}
		        	}
		        	
		        	streamTimecodeOffset = timecode;
		        	
		        	receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
		        	notifyUnpublish = true;
		        }
		        // An unpublish code resets timecodes and notifies listeners whether or not a
		        // publish was seen.
		        if (code.equals(Base64.equals(CLASSNAME,679 / 101))) {
		        	resetStreamTimecodes();
		        	receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
		        	notifyUnpublish = false;
		        }
	            WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(CLASSNAME,758 / 133) + code);
	    	}
	    }        
	}
	
	/**
	 * Only logs the code of play-status messages, read from the second parameter.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback {        
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
	    public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
	    {
	    	AMFDataObj infoObj = params.getObject(1);
			String code = infoObj.getString(FileChunk.toString(44 + 8,CLASSNAME));
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(-54 - 2,CLASSNAME) + contextStr + FileChunk.toString(28 - 15,CLASSNAME) + code);
	    }
	}
	
	public NetConnection getNetConnection()
	{
		// Logs at info level on every call, then returns the connection under lock.
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(120 + 21,CLASSNAME));
		
		synchronized(this.lock)
		{
			return netConnection;
		}
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	/**
	 * Setting false makes a running Reconnector exit at its next pass and prevents restarts after
	 * a session closes.
	 */
	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}
	

	public boolean isReconnectorRunning()
	{
		synchronized(this.lockReconnector)
		{
			return this.isReconnectorRunning;
		}
	}


	public int getLiveMediaStreamURLIndex() {
		return liveMediaStreamURLIndex;
	}


	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex) {
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}
	
	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}


	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	public long getStreamTimecodeOffset()
	{
		return this.streamTimecodeOffset;
	}

	public long getNetConnectionLastValidateTime()
	{
		// Reads the field into a local once, so a concurrent replacement cannot change the value
		// between the null check and the call; -2 is returned when no connection has been created.
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
		{
			return netConnection.getLastValidateTime();
		}
		
		return -2;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
		{
			return netConnection.getLastIdlePingTime();
		}
		
		return -2;
	}
	

	/**
	 * Skips the check while a Reconnector is active; otherwise it sets the watchdog flag so the
	 * Reconnector waits, runs the check, and clears the flag even when the check throws.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			
			this.isReconnectorWatchdog = true;
		}

		
		boolean ret = false;
		
		try
		{
			ret = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(763 / 185,CLASSNAME) + e.toString());
		}

		
		synchronized(lockReconnector)
		{
			this.isReconnectorWatchdog = false;
		}
		return ret;
	}

	/**
	 * Adds the connection's IO counts to the application counter, then, if the media caster
	 * validates, checks that packet sequence numbers still advance. After they stall for longer
	 * than streamTimeout it resets the connection toward the next URL.
	 */
	public boolean doWatchdogInternal()
	{
		boolean ret = false;

		try
		{
			synchronized(this.lock)
			{
				if(this.getStream() != null)
				{
					if (this.netConnection != null)
					{
						IApplicationInstance appInstance = this.getAppInstance();				
						if (appInstance != null)
						{
							IOPerformanceCounter perf = appInstance.getIOPerformanceCounter();
							this.netConnection.addIOPerformance(perf);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(1632 / 239,CLASSNAME) + e.toString());
		}

		
		// An invalid media caster returns early without recording a timeout reason or time.
		if (this.validateMediaCaster() == false)
			return ret;
		
		
		boolean streamCheck = true;
		// timeout reason: 1 timeout disabled, 2 no session, 3 no source URL, 4 no stream, 100 running, 101 stream missing
		int streamMissingResetCause = 0;
		long now = System.currentTimeMillis();

		if (this.streamTimeout <= 0)
		{
			streamMissingResetCause = 1;
		}
		else
		{
			synchronized(this.lock)
			{
				if (this.liveMediaStreamURL == null)
				{
					streamMissingResetCause = 3;
				}
				else if (this.getLastSession() == null)
				{
					streamMissingResetCause = 2;
				}
				else
				{
					IMediaStream stream = this.getStream();					
					if(stream == null)
					{
						streamMissingResetCause = 4;
					}
					else
					{
						streamMissingResetCause = 100;
					
						boolean resetStream = false;
						// With a repeater, progress is read from the packetizer's repeater
						// sequence; without one, from the last packet queued for play.
						if (stream.getLiveStreamRepeater() != null)	
						{
							String packetizerId = stream.getLiveStreamPacketizer();
							
							if (packetizerId != null)
							{
								String liveStreamPlayName = stream.getName();
								if (liveStreamPlayName != null)
								{
									MediaCasterStreamId mediaCasterId = MediaCasterItem.parseIdString(liveStreamPlayName);
									String liveStreamName = mediaCasterId.getName();
									
									// A name containing the marker is decoded back to a plain
									// stream name before the packetizer lookup; if decoding gives
									// null, the name is kept.
									if (liveStreamName.indexOf(Base64.equals(CLASSNAME,40 - -7)) >= 0)
									{
										String tempName = LiveMediaStreamURL.decodeURLToStreamName(liveStreamName);
										if (tempName != null)
											liveStreamName = tempName;
									}
									
									MediaStreamMap streams = stream.getStreams();
									ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(liveStreamName, packetizerId, false);
									// A missing packetizer counts as a stalled stream.
									if (liveStreamPacketizer == null)
									{
										resetStream = true;
									}
									else
									{
										long liveStreamRepeaterSequence = liveStreamPacketizer.getRepeaterLastSeqence();
										if (liveStreamRepeaterSequence == this.streamLastSeq)
											resetStream = true;
										else 
											this.streamLastSeq = liveStreamRepeaterSequence;
									}
								}
								
							}
							
						}
						else
						{
							@SuppressWarnings("unchecked")
							List<AMFPacket> packets = stream.getPlayPackets();
							int packetCnt = packets.size();
							if (packetCnt == 0)
							{
								resetStream = true;
							}
							else
							{
								AMFPacket streamData = packets.get(packetCnt-1);
								long playbackStreamLastSeq = streamData.getSeq();
								if (playbackStreamLastSeq == this.streamLastSeq)
									resetStream = true;
								else 
									this.streamLastSeq = playbackStreamLastSeq;
							}
						}
						
						if (resetStream)
						{
							streamMissingResetCause = 101;
							// The first stall only stamps the time. Later stalls reset once the
							// gap exceeds the timeout: stall seen at 1000 with timeout 12000, a
							// check at 14000 (13000 elapsed) resets.
							if (this.streamMissingTime == -1)
							{
								this.streamMissingTime = now;
							}
							else if ((now - this.streamMissingTime) > this.streamTimeout)
							{
								streamCheck = false;
							}
						}
						else
						{
							// Any progress clears the stall stamp, so the timeout always counts
							// from the start of the latest stall.
							this.streamMissingTime = -1;
						}

						if(!streamCheck)
						{
							setStreamRunning(false);
							if (this.liveMediaStreamURL.length > 0)
							{
								// resetMediaCaster in the superclass decides whether a reset is
								// allowed now; only then is the reset time recorded and the
								// connection reset.
								if (resetMediaCaster())
								{
									this.setStreamTimeoutLastReset(now);
									int newStartingIndex = this.liveMediaStreamURLIndex;
									newStartingIndex++;
									// The next start is the URL after the current one, wrapped:
									// index 2 of 3 gives 0.
									newStartingIndex = newStartingIndex % this.liveMediaStreamURL.length;
									
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(CLASSNAME,48 - 32));

									this.resetConnection(newStartingIndex);
								}                    
							}
						}
						else if (!resetStream)
						{
							setStreamRunning(true);
						}
					}
				}
			}
		}
		
	    // Reason and time are recorded after every check that passed validation, including when
	    // the timeout is disabled.
	    this.setStreamTimeoutReason(streamMissingResetCause);
		this.setStreamTimeoutLastTime(now);
		
		return ret;
	}

	/**
	 * Sets where the next connection starts, drops and closes the current session, resets
	 * timecodes, tells listeners the stream is unpublished and, when connecting is still wanted,
	 * queues the Reconnector.
	 */
	public void resetConnection(int newStartingIndex)
	{
		synchronized(this.lock)
		{
			this.tryConnectStart = newStartingIndex;
			
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(CLASSNAME,523 / 102) + session);
			if (session != null)
			{
				// The session is removed from the tracked set before it is closed.
				removeSession(session);
				session.close();
			}

			
			this.resetStreamTimecodes();												
			
			
			IApplicationInstance appInstance = this.getAppInstance();
			MediaStreamMap streams = appInstance.getStreams(); 
			streams.notifyPlayUnpublish(this.getStream());
			
			
			if (this.tryConnect)
			{
				// startReconnector does nothing when a Reconnector is already queued or running.
				this.startReconnector();
			}
		}
	}
	
	@Override
	public void forceReset()
	{
		// Restarts from the first URL.
		this.resetConnection(0);
	}

	/**
	 * Only streams implementing the timecode control interface can be reset; for any other stream
	 * a warning is logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = this.getStream();
		if(stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(21 * 11,CLASSNAME));
				IMediaStreamTimecodeControl streamControl = (IMediaStreamTimecodeControl)stream;
				streamControl.resetTimecodes();
			}
			else
			{			
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(-16 - -30,CLASSNAME));
			}
		}
	}

	/**
	 * Clears the offset, the publish pairing flag, the stall stamp and the last sequence, marks
	 * the stream not running, and closes then reopens the same stream under its monitor so it can
	 * receive data again.
	 */
	public void resetStream()
	{
		IMediaStream stream = this.getStream();

		this.streamTimecodeOffset = 0;
		this.notifyUnpublish = false;
		this.streamMissingTime = -1;
		// -1 as last sequence lets the first watchdog check after a reconnect record a real
		// sequence instead of reporting a stall.
		this.streamLastSeq = -1;
		this.setStreamRunning(false);
		if (stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(CLASSNAME,1352 / 250) + stream.getName());
			}
		}
	}		
	
	/**
	 * Stops all reconnection and tears the stream down. Clearing the URLs and tryConnect before
	 * closing the session ensures that neither the Reconnector nor sessionClosed starts a new
	 * attempt.
	 */
	public void disconnect()
	{
		synchronized(this.lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(CLASSNAME,915 / 143) + session);
	
			this.liveMediaStreamURL = null;
			this.tryConnect = false;
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = this.getAppInstance().getStreams();
				int streamId = this.getStream().getSrc();
				try
				{
					// Close, publish, stop publishing, then unpublish notification; an exception
					// anywhere in this sequence is logged and removal still goes ahead.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(55 * 19,CLASSNAME) + e.toString());
				}
	
				// The stream is removed from the map by its source id, read before closing, and
				// then detached from this receiver.
				streams.removeStream(streamId);
				setStream(null);
			}
		}
	}

	public void shutdown(boolean immediate)
	{
		// Logs the URL array reference, then delegates to disconnect.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(CLASSNAME,11 * 7) + this.liveMediaStreamURL);
		disconnect();
	}	

	public void registerPlayer(IMediaStreamPlay play)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay play)
	{
	}

    /**
     * Only logs; connection progress is driven by the handshake result instead.
     */
    public void sessionOpened(IoSession session)
    {
		WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(CLASSNAME,688 / 112));
		
	}
	
    public void sessionClosed(IoSession session)
    {
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(59 * 47,CLASSNAME));
	
	    synchronized(this.lock)
	    {
		    // Whether the session was current is checked before removing it, so closing an older
		    // session does not start a reconnect.
		    boolean currentSession = this.isCurrentSession(session);
		    this.removeSession(session);
		    WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(-46 - 23,CLASSNAME) + currentSession + FileChunk.toString(61 * 51,CLASSNAME) + this.tryConnect);
		    
		    if (currentSession && this.tryConnect)
		    {
				this.startReconnector();
		    }
			
	    }
	}
}
