/*
 * Passes a stream's packets and timecode resets through each of its live stream packetizers on a
 * thread pool. Callers add holders under the lock, at most one task is queued at a time, and a run
 * handles up to maxCycleCount holders before rescheduling. For each packetizer, run syncs with the
 * one the stream map currently returns and tracks codecs in TranscoderInfo. It also inserts a
 * stored codec config packet ahead of packets that need one. There is no close command and no
 * license check.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	private ThreadPool threadPool = null;
	/**
	 * Shared with the caller: run stores newly seen packetizers back into this map.
	 */
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	private boolean queued = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private List<String> packetizerNames = new ArrayList<String>();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		this.packetizerNames.clear();
		// The names are copied once here, so run visits only these packetizers.
		this.packetizerNames.addAll(packetizers.keySet());
	}

	public void resetTimecodes()
	{
		synchronized (this.lock)
		{
			this.packetHolders.add(new PacketHolder(2));
			if (!this.queued)
			{
				this.queued = true;
				this.threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized (this.lock)
		{
			this.packetHolders.add(new PacketHolder(packet));
			if (!this.queued)
			{
				this.queued = true;
				this.threadPool.execute(this);
			}
		}
	}

	private final void scheduleIfPending()
	{
		synchronized (this.lock)
		{
			if (!this.queued && this.packetHolders.size() > 0)
			{
				this.queued = true;
				this.threadPool.execute(this);
			}
		}
	}

	public int getMaxCycleCount()
	{
		return this.maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void run()
	{
		int cycleCount = 0;
		boolean done = false;
		PacketHolder holder = null;

		String streamName = this.stream.getName();
		MediaStreamMap streams = this.stream.getStreams();

		// The stream registered under this name is looked up once per run. If it is no longer this
		// stream, holders are still drained but nothing is forwarded.
		IMediaStream testStream = streams.getStream(streamName);
		while (true)
		{
			try
			{
				do
				{
					holder = null;
					synchronized (this.lock)
					{
						++cycleCount;
						// The pass that finds the queue empty also counts, so a run handles at
						// most maxCycleCount holders.
						if (cycleCount > this.maxCycleCount)
							done = true;
						else if (this.packetHolders.size() > 0)
							holder = this.packetHolders.remove(0);
						else
							done = true;
					}
					if (this.stream == testStream && holder != null)
					{
						for (String transcoderName : this.packetizerNames)
						{
							ILiveStreamPacketizer liveTranscoder = this.packetizers.get(transcoderName);
							// The packetizer from the stream map takes priority over the cached
							// one. A null result skips this name for the current holder.
							ILiveStreamPacketizer transcoder = streams.getLiveStreamPacketizer(streamName, transcoderName, true);

							if (transcoder == null)
								continue;
							TranscoderInfo transcoderInfo = this.transcoderInfos.get(transcoderName);
							if (transcoderInfo == null)
							{
								transcoderInfo = new TranscoderInfo();
								this.transcoderInfos.put(transcoderName, transcoderInfo);
							}
							// A new packetizer is started and cached with both configs needed. A
							// cached packetizer whose start stream is a different stream gets
							// reset.
							if (transcoder != liveTranscoder)
							{
								transcoder.startStream(this.stream);
								this.packetizers.put(transcoderName, transcoder);
								transcoderInfo.needAudioConfig = true;
								transcoderInfo.needVideoConfig = true;
							} else if (transcoder.getStartStream() != this.stream)
								resetPacketizer(transcoder, transcoderInfo);
							if (holder.type == 1)
							{
								// The first non-empty audio or video packet sets the codec. A
								// different codec arriving later resets the packetizer and clears
								// the tracking.
								boolean codecChanged = false;
								int handlerType = holder.packet.getType();
								if (handlerType == 8)
								{
									if (holder.packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(holder.packet);
										if (transcoderInfo.audioCodec < 0)
											transcoderInfo.audioCodec = audioCodec;
										else if (transcoderInfo.audioCodec != audioCodec)
											codecChanged = true;
									}
								} else if (handlerType == 9 && holder.packet.getSize() > 0)
								{
									int videoCodec = FLVUtils.getVideoCodec(holder.packet);
									if (transcoderInfo.videoCodec < 0)
										transcoderInfo.videoCodec = videoCodec;
									else if (transcoderInfo.videoCodec != videoCodec)
										codecChanged = true;
								}
								if (codecChanged)
									resetPacketizer(transcoder, transcoderInfo);

								AMFPacket configPacket = null;

								if (transcoderInfo.needAudioConfig || transcoderInfo.needVideoConfig)
								{
									// The flag is cleared, then restored for an empty packet, or
									// when no stored config exists for codec 10 (audio) or 7
									// (video). A packet that is itself config, or uses another
									// codec, leaves the flag cleared.
									if (transcoderInfo.needAudioConfig && handlerType == 8)
									{
										transcoderInfo.needAudioConfig = false;
										if (holder.packet.getSize() <= 0)
										{
											transcoderInfo.needAudioConfig = true;
										} else if (FLVUtils.getAudioCodec(holder.packet) == 10 && !FLVUtils.isAudioCodecConfig(holder.packet))
										{
											configPacket = this.stream.getAudioCodecConfigPacket(holder.packet.getAbsTimecode());
											if (configPacket == null)
												transcoderInfo.needAudioConfig = true;
										}
									} else if (transcoderInfo.needVideoConfig && handlerType == 9)
									{
										transcoderInfo.needVideoConfig = false;
										if (holder.packet.getSize() <= 0)
										{
											transcoderInfo.needVideoConfig = true;
										} else if (FLVUtils.getVideoCodec(holder.packet) == 7 && !FLVUtils.isVideoCodecConfig(holder.packet))
										{
											configPacket = this.stream.getVideoCodecConfigPacket(holder.packet.getAbsTimecode());
											if (configPacket == null)
												transcoderInfo.needVideoConfig = true;
										}
									}
								}
								if (configPacket != null)
								{
									// The config is copied with the current packet's timecode, so
									// it travels with that packet and is handled just before it.
									AMFPacket tmpPacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
									tmpPacket.setAbsTimecode(holder.packet.getAbsTimecode());
									tmpPacket.addData(configPacket.getData(), 0, configPacket.getSize());

									transcoder.handlePacket(this.stream, tmpPacket);
								}
								transcoder.handlePacket(this.stream, holder.packet);
							} else if (holder.type == 2)
							{
								// Type 2 holders reset every packetizer, clearing its codec state.
								resetPacketizer(transcoder, transcoderInfo);
							}
						}
					}
				} while (!done);
				synchronized (this.lock)
				{
					this.queued = false;

					scheduleIfPending();
				}
				// An exception is only logged. The holder in flight is lost, and the loop resumes
				// with the same cycle count.
				break;
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.equals("", -15 - -24) + e.toString());
			}
		}
	}

	private final void resetPacketizer(ILiveStreamPacketizer transcoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		transcoder.resetStream(this.stream);
	}

	class PacketHolder
	{
		AMFPacket packet;
		int type;

		/**
		 * Builds a command holder with no packet. The packet constructor always sets type 1.
		 */
		public PacketHolder(int type)
		{
			this.packet = null;

			this.type = 1;
			this.type = type;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = null;

			this.type = 1;
			this.packet = packet;
			this.type = 1;
		}
	}

	/**
	 * The constructor and reset set the same start state: both configs needed, and both codecs at
	 * -1 for unknown.
	 */
	class TranscoderInfo
	{
		boolean needAudioConfig;
		boolean needVideoConfig;
		int videoCodec;
		int audioCodec;

		TranscoderInfo()
		{
			this.needAudioConfig = true;
			this.needVideoConfig = true;

			this.videoCodec = -1;
			this.audioCodec = -1;
		}

		final void reset()
		{
			this.needAudioConfig = true;
			this.needVideoConfig = true;

			this.videoCodec = -1;
			this.audioCodec = -1;
		}
	}
}
