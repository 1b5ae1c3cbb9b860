/*
 * Pulls a live stream described by session description (SDP) text into the server and keeps it
 * running. A provider class, named in the properties, supplies that text on each connect attempt.
 * A Reconnector task on the vhost thread pool keeps calling openRTPSession until a session exists
 * or the caster is disabled. openRTPSession decodes the text into an RTPStream, checks and claims
 * local UDP ports, registers the session and starts recording. The watchdog tracks the last
 * play-packet sequence and forces a close and reconnect after streamTimeout ms without progress.
 * The inherited lock guards session, provider and enabled state, while stateLock guards only the
 * reconnecting and watchdogBusy flags.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{	
	/**
	 * True while a Reconnector task is queued or running; startReconnect uses it to keep at most
	 * one task alive, and doWatchdog does nothing while it is set.
	 */
	private boolean reconnecting = false;
	/**
	 * Set for the length of each doWatchdog run; Reconnector skips its attempt and sleeps again
	 * while it is set, so a check and a connect never overlap.
	 */
	private boolean watchdogBusy = false;
	/**
	 * Kept apart from lock because Reconnector holds lock for a whole connect attempt, and the
	 * flags must stay readable during it.
	 */
	private Object stateLock = new Object();

	private String streamName = null;

	/**
	 * Set by connect and cleared by disconnect; when false, Reconnector stops and onDisconnect
	 * from the provider is ignored.
	 */
	private boolean enabled = false;

	// current session active
	private RTPSession rtpSession = null;

	/**
	 * Assigned in loadDataProvider; while null, getStreamInfo returns null and the idle and
	 * start/stop callbacks are skipped.
	 */
	private IRTPSessionDescriptionDataProvider sessionDataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	/**
	 * Default provider class name, replaced in init when the properties name one.
	 */
	private String dataProviderClassName = FileChunk.toString(275 / 52, ""); 
	/**
	 * Cleared after one failed port check so repeated attempts don't log the same warnings; set
	 * again after a successful connect.
	 */
	private boolean logPortErrors = true;
	/**
	 * Counts Reconnector runs over the caster's life; it is incremented under lock and only
	 * appears in log lines.
	 */
	private int reconnectCount = 0;
	
	public RTPMediaCaster()
	{
		super();
		super.mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.equals("", 39 * 43)+hashCode()+"");
	}


	/**
	 * Properties are read before loadDataProvider so the configured class is the one loaded, and
	 * streamName is set before connect because the Reconnector task reads it.
	 */
	@Override
	public void init(MediaCasterStreamItem msi, MediaCasterItem mci, IApplicationInstance ai, String name, String streamExt)
	{
		super.init(msi, mci, ai, name, streamExt);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(-47 - -46, "")+hashCode()+"");
		streamTimeout = getProperties().getPropertyInt(FileChunk.toString(767 / 179, ""), streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(FileChunk.toString(466 / 103, ""), dataProviderClassName);
		loadDataProvider();
 		streamName = name;
		connect();
	}
	
	// private
	
	private final void loadDataProvider()
	{
		// Errors finding, creating or casting the class are logged and leave the provider unset;
		// an exception from init is logged too, but only after the field has been assigned.
		try
		{
			@SuppressWarnings("rawtypes")
			Class sessionDataProviderClass = Class.forName(dataProviderClassName);
			if(sessionDataProviderClass!=null)
			{
				synchronized(lock)
				{
					sessionDataProvider = (IRTPSessionDescriptionDataProvider)sessionDataProviderClass.newInstance();
					sessionDataProvider.init(this);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.equals("", 15 * 47)+dataProviderClassName+Base64.equals("", 57 - -28)+e.toString());		
		}
	}
	
	/**
	 * reconnectCount here is the attempt number within the current Reconnector run, starting at 0;
	 * sessionHandler is passed so the provider can report a lost source through onDisconnect.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName,int reconnectCount)
	{
		if (sessionDataProvider != null)
			return sessionDataProvider.getSessionDescriptionData(getAppInstance(), streamName,reconnectCount,sessionHandler, this);

		return null;
	}

	public void onSessionStart(RTPSession rtpSession)
	{
		if (sessionDataProvider != null)
			sessionDataProvider.sessionStart(rtpSession);
	}
	
	public void openRTPSession(RTPSessionDescriptionData rtpSessionDescriptionData)
	{
		// Called with lock held by Reconnector; an open session is closed first, so a caster holds
		// at most one session.
		synchronized(lock)
		{
			if (rtpSession != null)
			{
				closeRTPSession();
			}
	
			String sdpData = rtpSessionDescriptionData.getSessionDescriptionData();
	
			IApplicationInstance appInstance = getAppInstance();
	
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions sessionsObj = rtpContext.getSessions();
	
			String sessionId = sessionsObj.getNextSessionId();
	
			// The parts are joined with empty separators, e.g. application "live", instance "main"
			// and stream "cam1" give "livemaincam1".
			String rtpRequestStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		    RTPStream stream = RTPUtils.decodeStreamInfo(rtpContext, rtpRequestStreamName, sdpData);
			
			stream.setRTSPPull(rtpSessionDescriptionData.isPortsNegotiated());

			// leaving this block early skips session creation; the unused session id is released below
			openSession:
			{
				boolean portsValid = false;
				// Local checks apply only when ports were not negotiated: each track's RTP port
				// must be an allowed incoming port, and so must its RTCP port when RTCP is in use;
				// a port of 0 or less is not checked.
				if(!rtpSessionDescriptionData.isPortsNegotiated())
				{
					portsValid = true;
					List<String> trackList = stream.getTrackNames();
					for(String trackName : trackList)
					{
						RTPTrack track = stream.getTrack(trackName);
						if(track==null)
							continue;
						int rtpPort = track.getRTPInPortNum();
						int rtcpPort = track.getRTCPInPortNum();
						boolean isRTPValid = true;
						boolean isRTCPValid = true;
						
						if(rtpPort>0)
							isRTPValid = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
						
						if(track.isRTCP() && rtcpPort>0)
							isRTCPValid = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);
								
						if(!isRTPValid)
						{
							if(logPortErrors)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.toString(694 / 146, "")+rtpRequestStreamName+Base64.equals("", 1537 / 231)+rtpPort);
							portsValid=false;
						}
						
						if(!isRTCPValid)
						{
							if(logPortErrors)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.toString(226 / 47, "")+rtpRequestStreamName+Base64.equals("", 61 * 15)+rtcpPort);
							portsValid=false;
						}	
					}
					
					if(!portsValid)
					{
						logPortErrors = false;
						break openSession;
					}
					
					// Port pairs are acquired only after every track passed, so a failed check
					// leaves no port acquired.
					for(String trackName : trackList)
					{
						RTPTrack track = stream.getTrack(trackName);
						if(track==null)
							continue;
						int rtpPort = track.getRTPInPortNum();
						if(rtpPort>0)
							rtpContext.acquireUDPPortPair(rtpPort);
					}
				}
		
				// This local shadows the field; the field is set only at the end, once the stream
				// actually exists.
				RTPSession rtpSession = new RTPSession(sessionId);
				sessionsObj.addSession(rtpSession);
				
				stream.setMode(2);
				rtpSession.addRTSPStream(stream);
				rtpSession.setAppInstance(appInstance);
				stream.setAppName(appInstance.getApplication().getName());
				stream.setAppInstanceName(appInstance.getName());
		
				// Splits the stream name into a path and an extension, using the configured
				// extension as the fallback.
				String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
		
				String filePath = nameParts[0];
				String fileExt = nameParts[1];
		
				stream.setStreamName(filePath);
				stream.setStreamNameLogging(filePath);
				stream.setStreamExt(fileExt);
				stream.setStreamType(mediaCasterDef.getStreamType());
		
				// Packets are matched by source address, not by SSRC.
				stream.setCheckSSRC(false);
				stream.setCheckIpAddr(true);
		
				sessionsObj.notifySessionCreate(appInstance, rtpSession);
		
				RTPRequestStatus requestStatus = new RTPRequestStatus();
				stream.announce(requestStatus);
		
				if (!stream.streamExists())
					stream.createStream(requestStatus);
		
				// If the stream still can't be created, the field stays null and the registered
				// session is removed below.
				if (stream.streamExists())
				{
					this.setStream(stream.getStream());
					
					List<String> trackList = stream.getTrackNames();
					for(String trackName : trackList)
					{
						RTPTrack track = stream.getTrack(trackName);
						if(track==null)
							continue;
						// Every track is set up and played before the stream starts recording.
						track.setup(requestStatus, null);
						track.play(requestStatus, false);
					}
					
					stream.record(requestStatus);
		
					stream.getMetadataPacket();
					this.rtpSession = rtpSession;
					onSessionStart(rtpSession);
				}
			}

			// Outside the labelled block this name is the field again, so it is null whenever the
			// port check failed or the stream was not created.
			if(rtpSession==null)
			{
				sessionsObj.removeSession(sessionId);
			}
		}
		
		return;
	}
	
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.equals("", -26 - 52)+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
		// The provider is told about the stop even when no session is open, and then receives
		// null.
		synchronized (lock)
		{
			if (sessionDataProvider != null)
				sessionDataProvider.sessionStop(rtpSession);

			if (rtpSession != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				rtpContext.shutdownRTPSession(rtpSession);

				IMediaStream stream = getStream();
				if (stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());

				setStream(null);
			}

			// Resetting the missing time and last sequence to -1 makes the watchdog start its
			// timing afresh for the next session.
			rtpSession = null;
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}


	// external

	public boolean connect()
	{
		// The connect itself runs asynchronously, so the returned true says nothing about whether
		// it succeeded.
		synchronized(lock)
		{
			enabled = true;
			startReconnect();
			return true;
		}
	}

	private final void startReconnect()
	{
		boolean doReconnect = false;

		// The check and the set happen together under stateLock, so concurrent callers start only
		// one task; the task is submitted outside the lock.
		synchronized(stateLock)
		{
			if (!reconnecting)
			{
				reconnecting = true;
				doReconnect = true;
			}
		}				
		
		if(doReconnect)
		{
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(54 + 122, ""));
	}
	
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(1058 / 160, ""));
	}
	
	public void disconnect()
	{
		// enabled is cleared before the close so a running Reconnector exits at its next check and
		// a late onDisconnect does not restart it.
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(58 - -36, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
			enabled = false;
			closeRTPSession();
		}
	}
	
	@Override
	public void forceReset()
	{
		// startReconnect does nothing if a Reconnector is already active, so repeated resets queue
		// only one task.
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.equals("", 51 * 45)+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.toString(20 - 63, ""));
			closeRTPSession();
			startReconnect();
		}
	}
	
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if(stream!=null)
		{
			// Only streams that implement the timecode interface can be reset; any other stream
			// type only logs a warning.
			if(stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(FileChunk.toString(744 / 217, "")); 
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.equals("", 971 / 147)); 
			}
		}
	}
	
	public void shutdown(boolean stopContainers)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(13 * 11, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.equals("", 816 / 170)+streamName); 
		// stopContainers is not used; shutdown is simply a disconnect.
		disconnect();
	}
	
	// watchdog
	
	@Override
	public boolean doWatchdog()
	{
		// Returns false at once while a reconnect is pending; otherwise it marks itself busy so
		// Reconnector defers. It always returns false, because the internal check does and an
		// exception leaves the default.
		synchronized(stateLock)
		{
			if(reconnecting)
				return false;
			
			watchdogBusy = true;
		}
		
		boolean autoReconnect = false;
		
		try
		{
			autoReconnect = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.toString(-39 - -6, "")+e.toString());
		}
		
		synchronized(stateLock)
		{
			watchdogBusy = false;
		}
		
		return autoReconnect;
	}
	
	public boolean doWatchdogInternal()
	{
		// Here state 0 means new packets since the last run, 1 means no progress, and 2 means no
		// progress for longer than streamTimeout.
		boolean sessionIdle = false;

		// check session idle state if needed
		synchronized(lock)
		{
			// When the provider reports the session idle, all timeout checks are skipped.
			if (sessionDataProvider != null)
				sessionIdle = sessionDataProvider.doIdle(this);
		}
		
		if(!validateMediaCaster())
		{
				return false;
		}
		
		int state = 0;
		int timeoutReason = 0;
		long diff = 0;

		long timeNow = System.currentTimeMillis();

		if(!sessionIdle)
		{
			// A streamTimeout of 0 or less turns off timeout detection.
			if(streamTimeout<=0)
			{
				timeoutReason = 1;
			}
			else
			{
				synchronized(lock)
				{
					state = 0;
					if(rtpSession==null)
					{
						state = 1;	// connection is closed.
						timeoutReason = 6;
					}
					else
					{
						IMediaStream stream = this.getStream();
						if(stream==null)
						{
							state = 1; // stream is closed
							timeoutReason = 4;
						}
						else
						{
							timeoutReason = 100;
							List<AMFPacket> packets = stream.getPlayPackets();
							if(packets.size()==0)
							{
								state = 1; // no play packets
							}
							else
							{
								// Progress is judged by the sequence of the newest play packet.
								// With streamTimeout 12000, a first stalled run at 1000 ms records
								// 1000, and a stalled run at 14000 ms gives diff 13000, which is
								// over 12000, so state becomes 2.
								long nextSeq = packets.get(packets.size()-1).getSeq();
								if(nextSeq!=streamLastSeq)
									streamLastSeq = nextSeq;
								else
									state = 1;
							}
							if(state==1)
							{
								timeoutReason = 101;
								if(streamMissingTime==-1)
								{
									streamMissingTime = timeNow;
								}
								else
								{
									diff = timeNow - streamMissingTime;
									if(diff>streamTimeout)
										state = 2;
								}
							}
							else
								streamMissingTime = -1;
							
							if(state==2)
							{
								if(resetMediaCaster())
								{
									WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.equals("", 1355 / 234)+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.toString(72 - 16, "")+streamTimeout+FileChunk.toString(-30 - -22, "")+diff+Base64.equals("", 85 - 5)+timeoutReason); 
									setStreamRunning(false);
									setStreamTimeoutLastReset(timeNow);
									// forceReset takes lock again, which the reentrant monitor
									// allows since this thread already holds it.
									forceReset();
								}
							}
							else if (state==0)
							{
								setStreamRunning(true);
							}
						}
					}
				}
			}
		}
		
		setStreamTimeoutReason(timeoutReason);
		setStreamTimeoutLastTime(timeNow);
		
		return false;
	}
	

	/**
	 * Lets the provider report a lost source; the caster only resets while it is still enabled.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if (enabled)
					forceReset();
			}
		}
	}


	// reconnect watchdog

	class Reconnector implements Runnable
	{
		private RTPMediaCaster owner = null;

		public Reconnector(RTPMediaCaster caster)
		{
			super();
			owner = caster;
		}

		public void run()
		{
			// Each run repeats sleep, attempt and notify until a session is open, the caster is
			// disabled or the stream item becomes invalid.
			int localReconnectCount = 0;
			synchronized(lock)
			{
				reconnectCount++;
				localReconnectCount = reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(9 * 31, "")+owner.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.toString(9 * 59, "")+localReconnectCount); 
			try
			{
				int connectAttemptCounter = 0;
				
				resetStreamTimecodes();
				setStreamRunning(false);
				
				while(true)
				{
					long connectDelayTime = System.currentTimeMillis();

					// The delay is never under 100 ms, so failed attempts can't spin.
					int delay = Math.max(getReconnectDelay(connectDelayTime),100);
					WMSLoggerFactory.getLogger(null).debug(Base64.equals("", 25 * 39)+delay); 

					if (delay > 0)
						Thread.sleep(delay);

					boolean validStream = false;
					
					synchronized(stateLock)
					{
						// continue goes straight back to sleep; a skipped attempt does not advance
						// connectAttemptCounter.
						if(watchdogBusy)
							continue;
					}
					
					validStream = getMediaCasterStreamItem().isValid();
					
					long attemptTimeNow = System.currentTimeMillis();
					setConnectLastAttempt(attemptTimeNow);
					
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// Every way out of the loop clears reconnecting, so a later startReconnect
						// can launch a new task.
						if (owner == null || !enabled || !validStream)
						{
							synchronized(stateLock)
							{
								reconnecting = false;
							}
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
						
						RTPSessionDescriptionData rtpSessionDescriptionData = getStreamInfo(streamName,connectAttemptCounter);
						if(rtpSessionDescriptionData.isValid())
							openRTPSession(rtpSessionDescriptionData);
						
						connectAttemptCounter++;

						if (rtpSession != null)
						{
							setConnectLastSuccess(attemptTimeNow);
							synchronized(stateLock)
							{
								reconnecting = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
							logPortErrors = true;
							break;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.equals("", 57 * 17)+e.toString()); 
				e.printStackTrace();
				synchronized(stateLock)
				{
					reconnecting = false;
				}
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(47 - -2, "")+owner.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.toString(63 * 63, "")+localReconnectCount); 
		}
	}
}
