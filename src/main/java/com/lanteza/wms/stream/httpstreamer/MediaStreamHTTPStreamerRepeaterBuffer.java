/*
 * A live stream whose receiver is chosen through a packetizer definition. init installs a
 * NullLiveReceiver before the base init. initLiveStreamRepeating then walks from the application
 * instance to the vhost, the packetizer list and the named definition. It loads the definition's
 * repeater receiver class reflectively and replaces the placeholder only once an instance exists.
 * Every early return leaves the current receiver in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	@Override
	public void init(MediaStreamMap streams, int uniqueId, WMSProperties props)
	{
		// Set before super.init, so the field already holds a non-null receiver while the base
		// class initializes, even if no repeater class is ever loaded.
		this.liveReceiver = new NullLiveReceiver();
		super.init(streams, uniqueId, props);
	}
	
	@Override
	public void initLiveStreamRepeating(String streamName, String liveStreamPacketizerName)
	{
		// The base setup runs first, so it takes effect even when the receiver lookup below gives
		// up.
		super.initLiveStreamRepeating(streamName, liveStreamPacketizerName);
		
		try
		{
			IApplicationInstance appInstance = getStreams().getAppInstance();
			// A missing application instance, vhost or packetizer list returns without logging.
			// Only a missing definition, a missing class name or a failed instantiation is logged.
			if (appInstance == null)
				return;
			
			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return;

			LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
			if (packetizerList == null)
				return;
			
			LiveStreamPacketizerItem packetizerDef = packetizerList.getLiveStreamPacketizerDef(liveStreamPacketizerName);
			if (packetizerDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.equals("", 449 / 71)+liveStreamPacketizerName);
				return;
			}
			
			String liveRepeaterReceiverClass = packetizerDef.getLiveRepeaterReceiverClass();
			
			if (liveRepeaterReceiverClass == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.equals("", 452 / 66)+liveRepeaterReceiverClass);
				return;
			}
			
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.equals("", 39 - 59)+liveRepeaterReceiverClass);

			ILiveReceiver liveReceiver = null;
			try
			{
				Class<?> c = Class.forName(liveRepeaterReceiverClass);
				if (c == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.equals("", 74 + 94)+liveRepeaterReceiverClass);
					return;
				}
				// If the class cannot be found, cannot be instantiated or is not an ILiveReceiver,
				// an exception is thrown here. The catch logs it and liveReceiver stays null, so
				// the check below returns.
				liveReceiver = (ILiveReceiver) c.newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.equals("", 57 + 45)+e.toString());
			}
			if (liveReceiver == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.equals("", 609 / 141)+liveRepeaterReceiverClass);
				return;
			}
			
			// The field is assigned before init runs. If liveReceiver.init throws, the outer catch
			// logs it, but the new receiver stays installed.
			this.liveReceiver = liveReceiver;
			
			liveReceiver.init(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.equals("", -46 - -50)+e.toString());
		}
	}

}
