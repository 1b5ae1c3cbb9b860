/*
 * Moves decoded video frames from the decoder's native buffer into encoder buffer slots, one frame
 * per loop pass, under the session video's lock. For each frame it first applies pending overlay
 * images, then calls the native transfer, then serves pending frame grabs from the same decoder
 * slot. Finally it advances the decoder and encoder counters and hands the frame to every encoder
 * worker that is not in pass-through mode. It records how many encoders received each slot, and
 * markEncoderFrameDone feeds completions back so that slot can be reused.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> encoderWorkers = null;
	
	public TranscoderWorkerVideoScaler()
	{
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.streamSourceVideo = streamSourceVideo;
		videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		encoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}
	
	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}
	
	/**
	 * Releases an encoder slot through the session video; runIfNeeded may restart the scaler,
	 * since a free slot can unblock a waiting decoded frame.
	 */
	public void markEncoderFrameDone(long encoderNextFrame)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(encoderNextFrame);
			runIfNeeded();
		}
	}
	
	/** {@inheritDoc} */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			if (sessionVideo.isScalerWorkWaiting())
				return true;
		}
		return false;
	}
	
	/** {@inheritDoc} */
	public void run()
	{
		boolean canExit = false;
		int encodeFrameIdx = 0;

		while(!canExit)
		{
			try
			{
				TranscoderDecodedFrame decodedFrame = null;
				long encoderFrame = -1;
				synchronized(lock)
				{
					if (!active || encodeFrameIdx > maxCycleCount)
						canExit = true;
					else
					{
						// A negative value means no encoder slot is free; the worker then exits
						// and waits for markEncoderFrameDone.
						encoderFrame = sessionVideo.getEncoderNextFrame();
						if (encoderFrame < 0)
							canExit = true;
						else
						{
							decodedFrame = sessionVideo.popScalerDecodedFrame();
							if (decodedFrame == null)
								canExit = true;
							else
								encodeFrameIdx++;
						}
					}
					if (canExit)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
								
				if (streamSourceVideo.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> overlayFrames = streamSourceVideo.getAndClearPendingOverlays();
					// A null entry clears that overlay index natively. Disabled overlays and
					// images that are not yet complete are skipped, leaving the native overlay as
					// it was.
					for (int currFrame : overlayFrames.keySet())
					{
						TranscoderVideoOverlayFrame overlayFrame = overlayFrames.get(currFrame);
						if (overlayFrame == null)
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, currFrame, null);
						else if (!overlayFrame.isEnabled())
							continue;
						else
						{
							overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
							TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
							if (!videoFrame.isComplete())
								continue;
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, currFrame, videoFrame);
						}
					}
				}
				
				try
				{
					// Both counters grow without bound and are mapped onto ring buffers by modulo;
					// for example, decoder frame 13 with 4 decoder buffers reads slot 1.
					nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrame % sessionVideo.getEncoderTotalFrames());
					doNativeLogging();
				}
				catch(Exception e)
				{
					// A failed transfer is only logged, and the frame is still counted and passed
					// to the encoders below.
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.toString(-67, "")+e.toString());
				}
				
				if (streamSourceVideo.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> frameGrabs = streamSourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder frameGrab : frameGrabs)
					{
						TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
						videoFrame.setWidth(frameGrab.width);
						videoFrame.setHeight(frameGrab.height);
						
						// The grab reads the decoder slot after the transfer, at the requested
						// width and height; only filled frames are handed to the vhost thread
						// pool, so image handling stays off this thread.
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), videoFrame);
						if (videoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrab, videoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}
				
				synchronized(lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					int encoderCount = 0;
					for(TranscoderWorkerVideoEncoder encoderWorker : encoderWorkers)
					{
						if (encoderWorker.isPassThrough())
							continue;
						encoderCount++;
						// The same frame object goes to every encoder, so all of them see this one
						// slot number.
						decodedFrame.encoderNextFrame = encoderFrame;
						encoderWorker.addEncoderFrame(decodedFrame);
					}
					// The count is recorded only when at least one encoder took the frame; with
					// all encoders in pass-through mode, no counter is added for the slot.
					if (encoderCount > 0)
						sessionVideo.addEncoderFrameCounter(encoderFrame, encoderCount);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.equals("", 273)+e.toString());
				e.printStackTrace();
			}
		}
	}
}
