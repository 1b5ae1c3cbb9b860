/*
 * Takes FLV video packets queued on the shared video session, decides which to decode, and feeds
 * them to a native decoder whose output frames go to the scaler worker. handlePacket and
 * incDecoderCurrentFrame change queue or slot state under the session lock and call runIfNeeded;
 * run then takes one packet per free decoder slot and hands it to decodePacket outside the lock.
 * Codec config packets trigger one-time decoder creation, encoder buffer allocation and encoder
 * setup, gated by decoderPending and encoderPending. Media packets are held back until both flags
 * clear, and their timing is kept in decodedFrames, first in first out, to pair with decoder
 * output.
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
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	/**
	 * Supplies the fourcc, GPU id and decode parameters used when the native decoder is created.
	 */
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Receiver of decoded frames; may be null, in which case decoded frames are counted but not
	 * forwarded.
	 */
	private TranscoderWorkerVideoScaler videoScaler = null;

	
	/**
	 * Cleared only after a codec config packet arrives while the session has encoders; until then
	 * media packets are dropped in decodePacket.
	 */
	private boolean decoderPending = true;
	private boolean encoderPending = true;

	/**
	 * Timecode and frame type of each frame handed to the native decoder, removed from the front
	 * as the decoder reports output, so the n-th output gets the n-th submitted record.
	 */
	private List<TranscoderDecodedFrame> decodedFrames = new ArrayList<TranscoderDecodedFrame>();
	
	public TranscoderWorkerVideoDecoder()
	{
	}
	
	/**
	 * Must run before any other method: the lock is taken from the session video, so this worker
	 * locks on the same object as that session.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		this.streamSource = streamSource;
		
		videoScaler = transcodingSession.getVideoScalerWorker();
	}
	
	/**
	 * Creates native encoder buffer sets sized by the session's encoder frame count, then
	 * registers one buffer per encoder frame size scaled from the source dimensions, storing the
	 * index the native layer returns in each holder.
	 */
	public void allocateEncoderBuffers(long srcWidth, long srcHeight)
	{
		long result = 0;
		
	    try 
	    {
	    	result = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
	    	doNativeLogging();
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(660 / 95, "") + e.toString());
	    }
	     
    	// A nonzero result means the sets were not created, so no per-size buffers are added; if
    	// the call threw instead, result stays 0 and the loop still runs.
    	if (result != 0)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(25 * 49, "") + sessionVideo.getEncoderTotalFrames());
    		return;
    	}
    	
	    try 
	    {
			List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = sessionVideo.getEncoderFrameSizes();
			for(TranscoderVideoFrameSizeHolder frameSizeHolder : encoderFrameSizes)
			{
				frameSizeHolder.calculateActualSize(srcWidth, srcHeight);
				
				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				// Starts at -1 so a native call that throws or does not fill the index leaves a
				// negative value, which the check below treats as failure.
				frameIndex.value = -1;

				TranscoderVideoFrameSize frameSize = frameSizeHolder.getVideoFrameSize();

		    	try 
		    	{
			        result = nativeSession.videoEncoderBufferAdd(nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), frameSize.getFitMode(), frameSize.getFourcc(), frameIndex);
			    	doNativeLogging();
		    	}
			    catch (Exception e)
			    {
			    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("", -25 - -12) + frameSizeHolder.toString() + FileChunk.toString(361 / 106, "") + e.toString());
			    }
		    	
			    // If videoEncoderBufferAdd threw, result keeps the previous 0 but frameIndex is
			    // still -1, so the index test catches that case.
			    if (result != 0 || frameIndex.value < 0)
		    	{
		    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 96 - 84) + frameSizeHolder.toString() + Base64.equals("", 376 / 79));
		    		// One failed size is skipped and leaves its holder without a frame index; the
		    		// remaining sizes are still registered.
		    		continue;
		    	}
			    
			    frameSizeHolder.setFrameIndex(frameIndex.value);
			}			
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals("", 176 / 42) + e.toString());
	    }
	    
	}
	
	/**
	 * Runs create, set GPU, apply parameters, optional parameter dump, initialize, then create
	 * buffers, in that order; each nonzero result is only logged and later steps still run.
	 */
	private final void createDecoder(int codecID)
	{
	    try 
	    {
			long result = 0;
			
		    result = nativeSession.videoDecoderCreate(nativeObj, codecID, liveStreamTranscoder.getDecoderVideoImplementation(codecID), streamSource.getFourcc());
			 doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 882 / 145) + result);
			}
			
			result = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
			 doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 63 * 55) + result);
			}
			
			Map<String, String> decodingParams = streamSource.getEncodingParameters();
			if (decodingParams != null && decodingParams.size() > 0)
			{
				// Resolves the configured key/value map against the decode parameter table for
				// implementation 0; an empty result skips the native call.
				List<TranscoderNativeParameterValue> decoderParamValues = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(decodingParams, 0);
				if (decoderParamValues != null && decoderParamValues.size() > 0)
				{
					TranscoderNativeParameterValue params[] = decoderParamValues.toArray(new TranscoderNativeParameterValue[decoderParamValues.size()]);
					result = nativeSession.videoDecoderSetParameterValues(nativeObj, params);
					doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 18 + 77) + result);
					}
				}
			}
			
			if (streamSource.isLogDecodingParameters())
			{
				// Reads back every parameter of implementation 0 from the native decoder so each
				// value can be logged.
				List<TranscoderNativeParameterValue> decoderParamValues = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (decoderParamValues != null && decoderParamValues.size() > 0)
				{
					TranscoderNativeParameterValue params[] = decoderParamValues.toArray(new TranscoderNativeParameterValue[decoderParamValues.size()]);
					result = nativeSession.videoDecoderGetParameterValues(nativeObj, params);
					doNativeLogging();
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 13 * 55) + result);
					}
					else
					{
						// report
						WMSLogger wmsLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						wmsLogger.info(FileChunk.toString(35 * 29, ""));
						int listCnt = params.length;
						for (int paramIdx = 0; paramIdx < listCnt; paramIdx++)
						{
							// Relies on each listed value being a TranscoderNativeParameterHolder;
							// any other type throws and ends createDecoder through the outer
							// catch.
							TranscoderNativeParameterHolder paramValue = (TranscoderNativeParameterHolder) params[paramIdx];
							String paramListStr = FileChunk.toString(95 - 51, "") + paramValue.dataTypeToString() + Base64.equals("", 3 * 13) + paramValue.getDescription();
							wmsLogger.info(paramListStr);
							wmsLogger.info(paramValue.getGroupName() + "" + paramValue.getVariableName() + Base64.equals("", -32 - -18) + paramValue.valueToString());
						}
					}
				}					
			}
			
		    result = nativeSession.videoDecoderInitialize(nativeObj);
			 doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(74 + 48, "") + result);
			}
			
			// The slot count set here is what decodePacket uses to wrap decoderNextFrame into a
			// slot index.
			result = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			 doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(-18 - -1, "") + result);
			}
			
			MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
			StringBuffer sb = new StringBuffer();
			if (codecInfo != null)
			{
				sb.append(Base64.equals("", 41 - -60));
				sb.append(FLVUtils.videoCodecToString(codecInfo.getCodecId()));
				sb.append(FileChunk.toString(448 / 82, ""));
				sb.append(Base64.equals("", 48 + 95));
				// Codec id 7 has its profile and level turned into names by the H.264 helpers;
				// other codecs print the raw numbers.
				sb.append(codecInfo.getCodecId() == 7?H264Utils.profileIDCToString(codecInfo.getVideoProfile()):""+codecInfo.getVideoProfile());
				sb.append(Base64.equals("", -50 - -45));
				sb.append(FileChunk.toString(21 * 13, ""));
				sb.append(codecInfo.getCodecId() == 7?H264Utils.levelIDCToString(codecInfo.getVideoLevel()):""+codecInfo.getVideoLevel());
				sb.append(Base64.equals("", 942 / 239));
				sb.append(Base64.equals("", 25 * 59));
				sb.append(codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight());
				sb.append(Base64.equals("", -20 - 19));
				sb.append(FileChunk.toString(6 - 42, ""));
				sb.append(codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight());
				sb.append(Base64.equals("", 63 * 25));
				sb.append(FileChunk.toString(74 + 24, ""));
				sb.append(codecInfo.getFrameRate());
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString()+"",null,Base64.equals("", 89 + 73),"",200,liveStreamTranscoder.getStreamName());
			streamSource.setLogStop(true);
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.equals("", 3 - 56) + e.toString());
	    }
	    
	}
	
	protected boolean isWorkWaiting()
	{
		// Inactive workers report no work regardless of queued packets.
		synchronized(lock)
		{
			if (!active)
				return false;
			return (sessionVideo.isDecoderWorkWaiting());
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket avpacket)
	{
		synchronized(lock)
		{
			// Each packet is wrapped and queued; runIfNeeded is then called under the same lock
			// that run uses to read the queue.
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(avpacket));
			runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// Advancing the decoder frame counter can free a slot that run is waiting on, so the
			// worker is rechecked here.
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Loops until the worker goes inactive, hits maxCycleCount decoded packets, has no free
	 * decoder slot, or has an empty queue. While the native decoder still holds the previous
	 * packet, no new packet is popped and decodePacket is called with null just to poll the
	 * decoder.
	 */
	public void run()
	{
		long decoderNextFrame = -1;
		AMFPacket avpacket = null;
		boolean doPassThrough = true;
		int decoderProcessedFrames = 0;

		while(true)
		{
			try
			{
				doPassThrough = true;
				avpacket = null;

				synchronized(lock)
				{
					// Each exit clears isRunning before calling runIfNeeded, so that call sees the
					// worker as stopped.
					if (!active || decoderProcessedFrames > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					decoderNextFrame = sessionVideo.getDecoderNextFrame();
					// A negative value means no decoder slot is free.
					if (decoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					if (!sessionVideo.isPacketInProcess())
					{
						TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
						if (packetHolder == null)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
						
						avpacket = packetHolder.packet;

						// Codec config packets bypass the decode filter and key-frame wait and are
						// always passed on.
						if (avpacket != null && !FLVUtils.isVideoCodecConfig(avpacket))
						{
							boolean isKeyFrame = FLVUtils.isVideoKeyFrame(avpacket);

							boolean lastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();
		
							// 255 skips all frames, 1 only decodes key frames and the frame after one
							int decoderFilter = sessionVideo.getDecoderFilter();
							// With filter 1 and packets K, P, P: K decodes as a key frame, the
							// first P decodes because the last decoded frame was key, and the
							// second P is skipped because the first P cleared that flag.
							if (decoderFilter == 255 || (decoderFilter == 1 && !isKeyFrame && !lastDecodeKeyFrame))
							{
								doPassThrough = false;
							}
							else if (sessionVideo.isWaitForKeyFrame())
							{
								if (isKeyFrame)
								{
									sessionVideo.setWaitForKeyFrame(false);
								}
								else
								{
									doPassThrough = false;
								}
							}
						}
					}

					// Only packets that go to the decoder, and pure polls, count toward
					// maxCycleCount.
					if (doPassThrough)
						decoderProcessedFrames++;
				}
				
				// Called outside the lock, so handlePacket and incDecoderCurrentFrame can take the
				// lock while native decoding runs.
				if (doPassThrough)
					decodePacket(avpacket,decoderNextFrame);
			}
			catch (Exception e)
			{
				// An exception ends only this iteration; the loop continues with the next packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.equals("", 49 - 61) + e.toString());
			}

		}
	}	

	/**
	 * With a packet, routes it to pass-through encoders, handles codec config, and submits media
	 * frames; with or without one, it then polls the native decoder for the current slot until
	 * input is consumed or a frame is output.
	 */
	private final void decodePacket(AMFPacket avpacket, long decoderNextFrame)
	{
	    try 
	    {
			long bufErr = 0;
			long totalDecoderFrames = sessionVideo.getDecoderTotalFrames();
			
			if (avpacket != null)
			{
				// 9 is the FLV video tag type; any other packet is ignored.
				if (avpacket.getType() != 9)
					return;
				
				boolean copyPacket = true;
				// Pass-through encoders get the raw packet. When every encoder is pass-through,
				// the packet is counted as sent and all encoder frames are marked done without
				// decoding.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
					
					int noPassThroughEncoders = 0;
					for(TranscoderWorkerVideoEncoder videoEncoder : videoEncoderWorkers)
					{
						if (videoEncoder.isPassThrough())
						{
							videoEncoder.addPassThroughPacket(avpacket);
						}
						else
						{
							noPassThroughEncoders++;
						}
					}
					
					if (noPassThroughEncoders == 0)
					{
						copyPacket = false;
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
					}
				}
				
				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(avpacket);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(avpacket);
				if (!isCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				
				byte [] scratchBuffer = avpacket.getData();
				int scratchSize = avpacket.getSize();
				// The FLV video payload starts after a 5-byte header (flags byte, packet type and
				// 3-byte composition time), so 5 bytes or fewer carry no data.
				if (scratchSize <= 5)
					return;
				
				long absTimecode = avpacket.getAbsTimecode();
				// Presentation time is the packet time plus the composition offset, e.g. 1000 + 66
				// gives 1066.
				long timecodeOffset = FLVUtils.getVideoTimecodeOffset(avpacket);
				long ct = FLVUtils.getFrameType(scratchBuffer[0]);
				int codecID = FLVUtils.getVideoCodec(scratchBuffer[0]);   // always 0x7 for h264
				long frameTimecode = absTimecode + timecodeOffset;

				if (isCodecConfig)
				{
					int width = 0;
					int height = 0;
					double frameRate = 0.0d;

					ICodecConfigInfoVideo configInfo = null;
					
					// Only codec ids 7, 10 and 11 are parsed; any other id, or a parse that
					// returns null, leaves width, height and frame rate at 0.
					switch(codecID)
					{
						case 7:
							H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(scratchBuffer, 5);
							if (h264ConfigInfo != null)
							{
								configInfo = h264ConfigInfo;
								sessionVideo.setDecoderConfigInfo(configInfo);
								
								MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								byte[] configBytes = new byte[scratchBuffer.length-5];
								System.arraycopy(avpacket.getData(), 5, configBytes, 0, configBytes.length);
								codecInfo.setCodecId(codecID);
								codecInfo.setVideoLevel(h264ConfigInfo.levelIDC);
								codecInfo.setVideoProfile(h264ConfigInfo.profileIDC);
								codecInfo.setVideoWidth(h264ConfigInfo.width);
								codecInfo.setVideoHeight(h264ConfigInfo.height);
								codecInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
								codecInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
								codecInfo.setFrameRate(h264ConfigInfo.frameRate);
								codecInfo.setCodecConfig(configBytes);
								
								width = h264ConfigInfo.displayWidth;
								height = h264ConfigInfo.displayHeight;
								frameRate = h264ConfigInfo.frameRate;
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						case 10:
							MPEG4CodecConfigInfo mpeg4ConfigInfo = MPEG4Utils.decodeConfigBytes(scratchBuffer, 5, scratchBuffer.length-5);
							if (mpeg4ConfigInfo != null)
							{
								System.out.println(Base64.equals("", 1030 / 170) + mpeg4ConfigInfo.toString());
								configInfo = mpeg4ConfigInfo;
								sessionVideo.setDecoderConfigInfo(configInfo);
								
								MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								byte[] configBytes = new byte[scratchBuffer.length-5];
								System.arraycopy(avpacket.getData(), 5, configBytes, 0, configBytes.length);
								codecInfo.setCodecId(codecID);
								codecInfo.setVideoLevel(mpeg4ConfigInfo.level);
								codecInfo.setVideoProfile(mpeg4ConfigInfo.profile);
								codecInfo.setVideoWidth(mpeg4ConfigInfo.frameWidth);
								codecInfo.setVideoHeight(mpeg4ConfigInfo.frameHeight);
								codecInfo.setDisplayWidth(mpeg4ConfigInfo.displayWidth);
								codecInfo.setDisplayHeight(mpeg4ConfigInfo.displayHeight);
								codecInfo.setFrameRate(mpeg4ConfigInfo.frameRate);
								codecInfo.setCodecConfig(configBytes);

								width = mpeg4ConfigInfo.displayWidth;
								height = mpeg4ConfigInfo.displayHeight;
								frameRate = mpeg4ConfigInfo.frameRate;
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							
							break;
						case 11:
							MPEG2CodecConfigInfo mpeg2ConfigInfo = MPEG2Utils.decodeConfigBytes(scratchBuffer, 5, scratchBuffer.length-5);
							if (mpeg2ConfigInfo != null)
							{
								configInfo = mpeg2ConfigInfo;
								sessionVideo.setDecoderConfigInfo(configInfo);
								
								MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								byte[] configBytes = new byte[scratchBuffer.length-5];
								System.arraycopy(avpacket.getData(), 5, configBytes, 0, configBytes.length);
								codecInfo.setCodecId(codecID);
								codecInfo.setVideoLevel(mpeg2ConfigInfo.level);
								codecInfo.setVideoProfile(mpeg2ConfigInfo.profile);
								codecInfo.setVideoWidth(mpeg2ConfigInfo.frameWidth);
								codecInfo.setVideoHeight(mpeg2ConfigInfo.frameHeight);
								codecInfo.setDisplayWidth(mpeg2ConfigInfo.displayWidth);
								codecInfo.setDisplayHeight(mpeg2ConfigInfo.displayHeight);
								codecInfo.setFrameRate(mpeg2ConfigInfo.frameRate);
								codecInfo.setCodecConfig(configBytes);
								
								width = mpeg2ConfigInfo.displayWidth;
								height = mpeg2ConfigInfo.displayHeight;
								frameRate = mpeg2ConfigInfo.frameRate;
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							
							break;
						default:
							break;
					}

					// A missing or zero parsed frame rate falls back to the source stream's
					// configured rate.
					if (frameRate <= 0.0d)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 386 / 56) + liveStreamTranscoder.getContextStr() + FileChunk.toString(1556 / 252, "") + frameRate);
					}
					
					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// Applied only when a maximum is set: with a maximum of 60 and a parsed rate
					// of 120, the configured source rate replaces 120.
					if (maxFrameRate > 0.0d && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(49 * 7, "") + liveStreamTranscoder.getContextStr() + Base64.equals("", 416 / 124) + maxFrameRate + Base64.equals("", 118 + 52) + frameRate);
					}
					
					// The decoder exists only if the session has encoders; buffers are allocated
					// only when the config gave both dimensions.
					if (sessionVideo.getEncoderCount() > 0)
					{
						if (decoderPending)
						{
							createDecoder(codecID);

							if (width > 0 && height > 0)
								allocateEncoderBuffers(width, height);
							
							decoderPending = false;
						}					
						
					    // Every config packet is passed to the decoder, not only the first; a
					    // failure returns before encoder setup, so encoderPending stays set.
					    bufErr = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, scratchBuffer, 5L, scratchSize-5);
						 doNativeLogging();
						if (bufErr != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.equals("", 21 + 92) + bufErr);
							return;
						}
					}
					
					// Encoders are set up once, with the dimensions and rate from the first config
					// packet that reaches here, which may be 0 if parsing failed.
					if (encoderPending)
					{
						List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
						for(TranscoderWorkerVideoEncoder videoEncoder : videoEncoderWorkers)
						{
							videoEncoder.setSourceVideoParams(width, height, frameRate);
							videoEncoder.setupEncoder();
						}
						
						encoderPending = false;
					}
				}

				// Config packets never become frames, and media packets are dropped while setup is
				// pending or when only pass-through encoders exist.
				if (!copyPacket || isCodecConfig || decoderPending || encoderPending)
					return;

				// The record is queued before the native add so the output it produces finds it at
				// the front of decodedFrames.
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = frameTimecode;
				decodedFrame.frameType = ct;
				decodedFrames.add(decodedFrame);
				
			    bufErr = nativeSession.videoDecoderAddFrame(nativeObj, scratchBuffer, 5L, scratchSize-5, frameTimecode, ct);
			    doNativeLogging();
				// Stays set until the decoder reports completion, which stops run from popping
				// another packet in the meantime.
				sessionVideo.setPacketInProcess(true);
			}
			
			boolean done = false;
			
			// status flags: 1 complete, 2 and 4 frame output, 8 key frame
			TranscoderLongByReference buffIndex = new TranscoderLongByReference();
			// Polls slot decoderNextFrame modulo the slot count, e.g. frame 17 with 8 slots uses
			// slot 1. The loop ends on flag 1 or on flags 2 and 4 together and keeps calling the
			// decoder while neither is reported.
			do
			{
				buffIndex.value = 0;
			    bufErr = nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame%totalDecoderFrames, buffIndex);
			    doNativeLogging();
			    
			    TranscoderDecodedFrame decodedFrame = null;
			    if ((buffIndex.value & 1L) == 1L)
			    {
					sessionVideo.setPacketInProcess(false);
					done = true;
			    }
			    
				if ((buffIndex.value & 2L) == 2L && (buffIndex.value & 4L) == 4L)
				{
					// If no record is queued, the output is not forwarded but the loop still ends.
					if (decodedFrames.size()>0)
						decodedFrame = decodedFrames.remove(0);
					
					boolean keyFrame = ((buffIndex.value & 8L) == 8L);
					synchronized(lock)
					{
						if (decodedFrame != null)
						{
							// The sent count and hand-off happen under the lock; the frame carries
							// its slot number so the scaler knows which decoder buffer holds it.
							sessionVideo.incDecoderSentFrames();
							if (videoScaler != null)
							{
								decodedFrame.decoderNextFrame = decoderNextFrame;
								videoScaler.addDecodedFrame(decodedFrame);
							}
						}
						done = true;
					}
				}
			}
			while(!done);
			
		}
		catch (Exception e)
		{
			// Any failure in decoding is logged and its stack trace printed; pending and
			// in-process flags keep whatever values they had reached.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(50 - 14, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	
}
