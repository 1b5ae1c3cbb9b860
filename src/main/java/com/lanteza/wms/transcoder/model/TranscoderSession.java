/*
 * Per-source transcoding session: init measures and, when the native instance starts, builds
 * destinations, encode sessions and workers in a fixed order. handlePacket then updates the source
 * statistics and routes each packet by type to the audio decoder, video decoder or data encoders.
 * shutdown tears down in reverse: workers, sorter, destinations, then the native instance. The
 * lock guards the destination and data encoder maps, the native handle pair, the log context map
 * and the source statistics.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The running transcode of one source stream: it sets up a session destination (an output stream) per
 * template destination and the worker chain video decoder, scaler and encoders, audio decoder and
 * encoders and data encoders, all on one native transcoder instance, and feeds them the source packets.
 * The native instance is the boundary: where the native transcoder host cannot be loaded no workers are
 * made and the source is only measured (codecs, bitrates, packets).
 */
public class TranscoderSession
{
	/**
	 * lastPacketTime, sourceVideoBitrate and sourceAudioBitrate stay -1 until set, which the
	 * activity and bitrate-available checks rely on; started makes destination init happen once
	 * per native instance.
	 */
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderStream transcoderStream = null;
	private Object lock = new Object();

	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new LinkedHashMap<String, TranscoderSessionDestination>();

	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = new ArrayList<TranscoderWorkerVideoEncoder>();
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	private List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = new ArrayList<TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();

	private TranscoderPacketSorterSession packetSorter = null;
	private Timer sorterTimer = null;
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	private ThreadPool threadPool = null;

	private TranscoderSessionNative nativeSession = null;
	private long nativeObj = 0;
	private Map<String, String> logContextMap = new HashMap<String, String>();

	private boolean started = false;
	private long mediaPacketsProcessed = 0;
	private long lastPacketTime = -1;
	private int sourceVideoCodec = -1;
	private int sourceAudioCodec = -1;
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		this.threadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
		// The bitrate calculator is set up before the early return, so a session without native
		// workers still measures its source.
		bitrateCalculator.init(liveStreamTranscoder, transcoderStream);

		// Returning here leaves videoDecoderWorker null, which handlePacket and shutdown test to
		// tell a measure-only session apart.
		if (transcoderStream.isEmpty() || !startNative())
			return;

		sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
		sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());

		if (liveStreamTranscoder.isSortPackets())
		{
			// The sorter is held in a final local so the timer task refers to this instance.
			final TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(liveStreamTranscoder.getSortBufferSize());
			packetSorter = sorter;
			sorterTimer = new Timer("TranscoderPacketSorter", true);
			// The interval is kept at 1 ms or more because Timer.schedule rejects a period of zero
			// or less; the timer thread is a daemon.
			long interval = Math.max(liveStreamTranscoder.getSortFlushInterval(), 1);
			sorterTimer.schedule(new TimerTask()
			{
				public void run()
				{
					sorter.flush();
				}
			}, interval, interval);
		}

		videoDecoderWorker = new TranscoderWorkerVideoDecoder();
		videoScalerWorker = new TranscoderWorkerVideoScaler();
		audioDecoderWorker = new TranscoderWorkerAudioDecoder();

		// Pass-through outputs are counted apart from encodes, and disabled outputs count as
		// neither but still get an encode session and a worker. For example, with three
		// destinations whose video is pass-through, encoded and disabled, the encoder count is 1,
		// the pass-through count 1, and three video encode sessions exist.
		int videoEncodes = 0, videoPassThrough = 0, audioEncodes = 0, audioPassThrough = 0;
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		for (TranscoderStreamDestination destination : destinations)
		{
			if (!destination.isEnable())
				continue;
			String name = destination.getName();
			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
			synchronized(lock)
			{
				// A second enabled destination with the same name replaces the first in this map.
				sessionDestinations.put(name, sessionDestination);
			}
			liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);

			if (destination.getVideo() != null)
			{
				liveStreamTranscoder.notifySessionVideoEncodeCreate(sessionVideo.addEncodeSession(name));
				if (destination.getVideo().isPassThrough())
					videoPassThrough++;
				else if (!destination.getVideo().isDisable())
					videoEncodes++;
			}
			if (destination.getAudio() != null)
			{
				liveStreamTranscoder.notifySessionAudioEncodeCreate(sessionAudio.addEncodeSession(name));
				if (destination.getAudio().isPassThrough())
					audioPassThrough++;
				else if (!destination.getAudio().isDisable())
					audioEncodes++;
			}
			if (destination.getData() != null)
				liveStreamTranscoder.notifySessionDataEncodeCreate(sessionData.addEncodeSession(name));
		}
		// The counts are stored only after every destination is seen, and before any worker is
		// initialised.
		sessionVideo.setEncoderCount(videoEncodes);
		sessionVideo.setPassThroughCount(videoPassThrough);
		sessionAudio.setEncoderCount(audioEncodes);
		sessionAudio.setPassThroughCount(audioPassThrough);

		// Workers are built in a second pass so each encode session already exists and the counts
		// are final when a worker initialises; the init notice follows the worker's init.
		for (TranscoderStreamDestination destination : destinations)
		{
			if (!destination.isEnable())
				continue;
			String name = destination.getName();
			if (destination.getVideo() != null)
			{
				TranscoderWorkerVideoEncoder worker = new TranscoderWorkerVideoEncoder();
				worker.init(liveStreamTranscoder, destination.getVideo());
				videoEncoderWorkers.add(worker);
				liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(name));
			}
			if (destination.getAudio() != null)
			{
				TranscoderWorkerAudioEncoder worker = new TranscoderWorkerAudioEncoder();
				worker.init(liveStreamTranscoder, destination.getAudio());
				audioEncoderWorkers.add(worker);
				liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(name));
			}
			if (destination.getData() != null)
			{
				TranscoderWorkerDataEncoder worker = new TranscoderWorkerDataEncoder();
				worker.init(liveStreamTranscoder, destination.getData());
				// Data workers are keyed by destination name, unlike the video and audio worker
				// lists, so a repeated name keeps only the last data worker.
				dataEncoderWorkers.put(name, worker);
				liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(name));
			}
		}

		// The scaler and decoders are initialised last, after all encoders.
		TranscoderStreamSource source = transcoderStream.getSource();
		videoScalerWorker.init(liveStreamTranscoder, source.getVideo());
		videoDecoderWorker.init(liveStreamTranscoder, source.getVideo());
		audioDecoderWorker.init(liveStreamTranscoder, source.getAudio());
	}

	/**
	 * Makes the native transcoder instance; false when the native host is not there. The host's licence
	 * challenge is fetched and left unanswered: the server holds no licence for it.
	 */
	public boolean startNative()
	{
		try
		{
			TranscoderSessionNative session = new TranscoderSessionNative();
			long obj = session.createInstance();
			// challengeLen is not read after the call.
			TranscoderLongByReference challengeLen = new TranscoderLongByReference();
			session.getLicenseChallenge(obj, challengeLen);
			// The session and its handle are stored together under the lock, only after creation
			// has succeeded.
			synchronized(lock)
			{
				nativeSession = session;
				nativeObj = obj;
			}
			return true;
		}
		catch (Throwable t)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderSession.startNative: native transcoder not available: "+t.toString());
			return false;
		}
	}

	/**
	 * Takes a source packet: measures the source and, once the native side is running, hands the packet
	 * to the decoders (audio, video) or the data encoders. The first packet publishes the output streams.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		byte[] data = packet.getData();
		int type = packet.getType();
		boolean start = false;
		boolean bitrateDone = false;
		synchronized(lock)
		{
			lastPacketTime = System.currentTimeMillis();
			mediaPacketsProcessed++;
			// Codec ids come from the first body byte: the high nibble for audio, the low nibble
			// for video. For example, 0xAF gives audio codec 10 and 0x17 gives video codec 7; the
			// mask is needed because the byte shift sign-extends.
			if (data != null && packet.getSize() > 0)
			{
				if (type == 8)
					sourceAudioCodec = (data[0] >> 4) & 0x0F;
				else if (type == 9)
					sourceVideoCodec = data[0] & 0x0F;
			}
			if (bitrateCalculator.isCalculating())
			{
				bitrateCalculator.handlePacket(stream, packet);
				// The bitrates are copied once, on the packet where calculation finishes.
				if (!bitrateCalculator.isCalculating())
				{
					sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
					sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
					bitrateDone = true;
				}
			}
			// Only the first packet after the native instance exists sets start, so destinations
			// are initialised once, with this packet's stream.
			if (nativeSession != null && !started)
			{
				started = true;
				start = true;
			}
		}

		// The bitrate notices run outside the lock, so listeners do not run while it is held.
		if (bitrateDone && liveStreamTranscoder != null)
		{
			liveStreamTranscoder.notifyCalculateSourceVideoBitrate(sourceVideoBitrate);
			liveStreamTranscoder.notifyCalculateSourceAudioBitrate(sourceAudioBitrate);
		}

		// A measure-only session stops here, after the statistics are updated.
		if (nativeSession == null || videoDecoderWorker == null)
			return;

		if (start)
		{
			for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
				sessionDestination.init(stream);
		}

		switch(type)
		{
			case 8:
				audioDecoderWorker.handlePacket(stream, packet);
				break;
			case 9:
				videoDecoderWorker.handlePacket(stream, packet);
				break;
			// Data packets of types 15 and 18 are given to every data encoder; any other type is
			// ignored.
			case 15:
			case 18:
				for (TranscoderWorkerDataEncoder worker : getDataEncoderWorkers())
					worker.addPassThroughPacket(packet);
				break;
		}
	}

	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long pos, boolean immediate)
	{
		// In a measure-only session the data worker map is empty, so nothing is queued.
		for (TranscoderWorkerDataEncoder worker : getDataEncoderWorkers())
			worker.addPassThroughOnMetadataPacket(packet, pos, immediate);
	}

	public void resetStream(IMediaStream stream)
	{
		// After a reset, video output waits for the next key frame.
		sessionVideo.setWaitForKeyFrame(true);
		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
			sessionDestination.reset();
	}

	public void close(IMediaStream stream)
	{
		// Held packets are flushed before the destinations close, so they still reach their
		// senders.
		if (packetSorter != null)
			packetSorter.flushAll();
		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
			sessionDestination.close();
	}

	public void shutdown(IMediaStream stream)
	{
		List<TranscoderWorkerBase> workers = new ArrayList<TranscoderWorkerBase>();
		// The decoder and scaler workers exist only when videoDecoderWorker does, so they are
		// skipped together.
		if (videoDecoderWorker != null)
		{
			workers.add(videoDecoderWorker);
			workers.add(videoScalerWorker);
			workers.add(audioDecoderWorker);
		}
		workers.addAll(videoEncoderWorkers);
		workers.addAll(audioEncoderWorkers);
		workers.addAll(getDataEncoderWorkers());
		for (TranscoderWorkerBase worker : workers)
			worker.shutdown();

		// The timer is cancelled before the final flush, so no scheduled flush runs against a
		// drained sorter.
		if (sorterTimer != null)
			sorterTimer.cancel();
		if (packetSorter != null)
			packetSorter.flushAll();

		for (TranscoderSessionDestination sessionDestination : getSessionDestinations())
			sessionDestination.shutdown();

		TranscoderSessionNative session;
		long obj;
		// The handle is cleared under the lock and destroyed outside it, so destroyInstance runs
		// once per stored instance, and later packets see a null session and return early.
		synchronized(lock)
		{
			session = nativeSession;
			obj = nativeObj;
			nativeSession = null;
			started = false;
		}
		if (session != null)
		{
			try
			{
				session.destroyInstance(obj);
			}
			catch (Throwable t)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error("TranscoderSession.shutdown: "+t.toString());
			}
		}
	}

	/**
	 * Writes the native side's pending log lines to the log, naming the destination they belong to.
	 */
	public void doNativeLogging()
	{
		// The session is read once into a local, so a concurrent shutdown cannot null it mid-call.
		TranscoderSessionNative session = nativeSession;
		if (session == null)
			return;
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		session.getLogStatements(nativeObj, statements);
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSessionNative.class);
		for (TranscoderLogStatement statement : statements)
		{
			String context;
			synchronized(lock)
			{
				// A context with no mapping is logged without a prefix; a mapped key such as one
				// named "720p" gives "[720p] message".
				context = statement.context == null ? null : logContextMap.get(statement.context);
			}
			String message = (context == null ? "" : "["+context+"] ")+statement.message;
			switch(statement.level)
			{
				case TranscoderLogStatement.LEVEL_DEBUG:
					logger.debug(message);
					break;
				case TranscoderLogStatement.LEVEL_WARN:
					logger.warn(message);
					break;
				case TranscoderLogStatement.LEVEL_ERROR:
					logger.error(message);
					break;
				// LEVEL_INFO and any unknown level are logged at info.
				default:
					logger.info(message);
					break;
			}
		}
	}

	public void addLogContextMap(String key, String name)
	{
		synchronized(lock)
		{
			logContextMap.put(key, name);
		}
	}

	/**
	 * True when a source packet came within the timeout (ms).
	 */
	public boolean isSessionActive(long timeout)
	{
		synchronized(lock)
		{
			// False before the first packet; with a timeout of 5000 and the last packet 3000 ms
			// ago the result is true.
			return lastPacketTime >= 0 && (System.currentTimeMillis()-lastPacketTime) < timeout;
		}
	}

	public long getMediaPacketsProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsProcessed;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate >= 0;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate >= 0;
		}
	}

	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized(lock)
		{
			return sessionDestinations.get(name);
		}
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		synchronized(lock)
		{
			// A copy is returned so callers can iterate without the lock while the map changes.
			return new ArrayList<TranscoderSessionDestination>(sessionDestinations.values());
		}
	}

	private List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderWorkerDataEncoder>(dataEncoderWorkers.values());
		}
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		synchronized(lock)
		{
			return dataEncoderWorkers.get(name);
		}
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		// The live list is returned, not a copy.
		return videoEncoderWorkers;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		return audioEncoderWorkers;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public long getNativeObj()
	{
		// 0 until startNative succeeds.
		return nativeObj;
	}

	public ThreadPool getThreadPool()
	{
		return threadPool;
	}

}
