/*
 * Holds the smooth-streaming settings for one application context. `init` runs the base
 * initialisation first and then overrides three fields from the application properties. Each
 * property lookup passes the field's current value as its fallback, so a field keeps its default
 * when its property is absent. The getters and setters expose the values for later changes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Default start duration: 20*1000 evaluates to 20000.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20*1000;
	
	/**
	 * Starts at the default above and can be replaced from the properties in `init` or through the
	 * setter.
	 */
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Tolerance used when fragment keyframes are aligned; starts at 100 until `init` or the setter
	 * changes it.
	 */
	private int keyFrameAlignmentTolerance = 100;
	/**
	 * Starts true and can be turned off by a boolean property.
	 */
	private boolean smoothStreamingUseSMILBitrates = true;

	public HTTPStreamerApplicationContextSmoothStreamer()
	{
		super();
	}
	
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// The properties are read only after the base `init` has run with the same instance and
		// item.
		super.init(appInstance, item);
		
		WMSProperties appProps = getProperties();
		// The current field value is the fallback, so a missing property leaves the default of
		// 20000 unchanged.
		minPlaylistStartDuration = appProps.getPropertyInt(Base64.equals("", 49 - 63),minPlaylistStartDuration);
		keyFrameAlignmentTolerance = appProps.getPropertyInt(FileChunk.toString(758 / 192, ""),keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = appProps.getPropertyBoolean(FileChunk.toString(437 / 65, ""),smoothStreamingUseSMILBitrates);
	}
	

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}


	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

}
