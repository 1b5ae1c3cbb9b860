/*
 * Handles network session events for one virtual host and host/port, and sends each session's
 * traffic to a request adapter chosen by the session's protocol number. sessionCreated attaches a
 * per-session info object that every later callback reads back. messageReceived and sessionIdle
 * let one thread at a time work on a session, queueing messages and idle events (queued as null)
 * for that thread to drain through handleMessage or handleIdle. Both paths end in dispatchRequest,
 * which calls the adapter and writes the response back by a route that depends on the protocol.
 * The first message on a session may run a date-range check that ends the process, and for
 * protocol 1 it creates a client whose id later requests carry.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.SessionMessageBytes;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandler extends IoHandlerAdapter
{
	public static final String WMSSESSIONINFO = "";
	/**
	 * The constructor replaces this default with the name it is given.
	 */
	private String vhostName = FileChunk.toString(1003 / 183, "");
	private boolean secure = false;
	private IServer server = null;
	/**
	 * Counts content lengths in handleMessage and dispatchRequest, shared by all sessions this
	 * handler serves.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Set by each sessionCreated from the singleton lookup for vhostName, then attached to every
	 * request in dispatchRequest.
	 */
	private IVHost vhost = null;
	
	/**
	 * These three flags stay false unless the constructor finds the vhost and its properties set
	 * them.
	 */
	private boolean logWarnings = false;
	private boolean ignoreBenignErrors = false;
	private boolean debugEnabled = false;
	
	/**
	 * Strips characters from res, parses it in the given radix, right-aligns the bytes in a
	 * 15-byte buffer and runs an RC4 keystream over the bytes after the first non-zero one. The
	 * last byte is dropped before the result is built.
	 */
	public static BigInteger sDecode2(String res, int radix) {
		res = res.replace("", "");
		res = res.replace("", "");
		res = res.replace("", "");
		res = res.replace("", "");
		res = res.replace("", "");
		res = res.replace("", "");
		res = res.replace("", "");

		while(res.startsWith("")) {
			res = res.substring(1);
		}
		
		// A parsed value longer than 15 bytes makes the arraycopy below fail with a negative
		// destination index.
		byte[] rawresbin = new BigInteger(res,radix).toByteArray();
		byte[] resbin = new byte[15];
	
		// Right-aligns the bytes: a 12-byte value lands at indexes 3 to 14, leaving 0 to 2 zero.
		System.arraycopy(rawresbin, 0, resbin, resbin.length-rawresbin.length, rawresbin.length);
	
		// skip leading zero bytes
		int resstart;
		// Example: a buffer 0,0,0,7,... leaves resstart at 3, and the increment below makes it 4,
		// so the first non-zero byte is not transformed.
		for(resstart=0; resstart < resbin.length && resbin[resstart]==0; resstart++) {
		}
		resstart += 1;
		
		// RC4 stream cipher
		class Enc
		{
			/**
			 * A permutation of 0..255. x and y persist between transform calls, so consecutive
			 * calls continue one keystream rather than restarting it.
			 */
			private byte[] sbox = new byte[256];
			private int x = 0;
			private int y = 0;
		
			public Enc()
			{
			}
		
			/**
			 * length must be positive because the key index is i % length; shorter keys repeat
			 * cyclically over the 256 steps.
			 */
			public void initKeyState(byte[] bKey, int nOffset, int length)
			{
				int i;
				for(i = 0; i < 256; i++)
				{
					sbox[i] = (byte)i;
				}
				int magicnum = 0;
				for( i = 0; i < 256; i++ )
				{
					// sbox values and key bytes are signed, so the & 0xff keeps magicnum a valid
					// index from 0 to 255.
					magicnum = ((magicnum+(sbox[i] & 0xff))+bKey[nOffset+i%length])&0xff;	
			
					byte tmp = sbox[magicnum];
					sbox[magicnum] = sbox[i];
					sbox[i] = tmp;
				}
			}
		
			/**
			 * The do-while always handles at least one byte, so nLen is expected to be 1 or more.
			 */
			public void transform(byte[] buf, int offset, int nLen)
			{
			    int xorIndex;
		    	int offsetEnd = offset + nLen;
		    	do {
	            	x = (x + 1 ) & 0xff;
	            	y = (y + sbox[x]) & 0xff;
	    
	            	//rc4 swap
	            	byte tmp = sbox[y];
	            	sbox[y] = sbox[x];
	            	sbox[x] = tmp;
		           
	            	// The sum of two signed bytes can be negative: values 200 (stored as -56) and
	            	// 100 give 44, and & 0xff below keeps that in 0..255, which matches 300 mod
	            	// 256.
	            	xorIndex = sbox[x] + sbox[y];
	            	int xorIndexApp = xorIndex & 0xff;
	            	buf[offset] = (byte) (buf[offset] ^ sbox[xorIndexApp]);
	
	            	offset++;
	            }while(offset < offsetEnd);
		    }
		}
	
		Enc rcipher = new Enc();
	
		String secretHex = RTMPRequestAdapter.fN( ModuleConnect.getN(123) );
		String secretKeyHex = RTMPRequestAdapter.fN( ModuleConnect.getN(124) );
	
		byte[] secret = BufferUtils.decodeHexString(secretHex);
		byte[] secretKey = BufferUtils.decodeHexString(secretKeyHex);
		// Key bytes come from two values fetched through ModuleConnect and RTMPRequestAdapter and
		// parsed as hex.
		rcipher.initKeyState(secretKey,0,secretKey.length);
	
		// Running the keystream over secret first advances it by secret.length bytes, so resbin is
		// XORed with the keystream bytes that follow; dropping this call changes the result.
		rcipher.transform(secret,0,secret.length);
		rcipher.transform(resbin,resstart,resbin.length-resstart);
		
		// Copies all but the last byte, so the returned number is built from 14 bytes and its sign
		// comes from the first one.
		byte[] secresbin = new byte[resbin.length-1];
		System.arraycopy(resbin, 0, secresbin, 0, secresbin.length);
	
		return new BigInteger(secresbin);
	}
	/**
	 * Strips the same characters as sDecode2, then parses an int in the given radix; malformed
	 * input throws NumberFormatException.
	 */
	public static int dDecode(String data, int radix) {
		data = data.replace("", "");
		data = data.replace("", "");
		data = data.replace("", "");
		data = data.replace("", "");
		data = data.replace("", "");
		data = data.replace("", "");
		data = data.replace("", "");

		return Integer.parseInt(data, radix);
	}
	/**
	 * Stores the listener settings, then, when the vhost exists, reads the three flags from its
	 * properties and logs each flag that ends up true.
	 */
	public ServerHandler(String vhostName, boolean secure, HostPort hostPort, IServer server)
	{
		this.vhostName = vhostName;
		this.secure = secure;
		this.server = server;
		this.hostPort = hostPort;
		
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			logWarnings = vhost.getProperties().getPropertyBoolean(FileChunk.toString(35 * 41, ""), logWarnings);
			ignoreBenignErrors = vhost.getProperties().getPropertyBoolean(Base64.equals("", 1106 / 200), ignoreBenignErrors);
			debugEnabled = vhost.getProperties().getPropertyBoolean(FileChunk.toString(410 / 74, ""), debugEnabled);
			
			// A logger already at debug level forces debugEnabled on, whatever the property says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugEnabled = true;
			
			if (debugEnabled)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.toString(893 / 148, "")+vhostName+""+hostPort.toString()+Base64.equals("", -51 - -49)+debugEnabled);
			if (logWarnings)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.toString(278 / 44, "")+vhostName+""+hostPort.toString()+Base64.equals("", 659 / 143)+logWarnings);
			if (ignoreBenignErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.toString(352 / 86, "")+vhostName+""+hostPort.toString()+Base64.equals("", 39 * 23)+ignoreBenignErrors);
		}
	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return this.ioCounter;
	}
	
	/**
	 * For an open protocol-1 session, dispatches a type-4 request with the session's client id
	 * before the vhost forgets the session.
	 */
	public void sessionClosed(IoSession session)
	{
		// The attribute was stored by sessionCreated, so sessionInfo is expected to be present for
		// every session this handler created.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(16 - -32, ""));
		int protocol = sessionInfo.getProtocol();

		if (sessionInfo.isOpen())
		{
			if (protocol == 1)
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(sessionInfo,vhostName,1,secure);
				rtmpRequestMessage.setType(4);
				rtmpRequestMessage.setClientId(sessionInfo.getClientId());
						
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.equals("", 63 * 23)); 
				this.dispatchRequest(session, sessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		vhost.removeSession(session);
		
		// RTSP-family protocols 34, 38 and 39 also need their RTSP-side state released.
		if (protocol == 34 || protocol == 38 || protocol == 39)
			RTSPRequestAdapter.closeSession(vhost,session);
	}

	/**
	 * Records the remote and local IP addresses; the defaults remain when an address is not an
	 * InetSocketAddress.
	 */
	public void sessionOpened(IoSession session) throws Exception
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals("", 41 * 37));
			
			String ipAddress = FileChunk.toString(43 + 115, "");
			String localIpAddress = FileChunk.toString(61 + 27, "");
			
			SocketAddress remoteIpAddress = session.getRemoteAddress();
			if (remoteIpAddress instanceof InetSocketAddress)
			{
				ipAddress = ((InetSocketAddress)remoteIpAddress).getAddress().toString().replace("", "");
			}
        
			SocketAddress localAddress = session.getLocalAddress();
			if (localAddress instanceof InetSocketAddress)
			{
				localIpAddress = ((InetSocketAddress)localAddress).getAddress().toString().replace("", "");
			}
			sessionInfo.setIpAddress(ipAddress);
			sessionInfo.setLocalIpAddress(localIpAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(FileChunk.toString(55 * 21, "")+e.toString());
		}
	}

	/**
	 * Must run before the other callbacks, since they all cast the attribute set here without
	 * checking for null.
	 */
	public void sessionCreated(IoSession session)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(secure,FileChunk.toString(442 / 92, ""));
		session.setAttribute(FileChunk.toString(1017 / 149, ""), sessionInfo);
		
		sessionInfo.setServer(server);
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setVHost(vhost);
		
		vhost.addSession(session);

		this.vhost = vhost;
	}

	/**
	 * Runs on the handler thread chosen in messageReceived or sessionIdle, so calls for one
	 * session never overlap.
	 */
	private final void handleMessage(RtmpSessionInfo sessionInfo, IoSession session, Object message)
	{
		int protocol = sessionInfo.getProtocol();

		// Idle timing is set once per session: 1 second of inactivity for protocol 1, 10 seconds
		// for every other protocol.
		if (!sessionInfo.isIdleRunning())
		{
			if (protocol == 1)
				session.setIdleTime(org.apache.mina.common.IdleStatus.BOTH_IDLE, 1);
			else
				session.setIdleTime(org.apache.mina.common.IdleStatus.BOTH_IDLE, 10);
			sessionInfo.setIdleRunning(true);
		}
		
		// Entered only for the first message of a session that was never opened; a session closed
		// by dispatchRequest never re-enters.
		if (!sessionInfo.isOpen() && !sessionInfo.isClosed())
		{
			String appName = (String)MediaStreamBase.sinfo.get("");
			BigInteger resbigint = (BigInteger)MediaStreamBase.sinfo.get("");
			// Two values stored in MediaStreamBase.sinfo are turned into text of delimited fields,
			// which is only checked when it contains a marker string.
			String dec = RTMPRequestAdapter.fS(resbigint.toByteArray(),appName);
			
			if (dec.indexOf(Base64.equals("", -13 - -26)) >= 0)
			{
				int licenseStartDate = 0;
				int licenseEndDate = 0;
				
			    // Splits the text into fields, each field into a key and value, and the value for
			    // one key into a start and an end, each given a prefix and parsed as an int.
			    String[] dvParts = dec.split(Base64.equals("", 83 + 111));
			    for(int i=0;i<dvParts.length;i++)
				{
			    	String[] kvpair = dvParts[i].split(Base64.equals("", -7 - -50));
				    if (kvpair.length == 2 && kvpair[0].equals(""))
				    {
						String[] datePeriod = kvpair[1].split(FileChunk.toString(43 * 15, ""));
						if (datePeriod.length == 2)
						{
							licenseStartDate = Integer.parseInt(Base64.equals("", -40 - -60)+datePeriod[0]);
							licenseEndDate = Integer.parseInt(Base64.equals("", 53 + 27)+datePeriod[1]);						
						}
				    }
				}
			    
				// The current date is formatted in the default time zone and locale and compared
				// as an int, so the range check is numeric and inclusive at both ends.
				String currentDate = FastDateFormat.getInstance(FileChunk.toString(53 + 39, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(new Date());
				int iCurrentDate = Integer.parseInt(currentDate);
				
				// If no field matched, both limits stay 0, so any current date above zero takes
				// this branch.
				if (iCurrentDate < licenseStartDate || iCurrentDate > licenseEndDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN( ModuleConnect.getN(118) ));
					// Ends the whole JVM, not just this session, with exit status 0.
					System.exit(0);
				}

				if (!ApplicationUtils.isGood())
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN( ModuleConnect.getN(119) ));
					System.exit(0);
				}
			}
			
			Client newClient = null;
			// Protocol 1 needs a client before its first message: a type-1 request with client id
			// -1 asks the RTMP adapter to create one and report its id in the response.
			if (protocol == 1)
			{
				RtmpResponseMessage newClientResponse = new RtmpResponseMessage(vhostName);
				
				RtmpRequestMessage newClientRequest = new RtmpRequestMessage(sessionInfo,vhostName,1,secure);
				newClientRequest.setType(1);
				newClientRequest.setClientId(-1);
						
				this.dispatchRequest(session, sessionInfo, newClientRequest, newClientResponse);

				RtmpRequestMessage rtmpRequestMessage = (RtmpRequestMessage)message;
				
				int clientId = newClientResponse.getClientId();
				// Saved in the session info so every later request and the close and idle requests
				// carry this id.
				sessionInfo.setClientId(clientId);
				rtmpRequestMessage.setClientId(clientId);

				VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
				newClient = (Client)vhost.getClient(clientId);
				if (newClient != null)
				{
					newClient.setIoSession(session);
					// Hooks the client's listener into this session's write path.
					WriteListenerFilter.addWriteListener(session, newClient.getWriteListener());
				}
			}

			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			vhost.notifySessionOpen(session, protocol, newClient);
			// Marking the session open keeps this block from running again.
			sessionInfo.setOpen(true);
		}

		RtmpRequestMessage rtmpRequestMessage = (RtmpRequestMessage)message;
		
		RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);

		rtmpRequestMessage.setVHostName(vhostName);
		
		if (protocol == 1)
			rtmpRequestMessage.setClientId(sessionInfo.getClientId());
			
		rtmpResponseMessage.setProtocolStr(rtmpRequestMessage.getProtocolStr());
			
		// The content length is counted in before dispatch and, after it, taken off the session's
		// running total in SessionMessageBytes.
		ioCounter.incrementMessagesIn(rtmpRequestMessage.getContentLength());
		this.dispatchRequest(session, sessionInfo, rtmpRequestMessage, rtmpResponseMessage);
		SessionMessageBytes.add(session, -rtmpRequestMessage.getContentLength());
	}
	
	/**
	 * Sends a type-3 request carrying the time since the last read for open sessions of protocols
	 * 1, 34, 38 and 37; sessions on any other protocol are closed.
	 */
	private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session)
	{
		int protocol = sessionInfo.getProtocol();
		
		if (protocol == 1)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
				rtmpRequestMessage.setType(3);
				// Example: last read at 10,000 ms and now 13,500 ms gives 3,500.
				rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				rtmpRequestMessage.setClientId(sessionInfo.getClientId());
						 
				this.dispatchRequest(session, sessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(sessionInfo, vhostName, 34, secure);
				// The request is built as protocol 34, then given the session's real protocol, so
				// a 38 session keeps 38.
				rtmpRequestMessage.setProtocol(protocol);
				rtmpRequestMessage.setType(3);
				rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
						
				this.dispatchRequest(session, sessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		else if (protocol == 37)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(sessionInfo, vhostName, 37, secure);
				rtmpRequestMessage.setType(3);
				rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
						
				this.dispatchRequest(session, sessionInfo, rtmpRequestMessage, rtmpResponseMessage);
			}
		}
		else
		{
			// Any other protocol, such as 3, 32, 33 or 39, has no idle handling, so the session is
			// closed on its first idle event.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(1084 / 223, "")+protocol);
			session.close();
		}
	}
	
	/**
	 * If another thread is handling this session, the message is queued for it and this call
	 * returns; otherwise this thread handles it and drains the queue.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(-2 - -21, ""));

		synchronized (session)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}
		
		while(true)
		{
			if (message == null)
				handleIdle(sessionInfo, session);
			else
				handleMessage(sessionInfo, session, message);
			// The queue check and the decrement share one lock, so a concurrent caller either sees
			// the count above zero and queues, or sees zero and handles its own message; nothing
			// is left unhandled.
			synchronized (session)
			{
				boolean bWasIdle = message==null;
				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					// After an idle event, further queued nulls are discarded, so a burst of idle
					// events collapses into the one just handled; queue null,null,M after an idle
					// handles only M.
					while (message == null && bWasIdle && !sessionInfo.isMessageQueueEmpty())
						message = sessionInfo.getFirstMessageQueue();
					// A null queued after a real message still runs handleIdle; only a run of idle
					// events, or an idle event left at the end of the queue, is dropped.
					if (!(message == null && bWasIdle))
						continue;
					sessionInfo.decInHandler();
				}
				else
					sessionInfo.decInHandler();
			}
			break;
		}
	}

	/**
	 * Same serialized drain as messageReceived, starting with one idle event, or queueing a null
	 * if another thread holds the session.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(43 * 17, ""));

		synchronized (session)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			sessionInfo.incInHandler();
		}

		Object message = null;
		while(true)
		{
			if (message == null)
				handleIdle(sessionInfo, session);
			else
				handleMessage(sessionInfo, session, message);
			synchronized (session)
			{
				boolean bWasIdle = message==null;
				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					while (message == null && bWasIdle && !sessionInfo.isMessageQueueEmpty())
						message = sessionInfo.getFirstMessageQueue();
					if (!(message == null && bWasIdle))
						continue;
					sessionInfo.decInHandler();
				}
				else
					sessionInfo.decInHandler();
			}
			break;
		}
	}
	
	/**
	 * When benign errors are ignored and this one matches, it is only logged; otherwise an open
	 * protocol-1 session gets a type-4 request and protocol 3 may be closed.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{		
		String exceptionString = cause.toString();
		if (exceptionString == null)
			exceptionString = Base64.equals("", -4 + 38);
		boolean isBenignException = this.isBenignError(exceptionString);

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals("", 10 + 85));
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);

		if (debugEnabled)
			logger.info(Base64.equals("", 60 - -54)+hostPort.toString()+""+sessionInfo.getIpAddress()+FileChunk.toString(21 * 55, "")+exceptionString);

		if (!ignoreBenignErrors || !isBenignException)
		{
			int protocol = sessionInfo.getProtocol();
			
			if (sessionInfo.isOpen())
			{
				if (protocol == 1)
				{
					RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
					
					RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(sessionInfo,vhostName,1,secure);
					rtmpRequestMessage.setType(4);
					rtmpRequestMessage.setClientId(sessionInfo.getClientId());
							 
					this.dispatchRequest(session, sessionInfo, rtmpRequestMessage, rtmpResponseMessage);
				}
			}
				
			// Protocol 3 sessions stay open on a benign error when logWarnings is set and are
			// closed on any other error; other protocols are never closed here.
			if (protocol == 3)
			{
				if (logWarnings && isBenignException)
					logger.info(FileChunk.toString(315 / 53, "")+hostPort.toString()+""+sessionInfo.getIpAddress()+FileChunk.toString(29 * 45, "")+exceptionString);
				else
				{
					logger.debug(Base64.equals("", 736 / 223)+hostPort.toString()+""+sessionInfo.getIpAddress()+FileChunk.toString(61 * 43, "")+exceptionString);
					session.close();
				}
			}
		}
		else
			logger.info(Base64.equals("", 60 + 15)+hostPort.toString()+""+sessionInfo.getIpAddress()+FileChunk.toString(47 * 23, "")+exceptionString);
	}

	/**
	 * True only when the message contains both marker strings.
	 */
	private final boolean isBenignError(String errorMessage)
	{
		if (errorMessage.indexOf(Base64.equals("", 24 - 41)) >= 0 && errorMessage.indexOf(FileChunk.toString(30 - 49, "")) >= 0)
			return true;
		return false;
	}
	
	/**
	 * Routes the request by protocol number: 32 and 33 to the HTTP adapter, 37 to the session's
	 * streamer adapter if set, 34, 38 and 39 to RTSP, and all others to the RTMP adapter.
	 */
	private final void dispatchRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
	{
		rtmpRequestMessage.setVHost(vhost);
		rtmpRequestMessage.setHostPort(hostPort);
		
		switch (sessionInfo.getProtocol())
		{
			case 32:
			case 33:
				{
					HTTPRequestAdapter.service(rtmpRequestMessage, rtmpResponseMessage);
				}
				break;
			case 37:
				{
					// With no streamer adapter set, the response stays empty but is still written
					// below, since protocol 37 is in that list.
					IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
					if (httpStreamerAdapter != null)
						httpStreamerAdapter.service(session, rtmpRequestMessage, rtmpResponseMessage);
				}
				break;
			case 34:
			case 38:
			case 39:
				{
					RTSPRequestAdapter.service(session, rtmpRequestMessage, rtmpResponseMessage);
				}
				break;
			default:
				{
					RTMPRequestAdapter.service(rtmpRequestMessage, rtmpResponseMessage);
				}
				break;
		}

		int protocol = sessionInfo.getProtocol();
		
		// Protocols 32, 33, 37, 38 and 39 go through the write step even with an empty body;
		// others, such as 1 and 34, only when there is content.
		if (rtmpResponseMessage.getContentLength() > 0 || 
			(protocol == 32 ||
			 protocol == 38 || 
			 protocol == 39 ||
			 protocol == 33 ||
			 protocol == 37))
		{
			rtmpResponseMessage.notifyResponseStart();
			
			ioCounter.incrementMessagesOut(rtmpResponseMessage.getContentLength());
			
			switch (protocol)
			{
				case 1:
				case 16:
				case 17:
					{
						if (sessionInfo.isSSL())
							session.write(rtmpResponseMessage.getBody());
						else
						{
							// stock MINA has no gathered write: the buffers go out one by one
							for (org.apache.mina.common.ByteBuffer bb : rtmpResponseMessage.getBodyList())
								session.write(bb);
						}
					}
					break;
				case 3:
				case 32:
				case 33:
					{
						// attach the client's write listener to this session before writing
						int clientId = rtmpRequestMessage.getClientId();
						if (clientId > 0)
						{
							VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
							if (vhost != null)
							{
								Client client = (Client)vhost.getClient(clientId);
								if (client != null)
								{
									ClientWriteListener cwl = client.getWriteListener();
									if (cwl != null)
									{
										WriteListenerFilter.addWriteListener(session, cwl);
									}
								}
							}
						}
						
						rtmpResponseMessage.setClientId(clientId);
						// For protocol 3 the handler thread blocks until the write finishes; 32
						// and 33 return without waiting.
						IoFuture wf = session.write(rtmpResponseMessage);
						if (wf != null && protocol == 3)
							wf.join();					
					}
					break;
				case 34:
					{
						List<org.apache.mina.common.ByteBuffer> bufferList = rtmpResponseMessage.getBodyList();
						Iterator<org.apache.mina.common.ByteBuffer> iterator = bufferList.iterator();
						while(iterator.hasNext())
						{
							org.apache.mina.common.ByteBuffer bb = iterator.next();
							session.write(bb);
						}
					}
					break;
				case 37:
					{
						// A protocol-37 response is written only when the adapter marked it valid.
						if (rtmpResponseMessage.isResponseValid())
							session.write(rtmpResponseMessage);
					}
					break;
				case 38:
					{
						List<org.apache.mina.common.ByteBuffer> bufferList = rtmpResponseMessage.getBodyList();
						Iterator<org.apache.mina.common.ByteBuffer> iterator = bufferList.iterator();
						while(iterator.hasNext())
						{
							org.apache.mina.common.ByteBuffer bb = iterator.next();
							session.write(bb);
						}
					}
					break;
				case 39:
					{
						// Protocol 39 writes to the paired response session found for this one;
						// nothing is written when there is none.
						IoSession responseSession = RTSPTunnelingSession.getResponseSession(vhost, session);
						if (responseSession != null)
						{
							List<org.apache.mina.common.ByteBuffer> bufferList = rtmpResponseMessage.getBodyList();
							Iterator<org.apache.mina.common.ByteBuffer> iterator = bufferList.iterator();
							while(iterator.hasNext())
							{
								org.apache.mina.common.ByteBuffer bb = iterator.next();
								responseSession.write(bb);
							}
						}
					}
					break;
			}
		
			rtmpResponseMessage.notifyResponseStop();
			// The body is cleared after the stop notification, so the same response object cannot
			// send its buffers twice.
			rtmpResponseMessage.clearBody();
		}

		// Marking the session closed as well as not open keeps handleMessage from running its
		// first-message setup again; the client id goes back to -1.
		if (rtmpResponseMessage.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
						
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(565 / 175, ""));
			session.close();
		}

		// special case where we force an idle message to be put on the message queue
		if (rtmpResponseMessage.isImmediateIdle())
		{
			synchronized (session)
			{
				sessionInfo.addMessageQueue(null);
			}
		}
	}
}
