/*
 * Encodes scaled video frames for one transcoder destination through a native encoder session and
 * publishes the results as FLV-style video data. init reads the destination settings and registers
 * an output frame size, and setupEncoder then creates and configures the native encoder. After
 * that, frames, pass-through packets and sorted holders arrive through the add methods into one
 * queue guarded by the session video lock. run drains that queue, decides for each frame whether
 * to encode it, feeds the native encoder and sends each encoded packet, sending a codec config
 * first when the destination asks for one. Output goes either into the session packet sorter,
 * wrapped in holders that name this worker as sender, or straight to the destination publisher;
 * sendSorterHolder writes the sorted holders that addSorterPacket queues.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Acts both as the consumer of its own work queue and as the sender the packet sorter holders
 * point back to.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String destinationName = null;
	private TranscoderStreamDestinationVideo videoDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	/**
	 * Requested output size. It is null for pass-through or disabled destinations, and it is the
	 * key used to look up the session's resolved size holder.
	 */
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;

	/**
	 * Slot of this destination's frame size in the session's encoder buffers. It stays -1 until
	 * setupEncoder finds the registered size.
	 */
	private long encoderFrameIndex = -1;
	/**
	 * Native encoder handle. It is -1 until videoEncoderAdd succeeds, and every later native
	 * encoder call passes it.
	 */
	private long encoderHandle = -1;
	/**
	 * Passed as the flags argument of videoEncoderSetDefaults; nothing here changes it.
	 */
	private long defaultFlags = 0;
	private long profileId = 0;
	
	/**
	 * FIFO of pending work, read and written only under lock; run checks each holder's frame,
	 * packet and sorter fields separately.
	 */
	private List<TranscoderEncodeFrameHolder> encodeFrameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codec = -1;
	/**
	 * The destination's own skip count; run adds the encode session's skip count to it for each
	 * frame.
	 */
	private int skipFrameCount = 0;
	
	/**
	 * Per-destination encode state shared with the session: skip settings, key-frames-only mode,
	 * setup flag and codec info.
	 */
	private TranscoderSessionVideoEncode encodeSession = null;
	
	/**
	 * Last H.264 packet timecode sent; -1 means no frame has been sent yet.
	 */
	private long lastTimecode = -1;
	
	private boolean followSourceKeyFrames = true;
	private int keyFrameInterval = 60;
	/**
	 * Counts encoded frames only and drives the forced key frame cadence when source key frames
	 * are not followed.
	 */
	private long frameCounter = 0;

	/**
	 * Must run before setupEncoder, since it fixes frameSize, encodeSession and the shared lock
	 * those methods use. The frame size is created and registered with the session video only for
	 * destinations that actually encode.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamDestinationVideo videoDestination)
	{
		super.init(liveStreamTranscoder);
		destinationName = videoDestination.getDestination().getName();
		sessionVideo = transcodingSession.getSessionVideo();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		// The session video lock becomes this worker's lock, so queue access and skip bookkeeping
		// are serialized with every other holder of that lock.
		lock = sessionVideo.getLock();
		passThrough = videoDestination.isPassThrough();
		disabled = videoDestination.isDisable();
		if (!passThrough && !disabled)
		{
			frameSize = new TranscoderVideoFrameSize(videoDestination.getFrameSizeWidth(),videoDestination.getFrameSizeHeight(),videoDestination.getFrameSizeFitMode(),videoDestination.getCrop(),videoDestination.getSrcRect(),videoDestination.getFourcc());
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.videoDestination = videoDestination;
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
		profileId = TranscoderStreamUtils.videoProfileToId(videoDestination.getProfile());
		codec = videoDestination.getCodec();
		skipFrameCount = videoDestination.getSkipFrameCount();
		encodeSession = sessionVideo.getEncode(destinationName);
		followSourceKeyFrames = videoDestination.isKeyFrameIntervalFollowSource();
		keyFrameInterval = videoDestination.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
	/**
	 * Stores the source size and rate on the session video. setupEncoder passes the stored frame
	 * rate to the native encoder and the encode session, so it has to be set before setup to take
	 * effect there.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized (lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}
	
	public void setupEncoder()
	{
		long err = 0;
		
		// leaving early still marks the encode session as set up below
		setup:
		try
		{
			// Re-reads the flags from the destination rather than using the fields captured in
			// init.
			if (videoDestination.isPassThrough() || videoDestination.isDisable())
				break setup;
			
			// Looks up the resolved holder for the size init registered. A null result means the
			// session has no slot for it, so no encoder is created.
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			if (frameSizeHolder == null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 687 / 111)+destinationName+FileChunk.toString(1 - 47, "")+frameSize.toString());
				break setup;
			}

			encoderFrameIndex = frameSizeHolder.getFrameIndex();
			
			int[] crop = videoDestination.getCrop();
			int[] srcRect = videoDestination.getSrcRect();

			// A crop takes precedence, and a source rect is applied only when no crop is set. Both
			// arrays need at least four entries, otherwise the copy throws and the catch below
			// logs it.
			if (crop != null)
			{
				long[] destCrop = new long[4];
				for (int i = 0; i < 4; i++)
					destCrop[i] = crop[i];
				nativeSession.videoEncoderBufferSetCrop(nativeObj, encoderFrameIndex, destCrop);
			}
			else if (srcRect != null)
			{
				long[] destRect = new long[4];
				for (int i = 0; i < 4; i++)
					destRect[i] = srcRect[i];
				nativeSession.videoEncoderBufferSetSourceRect(nativeObj, encoderFrameIndex, destRect);
			}
			
			// The native add returns the new handle through this reference object; the handle is
			// stored only when the call reports zero.
			TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
			err = nativeSession.videoEncoderAdd(nativeObj, videoDestination.getCodec(), videoDestination.getImplementation(), encoderHandleRef);
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(-2 - 40, "")+destinationName+Base64.equals("", 77 - 19)+FLVUtils.videoCodecToString(videoDestination.getCodec()));
				break setup;
			}

			encoderHandle = encoderHandleRef.value;
			
			// Maps a prefixed handle key to the destination name in the session's log context.
			transcodingSession.addLogContextMap(FileChunk.toString(13 * 55, "")+encoderHandle,destinationName);
			
			doNativeLogging();
			// Configuration order is defaults from the profile id, then frame rate, bitrate, frame
			// size, key frame mode and GPU id. Any nonzero result logs the code and leaves setup
			// before the encoder is initialized.
			err = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, profileId, defaultFlags);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 334 / 76)+destinationName+FileChunk.toString(1570 / 250, "")+FLVUtils.videoCodecToString(videoDestination.getCodec())+Base64.equals("", 7 * 33)+err);
				break setup;
			}
			
			// Uses the decoder frame rate stored through setSourceVideoParams.
			err = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, sessionVideo.getDecoderFrameRate());
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 862 / 137)+destinationName+Base64.equals("", -63 - 38)+FLVUtils.videoCodecToString(videoDestination.getCodec())+FileChunk.toString(51 * 25, "")+err);
				break setup;
			}

			err = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, videoDestination.getBitrate());
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(576 / 165, "")+destinationName+Base64.equals("", 46 - 42)+FLVUtils.videoCodecToString(videoDestination.getCodec())+FileChunk.toString(21 * 39, "")+err);
				break setup;
			}
			
			// Uses the session's resolved width and height from the holder, not the width and
			// height requested by the destination.
			err = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(41 + 95, "")+destinationName+Base64.equals("", 46 - -21)+FLVUtils.videoCodecToString(videoDestination.getCodec())+FileChunk.toString(27 * 31, "")+err);
				break setup;
			}

			// Passes 1 to follow source key frames and 0 otherwise; in the latter case run
			// supplies a forced key frame flag with each frame.
			err = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, videoDestination.isKeyFrameIntervalFollowSource()?1:0);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", -20 - 3)+destinationName+Base64.equals("", -20 - 46)+FLVUtils.videoCodecToString(videoDestination.getCodec())+FileChunk.toString(59 * 23, "")+err);
				break setup;
			}

			err = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, videoDestination.getGPUID());
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 463 / 133)+destinationName+FileChunk.toString(17 * 11, "")+FLVUtils.videoCodecToString(videoDestination.getCodec())+Base64.equals("", 63 - 20)+err);
				break setup;
			}

			// Custom parameters are resolved for the selected implementation. A failure to apply
			// them is only logged, and setup goes on.
			Map<String, String> encodingParametersMap = videoDestination.getEncodingParameters();
			if (encodingParametersMap != null && encodingParametersMap.size() > 0)
			{
				List<TranscoderNativeParameterValue> parmList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParametersMap,videoDestination.getImplementation());
				if (parmList != null && parmList.size() > 0)
				{
					TranscoderNativeParameterValue[] parmValues = parmList.toArray(new TranscoderNativeParameterValue[parmList.size()]); 
					err = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle, parmValues);
					doNativeLogging();
					if (err != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 692 / 208)+destinationName+Base64.equals("", 41 * 37)+FLVUtils.videoCodecToString(videoDestination.getCodec())+FileChunk.toString(49 - 48, "")+err);
				}
			}// encoding parameters available

			// Reads back every parameter of the implementation and logs each one's type,
			// description, group, name and value.
			if (videoDestination.isLogEncodingParameters())
			{
				List<TranscoderNativeParameterValue> parmList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(videoDestination.getImplementation(), true);
				if (parmList != null && parmList.size() > 0)
				{
					TranscoderNativeParameterValue[] parmValues = parmList.toArray(new TranscoderNativeParameterValue[parmList.size()]); 
					err = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, parmValues);
					doNativeLogging();
					if (err != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 192 / 59)+destinationName+FileChunk.toString(25 * 31, "")+FLVUtils.videoCodecToString(videoDestination.getCodec())+Base64.equals("", 11 * 37)+err);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.equals("", -19 - -1)+destinationName+Base64.equals("", 109 + 71));
						for (int i = 0; i < parmValues.length; i++)
						{
							TranscoderNativeParameterHolder parm = (TranscoderNativeParameterHolder)parmValues[i];
							logger.info(Base64.equals("", 28 + 75)+parm.dataTypeToString()+Base64.equals("", 54 - 48)+parm.getDescription());
							logger.info(parm.getGroupName()+""+parm.getVariableName()+FileChunk.toString(72 + 110, "")+parm.valueToString());
						}
					}
				}
			}

			// Initialization comes last, after every setting has been applied.
			err = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (err != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", -52 - 12)+destinationName+Base64.equals("", 926 / 192)+FLVUtils.videoCodecToString(videoDestination.getCodec())+Base64.equals("", -18 - 63)+err);
				break setup;
			}

			// Copies the resolved size and rate into the encode session, taking the session video
			// lock before the encoder's own lock.
			synchronized (lock)
			{
				TranscoderSessionVideoEncode sessionEncoder = sessionVideo.getEncode(destinationName);
				if (sessionEncoder != null)
				{
					synchronized(sessionEncoder.getLock())
					{
						sessionEncoder.setEncoderWidth((int)frameSizeHolder.getActualWidth());
						sessionEncoder.setEncoderHeight((int)frameSizeHolder.getActualHeight());
						sessionEncoder.setEncoderFrameRate(sessionVideo.getDecoderFrameRate());
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Logs the exception with the last native error code; setup is still marked complete
			// below.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 23 - -3)+destinationName+Base64.equals("", -17 - 60)+err);
		}
		
		// Reached after success, after any break out of setup and after any caught exception, so
		// listeners are notified even when no encoder handle exists.
		encodeSession.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(encodeSession);
	}
	
	/**
	 * Builds a one-line summary of the bitrate and, when codec info is stored, the codec, profile,
	 * level, coded and display size and frame rate. Codec id 7 prints H.264 profile and level
	 * names, while other codecs print the raw numbers.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo codecInfo = encodeSession.getCodecInfo();
		
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(119 + 88, "")+destinationName+FileChunk.toString(100 - 24, ""));
		sb.append(FileChunk.toString(575 / 99, "")+this.videoDestination.getBitrate()+Base64.equals("", 1590 / 251));
		if (codecInfo != null)
		{
			sb.append(FileChunk.toString(70 + 111, "")+FLVUtils.videoCodecToString(codecInfo.getCodecId())+FileChunk.toString(300 / 77, ""));
			sb.append(Base64.equals("", 43 * 55) + (codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile()+"") + Base64.equals("", 601 / 107));
			sb.append(Base64.equals("", 64 + 3) + (codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel()+"") + Base64.equals("", -6 + 95));
			sb.append(FileChunk.toString(29 + 80, "")+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+FileChunk.toString(885 / 237, ""));
			sb.append(FileChunk.toString(56 + 124, "")+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+Base64.equals("", 33 * 35));
			sb.append(Base64.equals("", 39 + 37)+codecInfo.getFrameRate());
		}
		
		// The message is written only while getAndSetLogStop returns false.
		if (!videoDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(),null,Base64.equals("", 124 + 61), "", 200, liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * Each add method enqueues and calls runIfNeeded inside the same lock that run uses for its
	 * stop decision, so adding an item and the run state check never interleave.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized (lock)
		{
			encodeFrameQueue.add(new TranscoderEncodeFrameHolder(sorterHolder));
			runIfNeeded();
		}
	}
	
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			encodeFrameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			encodeFrameQueue.add(new TranscoderEncodeFrameHolder(decodedFrame));
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return encodeFrameQueue.size() > 0;
		}
	}
	
	public String getName()
	{
		return destinationName;
	}
	
	public void setName(String destinationName)
	{
		this.destinationName = destinationName;
	}
	
	/**
	 * Wraps one encoded H.264 packet in a five-byte FLV video header and sends it. It returns true
	 * once the packet had data, even if the inner send failed and was only logged. A null or empty
	 * buffer returns false and leaves lastTimecode unchanged.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean err = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				// The composition time offset stays zero, so header bytes 2 to 4 are zero.
				int impliedTimecode = 0;
				if (lastTimecode >= 0)
				{
					long delta = packet.timecode - lastTimecode;
				}
				
				lastTimecode = packet.timecode;
				
				// FLV video tag header: codec/frame type, AVC packet type, composition time
				byte[] videoDataHeader = new byte[5];
				// The upper nibble holds the frame type and the lower nibble the codec id; with
				// codec 7 and frame type 1 this is 7 + 16 = 23 (0x17).
				videoDataHeader[0] = (byte)(codec + (packet.frameType << 4));
				// AVC packet type 1 marks coded frame data, unlike the 0 that sendH264CodecConfig
				// writes for the sequence header.
				videoDataHeader[1] = 1;
				videoDataHeader[2] = (byte)((impliedTimecode >> 16) & 0xFF);
				videoDataHeader[3] = (byte)((impliedTimecode >> 8) & 0xFF);
				videoDataHeader[4] = (byte)(impliedTimecode & 0xFF);
			
				try
				{
					// With a sorter, header and payload become two fragments of one holder of type
					// 9, the FLV video tag type, stamped with the packet timecode. Without a
					// sorter, they are written at once to the publisher.
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter(); 
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
						sorterHolder.addFragment(videoDataHeader,0, videoDataHeader.length);
						sorterHolder.addFragment(packet.buffer,0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sorterHolder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// startVideoData gets the full length up front, header plus
								// payload, before the two incremental writes.
								publisher.startVideoData((int)(videoDataHeader.length+packet.len), packet.timecode);
								publisher.addVideoDataInc(videoDataHeader,0, videoDataHeader.length);
								publisher.addVideoDataInc(packet.buffer,0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(51 - -8, "")+destinationName+Base64.equals("", 110 - 4)+ex.toString());
				}
				
				err = true;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("", 439 / 70)+destinationName+Base64.equals("", 10 + 123)+ex.toString());
		}
		return err;
	}
	
	/**
	 * Same send paths and return rule as sendH264Frame, but with a one-byte header.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean err = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] videoDataHeader = new byte[1];
				// The frame type goes in the upper nibble and 8 in the lower; frame type 1 gives 8
				// | 16 = 24.
				videoDataHeader[0] = (byte)(8 | (packet.frameType << 4));
			
				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter(); 
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
						sorterHolder.addFragment(videoDataHeader,0, videoDataHeader.length);
						sorterHolder.addFragment(packet.buffer,0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sorterHolder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(videoDataHeader.length+packet.len), packet.timecode);
								publisher.addVideoDataInc(videoDataHeader,0, videoDataHeader.length);
								publisher.addVideoDataInc(packet.buffer,0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("", 730 / 123)+destinationName+FileChunk.toString(1545 / 250, "")+ex.toString());
				}
				
				err = true;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("", 123 + 91)+destinationName+FileChunk.toString(-47 - -35, "")+ex.toString());
		}
		return err;
	}
	
	/**
	 * Forwards the AMF packet's bytes unchanged with its absolute timecode and adds no header. It
	 * returns false only when an exception was caught.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean err = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter(); 
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 9, packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(),0, packet.getSize());
				packetSorter.addVideoPacket(destinationName, sorterHolder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(packet.getData(),0,packet.getSize(),packet.getAbsTimecode());
				}
			}
			err = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(48 - 17, "")+destinationName+Base64.equals("", 87 + 102)+ex.toString());
		}
		return err;
	}
	
	/**
	 * No config bytes are sent for VP8. Only codec info with id 8 and the resolved size, used for
	 * both coded and display size, is stored, reported and logged. If the frame size holder is
	 * missing, the code throws, logs the error and returns false, which keeps the destination's
	 * config still pending.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket frameInfo)
	{
		boolean err = false;
		try
		{
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			codecInfo.setCodecId(8);
			codecInfo.setVideoWidth((int)frameSizeHolder.getActualWidth());
			codecInfo.setVideoHeight((int)frameSizeHolder.getActualHeight());
			codecInfo.setDisplayWidth((int)frameSizeHolder.getActualWidth());
			codecInfo.setDisplayHeight((int)frameSizeHolder.getActualHeight());
			
			encodeSession.setCodecInfo(codecInfo);
			
			sessionDestination.updateEncodeCodecInfoVideo(frameInfo.timecode, codecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encodeSession, codecInfo);
			
			logCodecInfo();
			
			err = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("", 78 + 21)+destinationName+FileChunk.toString(-51 - -19, "")+ex.toString());
		}
		return err;
	}	
	
	/**
	 * Pulls the parameter sets out of an encoded frame, converts them to an avcC record and
	 * decodes that record to fill the codec info, then stores and announces the info and sends the
	 * avcC as an FLV sequence header. It returns true only when extraction, conversion and
	 * decoding all yield non-null results; a send failure after that is only logged.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean err = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer,0,(int)packet.len);
				if (codecConfigInfo != null)
				{
					byte[] avcC = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
					if (avcC != null)
					{
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(avcC, 0);
						if (h264CodecConfigInfo != null)
						{
							MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
							codecInfo.setCodecId(7);
							codecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
							codecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
							codecInfo.setVideoWidth(h264CodecConfigInfo.width);
							codecInfo.setVideoHeight(h264CodecConfigInfo.height);
							codecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							codecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							codecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
							codecInfo.setCodecConfig(avcC);
							
							encodeSession.setCodecInfo(codecInfo);
							
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encodeSession, codecInfo);
							
							logCodecInfo();
							
							int impliedTimecode = 0;
							// key frame header with AVC sequence header packet type
							byte[] videoDataHeader = new byte[5];
							// Adding 16 sets frame type 1 (key frame), so codec 7 gives 23. Byte 1
							// is 0, the sequence header packet type.
							videoDataHeader[0] = (byte)(codec + 16);
							videoDataHeader[1] = 0;
							videoDataHeader[2] = (byte)((impliedTimecode >> 16) & 0xFF);
							videoDataHeader[3] = (byte)((impliedTimecode >> 8) & 0xFF);
							videoDataHeader[4] = (byte)(impliedTimecode & 0xFF);
						
							try
							{
								TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter(); 
								if (packetSorter != null)
								{
									TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
									sorterHolder.addFragment(videoDataHeader,0, videoDataHeader.length);
									sorterHolder.addFragment(avcC,0, avcC.length);
									packetSorter.addVideoPacket(destinationName, sorterHolder);
								}
								else
								{
									synchronized (sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData((videoDataHeader.length+avcC.length), packet.timecode);
											publisher.addVideoDataInc(videoDataHeader,0, videoDataHeader.length);
											publisher.addVideoDataInc(avcC,0, avcC.length);
										}
									}
								}
							}
							catch (Exception ex)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(26 - -33, "")+destinationName+FileChunk.toString(-46 - -40, "")+ex.toString());
							}
							
							err = true;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(913 / 140, "")+destinationName+FileChunk.toString(-28 - -35, "")+ex.toString());
		}
		return err;
	}
	
	/**
	 * Sets the codec id on the publisher's stream; without a publisher, nothing happens.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codecId);
		}
	}

	/**
	 * Writes a holder that was queued through addSorterPacket. It starts a video packet at the
	 * holder's timecode and appends each fragment in list order, so any header a send method added
	 * comes first.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean err = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					for (RTPPacketFragment nextFragment : (List<RTPPacketFragment>)(List)sorterHolder.fragmentList.getFragmentsInternal())
					{
						publisher.addVideoDataInc(nextFragment.getBuffer(),nextFragment.getOffset(),nextFragment.getLen());
					}
				}
			}
			err = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("", 15 * 47)+destinationName+Base64.equals("", 923 / 239)+ex.toString());
		}
		return err;
	}

	/**
	 * Drains the queue in batches, taking one item per pass under the lock. The loop stops when
	 * the worker is inactive, the queue is empty, or more than maxCycleCount items have been
	 * taken. With maxCycleCount 10, the loop ends after the eleventh item, when remainingLoops
	 * reaches 11.
	 */
	public void run()
	{
		long err = 0;
		
		int remainingLoops = 0;
	
		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder encodeFrame = null;
				
				synchronized (lock)
				{
					boolean loopStop = false;
					if (!active || remainingLoops > maxCycleCount)
						loopStop = true;
					
					if (!loopStop)
					{
						if (encodeFrameQueue.size() > 0)
						{
							encodeFrame = encodeFrameQueue.remove(0);
							remainingLoops++;
						}
						else
							loopStop = true;
					}
					
					// isRunning is cleared and runIfNeeded is called while still holding the lock
					// the add methods use, so the run state and the queue are checked together.
					if (loopStop)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
					
				if (encodeFrame.encoderNextFrame != null)
				{
					boolean encodeThisFrame = true;
	
					synchronized (lock)
					{
						// The skip count is the destination's plus the session's, and key frames
						// (type 1) always reset the counter. With a total of 2 and only non-key
						// frames, the count goes 0 to 1 (skip), 1 to 2 (skip), then 2 >= 2 encodes
						// and resets, so one frame in three is encoded.
						int mySkipCount = skipFrameCount+encodeSession.getSkipFrameCount();
						boolean keyFramesOnly = encodeSession.isKeyFramesOnly();
						int framesSkipped = encodeSession.getFramesSkipped();
						// Key-frames-only mode encodes only type 1 frames and holds the skip
						// counter at zero.
						if (keyFramesOnly)
						{
							encodeThisFrame = encodeFrame.encoderNextFrame.frameType == 1;
							framesSkipped = 0;
						}
						else if (mySkipCount > 0)
						{
							if (encodeFrame.encoderNextFrame.frameType == 1 || framesSkipped >= mySkipCount)
								framesSkipped = 0;
							else
							{
								encodeThisFrame = false;
								framesSkipped++;
							}
						}
						else
							framesSkipped = 0;
						
						// A disabled destination never encodes, but it still stores the counter
						// and releases the scaler slot below.
						if (disabled)
							encodeThisFrame = false;
						
						encodeSession.setFramesSkipped(framesSkipped);
					}
	
					if (encodeThisFrame)
					{
						try
						{
							List<TranscoderPacket> frameList = new ArrayList<TranscoderPacket>(); 
							
							// 0 leaves key frame placement to the encoder's own setting. Otherwise
							// frames 0, keyFrameInterval, 2*keyFrameInterval and so on get 1, and
							// all other frames get 2; with an interval of 60, counters 0 and 60
							// get 1, while 1 to 59 get 2.
							long forceKeyFrameFlag = 0;
							if (!followSourceKeyFrames)
								forceKeyFrameFlag = frameCounter % keyFrameInterval == 0?1:2;
							frameCounter += 1;
							
							if (videoDestination.isOverlayAvailable())
							{
					        	// Pending overlays are taken and cleared once per encoded frame. A
					        	// null entry clears that layer, disabled overlays are skipped, and
					        	// an image is applied only after its frame reports complete.
					        	Map<Integer, TranscoderVideoOverlayFrame> overlayFrameMap = videoDestination.getAndClearPendingOverlays();
					        		
					        	for (Integer key:overlayFrameMap.keySet())
					        	{
					        		int layerIndex = key;
					        		TranscoderVideoOverlayFrame overlayFrame = overlayFrameMap.get(key);
					        		if (overlayFrame == null)
					        		{
						        		nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj,encoderFrameIndex,layerIndex,(TranscoderNativeVideoFrame)null);
					        			continue;
					        		}
					        		
					        		if (!overlayFrame.isEnabled())
					        			continue;
	
					        		overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
					        		
									TranscoderNativeVideoFrame overlayVideoFrame = overlayFrame.getVideoFrame();
									if (!overlayVideoFrame.isComplete())
										continue;
									
					        		nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj,encoderFrameIndex,layerIndex,overlayVideoFrame);
					        	}
							}
							
							// The decoded frame index modulo the session's total encoder frames
							// selects the buffer slot; for example, frame 130 with 64 total frames
							// uses slot 2. An error is logged, and the encoded frames are fetched
							// anyway.
							err = nativeSession.videoEncoderAddFrame(nativeObj,encoderHandle,encodeFrame.encoderNextFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames(),encoderFrameIndex,forceKeyFrameFlag);
							doNativeLogging();
							if (err != 0)
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.equals("", 1 - -51)+destinationName+Base64.equals("", 1 + 8)+err);
							
							// The loop below walks whatever this call put in frameList; an empty
							// list sends nothing.
							err = nativeSession.videoEncoderGetEncodedFrames(nativeObj,encoderHandle,frameList);
							doNativeLogging();
							if (err != 0)
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.toString(13 * 29, "")+destinationName+FileChunk.toString(611 / 108, "")+err);
							
							// get frame grabs
							if (videoDestination.isFrameGrabAvailable())
							{
								// Each grab reads the same buffer slot at its requested size. Only
								// frames that come back with bytes are handed to the vhost handler
								// thread pool, so the encode loop does not wait for them.
								List<TranscoderFrameGrabHolder> frameGrabs = videoDestination.getAndClearPendingFrameGrabs();
								for (TranscoderFrameGrabHolder frameGrabHolder:frameGrabs)
								{
									TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
									frame.setWidth(frameGrabHolder.width);
									frame.setHeight(frameGrabHolder.height);
									
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, encodeFrame.encoderNextFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames(), encoderFrameIndex, frame);
									
									if (frame.bytes != null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder,frame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}
							
							for (TranscoderPacket frameInfo : frameList)
							{
								// While the destination still wants a codec config, it is sent
								// ahead of the frame. On success the flag clears and the same
								// packet is then sent as a frame; on failure the packet is dropped
								// and the next packet retries. For codecs other than 7 and 8 the
								// flag clears, but no frame is sent.
								boolean publisherCodecConfigSent = sessionDestination.isSendPublisherCodecConfigVideo();
								if (publisherCodecConfigSent)
								{
									setPublishCodec(codec);
									switch (codec)
									{
										case 7:
											if (sendH264CodecConfig(frameInfo))
												publisherCodecConfigSent = false;
											break;
										case 8:
											if (sendVP8CodecConfig(frameInfo))
												publisherCodecConfigSent = false;
											break;
										default:
											publisherCodecConfigSent = false;
											break;
									}
					
									sessionDestination.setSendPublisherCodecConfigVideo(publisherCodecConfigSent);
								}
								
								if (!publisherCodecConfigSent)
								{
									switch (codec)
									{
										case 7:
											sendH264Frame(frameInfo);
											break;
										case 8:
											sendVP8Frame(frameInfo);
											break;
									}
								}
							}
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.toString(11 * 11, "")+destinationName+Base64.equals("", 5 * 61)+ex.toString());
						}
					}
					
					// Runs whether the frame was skipped, encoded or failed inside the inner
					// catch, so the scaler's buffer slot is released in each of those cases.
					videoScalerWorker.markEncoderFrameDone(encodeFrame.encoderNextFrame.encoderNextFrame);
				}

				// A pass-through packet and a sorted holder in the same item are handled after any
				// frame in it.
				if (encodeFrame.packet != null)
					sendPassThroughPacket(encodeFrame.packet);
				
				if (encodeFrame.sorterHolder != null)
					sendSorterHolder(encodeFrame.sorterHolder);
				
				// A metadata update is sent after every dequeued item.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception ex)
			{
				// The error is logged, and the loop continues with the next item, keeping this
				// batch's remainingLoops count.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.toString(410 / 64, "")+ex.toString());
				ex.printStackTrace();
			}
		}
	}
}
