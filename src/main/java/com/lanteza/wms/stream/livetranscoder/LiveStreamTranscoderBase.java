package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

/**
 * What every live stream transcoder keeps: the source stream's name, the transcoder's name, the
 * application instance and its definition, and its properties (the application's transcoder properties
 * overlaid with the definition's).
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * getProperties returns this same object, so changes made through it are seen by the
	 * transcoder.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;
		// Order matters: the definition's properties go in last and override the application's of
		// the same name. A second init adds to what the first left, and keys missing the second
		// time remain.
		if (appInstance != null && appInstance.getTranscoderProperties() != null)
			properties.putAll(appInstance.getTranscoderProperties());
		if (liveStreamTranscoderItem != null)
			properties.putAll(liveStreamTranscoderItem.getProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
