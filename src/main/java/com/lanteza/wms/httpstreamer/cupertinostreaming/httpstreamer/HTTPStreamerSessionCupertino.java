/*
 * Keeps the per-session state of a Cupertino HTTP streaming session: a cache of opened VOD indexes
 * keyed by cache key, and the stream position taken from logged chunks. getIndex builds an index
 * in a fixed order: create, init, open, then indexFile, notifying VOD listeners after each step.
 * It caches the index only when every step succeeds, and closes it on failure. shutdown closes all
 * cached indexes, reporting each to the listeners, before the base shutdown runs. logVODChunk
 * treats a chunk whose index does not follow the previous one as a seek.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	/**
	 * Holds the indexes that getIndex opened, so a later request with the same cache key reuses
	 * the open index. closeIndexes empties it.
	 */
	private Map<String,IHTTPStreamerCupertinoIndex> indexCache = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk is never reported as a seek.
	 */
	private long lastChunkIndex = -1L;

	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}
	
	/**
	 * Copies and clears the cache while holding its lock, then closes each index outside the lock.
	 * Each closed index is reported to the VOD listeners only when the application context can be
	 * found.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerCupertinoIndex> indexArray = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexCache)
		{
			indexArray.addAll(indexCache.values());
			indexCache.clear();
		}
		
   		IHTTPStreamerApplicationContext ctx = appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(),true);

   		for(IHTTPStreamerCupertinoIndex index : indexArray)
		{
			index.close();	
			if (ctx != null)
				((HTTPStreamerApplicationContextCupertinoStreamer)ctx).notifyVODListenerOnDestroy(index);
  		}
	}
	
	@Override
	public void shutdown()
	{	
		// closeIndexes runs first and reads appInstance and the adapter to look up the context for
		// the destroy notifications.
		closeIndexes();
		
		super.shutdown();
		
		// Only a validated session logs the disconnect. The logging values are set just for that
		// call and are cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();
	        WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null,null, Base64.equals("", 46 - -27), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String key)
	{
		return indexCache.containsKey(key);
	}
	
	/**
	 * Probes a file by building a throwaway index over the full range (start 0, end -1), then
	 * opening and closing it. The result is true only if none of that throws. No listener is
	 * notified and nothing is cached.
	 */
	public static boolean doesFileExist(IHTTPStreamerApplicationContext ctx,String filePath,String fileContext,String cacheKey)
	{
		boolean doesFileExist = false;
		
		IHTTPStreamerCupertinoIndex index = null;
		IApplicationInstance appInstance = ctx.getAppInstance();
		try
		{
			int fileType = appInstance.getMediaReaderContentType(fileContext);
			// content type 2 is a playlist
			if (fileType == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();

			index.init(ctx, null, filePath, fileContext, cacheKey, 0, -1);
			index.open();
			index.close();
			index = null;
			doesFileExist = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(Base64.equals("", 11 * 3)+e.toString());
		}

		// If open or close threw, index is still non-null here, so it is closed again and any
		// error is ignored.
		try{
			if (index != null)
				index.close();
		}
		catch(Exception e){}
		index = null;
		
		return doesFileExist;
	}
	
	/**
	 * Returns the cached index for cacheKey if there is one; in that case the range arguments are
	 * not used. Otherwise it builds and indexes a new index, and returns null on any failure.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext ctx,IHTTPStreamerSession httpStreamerSession,String filePath,String fileContext,String cacheKey,long rangeStart,long rangeEnd)
	{
		boolean success = false;
		IHTTPStreamerCupertinoIndex index = null;
		
		IApplicationInstance appInstance = ctx.getAppInstance();
		index = indexCache.get(cacheKey);
		if (index != null)
			return index;
		try
		{
			int fileType = appInstance.getMediaReaderContentType(fileContext);
			if (fileType == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();

			((HTTPStreamerApplicationContextCupertinoStreamer)ctx).notifyVODListenerOnCreate(index,ctx, httpStreamerSession, filePath, fileContext, cacheKey);
			
			index.init(ctx, httpStreamerSession, filePath, fileContext, cacheKey, rangeStart, rangeEnd);			
			
			((HTTPStreamerApplicationContextCupertinoStreamer)ctx).notifyVODListenerOnInit(index,ctx, httpStreamerSession, filePath, fileContext, cacheKey);

			index.open();

			((HTTPStreamerApplicationContextCupertinoStreamer)ctx).notifyVODListenerOnOpen(index,ctx, httpStreamerSession, filePath, fileContext, cacheKey);

			index.indexFile(httpStreamerSession);

			// The index is cached only after indexFile succeeds, so a partly built index is never
			// reused. The OnIndex notification follows the put.
			indexCache.put(cacheKey, index);
			
			((HTTPStreamerApplicationContextCupertinoStreamer)ctx).notifyVODListenerOnIndex(index,ctx, httpStreamerSession, filePath, fileContext, cacheKey);

			success = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(FileChunk.toString(-44 - 23, "")+e.toString());
		}
		
		// On failure the half-built index is closed quietly, and null is returned to the caller.
		if (!success)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch(Exception e)
			{
			}
			index = null;			
		}
	
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(49 - -12, ""), "http (cupertino)");		
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized(lock)
		{
			// The position is the end of the chunk, e.g. start 10000 and duration 2000 give 12000.
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized(lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			long chunkStartTC = chunk.getStartTimecode();
			long chunkDuration = chunk.getDuration();
			
			// Chunk indexes 4 then 5 are consecutive. Indexes 4 then 9 count as a seek: the
			// position is first set to the chunk start and a seek is logged, then the position is
			// set to the chunk end as for any chunk.
			if (lastChunkIndex >= 0)
			{
				if (chunkIndex != lastChunkIndex+1)
				{
					setStreamPosition(chunkStartTC);		
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, FileChunk.toString(3 * 51, ""), "seek", 200,stream.getName());
				}
				
			}
			lastChunkIndex = chunkIndex;
			setStreamPosition(chunkStartTC + chunkDuration);		
		}
	}
}
