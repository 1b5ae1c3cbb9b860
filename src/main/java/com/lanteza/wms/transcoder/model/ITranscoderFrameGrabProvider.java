package com.lanteza.wms.transcoder.model;

import java.util.List;

/**
 * Something a video frame can be grabbed from: requests wait until the next frame passes.
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult);

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height);

	public boolean isFrameGrabAvailable();

	/**
	 * Takes the waiting grabs out in one step, so each grab is served only once.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
