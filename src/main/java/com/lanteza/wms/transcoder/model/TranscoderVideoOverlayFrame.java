/*
 * Overlay image settings plus the loaded frame. loadImage resolves the path, scales the image to
 * the set size, applies opacity to alpha and swaps in a new native frame, while getVideoFrame
 * returns whatever frame was last loaded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * An image laid over the video: its file (relative paths under the application's content folder),
 * place, size (-1: the image's own), opacity in percent and alignment flags. The image is read once
 * and handed to the native side as a 4 byte a pixel frame.
 */
public class TranscoderVideoOverlayFrame
{
	private int index = 0;
	private boolean enabled = true;
	private String imagePath = null;
	private int opacity = 100;
	private int x = 0;
	private int y = 0;
	private int width = -1;
	private int height = -1;
	private int align = 0;
	private TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	/**
	 * loadedPath and the frame's completeness decide whether loadImage reads the file again.
	 */
	private String loadedPath = null;

	/**
	 * Reads the image into the video frame if it is not read yet.
	 */
	public synchronized void loadImage(IApplicationInstance appInstance)
	{
		if (imagePath == null)
			return;
		File file = new File(imagePath);
		if (!file.isAbsolute() && appInstance != null && appInstance.getStreamStoragePath() != null)
			file = new File(appInstance.getStreamStoragePath(), imagePath);
		String path = file.getAbsolutePath();
		// Only the path is checked, so changes to size, opacity or position after a load take
		// effect only once the path changes or the frame is incomplete.
		if (path.equals(loadedPath) && videoFrame.isComplete())
			return;

		try
		{
			BufferedImage image = ImageIO.read(file);
			// ImageIO.read gives null when no reader fits the file, and the previous frame is
			// kept.
			if (image == null)
				return;
			int w = width > 0 ? width : image.getWidth();
			int h = height > 0 ? height : image.getHeight();
			BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = scaled.createGraphics();
			g.drawImage(image, 0, 0, w, h, null);
			g.dispose();

			// Opacity is clamped to 0–100 and scales each pixel's alpha: alpha 255 at opacity 40
			// becomes 255*40/100 = 102.
			int op = Math.max(0, Math.min(100, opacity));
			byte[] bytes = new byte[w*h*4];
			int[] pixels = scaled.getRGB(0, 0, w, h, null, 0, w);
			for (int i = 0; i < pixels.length; i++)
			{
				int p = pixels[i];
				// The ARGB int is split into the blue, green, red, alpha byte order that the
				// native frame expects.
				bytes[i*4] = (byte)(p & 0xFF);
				bytes[i*4+1] = (byte)((p >> 8) & 0xFF);
				bytes[i*4+2] = (byte)((p >> 16) & 0xFF);
				bytes[i*4+3] = (byte)((((p >>> 24) & 0xFF)*op)/100);
			}

			TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
			frame.width = w;
			frame.height = h;
			frame.bytes = bytes;
			frame.x = x;
			frame.y = y;
			frame.align = align;
			// A fully built frame is swapped in, so a failure part way through leaves the old
			// frame and loadedPath as they were.
			videoFrame = frame;
			loadedPath = path;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).error("TranscoderVideoOverlayFrame.loadImage["+path+"]: "+e.toString());
		}
	}

	public synchronized TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setAlign(int align)
	{
		this.align = align;
	}
}
