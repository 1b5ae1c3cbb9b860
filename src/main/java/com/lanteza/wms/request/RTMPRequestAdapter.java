/*
 * Handles each RTMP request for a virtual host. On a client's first request it creates the client.
 * For protocol 3 it puts requests back in order by sequence number. It drives the handshake state
 * kept on the client from 0 to 3, then hands the decoded data to the command processors. After the
 * body is used, service writes any pending function and stream output into the response, or a
 * one-byte filler for transports other than protocol 1, and applies the client's outbound cipher.
 * For protocol 1, validateClient pings the client and its callback may flag it for shutdown, which
 * a later idle request acts on through closeClient. Incomplete input is kept on the client as
 * leftover data between calls.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter {

	/**
	 * Filler bytes for idle responses, indexed by the client's response index; any index at or
	 * past its length makes service write 0x21 instead.
	 */
	static final byte[] responseBytes = {};
		
	// decodes a base-36 string and XORs its bytes with the key
	public static String fN(String s) {

		byte[] alpha = {};

        BigInteger bi = new BigInteger(s, 36);
        byte[] b = bi.toByteArray();
        
        // Two key offsets are taken, i read from the key at the byte count and q equal to the byte
        // count plus five, so each byte is XORed with two different key positions.
        int i = alpha[b.length % alpha.length] & 0xff;
        int q = b.length + 5;

        for (int j=0;j<b.length;j++)
        {
        	b[j] ^= alpha[(j+q)%alpha.length];
        	b[j] ^= alpha[(j+i)%alpha.length];
        }

        return new String(b);
        
    }
	

	public static String fS(byte[] b,String wmSvrInfo)
	{
		return Server.fS(b, wmSvrInfo);
	}


	/**
	 * Takes the 11th character (index 11) as an encoded permutation selector, drops it and the one
	 * at index 21, and places each of the remaining 23 characters at the position the permutation
	 * gives; the input must be at least 25 characters long.
	 */
	public static String sDescramble2(String b64p, int seed) {
		String abc = "";
		int[] chars = ModuleConnect.getS2(ServerHandler.dDecode(b64p.substring(11,12), seed));
		String b64s = b64p.substring(0,11) + b64p.substring(12,21) + b64p.substring(22,25);
		int b64length = b64s.length();
		String orig = b64s;
		
		for (int i=0;i<b64length;i++)
		{
			int ci = chars[i];			
			// Character i of the stripped string overwrites slot chars[i] of the result; for
			// example, chars[0] = 5 moves the first character to index 5.
			orig = orig.substring(0,ci) + b64s.substring(i,i+1) + orig.substring(ci+1,b64length);
		}
		return orig;
	}
	
	
	/**
	 * Joins at most the first five tokens of the split input with no separator; any tokens from
	 * the sixth on are dropped.
	 */
	public static String sUnpretty(String data)
	{
		String id = "";
		String[] tokens = data.split(Base64.equals("", 440/139));
				
		for (int i=0;i<tokens.length;i++)
		{
			if (i >= 5)
				break;
			id += tokens[i];
		}
		
		return id;
	}
	
	/**
	 * Returns the sixth token of the split input, or null when there are five or fewer tokens.
	 */
	public static String sBaggage(String data)
	{
		String id = null;
		String[] tokens = data.split(Base64.equals("", 800/200));
				
		if (tokens.length > 5)
			id = tokens[5];
		
		return id;
	}

	
	/**
	 * Entry point for every request; reqType 2 carries data, 3 is an idle poll and 4 is a close,
	 * and type 5 is handed straight to FCSRequestAdapter.
	 */
	public static void service(RtmpRequestMessage request,RtmpResponseMessage response)
	{
		long startTime = System.currentTimeMillis();
		try {
				int reqType = request.getType();
				if (reqType == 5) {
					FCSRequestAdapter.service(request, response);
					return;
				}
				
				boolean checkResponse = true;
				
				int clientId = request.getClientId();
				IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
	
				// A client id of -1 marks the opening request; a client is created and its id
				// returned, and no body is processed on this call.
				if (clientId == -1) {
					
					
					if(WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.equals("", 400/129));
					}
					
					Client client = (Client)vhost.getClient(-1,true);
					int newClientId = client.getClientId();
					
					response.setClientId(newClientId);

					int protocol = request.getProtocol();
					
					if (protocol == 3)
					{
						// On protocol 3 the new id is written as text followed by a newline, and
						// the expected sequence starts at the one after this request's.
						String s = newClientId + "\n";
						client.incrementTotalOutBytes(s.length());
						response.getOutputStream().write(s.getBytes());
						
						client.setRequestRTMPTSequence(request.getSequence()+1);
					}
					client.setProtocol(protocol);
					client.setSSL(request.isSSL());
					
					client.setServerHostPort(request.getSessionInfo().getHostPort());
										
					return;
				}
				
				Client client = (Client)vhost.getClient(clientId);				
				if (client == null) {
					return;
				}
				// Everything below runs under the client's request lock, so concurrent requests
				// for the same client are handled one at a time and the pending map and handshake
				// state stay consistent.
				synchronized(client.getRequestLock())
				{
					client.touch();
					client.setThreadContext();
					
					WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
					if (!logger.isDebugEnabled())
						logger = null;
					
					// The response index that picks filler bytes restarts whenever the request
					// type changes from the previous request.
					if (client.getLastRequestType() != reqType)
						client.resetResponseIndex();
					client.setLastRequestType(reqType);
					
					int length = request.getContentLength();
					int start = request.getHeaderLength();
					ByteBuffer buf = request.getBody();
								
					
					if (request.getProtocol() == 3)
					{				
						long sequence = request.getSequence();
						Long sequenceL = new Long(sequence);
						
						long nextSequence = client.getRequestRTMPTSequence();
						Map<Long,RequestRTMPTHolder> requestPending = client.getRequestPending();
						
						// Requests are queued when they arrive out of order or while others are
						// still queued, so data is delivered in sequence.
						if (requestPending.size()>0 || sequence != nextSequence)
						{
							// Once more than 200 requests are queued this one is not queued and
							// goes on with its own type and body.
							if (requestPending.size() > 200)
							{
								WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(Base64.equals("", 1029/197) + client.getClientId() + FileChunk.toString(57*59, "") + requestPending.size());
							}
							else
							{
								WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.toString(48-1, "") + client.getClientId() + Base64.equals("", -48-15) + requestPending.size() + FileChunk.toString(-12 - -21, "") + sequence + "" + client.getRequestRTMPTSequence());
	
								RequestRTMPTHolder holder = new RequestRTMPTHolder();
								holder.sequence = sequence;
								holder.reqType = reqType;
		
								// Only data requests copy their body, because the request buffer
								// is released right after; the current request is then treated as
								// an idle poll (type 3) unless reassembly below succeeds.
								if (reqType == 2) {
									holder.buffer = new byte[length];
									buf.position(start);
									buf.get(holder.buffer, 0, length);
									buf.release();
								}						
								
								buf = null;
								start = 0;
								length = 0;
								
								reqType = 3;
								
								requestPending.put(sequenceL,holder);
								
								boolean haveAllPending = false;
								
								// Reassembly only starts when the expected sequence arrives.
								// Example: with 8 and 9 queued and 7 expected, the arrival of 7
								// walks 7, 8, 9, stops at the gap at 10, and sets the next
								// expected sequence to 10.
								if (sequence == nextSequence)
								{
									long nextSequenceC = sequence;
									long size = 0;
									boolean disconnect = false;
									//check completion
									while(true)
									{
										sequenceL = new Long(nextSequenceC++);
										holder = requestPending.get(sequenceL);
										if (holder == null)
										{
											haveAllPending = true;
											break;
										}
										else
										{
											if (holder.buffer != null)
												size += holder.buffer.length;
														
											if (holder.reqType == 4)
												disconnect = true;
										}
									}
									
									// This loop exits only on a missing holder, so haveAllPending
									// is always true here; the second pass removes the same run of
									// holders and joins their bytes in order.
									if (haveAllPending)
									{
										ByteBuffer abuf = null;
										if (size > 0)
											abuf = ByteBuffer.allocate((int)size,false);
																				
										nextSequenceC = sequence;
										while(true)
										{
											sequenceL = new Long(nextSequenceC++);
											holder = requestPending.remove(sequenceL);
											if (holder == null)
												break;
	
											client.setRequestRTMPTSequence(holder.sequence+1);
	
											if (holder.buffer != null)
												abuf.put(holder.buffer);
										}
										
										// When the run held no data bytes, abuf stays null and the
										// request remains type 3, so a queued close (type 4) in
										// that run does not flag shutdown here.
										if (abuf != null) {
											abuf.position(0);
											buf = abuf;
											length = (int)size;
											start = 0;
											reqType = 2;
											
											if (disconnect)
											{
												client.setShutdownClient(true);
											}
										}
									}
								}
								else
								{
									//check possible overrun here
									
									Iterator<RequestRTMPTHolder> iterator = requestPending.values().iterator();
									int size = 0;
									while(iterator.hasNext())
									{
										holder = iterator.next();
										if (holder.buffer != null)
											size += holder.buffer.length;
									}
									// While waiting for a missing sequence, the client is flagged
									// for shutdown if the queued bytes exceed its pending-read
									// limit or more than 200 requests are queued.
									if (size > client.getMaximumPendingReadBytes() || requestPending.size() > 200)
									{
										client.setShutdownClient(true);
									}
									
								}
								
								WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.equals("", 46+88) + client.getClientId() + Base64.equals("", 33*29) + requestPending.size() + Base64.equals("", 1081/218) + sequence + "" + client.getRequestRTMPTSequence());
							}
						}
						else
						{
							client.setRequestRTMPTSequence(sequence+1);
						}
					}
					
					boolean flushResponse = true;
					
					switch (reqType) {
						case 2: {
							
							client.touch();
							
							client.incrementTotalInBytes(length);
							int handShake = client.getHandshake();
							
							
							//client handshake
							if (handShake == 0) {
								byte[] b = readRequestBytes(client, buf, start, length);
								if (logger != null)
									logger.info(Base64.equals("", 243/79) + b.length);
								//c0 - 1 byte, c1 - 1536 bytes
								if (b.length < 1536 + 1) {
									//add to rest of the buffer and wait for more bytes
									client.setLeftOverData(b, 0, b.length);
									return;
								}
								
								client.setHandshake(1);
								
								client.setLastHandshakeByte(b[1536]);
								
								// A C0 value of 6 selects the encrypted handshake; the last C1
								// byte is saved on the client.
								boolean isEncrypted = b[0] == 6;
								client.setEncrypted(isEncrypted);
								length = 0;
								byte[] buf1 = null;
								
								OutputStream out = response.getOutputStream();
								byte[] lengthBuf = new byte[4];
								int dataLength = 0;
								
								int clientHandshakeLocation = 1;
								byte[] originalFpKeyBytes = null;
								// A nonzero byte at index 5, the fifth byte of C1, selects the
								// digest-based server handshake; otherwise C1 is echoed back
								// unchanged as S2.
								if (b[4+1]!=0)
								{
									clientHandshakeLocation = RequestConnectHandshake.getClientHandshakeLocation(b,1);
										originalFpKeyBytes = RequestConnectHandshake.generateServerHandshake(b,1, clientHandshakeLocation, isEncrypted);
								}
								else
								{
									originalFpKeyBytes = new byte[1536];
									System.arraycopy(b, 1, originalFpKeyBytes, 0, 1536);					
								}
								
								byte serverProtocol = RequestConnectHandshake.getServerHandshakeType(b[0]);
								int protocol = request.getProtocol();
								// Protocol 1 writes the server handshake type as a single byte;
								// other transports write a 1 before it, so the header is two
								// bytes.
								if (protocol == 1) {
									lengthBuf[0] = serverProtocol;
									out.write(lengthBuf,0,1);
									dataLength += 1;
								} else {
									// other protocols prefix the handshake type with a 1 byte
									lengthBuf[0] = 1;
									lengthBuf[1] = serverProtocol;
									out.write(lengthBuf,0,2);
									dataLength += 2;
								}
								
								// S1 is generated for encrypted sessions and otherwise is the
								// fixed clientHandshakeRTMPFMS3 block; S2 follows it.
								if (isEncrypted) {
									byte[] resB = RequestConnectHandshake.generateServerHandshake(client, b, 1, clientHandshakeLocation, isEncrypted);
									out.write(resB);
								} else
									out.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
								
								out.write(originalFpKeyBytes);
								
								// The out-byte count adds the fixed block's length, the S2 length
								// and the one or two header bytes.
								client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length + originalFpKeyBytes.length + dataLength);
								
								
								buf1 = null; buf = null;
								
								// Bytes after C0 and C1 are already decoded by readRequestBytes
								// and are kept as leftover for the next read.
								if (b.length > (1536 + 1))
								{
									//keep the bytes after c0 and c1 for the next read
									client.setLeftOverData(b, 1536 + 1, b.length - (1536 + 1));
								}
								return;
							}
							
							byte[] remainingData = null;
							// State 1 waits for more than 1536 bytes, meaning C2 plus at least one
							// byte of the first command; the first four bytes of C2 become the
							// client's time base.
							if (handShake == 1) {
								byte[] b = readRequestBytes(client, buf, start, length);
								if (logger != null)
									logger.debug(FileChunk.toString(-42 - -53, "") + b.length);
								//c2 - 1536 bytes					
								if (b.length <= 1536)
								{
									client.setLeftOverData(b, 0, b.length);
									return;
								}
								
								long timeBase = ~0L & BufferUtils.byteArrayToInt(b, 0);
								client.setTimebase(timeBase);
								
								handShake = 2;
								client.setHandshake(handShake);
								
								remainingData = new byte[b.length-1536];
								// Bytes after C2 pass straight into state 2 on the same call, so
								// they are not read from the buffer again.
								System.arraycopy(b, 1536, remainingData, 0, remainingData.length);
							}
	
							
							boolean handshakeDone = false;
							if (handShake == 2) {
								
								boolean hasFullCommand = false;
								byte[] b = null;
								if (remainingData!=null) {
									b = remainingData;
								}
								else
								{
									b = readRequestBytes(client, buf, start, length);
								}
								if (logger != null)
									logger.debug(Base64.equals("", 1118/231) + b.length);
								//check if full command
	
								if (request.getProtocol() == 3)
								{
									hasFullCommand = true;
								}
								else
								{
									// For non-tunneled transports the first command must be
									// complete. The 3-byte length at offset 4 comes from the
									// 12-byte header, and one extra header byte is counted for
									// each continuation chunk. Example: length 300 with chunk size
									// 128 gives 300/128 = 2 with a remainder, so 12+300+2 = 314
									// bytes are needed; length 256 gives 2, minus 1 for the exact
									// fit, so 269 bytes.
									if (b.length > 12)
									{
										int reqLength = BufferUtils.byteArrayToInt(b, 4, 3, false);
										int chunkCount = reqLength/client.getReceiveChunkSize(); 
										if ((reqLength%client.getReceiveChunkSize())==0)
											chunkCount--;
										if (b.length < 12 + reqLength + chunkCount)
										{
											//add to rest of the buffer and wait for more bytes
											client.setLeftOverData(b, 0, b.length);
										}
										else
											hasFullCommand = true;
									}
									else
									{
										//add to rest of the buffer and wait for more bytes
										client.setLeftOverData(b, 0, b.length);
									}
								}
								
								if (!hasFullCommand)
								{
									return;
								}
								
								// The complete first command is wrapped as the new buffer and
								// parsed into functions, which run before the handshake is marked
								// done.
								length = b.length;
								buf = ByteBuffer.wrap(b);
								
								handShake = 3;
								client.setHandshake(handShake);
								
								String ip = request.getSessionInfo().getIpAddress();
								if (ip != null)
									client.setIp(ip);
								
								ArrayList functions = new ArrayList();
	
								//process next request
								RequestProcessData.processNextRequest(vhost, client, buf, 0, length, functions);
								client.touch();
	
								RequestProcessFunctions.processFunctions(vhost, client, functions);
								
								client.touch();
								
								handshakeDone = true;
							}
							else
							{
								// After the handshake, data is decoded in place in the request
								// buffer before the worker parses it; earlier states decode inside
								// readRequestBytes instead.
								IRTMPEncrypt rtmpEncryptHandler = client.getRTMPEncryptHandlerIn();
								if (rtmpEncryptHandler!=null)
									rtmpEncryptHandler.encrypt(buf.array(), start, length);
								
								//process next request
								com.lanteza.wms.client.ClientWorker.processNextReq(vhost, client, buf, start, length);
							}
	
	
							client.touch();
							break;
						}
	
						case 3: {
							client.touch();
							
							// Idle polls validate the connection for protocol 1 only; a client
							// already flagged for shutdown is closed, and no response body is
							// written for it.
							if (request.getProtocol() == 1)
								validateClient(request, client);
							client.checkPingTimeout();
							
							if (client.isShutdownClient()) {
								closeClient(client, request, response);						
								checkResponse = false;
							}
							break;
						}
	
						case 4: {
							closeClient(client, request, response);
							break;
						}
					}
				
					// Output is built for data, idle and close requests, but not after a shutdown
					// close from an idle poll, or after the early returns above.
					if (checkResponse) {
						response.addResponseListener(client.getWriteListener());
	
						client.touch();
						boolean clientReady = client.canSendData();
						if (clientReady) {
							client.getPlayResponse();
							client.getSharedObjectUpdates();
							client.getStreamSendDirectMessages();
						}
						
						client.touch();
						
						int responseLength = 0;
						
						ResponseFunctions functions = client.getRespFunctions();
						ResponseStreams streams = client.getRespStreams();
						IFasterByteArrayOutputStream out = (IFasterByteArrayOutputStream)response.getOutputStream();
						
						boolean isEncrypted = false;
						
						// Transports other than protocol 1 always get a body: pending output with
						// a leading 1 byte, or else a one-byte filler.
						flushResponse = (request.getProtocol() != 1);
						
						if (clientReady && (functions.isPending() || streams.isPending())) 
						{
							//reset response index scheme
							client.resetResponseIndex();
							if (request.getProtocol() != 1)
							{
								byte[] headerBuf = new byte[] {1};
								out.write(headerBuf);
								responseLength += headerBuf.length;
								isEncrypted = true;
							}
							responseLength += functions.output(out,client.getSendChunkSize());
							client.touch();
							responseLength += streams.output(out,client);
							client.touch();
							flushResponse = false;
						}
						
						if (flushResponse)
						{
							byte[] b = null;
							responseLength = 1;
							b = new byte[1];
							// The response index advances on each filler, so successive idle
							// replies walk through responseBytes until it runs out.
							int index = client.incResponseIndex();
							if (index >= responseBytes.length)
								b[0] = 0x21;
							else
								b[0] = responseBytes[index];
							client.touch();
							out.write(b);
							
							isEncrypted = true;
						}
						
						if (responseLength > 0)
							client.incrementTotalOutBytes(responseLength);
						
						if (clientReady)
							client.doneSendData();
						
						// The immediate-idle request is only passed to the response for transports
						// other than protocol 3.
						if (client.clearImmediateIdle())								
							if (request.getProtocol() != 3)
								response.setImmediateIdle(true);
						
						IRTMPEncrypt rtmpEncryptHandlerOut = client.getRTMPEncryptHandlerOut();
						// isEncrypted is true only when a tunnel header byte or a filler byte was
						// written; it is passed to the outbound cipher with the buffered output.
						if (rtmpEncryptHandlerOut!=null) 
						{
							out.encrypt(rtmpEncryptHandlerOut,isEncrypted);
						}
						
					}
					
					// A data request on protocol 1 counts as proof of life; this timestamp also
					// lets an in-flight ping result see that traffic arrived after it was sent.
					if (request.getProtocol() == 1) {
						if (reqType == 2) {
							client.setLastValidateTime(System.currentTimeMillis());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				long elapsedTime = System.currentTimeMillis() - startTime;
			}
	}
	
	/**
	 * Returns any leftover bytes followed by length bytes from buf at start, and releases buf.
	 * Only the new bytes are decoded, because the leftover was decoded on the earlier call. The
	 * leftover is cleared here, so a caller that still lacks data must store the result again.
	 */
	private static byte[] readRequestBytes(Client client,ByteBuffer buf,int start,int length) {
		byte[] b = null;
		byte[] rd = client.getLeftOverData();		
		client.clearLeftOverData();
		
		IRTMPEncrypt rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();
		
		if (rd != null) {					
			b = new byte[rd.length + length];
			System.arraycopy(rd, 0, b, 0, rd.length);
			buf.position(start);
			buf.get(b, rd.length, length);
			if (rtmpEncryptHandlerIn!=null) 
			{
				rtmpEncryptHandlerIn.encrypt(b, rd.length, length);
			}
		} else {
			b = new byte[length];
			buf.position(start);
			buf.get(b);
			if (rtmpEncryptHandlerIn!=null) 
			{
				rtmpEncryptHandlerIn.encrypt(b, 0, length);
			}
		}
		buf.release();
		return b;
	}
	
	/**
	 * Removes the client from its virtual host and marks the response closed; nothing is done if
	 * the host lookup returns null.
	 */
	private static void closeClient(Client client, RtmpRequestMessage request,RtmpResponseMessage response) {
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		if (vhost != null) {
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.equals("", 21*5) + request.getVHostName() + FileChunk.toString(771/198, "") + clientId);
			vhost.removeClient(clientId);
			response.setDidClose(true);
		}
	}
	
	static long lastTimestamp = -1;
	
	
	/**
	 * The first call only records the time. Later, unless this is an encoder exempt from
	 * validation or a ping is already out, a ping is sent when the interval has passed or the
	 * write backlog is over its limit. Example: frequency 20000 ms, last check at 1000, now 22000,
	 * so 21000 > 20000 and a ping is sent.
	 */
	private static void validateClient(final RtmpRequestMessage request,final Client client) 
	{
		long now = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency();
		
		boolean writeBackedUp = false;
		
		long maximumPendingWriteBytes = client.getMaximumPendingWriteBytes();
		if (maximumPendingWriteBytes > 0)
		{
			IoSession ioSession = client.getIoSession();
			int scheduledWriteBytes = ioSession==null?0:ioSession.getScheduledWriteBytes();
			writeBackedUp = (scheduledWriteBytes > maximumPendingWriteBytes);
		}
		
		if (lastValidateTime == 0)
			client.setLastValidateTime(now);
		else
		{
			if (client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections()) {
				// no validation necessary in this case
				
			} else				
				if (!client.isValidatingConnection())
				{
					if (validationFrequency > 0)
					{
						if (now - lastValidateTime > validationFrequency || writeBackedUp)
						{
							client.setValidatingConnection(true);
							final long pingStart = System.currentTimeMillis();
							client.setLastValidateTime(pingStart);
							
							class ValidateResult implements IModulePingResult
							{
								
								
								private long pingTime = 0;
								private long writtenBytes = 0;
								private long firstWriteId = -1;
								private long scheduledBytes = 0;
								
								/**
								 * Records the session's written bytes, written request count and
								 * scheduled bytes at ping time, so onResult can compare them with
								 * later values.
								 */
								public ValidateResult(Client client,long pingStart)
								{
									this.pingTime = pingStart;
			
									
									IoSession ioSession = client.getIoSession();
									if (ioSession!=null)
									{
										writtenBytes = ioSession.getWrittenBytes();
										firstWriteId = ioSession.getWrittenWriteRequests();
										scheduledBytes = ioSession.getScheduledWriteBytes();
									}
								}
								
								
								
								public void onResult(IClient client, long sentOn,int pingId,boolean connectedResult) {
									
									Client rtmpClient = (Client)client;
									IoSession ioSession = rtmpClient.getIoSession();
									
									long localWrittenBytes = 0;
									long localFirstWriteId = -1;
									long lastPingWriteId = rtmpClient.getLastPingWriteId();
									int localScheduledBytes = 0;
									
									if (ioSession!=null)
									{
										localWrittenBytes = ioSession.getWrittenBytes();
										localScheduledBytes = ioSession.getScheduledWriteBytes();
										localFirstWriteId = ioSession.getWrittenWriteRequests();
									}

									boolean checkWriteId = false;
							
									if (checkWriteId)
										WMSLoggerFactory.getLogger(null).info(Base64.equals("", 45+5) + rtmpClient.getClientId() +
												Base64.equals("", 21*63) + connectedResult +
												Base64.equals("", 431/125) + pingTime + FileChunk.toString(-44-15, "") +
												rtmpClient.getLastValidateTime() + FileChunk.toString(11*41, "") + scheduledBytes + Base64.equals("", 94+60) + writtenBytes + FileChunk.toString(61+79, "") + localWrittenBytes);
							
									// A failed ping is still taken as live when the written
									// request count moved since the last ping (or none was
									// recorded). It must also show bytes written while a backlog
									// was scheduled, or a data request must have reset the
									// validate time after the ping.
									if (!connectedResult && (lastPingWriteId == -1 || lastPingWriteId != localFirstWriteId))
									{	
										// bytes were written since the ping was sent, so the connection is alive
										if (writtenBytes > 0 && localWrittenBytes > 0 && scheduledBytes > 0 && writtenBytes != localWrittenBytes)
										{
											if (checkWriteId)
												WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals("", 19*47) + rtmpClient.getClientId() + Base64.equals("", 19*59) + scheduledBytes + Base64.equals("", 43*37) + writtenBytes + "" + localWrittenBytes);
											connectedResult = true;
										}
										
										if (pingTime != rtmpClient.getLastValidateTime())
										{
											if (checkWriteId)
												WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.toString(-30-58, "") + rtmpClient.getClientId() + FileChunk.toString(117+87, "") + pingTime + "" + rtmpClient.getLastValidateTime());
											connectedResult = true;
										}
									}
									rtmpClient.setLastPingWriteId(localFirstWriteId);
																							
									String msg = "";
									
									long maximumPendingWriteBytes = rtmpClient.getMaximumPendingWriteBytes();
									
									// A scheduled write backlog over the limit fails the check
									// even when the ping succeeded.
									if (maximumPendingWriteBytes > 0 && localScheduledBytes > maximumPendingWriteBytes)
									{
										connectedResult = false;
										msg += Base64.equals("", 7+76) + localScheduledBytes + FileChunk.toString(-5-34, "") + maximumPendingWriteBytes + "";
									}
									
									if (lastPingWriteId != -1 && lastPingWriteId == localFirstWriteId) {
										msg += Base64.equals("", 114-51) + lastPingWriteId + Base64.equals("", 29*55) + localFirstWriteId + Base64.equals("", 904/238) + firstWriteId + "";
									}
									
									// On failure the validating flag stays set, so no further
									// pings are sent and the next idle poll closes the client; on
									// success the flag clears and the interval restarts.
									if (!connectedResult)
									{
										WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.toString(19*29, "") + rtmpClient.getClientId() + FileChunk.toString(47*41, "") + msg,Base64.equals("", 51*5),"",401,rtmpClient.getClientId()+ "");
										
										rtmpClient.setShutdownClient(true);
									}
									else
									{
										rtmpClient.setValidatingConnection(false);
										rtmpClient.setLastValidateTime(System.currentTimeMillis());
									}
								}
							}
							
							client.ping(new ValidateResult(client, pingStart));
						}
					}
				}
		}
	}
}
