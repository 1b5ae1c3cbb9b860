/*
 * A live play handler whose real player is chosen through a packetizer definition. init installs a
 * NullLivePlayer before the base init. initLiveStreamRepeating goes from the parent's application
 * instance to the vhost, the packetizer list and the named definition. It loads the definition's
 * repeater player class reflectively, swaps it in only once an instance exists, and then
 * initializes it with the same parent and stream map. Every early return keeps the current player.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// Set before super.init, so player is non-null during and after base initialization, even
		// if no repeater class is ever loaded.
		this.player = new NullLivePlayer();
		super.init(parent, streams);
	}

	@Override
	public void initLiveStreamRepeating(String streamName, String liveStreamPacketizerName)
	{
		super.initLiveStreamRepeating(streamName,liveStreamPacketizerName);
		
		try
		{
			// The application instance is reached through the parent stream. A null parent or
			// stream map ends up in the outer catch as a NullPointerException.
			IApplicationInstance appInstance = this.getParent().getStreams().getAppInstance();
			if (appInstance == null)
				return;
			
			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return;
			
			LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
			if (packetizerList == null)
				return;

			// A missing definition or class name is logged as a warning before returning. A
			// missing application instance, vhost or list returns silently.
			LiveStreamPacketizerItem packetizerDef = packetizerList.getLiveStreamPacketizerDef(liveStreamPacketizerName);
			if (packetizerDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.equals("", 59 + 116)+liveStreamPacketizerName);
				return;
			}
			
			String liveRepeaterPlayerClass = packetizerDef.getLiveRepeaterPlayerClass();
			
			if (liveRepeaterPlayerClass == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.equals("", 895 / 169)+liveRepeaterPlayerClass);
				return;
			}
			
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(FileChunk.toString(-66 - -46, "")+liveRepeaterPlayerClass);

			ILivePlayer player = null;
			try
			{
				Class<?> c = Class.forName(liveRepeaterPlayerClass);
				if (c == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.equals("", 9 * 59)+liveRepeaterPlayerClass);
					return;
				}
				// A class that cannot be found, cannot be instantiated or is not an ILivePlayer
				// throws here. The inner catch logs it, player stays null, and the check below
				// returns.
				player = (ILivePlayer) c.newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.toString(9 * 61, "")+e.toString());
			}
			if (player == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.equals("", 13 * 31)+liveRepeaterPlayerClass);
				return;
			}
			
			this.player = player;
			
			// The new player is assigned before its init runs. If init throws, the outer catch
			// logs it, but the new player remains in place.
			player.init(parent, streams);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.equals("", 77 + 81)+e.toString());
		}

	}

}
