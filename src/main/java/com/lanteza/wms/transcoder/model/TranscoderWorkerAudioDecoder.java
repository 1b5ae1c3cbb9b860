/*
 * Audio packets are queued on the session's audio state by handlePacket, and runIfNeeded schedules
 * run on the thread pool. run pops a packet only when the session offers a decoder frame slot, and
 * it decodes outside the lock. decodePacket forwards every packet to pass-through encoders and
 * creates the native decoder once. It then decodes into slot decoderNextFrame modulo the buffer
 * count, records how many encoders must finish that frame and hands them one shared decoded frame.
 * Encoders report back through markEncoderFrameDone, which may start a new run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * Decodes the source audio on the native side into the decoder's sample buffers and hands each decoded
 * frame to the audio encoders; pass-through destinations get the source packets. The decoder and the
 * encoders are set up from the first codec config (AAC) or the first frame (other codecs).
 */
public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Cleared by createDecoder before its native calls, so the decoder is set up at most once even
	 * if a later step fails.
	 */
	private boolean decoderPending = true;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		// super.init must come first because it sets transcodingSession, which the next lines
		// read.
		super.init(liveStreamTranscoder);
		this.streamSource = streamSource;
		sessionAudio = transcodingSession.getSessionAudio();
		// Replaces the base class's own lock with the session audio lock. This worker's flags and
		// the session's packet queue and frame counters then share one monitor.
		lock = sessionAudio.getLock();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long decoderFrame)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(decoderFrame);
			// A finished frame can free a decoder slot, so a run may now have work.
			runIfNeeded();
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return sessionAudio.isDecoderWorkWaiting();
		}
	}

	public void run()
	{
		int processed = 0;
		while (true)
		{
			try
			{
				AMFPacket packet = null;
				long decoderNextFrame = -1;
				synchronized(lock)
				{
					// The check passes while processed is 0 through maxCycleCount, so one run
					// handles at most maxCycleCount + 1 packets (21 with the default of 20). A
					// negative decoderNextFrame means no slot is free, and the packet stays
					// queued.
					if (active && processed <= maxCycleCount)
					{
						decoderNextFrame = sessionAudio.getDecoderNextFrame();
						if (decoderNextFrame >= 0)
						{
							TranscoderAMFPacketHolder holder = sessionAudio.popPacket();
							if (holder != null)
								packet = holder.packet;
						}
					}
					if (packet == null)
					{
						isRunning = false;
						// Clearing isRunning and then calling runIfNeeded schedules a fresh run
						// when packets remain, for example after the cycle limit, instead of
						// looping on this pool thread.
						runIfNeeded();
						return;
					}
					processed++;
				}
				decodePacket(packet, decoderNextFrame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error("TranscoderWorkerAudioDecoder.run: "+e.toString());
			}
		}
	}

	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (packet.getType() != 8 || data == null || size < 2)
			return;

		// The mask undoes the sign extension of the signed byte. A first byte of 0xAF gives (-81
		// >> 4) & 0x0F = 10 with a two-byte header, and 0x2E gives codec 2 with a one-byte header.
		int codec = (data[0] >> 4) & 0x0F;
		boolean isCodecConfig = (codec == 10 && data[1] == 0);
		int headerSize = codec == 10 ? 2 : 1;

		List<TranscoderWorkerAudioEncoder> encoders = transcodingSession.getAudioEncoderWorkers();
		int encodeCount = 0;
		for (TranscoderWorkerAudioEncoder encoder : encoders)
		{
			// Pass-through encoders get every packet, codec configs included, before any of the
			// filtering below.
			if (encoder.isPassThrough())
				encoder.addPassThroughPacket(packet);
			else
				encodeCount++;
		}

		if (encodeCount == 0 || sessionAudio.getDecoderFilter() == TranscoderSessionAudio.AUDIO_SEND_NONE)
		{
			// Codec configs are not frames, so they don't advance the counters.
			if (!isCodecConfig)
			{
				synchronized(lock)
				{
					sessionAudio.incDecoderSentFrames();
					sessionAudio.markEncoderAllFramesDone();
				}
			}
			return;
		}

		if (isCodecConfig)
		{
			if (decoderPending)
				createDecoder(codec, data, headerSize, size-headerSize);
			return;
		}

		if (decoderPending)
		{
			// For codec 10, frames that arrive before any codec config are dropped without
			// touching the counters. Other codecs build a decoder without a config on their first
			// frame.
			if (codec == 10)
				return;
			createDecoder(codec, null, 0, 0);
		}

		long result = nativeSession.audioDecoderDecodeFrame(nativeObj, data, headerSize, size-headerSize, packet.getAbsTimecode(), decoderNextFrame%sessionAudio.getDecoderTotalFrames());
		doNativeLogging();
		// On failure the frame still counts as sent and all encoders count as done, so the
		// counters keep moving while no frame reaches the encoders.
		if (result < 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.decodePacket["+liveStreamTranscoder.getContextStr()+"]: decode failed: "+result);
			sessionAudio.incDecoderSentFrames();
			sessionAudio.markEncoderAllFramesDone();
			return;
		}

		TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
		decodedFrame.timecode = packet.getAbsTimecode();
		decodedFrame.decoderNextFrame = decoderNextFrame;
		synchronized(lock)
		{
			sessionAudio.incDecoderSentFrames();
			// The counter for this frame is set before any encoder receives it, so completion
			// reports from fast encoders find it in place.
			sessionAudio.addEncoderFrameCounter(decoderNextFrame, encodeCount);
		}
		for (TranscoderWorkerAudioEncoder encoder : encoders)
		{
			if (!encoder.isPassThrough())
				encoder.addEncoderFrame(decodedFrame);
		}
	}

	private final void createDecoder(int codec, byte[] config, int configOffset, int configSize)
	{
		decoderPending = false;
		sessionAudio.setDecoderCodec(codec);

		MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
		codecInfo.setCodecId(codec);

		long result = nativeSession.audioDecoderCreate(nativeObj, codec, liveStreamTranscoder.getDecoderAudioImplementation(codec));
		doNativeLogging();
		if (result != 0)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.createDecoder: create: "+result);

		result = nativeSession.audioDecoderInitialize(nativeObj);
		doNativeLogging();

		if (config != null && configSize > 0)
		{
			byte[] configBytes = new byte[configSize];
			// The config is copied into its own array starting at 0, for both the parser and the
			// native call.
			System.arraycopy(config, configOffset, configBytes, 0, configSize);
			AACFrame frame = AACUtils.decodeAACCodecConfig(configBytes, 0);
			if (frame != null)
			{
				codecInfo.setAudioSampleFrequency(frame.getSampleRate());
				codecInfo.setAudioChannels(frame.getChannels());
				codecInfo.setAudioObjectType(frame.getProfileObjectType());
			}
			result = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, configBytes, configSize, TranscoderSessionNative.AAC_SAMPLEBUFFER_SIZE);
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn("TranscoderWorkerAudioDecoder.createDecoder: codec config: "+result);
		}

		// Creates one native buffer per decoder frame, matching the modulo used when decoding.
		nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
		doNativeLogging();

		TranscoderLongByReference sampleRate = new TranscoderLongByReference();
		TranscoderLongByReference channels = new TranscoderLongByReference();
		nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRate);
		nativeSession.audioDecoderGetChannels(nativeObj, channels);
		doNativeLogging();
		// Where the native decoder reports zero or less, the rate and channel count parsed from
		// the codec config are used instead.
		if (sampleRate.value <= 0)
			sampleRate.value = codecInfo.getAudioSampleFrequency();
		if (channels.value <= 0)
			channels.value = codecInfo.getAudioChannels();
		sessionAudio.setDecoderAudioInfo((int)channels.value, (int)sampleRate.value);
		sessionAudio.setCodecInfo(codecInfo);
		liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
		streamSource.setLogStop(true);

		// Every encoder is set up here, pass-through ones included.
		for (TranscoderWorkerAudioEncoder encoder : transcodingSession.getAudioEncoderWorkers())
		{
			encoder.setupEncoder();
			encoder.initializeEncoder((int)channels.value, (int)sampleRate.value);
		}
	}
}
