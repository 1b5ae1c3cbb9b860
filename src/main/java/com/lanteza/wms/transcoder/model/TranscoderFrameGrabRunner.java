/*
 * Runnable that passes one grabbed video frame to the callback held in a frame grab holder, so the
 * callback can run on a pool thread; an exception from the callback is logged and not thrown on to
 * that thread.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Hands a grabbed frame to whoever asked for it, off the transcoding threads.
 */
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder frameGrabHolder = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder frameGrabHolder, TranscoderNativeVideoFrame videoFrame)
	{
		this.frameGrabHolder = frameGrabHolder;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		try
		{
			// A holder with no callback makes the run do nothing, and the frame is dropped.
			if (frameGrabHolder.frameGrabResult != null)
				frameGrabHolder.frameGrabResult.onGrabFrame(videoFrame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error("TranscoderFrameGrabRunner.run: "+e.toString());
		}
	}
}
