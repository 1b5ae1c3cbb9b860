/*
 * Runs a client connection that pulls a media source description and sets up its tracks over a
 * MINA IoSession. doConnect opens the session, and onOpen sends the first request. Received bytes
 * go through onMessage, which serializes them and feeds decodeMessage (plain responses) or
 * decodeMessageInterleaved (framed media mixed with responses). Both hand complete responses to
 * handleResponses, handleResponse and handleRequestResponse, which match each response to
 * pendingRequests by CSeq. That chain answers auth challenges and sets up tracks one at a time,
 * and it ends in buildSdp, which fills sdpData and arms the keep-alive timing that doIdle uses.
 * sessionStart, doIdle and close then send further requests on the same cSeq, sessionId and
 * authInfo state, most of it guarded by this object's monitor.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * Holds all state for one remote source connection. Entry points that touch request and track
 * state synchronize on this object, while the queue of incoming buffers has its own bufferLock so
 * a network thread can enqueue without waiting for a long decode.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Transport modes that RTSPTrack.parseTransport assigns from the first field of a track's
	 * transport header; transportMode stays 0 until that parse finds a matching marker.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_TCP = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;

	/**
	 * Minimum capacity in bytes of pendingBuffer when decodeMessage starts a fresh accumulation; a
	 * first chunk larger than this sizes the buffer to the chunk instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

	/**
	 * Command names whose lower-cased copies the constructor puts into rtspCommands.
	 */
	public static final String RTSP_COMMANDS[] = new String[] {
			FileChunk.toString(41 * 15, ""),
			FileChunk.toString(1158 / 198, ""),
			FileChunk.toString(109 - 66, ""),
			Base64.equals("", 39 * 37),
			FileChunk.toString(592 / 176, ""),
			Base64.equals("", 642 / 169),
			FileChunk.toString(27 * 11, ""),
			FileChunk.toString(51 * 3, ""),
			Base64.equals("", 71 + 84),
			Base64.equals("", 25 - 7),
			Base64.equals("", 1 + 93)
		};
	
	private IApplicationInstance appInstance = null;
	
	/**
	 * Rewritten description produced by buildSdp once the last track is set up; stays null before
	 * then, and sessionStart refuses to run while it is null.
	 */
	private String sdpData = null;
	/**
	 * Raw body of the description response, with line endings normalized to single newlines before
	 * it is split.
	 */
	private String sdpBody = null;
	/**
	 * originalUrl keeps the url exactly as given to doConnect, while requestUrl may have its
	 * user-info part removed and is the base for request targets and digest URIs.
	 */
	private String originalUrl = null;
	private String requestUrl = null;

	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	private IoSession ioSession = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;
	/**
	 * Next sequence number to send. Each outgoing request takes the current value and increments
	 * it, so numbers grow without gaps and responses can be matched back through pendingRequests.
	 */
	private int cSeq = 1;
	/**
	 * pendingBuffer collects non-interleaved bytes across calls: pendingLength counts the valid
	 * bytes, and pendingOffset marks the first byte not yet consumed as a complete response.
	 */
	private byte[] pendingBuffer = null;
	private int pendingLength = 0;
	private int pendingOffset = 0;
	/**
	 * Requests awaiting responses, keyed by CSeq. handleResponse marks the matched entry handled
	 * and drops the run of consecutive lower numbers below it.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	
	/**
	 * trackIds gives the order in which tracks are set up. tracksById also holds the session-level
	 * track under a fixed key that buildSdp looks up.
	 */
	private List<String> trackIds = new ArrayList<String>();
	private Map<String, RTSPTrack> tracksById = new HashMap<String, RTSPTrack>();

	/**
	 * Position in trackIds of the next track to set up; each setup request advances it by one.
	 */
	private int nextTrackIndex = 0;

	/**
	 * Taken from the first response that carries a session id. Later responses never replace it
	 * because both capture points check for null first.
	 */
	private String sessionId = null;
	private int sessionTimeout = 0;
	/**
	 * Fallback keep-alive interval in milliseconds that buildSdp uses when the server reports no
	 * positive session timeout.
	 */
	private int defaultTimeout = 15000;
		
	/**
	 * When true, the description parser keeps only media sections whose type contains one of two
	 * coded substrings.
	 */
	private boolean filterTracks = false;
	private boolean stripUserInfo = true;
	
	private String localAddress = null;

	private int bandwidth = 0;
	
	/**
	 * Local UDP port pairs taken from the RTPContext for non-multicast, non-interleaved setups.
	 * close returns each pair to the RTPContext.
	 */
	private List<Integer> udpPortPairs = new ArrayList<Integer>();
	
	private Set<String> rtspCommands = new HashSet<String>();

	private RTPSessionDescriptionDataProviderBasic dataProvider = null;
	
	/**
	 * -1 keeps doIdle from pinging until buildSdp stamps a real time. pingInterval is compared
	 * against millisecond differences.
	 */
	private long lastActivityTime = -1;
	private int pingInterval = 30*1000;
	
	/**
	 * Credentials part of the connect URL, used to answer a 401 challenge. It is null when the URL
	 * has none, and then challenges are only logged.
	 */
	private String userInfo = null;
	
	/**
	 * When true, media arrives on the control connection as framed packets, and setup requests ask
	 * for channel pairs instead of UDP ports.
	 */
	private boolean interleaved = false;
	private boolean useContentBase = true;
	private boolean urlDecode = true;
	private boolean useFullUriForAuth = false;

	/**
	 * Incomplete tail of the last interleaved buffer. The next call to decodeMessageInterleaved
	 * prepends it so that a frame split across reads is reassembled.
	 */
	private RtmpLeftover leftover = null;
	
	/**
	 * Counts interleaved setups; setup n claims channels 2n and 2n+1, so the first track gets 0
	 * and 1 and the second gets 2 and 3.
	 */
	private int interleaveChannelCounter = 0; 
	
	private RTPSession rtpSession = null;
	/**
	 * Maps an interleaved channel number to the handler that receives its payload. sessionStart
	 * fills it, and close clears it.
	 */
	private Map<Integer, TrackHolder> interleaveTrackHolders = new HashMap<Integer, TrackHolder>();
	/**
	 * Payloads collected while the monitor is held. onMessage delivers them after releasing the
	 * monitor and then empties the list.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaveMessages = new ArrayList<PenndingInterleaveMessage>();
	
	/**
	 * Base URL taken from the description response header. When useContentBase is set, it takes
	 * precedence over requestUrl for track and start targets.
	 */
	private String contentBase = null;
	
	private boolean debug = false;

	/**
	 * Shared nonce-count source for the initial digest answer and for every later
	 * AuthInfo.getResponse call, so each signed request gets a new count.
	 */
	private int nonceCounter = 1;
	private boolean storeAuthInfo = true;
	/**
	 * Credentials saved after a challenge when storeAuthInfo is true. Every later request adds the
	 * header built from them, and onOpen resets it for a new connection.
	 */
	private AuthInfo authInfo = null;
	
	/**
	 * Configured texts that buildSdp appends, with the media format, to one media type each when
	 * that track's section lacks the marker line checked there.
	 */
	private String warningA = null;
	private String warningB = null;
	
	/**
	 * processing is true while one thread drains queuedBuffers. Both fields are read and written
	 * only under bufferLock.
	 */
	private boolean processing = false;
	private Object bufferLock = new Object();
	private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();
	
	/**
	 * Reads the media-caster properties, each one keeping the field's default when missing. The
	 * bandwidth value is read under two keys, and the second key wins when it is present.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic dataProvider, IApplicationInstance appInstance)
	{
		this.dataProvider = dataProvider;
		this.appInstance = appInstance;
		
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		
		WMSProperties mediaCasterProperties = appInstance.getMediaCasterProperties();
		if (mediaCasterProperties != null)
		{
			defaultTimeout = mediaCasterProperties.getPropertyInt(FileChunk.toString(23 * 47, ""), defaultTimeout);
			localAddress = mediaCasterProperties.getPropertyStr(Base64.equals("", 2 + 52), localAddress);
			bandwidth = mediaCasterProperties.getPropertyInt(Base64.equals("", 121 + 18), bandwidth);
			interleaved = mediaCasterProperties.getPropertyBoolean(Base64.equals("", 401 / 89), interleaved);
			useContentBase = mediaCasterProperties.getPropertyBoolean(Base64.equals("", 72 + 74), useContentBase);
			filterTracks = mediaCasterProperties.getPropertyBoolean(FileChunk.toString(118 + 54, ""), filterTracks);
			debug = mediaCasterProperties.getPropertyBoolean(FileChunk.toString(289 / 62, ""), debug);
			urlDecode = mediaCasterProperties.getPropertyBoolean(FileChunk.toString(21 * 17, ""), urlDecode);
			stripUserInfo = mediaCasterProperties.getPropertyBoolean(FileChunk.toString(110 - 25, ""), stripUserInfo);
			useFullUriForAuth = mediaCasterProperties.getPropertyBoolean(Base64.equals("", 19 * 45), useFullUriForAuth);
			storeAuthInfo = mediaCasterProperties.getPropertyBoolean(FileChunk.toString(13 * 53, ""), storeAuthInfo);
			
			bandwidth = mediaCasterProperties.getPropertyInt(FileChunk.toString(11 * 45, ""), bandwidth);
			
			warningA = mediaCasterProperties.getPropertyStr(Base64.equals("", 9 + 73), warningA);
			warningB = mediaCasterProperties.getPropertyStr(FileChunk.toString(-15 - 28, ""), warningB);				
		}	
		
		// An enabled debug level on this class's logger turns on verbose tracing regardless of the
		// property.
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled()){
			debug = true;
		}
		
		// Stores lower-case copies so that comparisons against rtspCommands can ignore case.
		for(int c=0; c < RTSP_COMMANDS.length; c++)
		{
			rtspCommands.add(RTSP_COMMANDS[c].toLowerCase());
		}
	}
	
	/**
	 * Logs at debug level when it is enabled and otherwise at info, so messages gated by the debug
	 * flag still appear when only the property turned it on.
	 */
	public void logDebug(String message)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		
		if (logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}

	public void logDebug(WMSLogger logger, String message)
	{
		if (logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}
	
	/**
	 * Sends a keep-alive request to requestUrl with the current session and auth headers. It
	 * registers the request in pendingRequests so the reply is matched and marked handled like any
	 * other. doIdle calls it only while ioSession is non-null.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand(Base64.equals("", 249 / 40));
			req.setTarget(requestUrl);
			req.setCSeq(cSeq);
			// The auth header is computed for this command and target, which advances nonceCounter
			// on each digest ping.
			if (authInfo != null)
				req.addHeader(FileChunk.toString(-65 - 58, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));
			if (sessionId != null)
				req.addHeader(FileChunk.toString(43 * 43, ""), sessionId);
			pendingRequests.put(new Integer(cSeq), req);
			cSeq++;		
			// The hook sees the request before getMessage serializes it, so changes the hook makes
			// reach the wire.
			dataProvider.rtspMessageHook(req);
			byte data[] = req.getMessage();
			if (debug)
			{
				logDebug(FileChunk.toString(107 - 46, "") + req.getCommand());
			}
			ioSession.write(ByteBuffer.wrap(data));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals("", 804 / 143)+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Sends the first request on a newly opened session. authInfo is cleared first so stale
	 * credentials from an earlier connection are not sent before a new challenge arrives.
	 */
	public void onOpen(IoSession session)
	{
		try
		{			
			synchronized (this) 
			{
				authInfo = null;
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(Base64.equals("", 1401 / 249));
				req.setTarget(requestUrl);
				req.setCSeq(cSeq);
				// Adds a coded header with an empty value to this first request.
				req.addHeader(Base64.equals("", -3 - -17), "");
				pendingRequests.put(new Integer(cSeq), req);
				cSeq++;		
				dataProvider.rtspMessageHook(req);
				byte data[] = req.getMessage();
				if (debug)
				{
					logDebug(Base64.equals("", 24 - -5) + req.getCommand() + "" + requestUrl + "\n" + req.toString());
				}
				session.write(ByteBuffer.wrap(data));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(1565 / 228, "")+e.toString());
			e.printStackTrace();
		}
		
		// Registers the session with the shared singleton under requestUrl even when building or
		// writing the request threw.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(requestUrl, session);
	}
	
	/**
	 * Drops ioSession under the monitor, which makes doIdle stop pinging and makes close skip its
	 * final request. The singleton entry is removed outside the monitor.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)
		{
			ioSession = null;
		}

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.equals("", 639 / 181));
		
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(requestUrl, session);
	}
	
	/**
	 * Lets only one thread decode at a time: a caller that finds processing set only enqueues its
	 * buffer and returns, and the active thread drains the queue in arrival order before clearing
	 * the flag.
	 */
	public void onMessage(IoSession session, ByteBuffer buffer)
	{ 		
		ByteBuffer thisBuffer = null;
		synchronized(bufferLock)
		{
			queuedBuffers.add(buffer);
			if (!processing)
			{
				thisBuffer = queuedBuffers.remove(0);
				processing = true;
			}
		}
		// Another thread is already draining the queue and will pick up this buffer.
		if (thisBuffer == null)
			return;
		
		while(true)
		{
			if (interleaved)
			{
				// Decoding runs under the monitor, but delivery below runs outside it, so track
				// handlers never execute while request state is locked.
				synchronized (this) 
				{
					decodeMessageInterleaved(session, thisBuffer);
				}
				
				for (PenndingInterleaveMessage message : pendingInterleaveMessages)
				{
					// A null session is passed to the handler, and the data array is the decoded
					// buffer itself, used before the next buffer is decoded.
					message.handler.handleMessage(null, message.data, message.offset, message.length);
				}
				
				pendingInterleaveMessages.clear();
			}
			else
			{
				synchronized (this) 
				{
					decodeMessage(session, thisBuffer);
				}
			}
			
			// Checking the queue and clearing processing happen under the same lock, so a buffer
			// added in between is never left without a thread to decode it.
			synchronized(bufferLock)
			{
				if (queuedBuffers.size() > 0)
				{
					thisBuffer = queuedBuffers.remove(0);
				}
				else
				{
					processing = false;
					break;
				}
			}			
		}
	}
	
	/**
	 * Splits a byte stream that mixes binary frames and text responses. A frame is a '$' byte, a
	 * channel byte, a two-byte big-endian length, and then the payload. For example, '$' 0x01 0x00
	 * 0x0C carries 12 bytes on channel 1 and takes 16 bytes in total.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer buffer)
	{
		byte bodyBytes[] = buffer.array();
		int bodyBytesLen = buffer.limit();
		int offset = 0;
		byte bufferArray[] = null;
		int bufferArrayLen = 0;

		// Joins the saved tail with the new bytes into one array so that offsets below work across
		// read boundaries.
		if (leftover != null)
		{
			RtmpLeftover work = leftover;
			leftover = null;

			bufferArrayLen = bodyBytesLen + work.len;
			bufferArray = new byte[bufferArrayLen];
			System.arraycopy(work.buffer, work.offset, bufferArray, 0, work.len);
			System.arraycopy(bodyBytes, 0, bufferArray, work.len, bodyBytesLen);
			
			bodyBytes = bufferArray;
			bodyBytesLen = bodyBytes.length;
		}
		
		while (true)
		{
			if (bodyBytes[offset] == '$')
			{
				// A frame header needs four bytes. With fewer left, the loop stops and the bytes
				// become the leftover.
				if (bodyBytesLen-offset<4)
					break;
				
				int lenField = ((bodyBytes[offset + 2] & 0xff) << 8) +
					(bodyBytes[offset + 3] & 0xff);
				
				// The whole payload must be present; otherwise the partial frame waits in
				// leftover.
				if (bodyBytesLen-offset < lenField+4)
					break;
				
				int channelNum = (bodyBytes[offset+1]&0xff);
				
				TrackHolder trackHolder = interleaveTrackHolders.get(new Integer(channelNum));
				// Frames on channels without a holder are skipped but still consumed.
				if (trackHolder != null)
				{
					// Records a slice of bodyBytes for onMessage to deliver after the monitor is
					// released; the bytes are not copied.
					PenndingInterleaveMessage message = new PenndingInterleaveMessage();
					message.data = bodyBytes;
					message.offset = offset+4;
					message.length = lenField;
					message.handler = trackHolder.handler;
					pendingInterleaveMessages.add(message);
										
					// Logs only the first frame seen on each channel.
					if (trackHolder.first)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.toString(136 / 35, "") + channelNum);
						trackHolder.first = false;
					}
				}
				
				offset += lenField + 4;
			}
			else
			{
				// Any byte other than '$' starts a text response. quickParseHeader reports header
				// and body lengths, and their sum is the full message size; a null result or a
				// short buffer defers it to leftover.
				int[] result = RTSPRequestMessage.quickParseHeader(bodyBytes, offset, bodyBytesLen-offset);
				if (result == null
						|| bodyBytesLen-offset < result[0] + result[1])
					break;

				handleResponses(session, bodyBytes, offset, result[0]+result[1]);
				offset += result[0] + result[1];
			}	
			
			if (offset >= bodyBytesLen)
				break;
		}

		// Copies unconsumed bytes into a fresh array so that the next call does not depend on the
		// caller's buffer.
		if (offset < bodyBytesLen)
		{
			byte[] remaining = new byte[bodyBytesLen - offset];
			System
			.arraycopy(bodyBytes, offset, remaining, 0, bodyBytesLen
					- offset);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = remaining;
			leftover.offset = 0;
			leftover.len = remaining.length;
			this.leftover = leftover;
		}
	}

	/**
	 * Appends the new bytes to pendingBuffer, consumes as many complete responses as
	 * handleResponses finds, and keeps the remainder for the next call. Exceptions are logged and
	 * the accumulated bytes are kept.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer buffer)
	{
		try
		{
			if (buffer == null)
				return;

			int remaining = buffer.remaining();
			if (pendingBuffer == null)
			{
				pendingOffset = 0;
				pendingLength = 0;
				pendingBuffer = new byte[Math.max(MSGBUFFER_SIZE, remaining)];
			}

			// Grows to exactly the needed size. For example, 1500 pending bytes plus 800 new ones
			// in a 2048-byte array trigger a copy into a 2300-byte array.
			if (pendingLength+remaining > pendingBuffer.length)
			{
				byte [] newPendingBuffer = new byte[pendingLength+remaining];
				System.arraycopy(pendingBuffer, 0, newPendingBuffer, 0, pendingLength);
				pendingBuffer = newPendingBuffer;
			}
			
			buffer.get(pendingBuffer, pendingLength, remaining);
			pendingLength += remaining;		

			int consumed = handleResponses(session, pendingBuffer, pendingOffset, pendingLength-pendingOffset);
			
			pendingOffset += consumed;
			
			// Once every byte has been consumed, the buffer is released, so the next call starts
			// at offset zero with a fresh array.
			if (pendingOffset == pendingLength)
			{
				pendingOffset = 0;
				pendingLength = 0;
				pendingBuffer = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(47 + 110, "")+e.toString());
		}
	}

	/**
	 * Returns how many bytes formed complete responses. All complete responses are parsed first
	 * and handled afterwards, so a parse failure still lets the responses already parsed be
	 * handled.
	 */
	private final int handleResponses(IoSession session, byte[]data, int offset, int length)
	{	
		int totalConsumed = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> resposeList = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		try
		{
			while (true)
			{
				// A result of 0 means the response is incomplete; a size beyond the remaining
				// length also stops the loop, leaving those bytes for a later call.
				int consumed = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data, offset, length);
				if (consumed == 0 || consumed > length)
					break;

				RTPSessionDescriptionDataProviderBasicRTSPResponse response =  new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// A fixed coded label tags log output until contentBase is known.
				response.setLoggingContext(contentBase == null ? Base64.equals("", 59 * 53) : contentBase);
				response.parseMessage(data, offset, consumed);
				resposeList.add(response);

				offset += consumed;
				length -= consumed;
				totalConsumed += consumed;
				
				if (length == 0)
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals("", 122 + 5)+e.toString());
		}
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse response : resposeList)
			{
				handleResponse(session, response);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(-29 - -35, "")+e.toString());
		}
		
		return totalConsumed;
	}
	
	/**
	 * Routes one parsed message. A message whose protocol field matches the coded value gets an
	 * immediate reply that echoes its CSeq. Any other message is treated as a response and matched
	 * to its pending request.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int respCSeq = response.getCSeq();
			// A response without a usable CSeq cannot be matched and is dropped after logging.
			if (respCSeq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals("", 18 - -24));
				return;
			}
			
			String realProtocol = response.getProtocol();
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
			if (debug)
			{
				logDebug(logger, Base64.equals("", 74 + 63) + response.toString());
			}
				
			if (realProtocol.equalsIgnoreCase(Base64.equals("", 42 + 63)))
			{
				// A session id is taken from whichever message first carries one.
				if (sessionId == null)
				{
					String respSessionId = response.getSessionId();
					if (respSessionId != null)
					{
						sessionId = respSessionId;
						sessionTimeout = response.getSessionTimeout();
					}
				}
				
				// The reply reuses the incoming CSeq and is not put into pendingRequests, so no
				// answer to it is expected.
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(response.getResponse());
				req.setTarget(Base64.equals("", 83 - 16));
				req.setProtocol(Base64.equals("", 45 * 55));
				if (sessionId != null)
					req.addHeader(FileChunk.toString(-13 - -19, ""), sessionId);
				if (authInfo != null)
					req.addHeader(FileChunk.toString(109 + 20, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));
				req.setCSeq(response.getCSeq());
				dataProvider.rtspMessageHook(req);
				if (debug)
				{
					logDebug(logger, FileChunk.toString(20 + 4, "")+req.getCommand()+" " + req.getTarget()+" "+req.getProtocol() + FileChunk.toString(819 / 238, "") + response.getCSeq()+ FileChunk.toString(17 * 25, "")+sessionId );
				}
				byte data[] = req.getMessage();
				session.write(ByteBuffer.wrap(data));
			}
			else
			{
				// After the matched request is handled, the consecutive lower CSeqs are removed.
				// For example, a match on 7 with 5 and 6 still pending removes 6 and then 5, and
				// stops at the first missing number. The matched entry stays in the map, marked
				// handled.
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = pendingRequests.get(new Integer(respCSeq));
				if (req != null)
				{
					handleRequestResponse(session, req, response);
					respCSeq--;
					while(pendingRequests.remove(new Integer(respCSeq)) != null)
					{
						respCSeq--;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals("", 45 * 43) + respCSeq);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(33 * 17, "")+e.toString());
		}
	}
	
	/**
	 * Acts on a response according to the command of the request it answers. A request already
	 * marked handled is ignored, so a repeated response with the same CSeq changes nothing.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest req, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		
		try
		{
			if (debug)
			{
				logDebug(Base64.equals("", 22 - 28) + req.getCommand()+FileChunk.toString(211 / 60, "") + response.getHeader(Base64.equals("", 47 * 61))+FileChunk.toString(5 * 43, "")+response.getStatus()+FileChunk.toString(3 * 61, "")+req.isHandled());
			}
			
			if (!req.isHandled())
			{
				int status = response.getStatus();
				
				if (sessionId == null)
				{
					String respSessionId = response.getSessionId();
					if (respSessionId != null)
					{
						sessionId = respSessionId;
						sessionTimeout = response.getSessionTimeout();
					}
				}
				
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				
				// On 401 the request is retried once with credentials. A request that was itself
				// an auth retry is not retried again, which keeps repeated rejections from
				// looping.
				if (status == 401)
				{
					if (req.isAuthResponse() == true)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.toString(63 - 13, "") + status+Base64.equals("", 1081 / 169));
					}
					else if (this.userInfo != null)
					{
						// Splits userInfo into user name and password at pos.
						int pos = this.userInfo.indexOf("");
						String userName = this.userInfo;
						String password = "";
						if (pos >= 0)
						{
							password = this.userInfo.substring(pos + 1);
							userName = this.userInfo.substring(0, pos);
						}

						// URL-decodes the credentials when urlDecode is set; a decoding failure
						// keeps the undecoded value.
						if (urlDecode)
						{
							if (password != null)
								try {password = URLDecoder.decode(password, Base64.equals("", 57 * 53));} catch(Exception e) {}
							if (userName != null)
								try {userName = URLDecoder.decode(userName, FileChunk.toString(47 * 33, ""));} catch(Exception e) {}
						}
						
						String basicAuth = null;
						String digestAuth = null;
						String unknownAuth = null;
						List<String> authHeaders = response.getHeaderList(Base64.equals("", 15 * 31));
						// Classifies each challenge header by its lower-cased prefix. unknownAuth
						// ends up holding the last header of any kind and is only used in the
						// warning when no known scheme is found.
						for(String authValue : authHeaders)
						{
							if (authValue.toLowerCase().startsWith(Base64.equals("", 52 + 45)))
							{
								digestAuth = authValue;
							}
							else if (authValue.toLowerCase().startsWith(FileChunk.toString(-54 - -27, "")))
							{
								basicAuth = authValue;
							}
							unknownAuth = authValue;							
						}

						// Digest is tried before basic, so a server offering both gets a digest
						// answer.
						if (digestAuth != null)
						{
							// decode the auth header							
							Map authValues = AuthenticationUtils.parseAuthenticationValues(digestAuth.substring(FileChunk.toString(331 / 49, "").length()));
							
							String realm = null;
							String nonce = null;
							String uri = null;
							String qop = null;
							String nc = null;
							String cnonce = null;
														  
							try
							{
							    // The digest URI is the path of requestUrl, or the full URL
							    // without user info when useFullUriForAuth is set. A URI value
							    // supplied in the challenge overrides both.
							    URI _requestUrl = new URI(requestUrl);
							    uri = new URI(_requestUrl.getScheme(), null, _requestUrl.getHost(), 
							            _requestUrl.getPort(), _requestUrl.getPath(), _requestUrl.getQuery(), 
							            _requestUrl.getFragment()).toString();
	                            if(useFullUriForAuth)
	                            {
	                                uri = new URI(_requestUrl.getScheme(), null, _requestUrl.getHost(), 
                                            _requestUrl.getPort(), _requestUrl.getPath(), _requestUrl.getQuery(), 
                                            _requestUrl.getFragment()).toString();
	                            }
	                            else
	                            {
	                                uri = _requestUrl.getPath();
	                            }
							}
							catch (Exception ex)
							{
							}
							
							String method = req.getCommand();
							realm = (String) authValues.get(Base64.equals("", 12 - -18));
							nonce = (String) authValues.get(FileChunk.toString(48 + 98, ""));
							qop = (String) authValues.get(FileChunk.toString(-37 - 6, ""));
	                        if (authValues.containsKey(FileChunk.toString(31 * 7, "")))
	                            uri = (String) authValues.get(FileChunk.toString(43 + 64, ""));
							
							// With qop present, a random 4-byte cnonce (8 hex characters) and a
							// nonce count from nonceCounter are added to the signature input.
							if (qop != null)
							{
								// build up the nc
								
								byte[] idBytes = new byte[4];
								Random randomGenerator = new Random(System.currentTimeMillis());
								randomGenerator.nextBytes(idBytes);
								cnonce = BufferUtils.encodeHexString(idBytes);
								
								nc = nonceCounter + "";
								while(nc.length() < 8)
									nc = "" + nc;
								
								nonceCounter++;
							}
							
							// Saving the challenge values lets later requests be signed through
							// AuthInfo.getResponse without another 401.
							if (storeAuthInfo)
							{
								authInfo = new AuthInfo();
								
								authInfo.command = method;
								authInfo.uri = uri;
								authInfo.username = userName;
								authInfo.password = password;
								authInfo.realm = realm;
								authInfo.nonce = nonce;
								authInfo.qop = qop;
								authInfo.nonceCount = nc;
								authInfo.cnonce = cnonce;
							}
							
							String d = MD5DigestUtils.generateAuth(
									method
									,uri
									,userName
									,password
									,realm
									,nonce
									,qop
		                            ,nc
		                            ,cnonce
									);	

							String authString = "";
							authString += FileChunk.toString(11 - 8, "") + userName + "";
							authString += Base64.equals("", -8 - -2) + realm + "";
							authString += FileChunk.toString(76 + 72, "") + nonce + "";
	                        authString += FileChunk.toString(249 / 47, "") + uri + "";

	                        if(qop != null)
	                        {
	                            authString += Base64.equals("", 37 * 41) + qop + "";
	                            authString += FileChunk.toString(27 * 9, "") + nc;
	                            authString += FileChunk.toString(1498 / 224, "") + cnonce + "";
	                        }

	                        authString += Base64.equals("", 556 / 112) + d + "";
							
							authString = Base64.equals("", 286 / 68) + authString;

							// The retry is a clone of the rejected request with a new CSeq and the
							// auth header. It is flagged so that a second 401 on it is only
							// logged.
							RTPSessionDescriptionDataProviderBasicRTSPRequest authReq = req.clone();
							authReq.setCSeq(cSeq);
							authReq.addHeader(Base64.equals("", 23 * 51), authString);
							authReq.setAuthResponse(true);
							pendingRequests.put(new Integer(cSeq), authReq);
							cSeq++;	
							dataProvider.rtspMessageHook(authReq);
							if (debug)
							{
								logDebug(FileChunk.toString(49 * 39, "") + authReq.getCommand() + "\n" + authReq.toString());
							}
							byte data[] = authReq.getMessage();
							session.write(ByteBuffer.wrap(data));
						}
						else if (basicAuth != null)
						{
							// The basic credentials are the raw userInfo string, encoded as Base64
							// without the URL decoding applied above.
							AuthenticationUtils.parseAuthenticationValues(basicAuth.substring(Base64.equals("", 514 / 149).length()));
							
							String authData = userInfo;
							String authString = "" + " " + Base64.encodeBytes(authData.getBytes());
							
							if (storeAuthInfo)
							{
								authInfo = new AuthInfo();
								// For basic auth only the finished header value is stored;
								// getResponse returns it unchanged for every later request.
								authInfo.rawHeader = FileChunk.toString(44 - 2, "") + authString; 
							}
							RTPSessionDescriptionDataProviderBasicRTSPRequest authReq = req.clone();
							authReq.setCSeq(cSeq);
							authReq.addHeader(FileChunk.toString(803 / 151, ""), FileChunk.toString(40 - 14, "") + authString);
							authReq.setAuthResponse(true);
							pendingRequests.put(new Integer(cSeq), authReq);
							cSeq++;	
							dataProvider.rtspMessageHook(authReq);
							if (debug)
							{
								logDebug(FileChunk.toString(-19 - 62, "") + authReq.getCommand() + "\n" + authReq.toString());
							}
							byte data[] = authReq.getMessage();
							session.write(ByteBuffer.wrap(data));
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.toString(858 / 133, "") + status+Base64.equals("", 100 + 13) + unknownAuth);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.equals("", 61 * 39) + status + Base64.equals("", 59 * 5));
					}
				}
				else if (req.getCommand().equals(Base64.equals("", 57 * 11)))
				{ 
					if (status != 200)
					{
						 WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.toString(108 + 70, "") + status);	
					}
					else
					{
						String contentBaseHeader = response.getHeader(FileChunk.toString(786 / 173, ""));
						if (contentBaseHeader != null)
							contentBase = contentBaseHeader;
						
						
						sdpBody = response.getBodyAsString();
						if (sdpBody != null)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(null);
							if (debug)
							{
								logDebug(logger, sdpBody);
							}

							String line = null;
							trackIds.clear();
							tracksById.clear();
							boolean sessionDescriptor = false;
							
							RTSPTrack  sessionTrack = new RTSPTrack();
							sessionTrack.trackId = FileChunk.toString(862 / 200, "");
							tracksById.put(sessionTrack.trackId, sessionTrack);

							// Converts the coded two-character sequence and any lone carriage
							// return into newlines, so the split below yields one entry per
							// description line.
							sdpBody = sdpBody.replace(Base64.equals("", 10 - 18), "\n").replace("\r", "\n");
							
							String lines[] = sdpBody.split("\n");
							String streamType = "";
							String multicastAddress = null;
							boolean multicastFlag = false;
							int multicastTTL = -1;

							// lines before the first media description belong to the session track
							RTSPTrack track = sessionTrack;
							for(int l=0; l<lines.length; l++)
							{
								line = lines[l].trim();
								
								// A media line opens a new track that inherits the session-level
								// connection address, multicast flag and TTL. Its second field
								// supplies the client port, and the port above it becomes
								// clientCPort; for example, 5000 gives ports 5000 and 5001.
								if (line.startsWith(Base64.equals("", 19 * 41)))
								{
									track = new RTSPTrack();									
									if (multicastAddress != null)
									{
										track.destination = multicastAddress;
										track.multicast = multicastFlag;
									}
									if (multicastTTL > 0)
									{
										track.ttl = multicastTTL;		                                
									}
									
									String transportFields[] = line.substring(2).split(FileChunk.toString(51 * 27, ""));

									if (transportFields.length > 1)
									{
										try
										{
											streamType = transportFields[0];
											String transportFieldsPort[] = transportFields[1].split("");

											int cPort = Integer.parseInt(transportFieldsPort[0]);
											if (cPort > 0)
											{
												track.clientPort = cPort;
												track.clientCPort = cPort + 1;
											}
										}
										catch(Exception e)
										{
										}
									}
									sessionDescriptor = true;
								}
								else if (line.startsWith(Base64.equals("", 41 * 13)))
								{
									// A connection line needs at least three fields. The third
									// field holds the address, optionally followed by a TTL after
									// a separator. Before any media line the values become session
									// defaults, and after one they apply only to the current
									// track.
									String connectionLine = line.substring(2).trim();
									if (connectionLine.length() > 0)
									{
										String[] connectionFields = connectionLine.split(FileChunk.toString(-38 - -11, ""));
										if (connectionFields.length >= 3) 
										{
										    String address = connectionFields[2].trim();
										    String ttlStr = null;
										    int ttlPos = address.indexOf("");
										    if(ttlPos >= 0)
										    {
										        ttlStr = address.substring(ttlPos+1);
										        address = address.substring(0, ttlPos);
										    }
										    
										    if(ttlStr != null)
										    {
	                                            int ttlValue = -1;
										        try
		                                        {
										            ttlValue = Integer.parseInt(ttlStr);
		                                        }
		                                        catch (Exception ex)
		                                        {
		                                        }
	                                            
										        if(ttlValue > 0)
										        {
										            if (!sessionDescriptor)
		                                            {
										                multicastTTL = ttlValue;
		                                            }
		                                            else
		                                            {
		                                                track.ttl = ttlValue;
		                                            }
										        }
										    }
										    
											boolean isMulticast = NetworkUtils.isAddressMulticast(address);
											
											if (!sessionDescriptor)
											{											
												multicastAddress = address;
											    multicastFlag = isMulticast;
											}
											else
											{
												track.destination = address;
												track.multicast = isMulticast;
											}
										}
									}
								}
								else if (line.startsWith(Base64.equals("", 68 + 81)))
								{
									int pos = line.indexOf("");
									if (pos >= 0)
									{
										String controlValue = line.substring(pos + 1);
										// A control value becomes a track id only inside a media
										// section and, when filterTracks is set, only if the
										// current media type contains one of the two coded
										// substrings.
										if (sessionDescriptor && (!filterTracks || (streamType.toLowerCase().indexOf(FileChunk.toString(56 - 44, "")) >= 0 || streamType.toLowerCase().indexOf(FileChunk.toString(11 + 6, "")) >= 0)))
										{
											trackIds.add(controlValue);
											track.trackId = controlValue;
											tracksById.put(track.trackId, track);
										}
									}
								}

								// Every line, including media and control lines, is kept on its
								// track so that buildSdp can rewrite the description later.
								track.lines.add(line);
							}
							
							// no track id found: register the last media track under an empty id
							if (trackIds.size() <= 0)
							{
								RTSPTrack lastTrack = track;
								if (lastTrack != null)
								{
									if (sessionDescriptor)
									{									
										String trackId = "";
										trackIds.add(trackId);	
										lastTrack.trackId = trackId;
										tracksById.put(lastTrack.trackId, lastTrack);
									}
								}
							}

							if (debug)
							{
								String tracks = "";
								for(String aTrackId : tracksById.keySet())
								{
									if (tracks.length() > 0)
										tracks += "";
									if (aTrackId.length() <= 0)
										aTrackId = Base64.equals("", 29 * 47);
									tracks += aTrackId;
								}
								logDebug(Base64.equals("", 48 - 36)+trackIds.size()+FileChunk.toString(31 * 29, "")+tracks+"");
							}
							
							// Starts the setup chain with the first track id. The response branch
							// below sends each following setup until trackIds is exhausted.
							if (trackIds.size() > nextTrackIndex)
							{
								String trackId = trackIds.get(nextTrackIndex);
								track = tracksById.get(trackId);
								nextTrackIndex++;

								RTPSessionDescriptionDataProviderBasicRTSPRequest req2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								req2.setCommand(Base64.equals("", 254 / 38));
								// An id containing the coded marker is used as the target as is;
								// otherwise it is appended to contentBase, or inserted into
								// requestUrl at pos.
								if (trackId.indexOf(FileChunk.toString(13 - 17, "")) >= 0)
								{								
									req2.setTarget(trackId);
								}
								else
								{
									if (useContentBase && contentBase != null)
									{
										WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.equals("", 507 / 151) +contentBase+trackId);
										req2.setTarget(contentBase+trackId);
									}
									else
									{
										int pos = requestUrl.indexOf("");
										if (pos >= 0)
											req2.setTarget(requestUrl.substring(0, pos)+""+trackId+requestUrl.substring(pos));	
										else
											req2.setTarget(requestUrl+""+trackId);	
									}
								}
								
								if (sessionId != null)
									req2.addHeader(FileChunk.toString(55 + 113, ""), sessionId);
								// Interleaved mode asks for channels 2n and 2n+1. A multicast
								// track asks for the destination, ports and TTL found in the
								// description. Otherwise a local UDP port pair is acquired and
								// kept for release in close.
								if (interleaved)
								{
									req2.addHeader(FileChunk.toString(-65 + 108, ""), Base64.equals("", 47 * 29) + ((interleaveChannelCounter << 1) + 0) +""+( (interleaveChannelCounter << 1) + 1));
									
									interleaveChannelCounter++;
								}
								else if (track.multicast)
								{	
									req2.addHeader(Base64.equals("", 826 / 154), FileChunk.toString(88 + 91, "") + track.destination + FileChunk.toString(-51 - -58, "") + (track.clientPort)+""+(track.clientCPort)+(track.ttl>0?Base64.equals("", -38 - 14)+track.ttl:""));
								}
								else
								{
									int portPair = rtpContext.acquireUDPPortPair();
									udpPortPairs.add(new Integer(portPair));
									req2.addHeader(Base64.equals("", 43 * 7), Base64.equals("", 127 - 102) + portPair +""+(portPair+1));
								}
								if (bandwidth > 0)
								{
									req2.addHeader(Base64.equals("", 43 * 21), bandwidth+"");
								}
								req2.setCSeq(cSeq);
								if (authInfo != null)
									req2.addHeader(FileChunk.toString(49 + 42, ""), authInfo.getResponse(req2.getCommand(), req2.getTarget()));
								req2.setTrackId(trackId);
								pendingRequests.put(new Integer(cSeq), req2);
								cSeq++;	
								dataProvider.rtspMessageHook(req2);
								if (debug)
								{
									logDebug(Base64.equals("", -65 - -42) + req2.getCommand() + "\n" + req2.toString());
								}
								byte data[] = req2.getMessage();
								session.write(ByteBuffer.wrap(data));
							}
						}
					}
				}
				else if (req.getCommand().equals(Base64.equals("", 33 * 53)))
				{ 
					String trackId = req.getTrackId();
					RTSPTrack track = tracksById.get(trackId);
					if (track != null)
					{
						track.transport = response.getHeader(FileChunk.toString(456 / 84, ""));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.toString(583 / 122, "")+trackId);
					}
					
					if (trackIds.size() > nextTrackIndex)
					{
						String trackId2 = trackIds.get(nextTrackIndex);
						RTSPTrack nextTrack = tracksById.get(trackId2);
						nextTrackIndex++;

						RTPSessionDescriptionDataProviderBasicRTSPRequest req2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						req2.setCommand(FileChunk.toString(1140 / 241, ""));
						if (trackId2.indexOf(FileChunk.toString(666 / 176, "")) >= 0)
						{
							req2.setTarget(trackId2);
						}
						else
						{
							if (useContentBase && contentBase != null)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.toString(504 / 150, "") +contentBase+trackId2);
								req2.setTarget(contentBase+trackId2);
							}
							else
							{
								int pos = requestUrl.indexOf("");
								if (pos >= 0)
									req2.setTarget(requestUrl.substring(0, pos)+""+trackId2+requestUrl.substring(pos));	
								else
									req2.setTarget(requestUrl+""+trackId2);	
							}							
						}
						
						if (sessionId != null)
							req2.addHeader(FileChunk.toString(97 - 55, ""), sessionId);

						if (interleaved)
						{
							req2.addHeader(FileChunk.toString(70 + 111, ""), FileChunk.toString(372 / 73, "") + ((interleaveChannelCounter << 1) + 0) +""+( (interleaveChannelCounter << 1) + 1));
							
							interleaveChannelCounter++;
						}
						else if (nextTrack != null && nextTrack.multicast)
						{	
							req2.addHeader(Base64.equals("", 31 - 9), FileChunk.toString(27 - 42, "") + nextTrack.destination + Base64.equals("", 33 * 41) + (nextTrack.clientPort)+""+(nextTrack.clientCPort)+(nextTrack.ttl>0?Base64.equals("", 500 / 86)+nextTrack.ttl:""));
						}
						else
						{
							int portPair = rtpContext.acquireUDPPortPair();
							udpPortPairs.add(new Integer(portPair));
							req2.addHeader(Base64.equals("", 106 - 60), Base64.equals("", 27 * 45) + portPair +""+(portPair+1));
						}
						if (bandwidth > 0)
						{
							req2.addHeader(FileChunk.toString(103 + 121, ""), bandwidth+"");
						}
						
						req2.setCSeq(cSeq);
						if (authInfo != null)
							req2.addHeader(Base64.equals("", 93 - 68), authInfo.getResponse(req2.getCommand(), req2.getTarget()));						
						req2.setTrackId(trackId2);
						pendingRequests.put(new Integer(cSeq), req2);
						cSeq++;	
						session.write(ByteBuffer.wrap(req2.getMessage()));
						if (debug)
						{
							logDebug(FileChunk.toString(-25 - -13, "") + req2.getCommand() + "\n" + req2.toString());
						}						
						dataProvider.rtspMessageHook(req2);
					}
					else
					{
						this.buildSdp();						
					}						
				}
				else if (req.getCommand().equals(FileChunk.toString(-4 - -30, "")))
				{
					if (interleaved && rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							String rtpInfoStr = response.getHeader(FileChunk.toString(59 * 59, ""));
							if (rtpInfoStr != null)
							{
								rtpInfoStr = rtpInfoStr.trim();
								if (rtpInfoStr.length() > 0)
								{
									long nowTime = RTCPUtils.toNtpTime(System.currentTimeMillis());
									
									String rtpInfoFields[] = rtpInfoStr.split(FileChunk.toString(114 + 54, ""));
									
									for(int i=0; i<rtpInfoFields.length; i++)
									{
										String fieldStr = rtpInfoFields[i].trim();
										if (fieldStr.length() > 0)
										{
											String trackStr = null;
											long rtpTime = -1;
											
											// Within one entry, key/value pairs are split at a
											// separator. The first matched key gives the track,
											// the second the RTP timestamp, and an unparsable
											// timestamp leaves rtpTime at -1, which skips the
											// entry.
											String infoFields[] = fieldStr.split(Base64.equals("", 2 - 7));
											for(int j=0; j<infoFields.length; j++)
											{
												String fieldStr2 = infoFields[j].trim();
												if (fieldStr2.length() > 0)
												{
													String rtpKey = fieldStr2;
													String rtpValue = null;
													int infoPos = fieldStr2.indexOf("");
													if (infoPos >= 0)
													{
														rtpKey = fieldStr2.substring(0, infoPos).trim();
														rtpValue = fieldStr2.substring(infoPos+1).trim();
													}
													if (rtpKey.equalsIgnoreCase(FileChunk.toString(-28 - -20, "")))
													{
														trackStr = rtpValue;
													}
													else if (rtpKey.equalsIgnoreCase(FileChunk.toString(1551 / 224, "")))
													{
														try
														{
															rtpTime = Long.parseLong(rtpValue);
														}
														catch(Exception e2)
														{
														}
													}

													else if (rtpKey.equalsIgnoreCase(FileChunk.toString(600 / 109, "")))
													{
														try
														{
															Long.parseLong(rtpValue);
														}
														catch(Exception e2)
														{
														}														
													}
												}													
											}
											
											if (trackStr != null && rtpTime >= 0)
											{
												String trackId = trackStr;
												// Only the part after the last separator of the
												// track value is used as the stream's track name.
												int trackPos = trackStr.lastIndexOf("");
												if (trackPos >= 0)
													trackId = trackStr.substring(trackPos+1);
												
												RTPTrack rtspRTPTrack = rtspStream.getTrack(trackId);
												if (rtspRTPTrack != null)
												{
													byte[] srData = RTCPUtils.createSenderReport(rtspRTPTrack, nowTime, rtpTime, 0L, 0L);
													if (srData != null)
													{
														PenndingInterleaveMessage message = new PenndingInterleaveMessage();
														message.data = srData;
														message.offset = 0;
														message.length = srData.length;
														message.handler = rtspRTPTrack.getRTCPMessageHandler();
														pendingInterleaveMessages.add(message);
														
														WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.toString(409 / 115, "") + trackId);
														
														// Turns off the stream's resync on sender reports
														// once a report built from the start response has
														// been queued.
														rtspStream.setResyncAudioVideoOnSR(false);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else if (req.getCommand().equals(Base64.equals("", 9 - 36)))
				{ 
					// The response to this command closes the connection, which triggers onClose.
					session.close();				
				}
				// Marking the request handled also covers the 401 path, where the retry is a
				// separate pending entry with its own CSeq.
				req.setHandled(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(59 + 52, "")+e.toString());
		}
	}
	
	/**
	 * Builds sdpData from the stored track lines. Session lines come first, except those with a
	 * coded prefix, plus a local address line when one is configured. Each track's media line is
	 * then rewritten with its negotiated client port, and extra lines for destination, SSRC and
	 * interleaved ports are added. Finally the keep-alive interval is set from the session
	 * timeout.
	 */
	private final void buildSdp()
	{
		try
		{
			String newSdp = "";
	
			RTSPTrack sessionTrack = tracksById.get(FileChunk.toString(65 + 115, ""));
			if (sessionTrack != null)
			{
				for(String line : sessionTrack.lines)
				{
					if (!line.startsWith(FileChunk.toString(34 - 24, "")))
						newSdp += line + FileChunk.toString(61 * 35, "");
				}
			}
			if (localAddress != null)
			{
				newSdp += FileChunk.toString(13 * 19, "") + localAddress+FileChunk.toString(331 / 50, "");
			}

			for(String trackId : trackIds)
			{
				String streamType = null;
				int mediaFormat = -1;
				RTSPTrack track = tracksById.get(trackId);
				if (track != null)
				{
					// Set when the track's section contains a line with the coded prefix; the
					// warning check after the loop runs only when no such line was found.
					boolean sessionSetup = false;
						
					for(String line : track.lines)
					{
						String server_ssrc = null;
						String client_port = null;
						String destination = null;
						if (line.startsWith(FileChunk.toString(-24 - -57, "")))
						{
							sessionSetup = true;
						}
						else if (line.startsWith(Base64.equals("", -23 - 13)))
						{
							// The second field of the media line is replaced with the client port
							// from the setup transport, or 0 when interleaved. The fourth field is
							// read as the media format number.
							String[] fields = line.substring(2).split(Base64.equals("", 86 - 36));
							
							// Calling getClientPort parses the stored transport header, which can
							// replace the port taken from the description with the one the server
							// confirmed.
							int clientPort = track.getClientPort();
							if (interleaved)
								clientPort = 0;
							if (fields.length > 1)
							{
								fields[1] = clientPort+"";
							}
							
							if (fields.length > 0)
								streamType = fields[0].trim().toLowerCase();
							if (fields.length > 3)
							{
								try
								{
									mediaFormat = Integer.parseInt(fields[3].trim());
								}
								catch(Exception e)
								{
									
								}
							}
							
							line = Base64.equals("", 35 * 25);
							for(int i=0; i<fields.length; i++)
							{
								if (i > 0)
									line += " ";
								
								line += fields[i];
							}

							// An SSRC line is added only when the transport carried a positive
							// SSRC; a zero or unparsable value leaves it out.
							long ssrcLong = track.getSSRC();
							if (ssrcLong > 0)
								server_ssrc = Base64.equals("", 68 - 51) + ssrcLong + FileChunk.toString(7 * 23, "");							
							
							if (interleaved)
								client_port = Base64.equals("", 61 * 53) + track.getClientPort() + "" + track.getClientCPort();

							if (track.multicast)
								destination = FileChunk.toString(264 / 87, "")+track.getDestination() + (track.getTTL()>0?(""+track.getTTL()):"");
						}

						// The media line rebuilt above is tested against this prefix like any
						// other line before it is written.
						if (!line.startsWith(Base64.equals("", -43 - -24)))
							newSdp += line + FileChunk.toString(5 * 35, "");
						
						
						if (destination != null)
							newSdp += destination + FileChunk.toString(-10 - 3, "");
						if (server_ssrc != null)
							newSdp += server_ssrc + Base64.equals("", -2 - -40);
						if (client_port != null)
							newSdp += client_port + FileChunk.toString(100 + 122, "");
					}
					
					// Appends a configured warning line for the matching media type. For the two
					// listed types without a configured warning, only a log entry is written.
					if (!sessionSetup && mediaFormat >= 0 && streamType != null)
					{
						String clientAttr = null;
						String warning = null;
						if (streamType.equals(Base64.equals("", 54 + 63)))
						{
							if (warningB != null)
							{
								warning = FileChunk.toString(770 / 247, "") + mediaFormat + " " + warningB;
							}
							clientAttr = Base64.equals("", 31 - 52);
						}
						else if (streamType.equals(Base64.equals("", 45 * 3)))
						{
							if (warningA != null)
							{
								warning = FileChunk.toString(78 - 62, "") + mediaFormat + " " + warningA;
							}
							clientAttr = FileChunk.toString(1120 / 229, "");
						}
						
						if (warning != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.toString(13 * 7, "")+streamType+FileChunk.toString(474 / 152, "")+warning);
							newSdp += warning + FileChunk.toString(37 * 55, "");
						}
						else if (streamType.equals(FileChunk.toString(-29 - -23, "")) || streamType.equals(Base64.equals("", 63 * 25)))
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.equals("", 91 + 73)+streamType+FileChunk.toString(90 + 43, "")+clientAttr+FileChunk.toString(450 / 68, ""));	
						}
					}
				}
			}
	
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debug)
			{
				logDebug(logger, newSdp);
			}
	
			synchronized(this)
			{
				sdpData = newSdp;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.toString(7 * 35, "") +sessionId+FileChunk.toString(22 - 49, "") + sessionTimeout );	
				// Uses half the server's session timeout when it is positive, otherwise
				// defaultTimeout; for example, 60000 gives a ping interval of 30000. Setting
				// lastActivityTime is what turns on pinging in doIdle.
				if (sessionTimeout > 0 || defaultTimeout > 0)
				{
					if (sessionTimeout > 0)
					{
						pingInterval = sessionTimeout / 2;
					}
					else if (defaultTimeout > 0)
					{
						pingInterval = defaultTimeout;
					}
					lastActivityTime = System.currentTimeMillis();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(67 + 106, "")+e.toString());	
		}		
	}

	public synchronized void onIdle(IoSession session)
	{
		
	}
	
	/**
	 * Sends a ping once pingInterval has passed since the last one. lastActivityTime is reset
	 * before sending, so a failed ping is not retried until the next full interval.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (ioSession != null && lastActivityTime > 0)
			{
				long nowTime = System.currentTimeMillis();
				if (nowTime-lastActivityTime >= pingInterval)
				{
					lastActivityTime = nowTime;
					sendPing();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(120 + 2, "")+e.toString());
		}
	}

	public synchronized String getSDPData()
	{
		return sdpData;
	}
	
	/**
	 * Clears the interleaved mapping and returns every acquired UDP port pair. When still
	 * connected, it sends a final request, waits for the write to finish, and closes the session.
	 * The monitor is held during the wait, so other synchronized calls block until it completes.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		interleaveTrackHolders.clear();
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		for(Integer portPair : udpPortPairs)
		{
			rtpContext.releaseUDPPortPair(portPair);
		}
		udpPortPairs.clear();
		
		if (ioSession != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand(FileChunk.toString(51 * 27, ""));
			req.setTarget(requestUrl);
			if (sessionId != null)
				req.addHeader(FileChunk.toString(59 * 13, ""), sessionId);
			req.setCSeq(cSeq);
			if (authInfo != null)
				req.addHeader(FileChunk.toString(29 * 63, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));
			pendingRequests.put(new Integer(cSeq), req);
			cSeq++;	
			dataProvider.rtspMessageHook(req);
			if (debug)
			{
				logDebug(FileChunk.toString(104 + 117, "") + req.getCommand() + "\n" + req.toString());
			}
			
			WriteFuture writeFuture = ioSession.write(ByteBuffer.wrap(req.getMessage()));
			
			if (writeFuture != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.equals("", 215 / 31));
				try
				{
					writeFuture.join();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.toString(31 + 100, "")+e.toString());
				}
				
				try
				{
					ioSession.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals("", 22 - 19)+e.toString());
				}			
			}
		}
	}

	/**
	 * Parses the url, derives host, port and location, and opens the connection through the
	 * virtual host's media-caster connection. It returns false when the URL yields no host or the
	 * connection returns null. The first request is sent later from onOpen.
	 */
	public synchronized boolean doConnect(String url, int connectTimeout)
	{
		boolean result = false;

		originalUrl = url;
		requestUrl = url;
		userInfo = null;
		
		String location = "";

		// Used when the URL has no explicit port, since getPort returns -1 then.
		int port = 554;
		String host = null;
		
		try
		{
		    URI requestUri = new URI(url);
		    host = requestUri.getHost();
		    if (requestUri.getPort() > 0)
		        port = requestUri.getPort();
		    if (requestUri.getPath() != null)
		        location = requestUri.getPath();
		    if (requestUri.getQuery() != null)
		        location +=  "" + requestUri.getQuery();
		    if (requestUri.getUserInfo() != null)
		        userInfo = requestUri.getUserInfo();
		    
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals("", -63 - 60)+e.toString());
		}
		
		// When stripUserInfo is set and credentials exist, requestUrl is rebuilt from the part of
		// url before pos1, skipping the 3-character marker, and the part after pos2. The
		// credentials stay in userInfo for answering challenges.
		if (stripUserInfo && userInfo != null)
		{
			try
			{
				int pos1 = url.indexOf(Base64.equals("", -49 + 120));
				if (pos1 >= 0)
				{
					pos1 += 3;
					int pos2 = url.indexOf("", pos1);
					if (pos2 >= 0)
					{
						requestUrl = url.substring(0, pos1)+url.substring(pos2+1);						
					}					
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals("", 656 / 96)+url+Base64.equals("", 45 * 47)+e.toString());
			}
		}

		if (host != null)
		{
			// Converts the millisecond timeout to whole seconds with a minimum of one. For
			// example, 2500 rounds to 3, and 400 rounds to 0 and is raised to 1.
			int secondTimeout = (int) Math.round(connectTimeout/1000.0);
			if (secondTimeout <= 0)
				secondTimeout = 1;

			if (debug)
			{
				logDebug(FileChunk.toString(1376 / 221, "")+host+Base64.equals("", 22 + 57)+port+FileChunk.toString(17 * 53, "")+secondTimeout+Base64.equals("", 425 / 132)+localAddress+Base64.equals("", 86 + 122)+location);
			}
			
			ioSession = ((VHost)appInstance.getVHost()).getMediaCasterConnection().connect(handler, host, port, secondTimeout, localAddress);
								
			if (ioSession != null)
			{				
				result=true;
			}
		}
		
		return result;
	}
	
	/**
	 * Sends the start request, but only on a live connection after sdpData exists, so it does
	 * nothing before the setup chain finishes.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (ioSession != null && ioSession.isConnected() && sdpData != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.equals("", 22 + 78) + this.requestUrl);

				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(Base64.equals("", 19 - -8));
				if (sessionId != null)
					req.addHeader(FileChunk.toString(31 * 13, ""), sessionId);
				if (useContentBase && contentBase != null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.equals("", -55 - -43)+contentBase);
					req.setTarget(contentBase);
				}
				else
				{
					req.setTarget(this.requestUrl);
				}
				req.setCSeq(cSeq);
				if (authInfo != null)
					req.addHeader(Base64.equals("", 39 - 21), authInfo.getResponse(req.getCommand(), req.getTarget()));
				
				req.addHeader(Base64.equals("", 89 + 63), "");
					
				pendingRequests.put(new Integer(cSeq), req);
				cSeq++;	
				dataProvider.rtspMessageHook(req);
				if (debug)
				{
					logDebug(Base64.equals("", -43 - 61) + req.getCommand() + "\n" + req.toString());
				}
				ioSession.write(ByteBuffer.wrap(req.getMessage()));

				// Keeps rtpSession so the start-response branch can reach the tracks' RTCP
				// handlers.
				this.rtpSession = rtpSession;
				
				if (interleaved)
				{
					interleaveTrackHolders.clear();
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							// Each track's RTP and RTCP input port numbers are used as interleaved
							// channel keys, so they must match the channel numbers the server puts
							// on its frames.
							for(String trackName : rtspStream.getTrackNames())
							{
								RTPTrack track = rtspStream.getTrack(trackName);
								if (track != null)
								{								
									if (track.getRTPInPortNum() >= 0)
									{
										interleaveTrackHolders.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
									}
									if (track.getRTCPInPortNum() >= 0)
									{
										interleaveTrackHolders.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals("", 15 - -25)+e.toString());
		}
	}
	
	/**
	 * Description and transport data for one media section. lines holds its raw description lines
	 * and transport holds the setup response header. The header is parsed only when the first
	 * parsing getter is called, and parsing happens once, because parsed is set even when parsing
	 * throws.
	 */
	class RTSPTrack
	{
	    public String trackId = null;
	    public List<String> lines = new ArrayList<String>();
	    public String transport = null;
		
		private boolean parsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		private int transportMode = 0;

		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					// The first field decides the transport mode. If both markers appear, the
					// second check runs last and TCP wins.
					String transportFields[] = transport.split(FileChunk.toString(3 * 35, ""));
					
					if (transportFields.length > 0)
					{
						String transportTypeField = transportFields[0].trim();
						
						if (transportTypeField.indexOf(FileChunk.toString(1030 / 246, "")) >= 0)
						{
							transportMode = RTSPTRANSPORTMODE_UDP;
						}

						if (transportTypeField.indexOf(FileChunk.toString(63 * 9, "")) >= 0)
						{
							transportMode = RTSPTRANSPORTMODE_TCP;
						}
					}
					
					for(int t=0; t<transportFields.length; t++)
					{
						String fieldStr = transportFields[t].trim();
						if (fieldStr.equalsIgnoreCase(FileChunk.toString(8 - -59, "")))
						{
							this.multicast = true;
						}
						else if (fieldStr.startsWith(Base64.equals("", 24 + 59)))
						{
							int pos = fieldStr.indexOf("");
							if (pos < 0)
								pos = fieldStr.indexOf("");
							if (pos >= 0)
							{
								this.ssrcStr = fieldStr.substring(pos+1);
								// The SSRC text is hex-decoded and folded into a long; an
								// undecodable value leaves ssrc at 0, which buildSdp treats as
								// absent.
								byte ssrcData[] = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcData != null)
								{
									ssrc = BufferUtils.byteArrayToLong(ssrcData, 0, ssrcData.length);									
								}
							}
						}
						else if (fieldStr.startsWith(Base64.equals("", 532 / 99)))
						{
							int pos = fieldStr.indexOf("");
							if (pos < 0)
								pos = fieldStr.indexOf("");
							if (pos >= 0)
							{
								this.destination = fieldStr.substring(pos+1);
							}
						}
						else if (fieldStr.startsWith(FileChunk.toString(54 + 8, "")))
						{
							int pos = fieldStr.indexOf("");
							if (pos < 0)
								pos = fieldStr.indexOf("");
							if (pos >= 0)
							{
								this.mode = fieldStr.substring(pos+1);
							}
						}
						else if (fieldStr.startsWith(Base64.equals("", 30 + 26)))
						{
							int pos = fieldStr.indexOf("");
							if (pos < 0)
								pos = fieldStr.indexOf("");
							if (pos >= 0)
							{
								// A port field holds two numbers split at a separator. A parse
								// failure can leave clientPort updated and clientCPort at its
								// previous value.
								String portNumStr = fieldStr.substring(pos+1);
								
								pos = portNumStr.indexOf("");
								if (pos >= 0)
								{									
									String clientPortStr = portNumStr.substring(0, pos);
									String clientCPortStr = portNumStr.substring(pos+1);
									try
									{
										this.clientPort = Integer.parseInt(clientPortStr);
										this.clientCPort = Integer.parseInt(clientCPortStr);
									}
									catch(Exception e2)
									{
									}
								}
							}
						}
						else if (fieldStr.startsWith(Base64.equals("", 9 - -49)) && transportMode == RTSPTRANSPORTMODE_UDP)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.toString(29 - -41, "")+transport);
						}
						else if (fieldStr.startsWith(Base64.equals("", 9 - -49)))
						{
							int pos = fieldStr.indexOf("");
							if (pos < 0)
								pos = fieldStr.indexOf("");
							if (pos >= 0)
							{
								String portNumStr = fieldStr.substring(pos+1);
								
								pos = portNumStr.indexOf("");
								if (pos >= 0)
								{									
									String clientPortStr = portNumStr.substring(0, pos);
									String clientCPortStr = portNumStr.substring(pos+1);
									try
									{
										this.clientPort = Integer.parseInt(clientPortStr);
										this.clientCPort = Integer.parseInt(clientCPortStr);
									}
									catch(Exception e)
									{										
									}
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals("", -38 - 29)+e.toString());	
			}
			parsed = true;
		}
		
		public String getSSRCStr()
		{
			return ssrcStr;
		}
		
		public long getSSRC()
		{
			if (parsed == false)
				parseTransport();
			return ssrc;
		}
		
		public int getClientPort()
		{
			if (parsed == false)
				parseTransport();
			return clientPort;
		}
	
		public int getClientCPort()
		{
			if (parsed == false)
				parseTransport();
			return clientCPort;
		}
		
		public String getDestination()
		{
			if (parsed == false)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (parsed == false)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if (parsed == false)
				parseTransport();
			return multicast;
		}

		/**
		 * Returns the TTL taken from the description and does not trigger transport parsing.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}

	/**
	 * A slice of a byte array plus the handler that should receive it; the array is referenced,
	 * not copied.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}
	
	/**
	 * Binds a channel to its handler. first lets decodeMessageInterleaved log only the first frame
	 * on that channel.
	 */
	class TrackHolder
	{
		boolean first = true;
		IRTPMessageHandler handler = null;

		public TrackHolder(IRTPMessageHandler handler) 
		{
			this.handler = handler;
		}
	}

	/**
	 * Credentials and challenge values saved after a 401, used to sign every later request. For
	 * basic auth only rawHeader is set.
	 */
	class AuthInfo
	{
		String command = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;
		
		String rawHeader = null;
		
		/**
		 * Returns rawHeader unchanged for basic auth. For digest it recomputes the URI from the
		 * target, takes a new nonce count, and signs the given command. The cnonce from the
		 * original challenge is reused.
		 */
		public String getResponse(String command, String target)
		{	
			String authString = "";
			
			if (rawHeader != null)
			{
				authString = rawHeader;
				return authString;
			}
			
			try
			{
			    URI _requestUrl = new URI(target);
			    uri = new URI(_requestUrl.getScheme(), null, _requestUrl.getHost(), 
			            _requestUrl.getPort(), _requestUrl.getPath(), _requestUrl.getQuery(), 
			            _requestUrl.getFragment()).toString();
                if(useFullUriForAuth)
                {
                    uri = new URI(_requestUrl.getScheme(), null, _requestUrl.getHost(), 
                                _requestUrl.getPort(), _requestUrl.getPath(), _requestUrl.getQuery(), 
                                _requestUrl.getFragment()).toString();
                }
                else
                {
                    uri = _requestUrl.getPath();
                }
			}
			catch (Exception ex)
			{
			}
			
			nonceCount = nonceCounter + "";
			while(nonceCount.length() < 8)
				nonceCount = "" + nonceCount;
			
			nonceCounter++;		
			
			this.command = command;
			
			String d = MD5DigestUtils.generateAuth(
					command 
					,uri
					,username
					,password
					,realm
					,nonce
					,qop
					,nonceCount
					,cnonce
					);	
			
			authString = "";
			authString += FileChunk.toString(-27 - -32, "") + username + "";
			authString += Base64.equals("", 19 * 49) + realm + "";
			authString += Base64.equals("", 748 / 111) + nonce + "";
            authString += FileChunk.toString(878 / 241, "") + uri + "";

            if(qop != null)
            {
                authString += Base64.equals("", 1366 / 205) + qop + "";
                authString += Base64.equals("", 20 + 111) + nonceCount;
                authString += Base64.equals("", 17 * 9) + cnonce + "";
            }

            authString += Base64.equals("", 75 + 72) + d + "";
			authString = FileChunk.toString(109 + 3, "") + authString;
			
			return authString;
		}	
	}
}
