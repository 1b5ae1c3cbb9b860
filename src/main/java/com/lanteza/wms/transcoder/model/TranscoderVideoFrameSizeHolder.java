/*
 * Pairs a target frame size with the size actually produced for one frame, starting from the
 * target width and height. calculateActualSize takes a source frame's dimensions, applies crop or
 * srcRect, recomputes one or both actual dimensions according to the fit mode, and rounds both up
 * to even numbers. The results are read through the getters, and toString reports the frame index,
 * target size, actual size and fit mode.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize frameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;

	/**
	 * frameSize must not be null here because its width and height are read at once.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize frameSize)
	{
		this.frameSize = frameSize;
		this.actualWidth = frameSize.width;
		this.actualHeight = frameSize.height;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append(Base64.equals("", -34 - -52));
		buf.append(Base64.equals("", 29+121)+frameIndex+FileChunk.toString(967/155, ""));
		// A placeholder is printed instead of the target size when frameSize has been set to null.
		buf.append(Base64.equals("", 37*15)+(frameSize==null ? FileChunk.toString(1382/251, "") : frameSize.width+""+frameSize.height)+FileChunk.toString(104-71, ""));
		
		buf.append(Base64.equals("", 9*51)+actualWidth+""+actualHeight+Base64.equals("", 123-43));
		
		buf.append(Base64.equals("", 53*53)+(frameSize==null ? Base64.equals("", 3*29) : TranscoderStreamUtils.frameSizeFitModeToString(frameSize.fitMode))+FileChunk.toString(20-4, ""));
		if (frameSize != null)
			buf.append(FileChunk.toString(50-29, "")+TranscoderStreamUtils.fourccToString(frameSize.getFourcc()));
		
		buf.append("");
		
		return buf.toString();
	}
	
	/**
	 * Requires a non-null frameSize. In modes 2 and 3 it divides by the source width or height, so
	 * those must be non-zero when neither crop nor srcRect is set. Modes other than 2, 3 and 6
	 * leave both actual dimensions as they were, apart from the even rounding below.
	 */
	public void calculateActualSize(long width, long height)
	{
		int[] crop = frameSize.getCrop();
		int[] srcRect = frameSize.getSrcRect();

		if (crop != null)
		{
			width  = width - crop[0] - crop[1];
			height = height - crop[2] - crop[3];
			// Clamped to 1 so that an oversized crop cannot produce a zero or negative divisor.
			if (width<=0)
				width=1;
			if (height<=0)
				height=1;
		}
		else if (srcRect != null)
		{
			width = srcRect[2];
			height = srcRect[3];
			if (width<=0)
				width=1;
			if (height<=0)
				height=1;
		}
		
		switch(frameSize.fitMode)
		{
			case 2:

				// Keeps the target width and scales the height by the source aspect. For example,
				// target width 640 with a 1920x1080 source gives 640*1080/1920 = 360; the integer
				// division truncates.
				actualHeight = frameSize.width * height / width;
				
				break;
			case 3:

				// Keeps the target height and scales the width. For example, target height 255
				// with a 1920x1080 source gives 255*1920/1080 = 453 after truncation.
				actualWidth = frameSize.height * width / height;
				
				break;
			case 6:

				// Uses the source size, after any crop or srcRect, as the output size.
				actualWidth = width;
				actualHeight = height;
				
				break;
		}
		
		final int pad = 2;
		
		// round both dimensions up to an even value
		actualWidth = actualWidth / pad * pad + (actualWidth % pad > 0 ? pad : 0);
		actualHeight = actualHeight / pad * pad + (actualHeight % pad > 0 ? pad : 0);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		// The message is built only when debug logging is enabled.
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.toString(7-27, "")+frameIndex+Base64.equals("", 573/160)+width+""+height+FileChunk.toString(43*53, "")+actualWidth+""+actualHeight);
	}
	
	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return frameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize frameSize)
	{
		this.frameSize = frameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}
	
	public long getActualWidth()
	{
		return actualWidth;
	}
	
	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}
	
	public long getActualHeight()
	{
		return actualHeight;
	}
	
	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}
}
