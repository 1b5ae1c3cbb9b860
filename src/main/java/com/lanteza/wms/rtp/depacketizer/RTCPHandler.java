/*
 * Parses incoming RTCP compound packets for one RTP track, keeps the time base that maps RTP
 * timestamps to milliseconds, and answers with receiver reports. handleRTCPPacket walks the
 * compound packet. Sender reports feed setTimeSyncValues when the stream's A/V sync method is 1.
 * SDES chunks become name/value maps handed to every registered IRTCPEventNotify listener.
 * Depacketizers call isTimeSyncReady before convertTimeSyncTimecode, because the sync fields start
 * at -1 and must first be set by a sender report, a non-SR sync method or the wait timeout. The
 * parsing and sync methods synchronize on the handler, while the listener list has its own lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTCPHandler
{
	/**
	 * Only these two RTCP packet types are parsed; other types in a compound packet are stepped
	 * over by their length.
	 */
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;
	
	/**
	 * A value of -1 in syncBaseTime means no time base yet, and isTimeSyncReady tests for it. A
	 * value of -1 in syncOffset makes convertTimeSyncTimecode recompute the offset on its next
	 * call.
	 */
	private long syncBaseTime = -1;
	private long syncNtpTime = -1;
	private long syncOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	/**
	 * Wall-clock time at which isTimeSyncReady first found no time base; it is compared with the
	 * stream's maximum RTCP wait time.
	 */
	private long waitStartTime = -1;
	/**
	 * Smallest timecode ever passed to isTimeSyncReady; it is used as the anchor when falling back
	 * to sync method 3.
	 */
	private long firstTimecode = -1;
	private long lastSyncTime = -1;
	private long lastRtpTime = -1;
	private RTPTrack track = null;
	/**
	 * The 32-bit RTP timestamps from sender reports are fed through this RolloverLong before being
	 * used as sync values.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	/**
	 * Ensures that only the first receiver report sent is logged at info level.
	 */
	private boolean firstRTCPLog = true;
	private boolean sendRTCPRR = false;
	private boolean receiverReportDisabled = false;
	private IRTPDePacketizer depacketizer = null;
	private boolean firstSyncWarning = true;
	
	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}
	
	private final void sendRTCPReceiverReport(SocketAddress addr, RTPTrack track, byte[] buffer, int offs, int length, long ssrc)
	{
		// Builds an RTCP receiver report (with a report block when the receiver report handler fills one in)
		// and sends it back through the track's RTCP port
		try
		{
			// The SSRC echoed in the report comes from bytes 4-7 of the incoming buffer, which is
			// the sender SSRC field of the first RTCP packet. It is 0 when fewer than 8 bytes
			// arrived.
			long rtpSSRC = 0;
			if (length >= 8)
				rtpSSRC = BufferUtils.byteArrayToLong(buffer, offs + 4, 4);

			RTPPort rtcpPort = track.getRTCPPort();
			// 32 bytes hold the 8-byte header with SSRC plus room for one 24-byte report block.
			byte[] rrData = new byte[32];
			
			// This is the RTCP header: 0x80 is version 2 with a report count of 0, 0xC9 is packet
			// type 201 (receiver report), and length 1 means two 32-bit words, so 8 bytes are
			// sent.
			rrData[0] = (byte)0x80;
			rrData[1] = (byte)0xC9;
			rrData[2] = 0x00;
			rrData[3] = 0x01;
			
			int txSSRCOffs = 4;
			int txSSRCSize = 4;
			BufferUtils.longToByteArray(rtpSSRC, rrData, txSSRCOffs, txSSRCSize);
	
			int outlen = txSSRCOffs + txSSRCSize;
			
			boolean sentStatus = false;
			if (!receiverReportDisabled && depacketizer != null)
			{
				
				RTPReceiverReportHandler receiverReportHandler = depacketizer.getReceiverReportHandler();
				if (receiverReportHandler != null)
					sentStatus = receiverReportHandler.fillInRTCP(rrData, outlen, ssrc);
			}
			
			if (sentStatus)
			{
				// When the handler filled a block, the count becomes 1 and the length becomes 7
				// words, so 32 bytes are sent, matching outlen 8 + 24.
				rrData[0] = (byte)0x81;
				rrData[1] = (byte)0xC9;
				rrData[2] = 0x00;
				rrData[3] = 0x07;
				outlen += 24;
			}
			
			if (firstRTCPLog)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.equals("", 45 - -36)+rtpSSRC+""+(rtcpPort == null ? 0 : rtcpPort.getInPort())+""+addr+"");              
				firstRTCPLog = false;
			}
			
			if (rtcpPort != null)
				rtcpPort.sendResponse(rrData, 0, outlen, addr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(Base64.equals("", 1179 / 252)+e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * The first call binds this handler to the track and decides whether receiver reports are
	 * sent. They are on by default, off for a multicast RTP port, and both that flag and
	 * receiverReportDisabled can be overridden by depacketizer properties. The report is sent
	 * after parsing even if parsing threw. It gets -1 as the SSRC unless a sender report was
	 * parsed.
	 */
	public synchronized void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offs, int length)
	{
		long rtpSSRC = -1;
		if (this.track == null)
		{
			this.track = track;
			sendRTCPRR = true;

			RTPPort port = track.getRTPPort();
			if (port != null && port.isMulticast())
				sendRTCPRR = false;

			if (depacketizer != null)
			{
				WMSProperties props = depacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(Base64.equals("", 89 + 59), sendRTCPRR);
				receiverReportDisabled = props.getPropertyBoolean(FileChunk.toString(827 / 124, ""), receiverReportDisabled);
			}
		}
		
		try
		{
			track.getRTPStream().touch();		//keep track of last update
			
			int rpos = 0;
			do
			{
				// Fewer than 4 remaining bytes cannot hold an RTCP header, so the walk stops.
				if ((length - rpos) < 4)
					break;

				int pt = buffer[offs + rpos + 1] & 0xff;
				// The length field counts 32-bit words minus one. For example, a field value of 6
				// gives pllen 7 and pktlen 28 bytes. pktavail clamps this to the bytes actually
				// present, so truncated packets are read only as far as they go.
				int pllen = (((0xff & buffer[offs + rpos + 2]) << 8) + (0xff & buffer[offs + rpos + 3])) + 1;
		
				int pktlen = pllen << 2;
				int pktavail = Math.min(pktlen, length - rpos);
				
				synchronized(track.getRTPStream())
				{
					// A sender report needs 20 bytes: the 4-byte header, the 4-byte SSRC, the
					// 8-byte NTP timestamp and the 4-byte RTP timestamp.
					if (pt == RTCPPACKETTYPE_SR && pktavail >= 20)
					{
						// 64-bit NTP timestamp (fixed point seconds) converted to milliseconds
						byte[] tb = new byte[9];
						// The leading zero byte keeps BigInteger positive when the top NTP bit is
						// set. For example, NTP 0x00000001_80000000 divides by 2^32 to 1.5 s,
						// which gives a timestamp of 1500 ms.
						tb[0] = 0x0;
						System.arraycopy(buffer, offs + rpos + 8, tb, 1, 8);
		
						rtpSSRC = BufferUtils.byteArrayToLong(buffer, offs + rpos + 8 + 2, 4);
						
						BigInteger bi = new BigInteger(tb);
		
						BigDecimal bd = new BigDecimal(bi);
		
						bd = bd.divide(new BigDecimal((double)(1L << 32)));
		
						long timestamp = Math.round(bd.doubleValue() * 1000.0);
						
						// The sender report's RTP timestamp sits in bytes 16-19 and is paired with
						// the NTP time as the sync point.
						long rtpTimeStampResidual = BufferUtils.byteArrayToLong(buffer, offs + rpos + 16, 4);
						
						rtpTimestamp.set(rtpTimeStampResidual);
						
						// Only sync method 1 takes its time base from sender reports; other
						// methods just log the values.
						if (track.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(track, timestamp, rtpTimestamp.get());

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.equals("", 108 + 61)+track.getTrackId()+Base64.equals("", 33 + 40)+timestamp+Base64.equals("", 427 / 83)+rtpTimestamp.get());
					}
					else if (pt == RTCPPACKETTYPE_SDES)
					{
						// The low 5 bits of the first header byte give the number of SDES chunks
						// in this packet.
						int sc = (buffer[offs + rpos + 0]) & 0x1f;
		
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.equals("", 53 * 63)+sc);
		
						int spos = 4;
						
						for(int s=0; s<sc; s++)
						{
							// Each chunk begins with a 4-byte SSRC, so a chunk that cannot fit
							// ends the chunk loop.
							if ((spos + 4) > pktavail)
								break;
		
							long ssrc = BufferUtils.byteArrayToLong(buffer, offs + rpos + spos, 4);
							spos += 4;
							
							Map<String, String> paramList = new HashMap<String, String>();
							// Counts repeats of each item type within this chunk so that repeated
							// items get distinct keys instead of overwriting each other.
							Map<Integer, Integer> typeMap = new HashMap<Integer, Integer>();
							
							do
							{
								if (spos >= pktavail)
									break;
								
								int t = BufferUtils.byteArrayToInt(buffer, offs + rpos + spos, 1);
								spos++;
								
								// Item type 0 ends the chunk, which is then padded to a 32-bit
								// boundary relative to the packet start. For example, spos 13
								// becomes 16.
								if (t == 0)
								{
									if (spos % 4 != 0)
										spos += 4 - spos % 4;
									
									break;
								}
								
								String paramName = nextSDESItemName(t, typeMap);
								
								String value = "";
								if (spos >= pktavail)
								{
									// A truncated item moves spos to the end so that both the item
									// and chunk loops stop.
									spos = pktavail;
									break;
								}
								int vlen = BufferUtils.byteArrayToInt(buffer, offs + rpos + spos, 1);
								spos++;
								if (vlen > 0)
								{
									if ((spos + vlen) > pktavail)
									{
										spos = pktavail;
										break;
									}
									value = BufferUtils.byteArrayToString(buffer, offs + rpos + spos, vlen);
									spos += vlen;
								}
		
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.toString(9 - -59, "")+paramName+""+value);
		
								paramList.put(paramName, value);
							}
							while(spos < pktavail);
		
							// Listeners run once per chunk while the stream lock and this
							// handler's monitor are held, so a listener that blocks stalls RTCP
							// parsing.
							notifyEventSDES(track, ssrc, paramList);
						}		
					}
				}
				
				// The walk advances by the declared length, not pktavail; a length running past
				// the buffer ends the loop.
				rpos += pktlen;
			}
			while(rpos < length);
		}	
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.equals("", -20 - 23)+e.toString());
			e.printStackTrace();
		}
		
		if (isSendRTCPRR() && addr != null)
			sendRTCPReceiverReport(addr, track, buffer, offs, length, rtpSSRC);
	}

	/**
	 * Item types 1-8 get fixed names and any other type gets a prefix followed by its number. The
	 * first occurrence of a type keeps the bare name and records 0. The second occurrence gets the
	 * suffix 1, the third gets 2, and so on.
	 */
	private final String nextSDESItemName(int t, Map<Integer, Integer> typeMap)
	{
		// Maps an SDES item type to a parameter name, numbering repeats of the same type
		Base64.equals("", 22 - -19);

		String paramName;
		  
		switch(t)
		{
			case 1:
				paramName = Base64.equals("", 684 / 144);
				break;
			case 2:
				paramName = FileChunk.toString(324 / 105, "");
				break;
			case 3:
				paramName = Base64.equals("", 743 / 153);
				break;
			case 4:
				paramName = Base64.equals("", 35 - -32);
				break;
			case 5:
				paramName = FileChunk.toString(58 + 114, "");
				break;
			case 6:
				paramName = Base64.equals("", 1307 / 229);
				break;
			case 7:
				paramName = FileChunk.toString(-53 - -46, "");
				break;
			case 8:
				paramName = Base64.equals("", 97 + 9);
				break;
			default:
				paramName = FileChunk.toString(112 + 30, "")+t;
		}
		
		Integer ti = new Integer(t);
		Integer ct = typeMap.get(ti);
		if (ct != null)
		{
			int c = ct;
			c++;
			paramName = paramName+""+c+"";        	
			typeMap.put(ti, c);
		}
		else
		{
			ct = 0;
			typeMap.put(ti, ct);
		}


		return paramName;
	}	

	/**
	 * Anchors the given timecode to the current wall clock, so converted timecodes become the wall
	 * time plus the time elapsed since that timecode.
	 */
	public synchronized void setTimeSyncValuesNow(long time)
	{
		syncBaseTime = System.currentTimeMillis();
		syncNtpTime = time;
		syncOffset = -1;
	}

	/**
	 * With all three values at zero, conversion simply rescales to milliseconds. For example,
	 * timecode 180000 at timescale 90000 gives 2000.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long time)
	{
		syncBaseTime = 0;
		syncNtpTime = 0;
		syncOffset = 0;
	}
	
	/**
	 * The base is set only once unless the stream resyncs on every sender report. syncBaseTime
	 * keeps the low 33 bits of the NTP milliseconds and syncNtpTime holds the RTP timestamp. At
	 * timescale 90000, an RTP time 90000 ticks after the anchor converts to the base plus 1000 ms.
	 */
	public synchronized void setTimeSyncValues(RTPTrack track, long ntpTime, long rtpTime)
	{
		if (syncBaseTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			syncBaseTime = ntpTime&0x00000001FFFFFFFFL;
			syncNtpTime = rtpTime; 
			syncOffset = -1;
		}
	}

	public synchronized boolean isTimeSyncReady(RTPTrack track, long curTimecode)
	{
		if (firstTimecode == -1 || curTimecode < firstTimecode)
			firstTimecode = curTimecode;
		
		// The non-SR sync methods report ready at once and set their anchor on the first call.
		// Method 2 uses the wall clock and method 3 uses the RTP timecodes.
		if (track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();
			if (syncBaseTime == -1)
			{
				if (avSyncMethod == 2)
					setTimeSyncValuesNow(curTimecode);
				else if (avSyncMethod == 3)
					setTimeSyncValuesRTPTimecode(firstTimecode);
			}
			return true;
		}

		boolean isReady = (syncBaseTime != -1);
		
		// The first not-ready call starts the clock. Once the stream's positive maximum wait in
		// milliseconds has passed, the stream is switched to method 3 for good. A maximum of zero
		// or less waits for a sender report indefinitely.
		if (!isReady)
		{
			if (waitStartTime == -1)
				waitStartTime = System.currentTimeMillis();
			else
			{
				int maxWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
				if (maxWaitTime > 0 && (System.currentTimeMillis() - waitStartTime) > maxWaitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.equals("", 211 / 45));
					track.getRTPStream().setAVSyncMethod(3);
					setTimeSyncValuesRTPTimecode(firstTimecode);
					isReady = true;
				}
			}
		}
		
		return isReady;
	}
	
	/**
	 * A non-positive timescale is replaced by 1000 and warned about once. The offset is computed
	 * once per sync setting. The result is the base plus the timecode in milliseconds minus the
	 * anchor in milliseconds, using integer division.
	 */
	public synchronized long convertTimeSyncTimecode(long curTimecode, long timeScale)
	{
		if (timeScale <= 0)
		{
			if (firstSyncWarning)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.equals("", 50 + 35)+timeScale);
				firstSyncWarning = false;
			}
			timeScale = 1000;
		}
		
		if (syncOffset == -1)
			syncOffset = Math.round((double)syncNtpTime * 1000.0 / (double)timeScale);
		
		return syncBaseTime + (curTimecode * 1000 / timeScale) - syncOffset;
	}

	public void addEventListener(IRTCPEventNotify eventListener)
	{
		synchronized (eventListeners)
		{
			eventListeners.add(eventListener);
		}
	}

	public void removeEventListener(IRTCPEventNotify eventListener)
	{
		synchronized (eventListeners)
		{
			eventListeners.remove(eventListener);
		}
	}

	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> sdesMap)
	{
		ArrayList<IRTCPEventNotify> listeners = null;
		synchronized (eventListeners)
		{
			// Listeners are called on a copy, so they run without the list lock and may add or
			// remove listeners.
			listeners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}

		for(IRTCPEventNotify listener : listeners)
		{
			listener.onSDES(track, ssrc, sdesMap);
		}
	}

	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}
	
	class RTCPTests
	{
		long ntpTime = 0;
		long rtpTime = 0;
		
		public RTCPTests(long ntpTime, long rtpTime)
		{
			this.ntpTime = ntpTime;
			this.rtpTime = rtpTime;
		}
	}
}
