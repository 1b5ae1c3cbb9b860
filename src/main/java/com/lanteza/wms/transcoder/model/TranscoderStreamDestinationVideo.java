/*
 * Holds the video encode settings for one destination: codec and output-size fields, key-frame
 * interval limits, pixel format, optional crop and source rectangles, and extra encoder
 * parameters. It also acts as a hand-off queue between threads. Overlay frames and frame-grab
 * requests are added from one side, and getAndClearPendingOverlays and
 * getAndClearPendingFrameGrabs each drain them in one step. These queues are guarded by this
 * class's own lock, separate from the destination lock the base class uses for the log-stop flag.
 * The pixel format is derived from the codec when init runs, so a codec set later leaves fourcc
 * unchanged.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	private int frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	/**
	 * Zero means unset for these six size fields.
	 */
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = FileChunk.toString(830 / 228, "");
	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * Key-frame interval defaults: maximum and current interval 90, minimum 8, with following the
	 * source enabled.
	 */
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * Overwritten by encoderToFourcc in init; to choose another format, call setFourcc after init.
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int skipFrameCount = 0;
	/**
	 * crop and srcRect stay null until set, and null means the feature is not in use.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	/**
	 * Pending overlay updates keyed by overlay id; a null value records a clear request.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Separate from the base class's private lock; guards only overlays and frameGrabs.
	 */
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	/**
	 * Returns the live map, which has no locking, unlike the overlay and frame-grab queues.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationVideo(TranscoderStreamDestination _destination)
	{
		this.destination = _destination;
	}

	/**
	 * The result depends on codec alone: 8 gives FOURCC_I420, and any other value, including
	 * pass-through -1, gives FOURCC_YV12.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		int fourcc = TranscoderStream.FOURCC_YV12;
		switch (codec)
		{
			case 8:
				fourcc = TranscoderStream.FOURCC_I420;
				break;
		}

		return fourcc;
	}

	public void init(TranscoderStreamDestination _destination)
	{
		super.init(_destination);

		logEncodingParameters = _destination.getProperties().getPropertyBoolean(FileChunk.toString(34 - -5, ""), logEncodingParameters);

		// Computed from the codec current at init; a later setCodec does not update it.
		this.fourcc = TranscoderStreamDestinationVideo.encoderToFourcc(codec, implementation);
	}

	public String toString()
	{
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(FileChunk.toString(24 - -53, ""));
		sbBuffer.append(Base64.equals("", 72 + 126) + (codec==TranscoderStream.TRANSCODING_PASSTHROUGH?FileChunk.toString(-1 - -61, ""):FLVUtils.videoCodecToString(codec)) + FileChunk.toString(15 * 63, ""));
		sbBuffer.append(FileChunk.toString(31 * 17, "") + implementation + FileChunk.toString(46 - 11, ""));
		sbBuffer.append(FileChunk.toString(755 / 160, "") + TranscoderStreamUtils.fourccToString(fourcc) + Base64.equals("", -54 - 32));
		sbBuffer.append(FileChunk.toString(85 - 6, "") + bitrate + FileChunk.toString(33 * 17, ""));
		sbBuffer.append(Base64.equals("", 115 - 39) + profile + Base64.equals("", 1001 / 204));
		sbBuffer.append(Base64.equals("", 43 * 57) + keyFrameIntervalFollowSource + FileChunk.toString(26 + 39, ""));
		sbBuffer.append(Base64.equals("", 49 * 27) + keyFrameIntervalMaxInterval + FileChunk.toString(-61 - 18, ""));
		sbBuffer.append(Base64.equals("", 1571 / 243) + keyFrameIntervalMinInterval + FileChunk.toString(7 * 13, ""));
		sbBuffer.append(FileChunk.toString(39 * 45, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + Base64.equals("", 11 * 19));
		sbBuffer.append(Base64.equals("", 8 - -46) + frameSizeWidth + "" + frameSizeHeight + FileChunk.toString(126 + 89, ""));
		sbBuffer.append(Base64.equals("", 29 * 27) + displayWidth + "" + displayHeight + Base64.equals("", 47 * 53));
		sbBuffer.append(Base64.equals("", 40 - -4) + frameWidth + "" + frameHeight + "");
		// Reads indices 0 to 3, so a crop or srcRect array shorter than four entries throws
		// ArrayIndexOutOfBoundsException here.
		if(crop != null)
			sbBuffer.append(Base64.equals("", 808 / 134) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if(srcRect != null)
			sbBuffer.append(Base64.equals("", 74 + 10) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		sbBuffer.append("");
		return sbBuffer.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int fitModel)
	{
		this.frameSizeFitMode = fitModel;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		return crop != null;
	}
	
	public int[] getCrop()
	{
		return crop;
	}

	/**
	 * Stores the array by reference, so later edits by the caller change this destination's crop.
	 */
	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}
	
	public boolean isSrcRect()
	{
		return srcRect != null;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/**
	 * A later add or clear for the same id replaces the pending entry, so only the latest update
	 * for each id is handed out.
	 */
	public void addOverlay(int id, TranscoderVideoOverlayFrame srcframe)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(id), srcframe);
		}
	}

	/**
	 * Stores a null frame instead of removing the id, so the clear is queued, makes
	 * isOverlayAvailable true, and reaches the consumer as an entry with a null value.
	 */
	public void clearOverlay(int id)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(id), null);
		}
	}

	/**
	 * The answer may be stale once the lock is released; a following drain can return more or
	 * fewer entries.
	 */
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return overlays.size() > 0;
		}
	}

	/**
	 * Copies and clears inside one lock, so no overlay added between the two steps is lost; the
	 * caller owns the returned map.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> mapOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			mapOverlays.putAll(overlays);
			overlays.clear();
		}
		return mapOverlays;
	}

	/**
	 * Requests queue in arrival order and are not merged, so two calls with the same listener
	 * produce two holders.
	 */
	public void grabFrame(ITranscoderFrameGrabResult listener)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(listener));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult listener, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(listener, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}
	}
	
	/**
	 * Drains the queue the same way the overlay drain does, returning requests in the order they
	 * were added.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> frameGrabList = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			frameGrabList.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return frameGrabList;
	}
}
