/*
 * Live-play handler that reads its caster type from the parent stream's properties, looks up the
 * matching caster definition on the virtual host, and registers itself in the application
 * instance's caster stream map while playing. When the parent reports caster play, registration
 * runs before the base start or switch, and removal runs after the base close. Playback does not
 * read the parent stream directly; it reads the stream whose caster id string is built from the
 * parent's name, packetizer and repeater.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

/*
 * Player that is used when playing media casting
 */
public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, kept when the parent has no properties or the property is absent.
	 */
	protected String mediaCasterType = Base64.equals("", 1016 / 182);

	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		WMSProperties props = getParent().getProperties();
		
		if (props != null)
		{
			mediaCasterType = props.getPropertyStr(Base64.equals("", 79 + 62), mediaCasterType);
		}
		
		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// A failed lookup is only logged, so mediaCasterDef stays null and that null is what later
		// register and unregister calls pass on.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
			
		if(mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.equals("", 116 - 90) + mediaCasterType);
		}
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.equals("", 23 * 5));

		if(parent.isMediaCasterPlay())
		{
			// Registration comes before super.startPlay, so the player is already in the caster
			// map when the base start runs.
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.toString(349 / 52, ""));

		if(parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		
		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.toString(29 * 27, ""));

		// Removal happens after the base close and is guarded by the same parent check used when
		// registering.
		super.close();
		
		if(parent.isMediaCasterPlay())
		{
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		}
	}

	/**
	 * The caster stream is looked up by id string on every call; when no stream with that id
	 * exists, this returns 0 and outStream is not touched here.
	 */
	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		IMediaStream mediaStream = getParent();

		String name = MediaCasterItem.getIdString(mediaStream.getName(), mediaStream.getLiveStreamPacketizer(), mediaStream.getLiveStreamRepeater());

		
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(name);
		if(mediaCasterStream == null)
			return 0;
		
		return super.play(mediaCasterStream, outStream, audioObj, videoObj, dataObj, totals);
	}
	
	/**
	 * Uses the same id-string lookup as the other overload; returns false when the caster stream
	 * is missing, otherwise the base play result for that stream.
	 */
	public boolean play()
	{
		IMediaStream mediaStream = getParent();

		String name = MediaCasterItem.getIdString(mediaStream.getName(), mediaStream.getLiveStreamPacketizer(), mediaStream.getLiveStreamRepeater());

		IMediaStream mediaCasterStream = getParent().getStreams().getStream(name);
		if(mediaCasterStream == null)
			return false;
	
		return super.play(mediaCasterStream);

	}		
}
