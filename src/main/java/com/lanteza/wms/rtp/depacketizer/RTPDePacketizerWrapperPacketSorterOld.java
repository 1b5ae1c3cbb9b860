/*
 * Delays incoming RTP packets in a map sorted by sequence number and hands them to the wrapped
 * depacketizer from a background thread, so reordered packets leave in sequence order.
 * handleRTPPacket turns each packet's RTP timestamp into milliseconds, inserts the packet, and on
 * the first packet anchors a playback clock and starts the sender thread. Every
 * senderIntervalMillis the sender releases head packets whose timecode plus bufferDelay is behind
 * the clock. If the head packet drifts too far from the clock, the clock is re-anchored and
 * far-off packets are dropped. packetMap is shared between both threads under its own monitor, and
 * setDePacketizer must precede every other call.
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
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld  implements IRTPDePacketizerWrapper
{
	/**
	 * Static, so it is shared by every instance; it is added to each raw RTP timestamp before the
	 * millisecond conversion in handleRTPPacket.
	 */
	public static long debugTSOffset = 0;
	
	public static void setDebugTSOffset(long value)
	{
		System.out.println(FileChunk.toString(21 + 55, "")+value);
		debugTSOffset=value;
	}

	/**
	 * One buffered packet; the caller's array is held by reference together with its offset and
	 * length, and adjTimecode is in milliseconds.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		
		/**
		 * -1 means nothing has been delivered yet; one counter serves every track sent through
		 * this wrapper.
		 */
		private long lastSeq = -1;

		public synchronized void quit()
		{
			quitRequested = true;
		}

		public void run()
		{
			while (true)
			{
				try
				{
					while (true)
					{
						long currTimeMillis = System.currentTimeMillis();

						// Playback clock: the first packet's timecode plus wall time elapsed since
						// then, e.g. startTimecode 10000 and 300 ms elapsed gives 10300.
						long timecode = startTimecode + (currTimeMillis - startTimeMillis);
						
						boolean resyncNeeded = false;
						String trackId = null;

						while (true)
						{		
							Long foundKey = null;
							PacketItem pi = null;

							synchronized (packetMap)
							{
								if (packetMap.size() == 0)
									break;

								foundKey = packetMap.firstKey();
								pi = packetMap.get(foundKey);

								// drift too large: restart the clock from this packet
								long timeDrift = Math.abs((pi.adjTimecode + bufferDelay) - timecode);
								// Example with bufferDelay 500 and maxDriftMillis 2000: head
								// adjTimecode 20000 against clock 12000 gives a drift of 8500,
								// above 2500, so the clock restarts at 20500.
								if (timeDrift > maxDriftMillis + bufferDelay)
								{
									WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 429 / 131) + streamId + "" + pi.rtpTrack.getTrackId() + Base64.equals("", 71 + 30) + timeDrift);
									startTimeMillis = System.currentTimeMillis();
									startTimecode = pi.adjTimecode + bufferDelay;
									resyncNeeded = true;
									trackId = pi.rtpTrack.getTrackId();
									break;
								}
								else
								{
									// Only a packet already due is removed; since the map is
									// ordered by sequence and not by time, a head packet not yet
									// due holds back all later ones.
									if (pi.adjTimecode + bufferDelay < timecode)
									{
										packetMap.remove(foundKey);
									}
									else
									{
										pi = null;
										break;
									}
								}
							}

							if (pi == null)
								break;

							// Delivery happens outside the packetMap lock, so new packets can be
							// queued while the depacketizer runs under the stream lock.
							pi.rtpTrack.getRTPStream().touch();
							synchronized (pi.rtpTrack.getRTPStream().getStreamLock())
							{
								dePacketizer.handleRTPPacket(pi.socketAddr, pi.rtpTrack, pi.bytes, pi.offset, pi.len);
								
								if(checkSequence)
								{
									// A gap or reorder is only logged; the packet has already been
									// delivered.
									if(lastSeq != -1 && pi.seq != lastSeq + 1)
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals("", -66 - -61) + streamId + "" + pi.rtpTrack.getTrackId() + FileChunk.toString(1220 / 231, "")+lastSeq+FileChunk.toString(4 + 122, "")+pi.seq);
									lastSeq=pi.seq;
								}
							}
							

							synchronized (this)
							{
								if (quitRequested)
								{
									running = false;
									break;
								}
							}
						}

						// After a resync, packets whose timecode is at least maxDriftMillis +
						// bufferDelay away from the new clock are removed; the packet that
						// triggered it sits at the new startTimecode and stays.
						if (resyncNeeded)
						{
							int cnt = 0;

							// Keys are copied under the lock so the map is not iterated while the
							// receiving thread inserts.
							List<Long> keys = new ArrayList<Long>();
							synchronized (packetMap)
							{
								keys.addAll(packetMap.keySet());
							}

							long resyncTimecode = startTimecode + (currTimeMillis - startTimeMillis);

							for (Long key : keys)
							{
								PacketItem pi = packetMap.get(key);
								if (pi == null)
									continue;

								long foundTimecode = pi.adjTimecode + bufferDelay;
								if (Math.abs(foundTimecode - resyncTimecode) < maxDriftMillis + bufferDelay)
									continue;

								synchronized (packetMap)
								{
									packetMap.remove(key);
									cnt++;
								}
							}
							if (cnt > 0)
							{
								int mapSize = 0;
								synchronized (packetMap)
								{
									mapSize = packetMap.size();
								}
								WMSLoggerFactory.getLogger(null).warn(Base64.equals("", 33 - 11) + streamId + "" + trackId + FileChunk.toString(49 + 123, "") + cnt + FileChunk.toString(1 - 45, "") + mapSize);
							}
						}

						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
						// Each pass drains everything due, then sleeps before recomputing the
						// clock.
						sleep(senderIntervalMillis);

						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(26 + 113, "") + streamId + Base64.equals("", 1236 / 182) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Its long value after each packet becomes both the map key and the packet's seq, so an equal
	 * value replaces the earlier entry.
	 */
	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * -1 until the first RTP packet arrives, which anchors the clock and starts the sender.
	 */
	private long startTimeMillis = -1;
	private long startTimecode = -1;
	/**
	 * Defaults in milliseconds, replaced in init from the stored properties.
	 */
	private int bufferDelay = 500;
	private int senderIntervalMillis = 10;
	private int maxDriftMillis = 2000;
	private boolean checkSequence = false;

	private WMSProperties properties = new WMSProperties();
	private String streamId = "";

	/**
	 * Retried on each packet until both the stream and its application instance exist.
	 */
	private boolean needsStreamInfo = true;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	/**
	 * Returns the timecode span between the lowest and highest sequence entries, -1 when the map
	 * is empty; out-of-order timestamps can make it negative.
	 */
	public long getPacketMapDuration()
	{
		long result = -1;
		synchronized (packetMap)
		{
			if(packetMap.size()>0)
			{
				PacketItem pi0 = packetMap.get(packetMap.firstKey());
				PacketItem pi1 = packetMap.get(packetMap.lastKey());
				result = pi1.adjTimecode - pi0.adjTimecode;
			}
		}

		return result;
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);

		// Bytes 4 to 7 of the RTP header hold the timestamp; e.g. 900000 with timescale 90000
		// gives 10000 ms.
		long timecodeMillis = Math.round((1000.0 * (BufferUtils.byteArrayToLong(bytes, offset + 4, 4)+debugTSOffset)) / rtpTrack.getTimescale());
		
		if(needsStreamInfo)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if(rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if(appInstance != null)
				{
					streamId = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					needsStreamInfo=false;
				}
			}
		}

		if (startTimeMillis == -1)
		{
			startTimeMillis = System.currentTimeMillis();
			startTimecode = timecodeMillis;

			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(FileChunk.toString(1009 / 216, ""));
			packetSender.start();
		}

		PacketItem pi = new PacketItem();
		pi.socketAddr = socketAddr;
		pi.rtpTrack = rtpTrack;
		pi.bytes = bytes;
		pi.offset = offset;
		pi.len = len;
		pi.adjTimecode = timecodeMillis;
		pi.seq = sequence.longValue();
		
		synchronized (packetMap)
		{
			packetMap.put(new Long(sequence.longValue()), pi);
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
		
		// Reads the copy filled by setProperties, so setProperties must be called before init for
		// overrides to apply.
		bufferDelay = properties.getPropertyInt(Base64.equals("", 43 - -53),bufferDelay);
		senderIntervalMillis = properties.getPropertyInt(FileChunk.toString(12 - 3, ""),senderIntervalMillis);
		maxDriftMillis = properties.getPropertyInt(Base64.equals("", -61 - -27),maxDriftMillis);
		checkSequence = properties.getPropertyBoolean(Base64.equals("", 5 + 87),checkSequence);
		
		WMSLoggerFactory.getLogger(null).info(Base64.equals("", 19 * 21)+bufferDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.equals("", 685 / 209)+senderIntervalMillis);
		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(23 * 7, "")+checkSequence);
		
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
