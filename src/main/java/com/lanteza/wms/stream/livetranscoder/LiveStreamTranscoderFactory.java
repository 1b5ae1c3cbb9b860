package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

/**
 * Makes the transcoder of a definition for a published stream (the definition's class property names
 * another implementation) and starts it on the stream; null when it cannot be made (its licence check
 * refuses, for one).
 */
public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem item)
	{
		// The stream must belong to a stream map with an application instance.
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		ILiveStreamTranscoder liveStreamTranscoder = null;
		try
		{
			// The named class needs a public no-argument constructor. A failed load, construction
			// or cast is caught and gives null.
			String className = item.getProperties().getPropertyStr(LiveStreamTranscoderItem.PROP_CLASSNAME, null);
			if (className == null)
				liveStreamTranscoder = new LiveStreamTranscoder();
			else
				liveStreamTranscoder = (ILiveStreamTranscoder)Class.forName(className).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance["+stream.getName()+"/"+item.getName()+"]: "+e.toString());
			return null;
		}

		// Listeners see the transcoder before init has set its names, instance and properties.
		appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		liveStreamTranscoder.init(stream.getName(), item.getName(), appInstance, item);
		appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		return liveStreamTranscoder;
	}
}
