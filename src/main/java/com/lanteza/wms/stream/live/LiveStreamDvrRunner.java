/*
 * Delivers a stream's packets, timecode resets and a close request to each of its DVR recorders,
 * off the caller's thread. Producers append command holders under the lock, and the queued flag
 * keeps at most one copy of this Runnable scheduled on the thread pool. run drains up to
 * maxCycleCount holders, then clears queued and reschedules if more holders arrived. For each
 * recorder name, run syncs with the recorder the stream currently returns and tracks codecs per
 * recorder in RecorderInfo. It also inserts a stored codec config packet before the first audio or
 * video packet that needs one.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{
	private static final Class<LiveStreamDvrRunner> logClass = LiveStreamDvrRunner.class;
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	private ThreadPool threadPool = null;
	/**
	 * Shared with the caller: run writes newly seen recorders back into this map.
	 */
	private Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = null;
	/**
	 * Per-recorder codec and config state, touched only from run.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	private boolean queued = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private List<String> recorderNames = new ArrayList<String>();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		// The names are copied here once, so recorders added to the map later are not visited
		// until this is called again.
		this.liveStreamDvrs = liveStreamDvrs;
		this.recorderNames.clear();
		this.recorderNames.addAll(liveStreamDvrs.keySet());
	}

	public void resetTimecodes()
	{
		synchronized (this.lock)
		{
			// Type 2 is COMMAND_RESETSTREAM. Setting queued before execute keeps a second task
			// from being scheduled while one is pending or running.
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
		while (true)
		{
			try
			{
				do
				{
					holder = null;
					synchronized (this.lock)
					{
						// cycleCount also counts the pass that finds the queue empty, so one run
						// handles at most maxCycleCount holders, 20 by default. Leftover holders
						// are picked up by scheduleIfPending.
						++cycleCount;
						if (cycleCount > this.maxCycleCount)
							done = true;
						else if (this.packetHolders.size() > 0)
							holder = this.packetHolders.remove(0);
						else
							done = true;
					}
					if (holder != null)
					{
						for (String recorderName : this.recorderNames)
						{
							ILiveStreamDvrRecorder liveDvrRecorder = this.liveStreamDvrs.get(recorderName);
							// The recorder the stream returns now takes priority over the cached
							// one. A null result skips this name for the current holder.
							ILiveStreamDvrRecorder dvrRecorder = this.stream.getDvrRecorder(recorderName);

							if (dvrRecorder == null)
								continue;
							RecorderInfo recorderInfo = this.recorderInfos.get(recorderName);
							if (recorderInfo == null)
							{
								recorderInfo = new RecorderInfo();
								this.recorderInfos.put(recorderName, recorderInfo);
							}
							// A new recorder is started on this stream, cached, and made to wait
							// for config packets. A cached recorder bound to another stream is
							// reset instead.
							if (dvrRecorder != liveDvrRecorder)
							{
								dvrRecorder.startStream(this.stream);
								this.liveStreamDvrs.put(recorderName, dvrRecorder);
								recorderInfo.needAudioConfig = true;
								recorderInfo.needVideoConfig = true;
							} else if (dvrRecorder.getStream() != this.stream)
								resetRecorder(dvrRecorder, recorderInfo);
							if (holder.type == 1)
							{
								// The first non-empty audio or video packet fixes the codec for
								// this recorder. A later packet with a different codec resets the
								// recorder, which clears both codecs and sets both config flags
								// again.
								boolean codecChanged = false;
								int handlerType = holder.packet.getType();
								if (handlerType == 8)
								{
									if (holder.packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(holder.packet);
										if (recorderInfo.audioCodec < 0)
											recorderInfo.audioCodec = audioCodec;
										else if (recorderInfo.audioCodec != audioCodec)
											codecChanged = true;
									}
								} else if (handlerType == 9 && holder.packet.getSize() > 0)
								{
									int videoCodec = FLVUtils.getVideoCodec(holder.packet);
									if (recorderInfo.videoCodec < 0)
										recorderInfo.videoCodec = videoCodec;
									else if (recorderInfo.videoCodec != videoCodec)
										codecChanged = true;
								}
								if (codecChanged)
									resetRecorder(dvrRecorder, recorderInfo);

								AMFPacket configPacket = null;

								if (recorderInfo.needAudioConfig || recorderInfo.needVideoConfig)
								{
									// Only the branch matching the packet type runs, so one packet
									// yields at most one config packet. The flag is cleared first
									// and set again when the packet is empty or no stored config
									// is found. For codecs other than 10 (audio) or 7 (video), or
									// when the packet is itself config, the flag simply stays
									// cleared.
									if (recorderInfo.needAudioConfig && handlerType == 8)
									{
										recorderInfo.needAudioConfig = false;
										if (holder.packet.getSize() <= 0)
										{
											recorderInfo.needAudioConfig = true;
										} else if (FLVUtils.getAudioCodec(holder.packet) == 10 && !FLVUtils.isAudioCodecConfig(holder.packet))
										{
											configPacket = this.stream.getAudioCodecConfigPacket(holder.packet.getAbsTimecode());
											if (configPacket == null)
												recorderInfo.needAudioConfig = true;
										}
									} else if (recorderInfo.needVideoConfig && handlerType == 9)
									{
										recorderInfo.needVideoConfig = false;
										if (holder.packet.getSize() <= 0)
										{
											recorderInfo.needVideoConfig = true;
										} else if (FLVUtils.getVideoCodec(holder.packet) == 7 && !FLVUtils.isVideoCodecConfig(holder.packet))
										{
											configPacket = this.stream.getVideoCodecConfigPacket(holder.packet.getAbsTimecode());
											if (configPacket == null)
												recorderInfo.needVideoConfig = true;
										}
									}
								}
								LicenseHolder liveLicense = dvrRecorder.getLicenseHolder();
								if (configPacket != null)
								{
									// The config is copied into a new packet stamped with the
									// current packet's timecode, so it goes out at the same time
									// and just before that packet.
									AMFPacket tmpPacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
									tmpPacket.setAbsTimecode(holder.packet.getAbsTimecode());
									tmpPacket.addData(configPacket.getData(), 0, configPacket.getSize());
									// Packets reach the recorder only when its license holder
									// exists and reports valid. Otherwise they are dropped, but
									// codec tracking still advances.
									if ((liveLicense != null) && liveLicense.isValid())
										dvrRecorder.handlePacket(this.stream, tmpPacket);
								}
								if ((liveLicense != null) && liveLicense.isValid())
									dvrRecorder.handlePacket(this.stream, holder.packet);
							} else if (holder.type == 2)
								resetRecorder(dvrRecorder, recorderInfo);
							else if (holder.type == 3)
							{
								try
								{
									// Close removes the DVR recorder registered under the stream's
									// name. This runs once per recorder name, and a failure is
									// only logged.
									this.stream.getStreams().removeDvrRecorder(this.stream.getName());
								} catch (Exception e)
								{
									WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(-56 - -39, "") + e.toString());
								}
								LicenseHolder liveLicense = dvrRecorder.getLicenseHolder();
								if (liveLicense != null)
								{

									IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
									int licenseType = 3;

									BigInteger keyA = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", 579 / 119));
									BigInteger keyB = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(14 + 43, ""));

									byte[] k1 = keyA.toByteArray();
									byte[] k2 = keyB.toByteArray();

									Object originalData = null;
									// A copy of ModuleConnect.lc is XORed with bytes of the first
									// key from MediaStreamBase.sinfo. It is then passed to the app
									// instance counter's disconnect inside a lock on the server's
									// license counter of the same type.
									byte[] encodedData = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, encodedData, 0, ModuleConnect.lc.length);
									for (int i = 0; i < encodedData.length; i++)
										encodedData[i] = (byte) (encodedData[i] ^ k1[((i + 11) % k1.length)]);

									synchronized (Server.getInstance().getLicenseCounter(licenseType))
									{
										((ApplicationInstance) appInstance).getLicenseCounter(licenseType).disconnect(liveLicense, encodedData);
									}

									// license integrity check: the doubly decoded data must match the data passed on
									byte[] decodedData = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, decodedData, 0, ModuleConnect.lc.length);
									for (int i = 0; i < ModuleConnect.lc.length; i++)
									{
										byte d0 = decodedData[i];
										byte d1 = (decodedData[i] ^= k1[((i + 11) % k1.length)]);
										byte d2 = (decodedData[i] ^= k2[((i + 8) % k2.length)]);
										// Any byte mismatch logs the bytes involved and ends the
										// whole JVM with System.exit(1).
										if (encodedData[i] != decodedData[i])
										{
											WMSLoggerFactory.getLogger(null).error(Base64.equals("", 32 - 36) + i + Base64.equals("", 210 / 37) + encodedData[i] + Base64.equals("", -54 + 109) + decodedData[i] + FileChunk.toString(-7 - 11, "") + d0 + "" + d1 + "" + d2 + "" + FileChunk.toString(396 / 86, "") + k1.length + "" + k2.length + FileChunk.toString(122 - 51, "") + encodedData.length + "" + ModuleConnect.lc.length + "" + decodedData.length + "");

											System.exit(1);
										}
									}
								}
							}
						}
					}
				} while (!done);
				synchronized (this.lock)
				{
					this.queued = false;

					scheduleIfPending();
				}
				// This is reached only after a clean pass. An exception is logged, the holder that
				// caused it is dropped, and the loop resumes with the same cycle count.
				break;
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(789 / 120, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	private final void resetRecorder(ILiveStreamDvrRecorder dvrRecorder, RecorderInfo recorderInfo)
	{
		recorderInfo.reset();
		dvrRecorder.resetStream(this.stream);
	}

	public void close()
	{
		synchronized (this.lock)
		{
			this.packetHolders.add(new PacketHolder(3));
			if (!this.queued)
			{
				this.queued = true;
				this.threadPool.execute(this);
			}
		}
	}

	/**
	 * The constructor and reset set the same start state: both configs needed, and both codecs at
	 * -1 for unknown.
	 */
	class RecorderInfo
	{
		boolean needAudioConfig;
		boolean needVideoConfig;
		int videoCodec;
		int audioCodec;

		RecorderInfo()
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

	class PacketHolder
	{
		AMFPacket packet;
		int type;

		/**
		 * Builds a command-only holder with no packet. The packet constructor always sets type 1,
		 * COMMAND_PACKET.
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
}
