package com.lanteza.wms.transcoder.model;

/**
 * A video frame exchanged with the native transcoder: width, height and 4 bytes a pixel (blue, green,
 * red, alpha), with where an overlay is placed (x, y and alignment flags).
 */
public class TranscoderNativeVideoFrame
{
	public int width = 0;
	public int height = 0;
	public byte[] bytes = null;
	public int x = 0;
	public int y = 0;
	public int align = 0;

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * True when the frame holds a whole picture of its size.
	 */
	public boolean isComplete()
	{
		// A 640 by 360 frame needs at least 921600 bytes. A longer buffer still counts as
		// complete.
		return width > 0 && height > 0 && bytes != null && bytes.length >= width*height*4;
	}
}
