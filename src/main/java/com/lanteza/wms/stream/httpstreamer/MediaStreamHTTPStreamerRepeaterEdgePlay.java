/*
 * A live play handler that registers itself with the application's caster stream map. init takes
 * the caster type from the parent's properties, falling back to the field default, then fetches
 * the stream map and the matching caster definition. startPlay and switchPlay register before
 * delegating to the base, while close delegates first and unregisters afterwards. Registering and
 * unregistering happen only when the parent reports isMediaCasterPlay.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends  MediaStreamLivePlay
{
	protected String mediaCasterType = Base64.equals("", 31 - 12);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
		
		// The parent's properties replace the default type only when a property set exists. A
		// missing key keeps the current value.
		WMSProperties paramProps = getParent().getProperties();
		if (paramProps != null)
			mediaCasterType = paramProps.getPropertyStr(FileChunk.toString(-39 - -65, ""), mediaCasterType);

		IApplicationInstance appInstance = streams.getAppInstance();
		// appInstance and its vhost are used without checks, so a stream map that lacks either one
		// throws a NullPointerException from init.
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// A missing definition is only logged. mediaCasterDef stays null and is still passed to
		// registerPlayer and unregisterPlayer.
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.equals("", 1101 / 251)+mediaCasterType);		
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.toString(-7 - 52, ""));

		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.equals("", 13 * 11));

		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.equals("", 5 * 47));

		// The base close runs before unregistering, which reverses the register-then-delegate
		// order of startPlay and switchPlay.
		super.close();

		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

}
