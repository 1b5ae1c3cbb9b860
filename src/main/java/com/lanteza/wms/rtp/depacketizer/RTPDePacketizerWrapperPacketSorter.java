/*
 * Wraps another depacketizer and feeds it RTP packets in sequence-number order. Under lock, the
 * receiving thread only records each packet with its arrival time, both in arrival order and keyed
 * by its 16-bit sequence number. A daemon PacketSender thread wakes every senderIntervalMs and
 * releases packets in sequence order once the oldest arrival has waited sortDelayMs. It passes
 * them to the wrapped depacketizer outside the lock, and sequences it skips stay marked lost for
 * lostPacketTimeoutMs so late copies are discarded. setProperties must come before init, which
 * reads the settings.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();

	/**
	 * How long the oldest queued packet must wait before one packet is released, giving reordered
	 * packets time to arrive.
	 */
	private int sortDelayMs = 500;
	private int senderIntervalMs = 10;
	/**
	 * How long a skipped sequence stays marked lost. Unless configured, init sets it to three
	 * times sortDelayMs, e.g. 1500 ms for the default 500.
	 */
	private int lostPacketTimeoutMs = -1;
	/**
	 * Cap on lost entries recorded for a single gap.
	 */
	private int maxLostPerGap = 30;
	private boolean logLostPackets = false;
	private String contextStr = "";
	private boolean needsContextInit = true;
	
	private PacketSender packetSender = null;
	private Object lock = new Object();
	/**
	 * Holds the same packets as packetsBySequence, in arrival order; only its head decides whether
	 * a release is due.
	 */
	private LinkedList<SortedRTPPacket> sortedPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> packetsBySequence = new TreeMap<Integer, SortedRTPPacket>();
	/**
	 * Lost entries in the order recorded, so expiry checks only the head; lostPacketsBySequence
	 * indexes the same entries by sequence.
	 */
	private LinkedList<LostPacket> lostPacketQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPacketsBySequence = new TreeMap<Integer, LostPacket>();
	private boolean firstPacketWarning = true;
	
	public void setDePacketizer(IRTPDePacketizer value)
	{
		dePacketizer = value;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		// The wrapped depacketizer gets the settings too, but init reads only the copy kept here.
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		dePacketizer.init(context, item);
		sortDelayMs = properties.getPropertyInt(FileChunk.toString(878/207, ""), sortDelayMs);
		senderIntervalMs = properties.getPropertyInt(Base64.equals("", 604/159), senderIntervalMs);
		logLostPackets = properties.getPropertyBoolean(Base64.equals("", 13 - -17), logLostPackets);
		// The default is set first so the property can override it.
		lostPacketTimeoutMs = sortDelayMs * 3;
		lostPacketTimeoutMs = properties.getPropertyInt(Base64.equals("", 299/76), lostPacketTimeoutMs);
		maxLostPerGap = properties.getPropertyInt(FileChunk.toString(-25 - 13, ""), maxLostPerGap);
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(9 * 11, "")+sortDelayMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(1151/193, "")+senderIntervalMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(15 * 9, "")+logLostPackets);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
	
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		// quit only sets a flag; the thread stops at its next check, possibly after one more
		// batch, and packets still queued are never delivered.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(address, track, buffer, offset, length);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		long arrivalTime = System.currentTimeMillis();

		// Packets whose first byte is 0x47 skip sorting entirely; the warning about them is logged
		// once.
		if (buffer[offset] == 0x47)
		{
			dePacketizer.handleRTPPacket(address, track, buffer, offset, length);
			if (firstPacketWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", 233/74)+contextStr+""+track.getTrackId()+Base64.equals("", 577/88));
				firstPacketWarning = false;
			}
			return;
		}
		
		if (needsContextInit)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					contextStr = appInstance.getContextStr()+""+stream.getStreamName();
					needsContextInit = false;
				}
			}
			
			// The sender is started only inside this block, on a packet arriving while the context
			// string is unset. It is a daemon so it never keeps the JVM alive.
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(Base64.equals("", 568/153));
				packetSender.start();
			}
		}
		
		SortedRTPPacket sortedPacket = new SortedRTPPacket();
		// Bytes 2 and 3 hold the 16-bit sequence, 0 to 65535.
		int sequence = BufferUtils.byteArrayToInt(buffer, offset+2, 2);
		
		sortedPacket.sequence = sequence;
		sortedPacket.address = address;
		sortedPacket.track = track;
		// The buffer is kept by reference, not copied, so its contents must not change until the
		// sender delivers it.
		sortedPacket.buffer = buffer;
		sortedPacket.offset = offset;
		sortedPacket.length = length;
		sortedPacket.arrivalMillis = arrivalTime;
		
		Integer sequenceInt = new Integer(sequence);
		
		synchronized(lock)
		{
			// check for and ignore late arriving lost packet or a duplicate of one still waiting
			LostPacket lostPacket = lostPacketsBySequence.remove(sequenceInt);
			// Removing from the lost map also clears that mark, so each sequence is queued at most
			// once while marked lost or pending.
			if (lostPacket == null && !packetsBySequence.containsKey(sequenceInt))
			{
				sortedPackets.add(sortedPacket);
				packetsBySequence.put(sequenceInt, sortedPacket);
			}
		}
	}
	
	class SortedRTPPacket
	{
		int sequence = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		long arrivalMillis = 0;
		
	}
	
	class LostPacket
	{
		int sequence = 0;
		long lostAtMillis = 0;
		
		public LostPacket(int sequence, long lostAtMillis)
		{
			this.sequence = sequence;
			this.lostAtMillis = lostAtMillis;
		}
	}	
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Despite the name, holds the next expected sequence (one past the last delivered), or -1
		 * before the first delivery.
		 */
		private int lastSentSequence = -1;
		
		public void run()
		{
			List<String> logList = new ArrayList<String>();
			List<SortedRTPPacket> sendList = new ArrayList<SortedRTPPacket>(); 
			
			while(true)
			{
				try
				{
					long timeMillis = System.currentTimeMillis();
					long sortArrivalTime = timeMillis - sortDelayMs;
					long sortLostTime = timeMillis - lostPacketTimeoutMs;
					
					synchronized(lock)
					{
						SortedMap<Integer, SortedRTPPacket> lastPackets = null;

						// Scanning from the expected sequence prefers numbers at or after it; the
						// full map is used only when none remain. Example: expected 65534 with
						// 65535 and 3 queued gives 65535 first, then 3.
						if (lastSentSequence < 0)
							lastPackets = packetsBySequence;
						else
						{
							lastPackets = packetsBySequence.tailMap(lastSentSequence);
							if (lastPackets.size() <= 0)
								lastPackets = packetsBySequence;
						}
												
						// remove old lost packets
						if (lostPacketQueue.size() > 0)
						{
							// Expiry only checks the queue head, since entries are recorded in
							// time order.
							while(lostPacketQueue.size() > 0 && lostPacketQueue.peek().lostAtMillis <= sortLostTime)
							{
								LostPacket lostPacket = lostPacketQueue.remove();
								lostPacketsBySequence.remove(new Integer(lostPacket.sequence));
							}
						}
						
						// Each pass takes the lowest sequence in the view while the oldest arrival
						// has waited long enough. Removing through the tail view also removes from
						// packetsBySequence.
						while(sortedPackets.size() > 0 && sortedPackets.peek().arrivalMillis <= sortArrivalTime && lastPackets.size() > 0)
						{
							SortedRTPPacket sortedPacket = lastPackets.remove(lastPackets.firstKey());
							sortedPackets.remove(sortedPacket);
							// a late or duplicate packet behind the last sent one is dropped
							int behind = (lastSentSequence - sortedPacket.sequence + 65536)%65536;
							// Example: expected 100 and packet 98 gives behind 2, so it is
							// dropped; packet 105 gives 65531, so it is sent. Expected 2 and
							// packet 65535 gives 3, so it is dropped.
							if (lastSentSequence >= 0 && behind > 0 && behind < 32768)
								continue;
							sendList.add(sortedPacket);
							
							if (lastSentSequence < 0)
								lastSentSequence = sortedPacket.sequence;
							else
							{
								// Example: expected 100 and packet 103 marks 100, 101 and 102
								// lost. The loop stops after maxLostPerGap + 1 entries, 31 by
								// default.
								if (lastSentSequence != sortedPacket.sequence)
								{
									if (logLostPackets)
										logList.add(Base64.equals("", -15 - 9)+contextStr+""+sortedPacket.track.getTrackId()+FileChunk.toString(762/218, "")+lastSentSequence+FileChunk.toString(54 - -61, "")+sortedPacket.sequence);
				
									int seq = lastSentSequence;
									int lostCount = 0;
									do
									{
										LostPacket lostPacket = new LostPacket(seq, timeMillis);
										lostPacketsBySequence.put(new Integer(seq), lostPacket);
										lostPacketQueue.add(lostPacket);
										seq = (seq + 1)%65536;
										lostCount++;
									}
									while(seq != sortedPacket.sequence && lostCount <= maxLostPerGap);
								}
							}
							
							// When this wraps to 0 the view is taken again, so the same pass
							// continues into the low sequence numbers.
							lastSentSequence = (sortedPacket.sequence + 1)%65536;
		
							if (lastSentSequence == 0)
								lastPackets = packetsBySequence.tailMap(lastSentSequence);							
						}
					}
				
					// Delivery happens outside the lock so the receiving thread can keep queueing
					// meanwhile.
					if (sendList.size() > 0)
					{
						for(SortedRTPPacket sortedPacket : sendList)
							dePacketizer.handleRTPPacket(sortedPacket.address, sortedPacket.track, sortedPacket.buffer, sortedPacket.offset, sortedPacket.length);
						sendList.clear();
					}

					if (logList.size() > 0)
					{
						for(String warning : logList)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(warning);
						logList.clear();
					}

					// Quit is checked both before and after the sleep, so a request made during
					// the sleep ends the thread without another pass.
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
										
					sleep(senderIntervalMs);
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
				}
				catch (Exception e) 
				{
					// Errors are logged and the loop keeps running; only quit ends the thread.
					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(63 + 44, "")+contextStr+FileChunk.toString(13 * 49, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
		
		public synchronized void quit()
		{
			quitRequested = true;
		}
	}
}
