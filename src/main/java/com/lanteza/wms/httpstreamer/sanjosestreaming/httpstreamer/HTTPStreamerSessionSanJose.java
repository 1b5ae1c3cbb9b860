/*
 * One client's HTTP streaming session. It caches an index per urlId, logs the served playback
 * position, and remembers which URLs have already had their first ABST request. getIndex and
 * getIndexLive build an index on the first request (init, open, then indexFile) and reuse it
 * afterwards. shutdown closes every cached index. logLiveChunk and logVODChunk advance the logged
 * stream position as chunks are served, and the VOD variant detects seeks from gaps in the chunk
 * index. isFirstABSTRequest reports true for a urlId until addFirstABSTRequest records it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{
	/**
	 * Keyed by urlId. An entry is added only after its index has been opened and indexed without
	 * error.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	
	// The last chunk index read
	private long lastVODChunkIndex = -1;
	
	// Remembers the first ABST request for each URL
	private Set<String> firstABSTRequestUrls = new HashSet<String>(); 

	public HTTPStreamerSessionSanJose()
	{
		super.connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}

	/**
	 * The map is copied and cleared under its lock, and the indexes are closed only after the lock
	 * is released. A lookup made during the close therefore finds nothing and builds a fresh
	 * index.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> indexesToClose = new ArrayList<IHTTPStreamerSanJoseIndex>();

		synchronized(indexes)
		{
			indexesToClose.addAll(indexes.values());
			indexes.clear();
		}

		for(IHTTPStreamerSanJoseIndex index : indexesToClose)
		{
			index.close();
		}
	}
	
	/**
	 * Indexes are closed before the base shutdown runs. The disconnect, with status 200, is logged
	 * only for validated sessions, with the global log values filled before the log line and
	 * cleared after it.
	 */
	@Override
	public void shutdown()
	{
		// Close all indexes
		closeAllIndexes();
		
		// Clean up our internal structures
		super.shutdown();
		
		// If we have valid session, log the disconnect
		if (isValidated())
		{
			updateLoggingValues();

			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.equals("", 43 * 3), "disconnect", 200, getSessionId());
			
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String urlId)
	{
		return indexes.containsKey(urlId);
	}
	
	/**
	 * Builds a live index with playStart 0 and playDuration -1. If any step throws, the partly
	 * built index is closed, errors from that close are ignored, and null is returned, so callers
	 * must handle null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String httpRequest, String streamingURL, String urlId)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		boolean isIndexValid = false;

		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appContext, httpSession, httpRequest, streamingURL, urlId, 0, -1);
			index.open();
			index.indexFile(httpSession); 
			isIndexValid = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.toString(77 + 38, "") + e.toString());
		}
		
		if (!isIndexValid)
		{
			try
			{
				if (index!=null)
					index.close();
			}
			catch(Exception e) {}
			
			index = null;
		}
		
		return index;
	}

	/**
	 * A failed creation is not cached, so the next request for the same urlId tries again.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String httpRequest, String streamingURL, String urlId)
	{
		IHTTPStreamerSanJoseIndex index = null;

		index = indexes.get(urlId);
		if (index == null)
		{
			index = createIndexLive(appContext, httpSession, httpRequest, streamingURL, urlId);
			if (index != null)
				indexes.put(urlId, index);
		} 
		
		return index;
	}
	
	/**
	 * playStart and playDuration matter only when a new index is built. An index already cached
	 * under urlId is returned as it is, even if the requested window differs. On failure the
	 * partly built index is closed and null is returned, and nothing is cached.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String httpRequest, String streamingURL, String urlId, long playStart, long playDuration)
	{
		IHTTPStreamerSanJoseIndex index = null;

		// Look for an existing index
		appContext.getAppInstance();
		index = indexes.get(urlId);
		if (index == null)
		{
			boolean isIndexValid = false;

			try
			{
				index = new HTTPStreamerSanJoseIndex();
				index.init(appContext, httpSession, httpRequest, streamingURL, urlId, playStart, playDuration);
				index.open();
				index.indexFile(httpSession); 
				indexes.put(urlId, index);
				isIndexValid = true;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.equals("", 1103 / 161) + e.toString());
			}
			
			if (!isIndexValid)
			{
				try
				{
					if (index!=null)
						index.close();
				}
				catch(Exception e) {}
				
				index = null;
			}
		}
		
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 7 * 57), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	// If the live chunks are skipped, then the logging needs to skip forward 
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		// The position becomes the chunk's end time, for example start 30000 plus duration 10000
		// gives 40000. It is set from the chunk alone, regardless of which chunk came before.
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkDuration = chunk.getDuration();
				long newPos = chunk.getStartTimecode()+chunkDuration;
				setStreamPosition(newPos);
			}
		}
	}

	/**
	 * For example, if the last index was 4 and this chunk is 5, the position simply moves to this
	 * chunk's end. If this chunk is 9 (or 3), the position is first set to the chunk start and a
	 * seek is logged. The first chunk never counts as a seek, because lastVODChunkIndex starts at
	 * -1.
	 */
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long currentChunkIndex = chunk.getChunkIndex();
				long newPos = chunk.getStartTimecode();
				long chunkDuration = chunk.getDuration();
				
				// Handle a seek if this isn't the first chunk read and there was a gap between the last chunk and this one 
				if (lastVODChunkIndex >= 0 && currentChunkIndex != lastVODChunkIndex+1)
				{
					setStreamPosition(newPos);
		            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals("", -34 - -3), "seek", 200, stream.getName());
				}
				lastVODChunkIndex = currentChunkIndex;
				
				setStreamPosition(newPos+chunkDuration);
			}
		}
	}
	
	/**
	 * Returns true until addFirstABSTRequest has been called for the same urlId; the check and the
	 * add are separate calls.
	 */
	public boolean isFirstABSTRequest(String urlId)
	{
		boolean res = false;
		synchronized(firstABSTRequestUrls)
		{
			res = !firstABSTRequestUrls.contains(urlId);
		}
		return res;
	}
	
	public void addFirstABSTRequest(String urlId)
	{
		synchronized(firstABSTRequestUrls)
		{
			firstABSTRequestUrls.add(urlId);
		}
	}
}
