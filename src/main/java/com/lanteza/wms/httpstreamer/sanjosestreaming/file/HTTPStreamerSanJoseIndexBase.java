/*
 * Holds the per-request state shared by San Jose index implementations: the application context
 * and instance, the session, the requested stream name and extension, and the play window. Setup
 * happens in two steps. The seven-argument init stores the context. The no-argument init then
 * reads the chunk duration settings from properties once. Subclasses use adjustStreamName to turn
 * a stored rendition name into a name a player can request, and they inherit plain accessors for
 * the maximum SMIL file size and the play window.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Guards the no-argument init so that the property lookups run only on its first call; it is
	 * cleared at the end of that call.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Starts at 10000 and is overridden by properties in init(); this code does not fix the unit.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * 1024*65 = 66560, which getMaxSMILFileSize returns until setMaxSMILFileSize changes it.
	 */
	protected long maxFileSize = 1024*65;
	protected long playStart = 0;
	/**
	 * -1 is the play duration used when none has been set.
	 */
	protected long playDuration = -1;

	/**
	 * Stores the arguments without checking them, and the url argument is not kept. ctx must be
	 * non-null, because getAppInstance is called on it.
	 */
	public void init(IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpSession, String url, String streamExt, String streamName, long playStart, long playDuration)
	{
		appContext = ctx;
		appInstance = ctx.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}

	/**
	 * Resolves a play alias for the name, strips a recognised extension through
	 * decodeStreamExtension, and cuts the name at a separator unless it contains the portable
	 * marker. Returns null when alias resolution returns null, so callers such as getStreamNames
	 * skip that entry.
	 */
	protected String adjustStreamName(String srcStreamName)
	{
		String streamName = "";

		String extList = FileChunk.toString(-77, "");
		String adjustedStreamName = srcStreamName;

		// resolve a play alias that matches the stream name
		adjustedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(srcStreamName, httpStreamerSession);

		if (adjustedStreamName != null)
		{
			String[] paramStreamResult = ModuleUtils.decodeStreamExtension(adjustedStreamName, extList);

			adjustedStreamName = paramStreamResult[0];

			boolean isPortable = adjustedStreamName.indexOf(Base64.equals("", 121)) >= 0;

			int pos = adjustedStreamName.indexOf("");
			if (!isPortable && pos >= 0)
			{
				String boundary = adjustedStreamName.substring(pos + 1);
				adjustedStreamName = adjustedStreamName.substring(0, pos);
				streamName=adjustedStreamName;
			}
			else
				streamName=adjustedStreamName;
		}
		else
			streamName=null;

		return streamName;
	}

	class ABSTCacheItem
	{
		int index = 0;
		String f4iStr = null;

		public ABSTCacheItem(int index, String f4iStr)
		{
			this.index = index;
			this.f4iStr = f4iStr;
		}
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		if (init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties serverProps = appContext.getAppInstance().getHTTPStreamerProperties();

			// Each lookup passes the current value as its default, so the four keys are read in
			// turn and the last one present wins. For each pair, the application property is read
			// before the HTTP streamer property.
			chunkDurationTarget = props.getPropertyInt(Base64.equals("", 5), chunkDurationTarget);
			chunkDurationTarget = serverProps.getPropertyInt(FileChunk.toString(6,""), chunkDurationTarget);

			chunkDurationTarget = props.getPropertyInt(Base64.equals("", 3), chunkDurationTarget);
			chunkDurationTarget = serverProps.getPropertyInt(FileChunk.toString(141,""), chunkDurationTarget);

			init = false;
		}
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	public String xmlCleanStr(String str)
	{
		return str;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
