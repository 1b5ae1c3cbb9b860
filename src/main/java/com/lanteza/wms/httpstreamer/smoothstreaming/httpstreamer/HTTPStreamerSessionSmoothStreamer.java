/*
 * Represents one smooth-streaming HTTP session. It keeps a map of media indexes keyed by a cache
 * key, and `getIndex` builds each index lazily on its first request. `shutdown` closes and drops
 * every cached index before the base session shuts down, and it logs a disconnect for validated
 * sessions only. The session also stores a live playlist reference through its own getter and
 * setter.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{
	 		
	/**
	 * Cache of opened and indexed media, keyed by the cache key passed to `getIndex`; entries are
	 * added only after an index has been built successfully.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		// Sets connection type 3 and session protocol 0 on construction, so every instance is
		// tagged before use.
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		

		// Session timeout is 50*1000, which evaluates to 50000.
		setSessionTimeout(50*1000);
		
	}
	
	// close and remove all indexes
	private final void closeIndexes()
	{
		// The values are copied and the map is cleared while the lock is held; each `close` then
		// runs after the lock is released.
		List<IHTTPStreamerSmoothStreamerIndex> holds = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexes)
		{
			holds.addAll(indexes.values());
    		indexes.clear();
		}
		
		for(IHTTPStreamerSmoothStreamerIndex indexHolder : holds)
			indexHolder.close();
	}
		
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeIndexes();
		
		super.shutdown();
		
		// The disconnect entry is written only for validated sessions. The session-specific log
		// values are set just for that call and cleared right after it.
		if(isValidated())
		{
		    updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null,null,FileChunk.toString(1315 / 249, ""),"disconnect",200,getSessionId());
		    clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String indexKey)
	{
		// Reads the map without taking its lock.
		return indexes.containsKey(indexKey);
	}

	// Open and index a file, caching it by key; returns null on failure
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext httpAppContext, String fileName, String cacheKey, long bitrate, long startTime)
	{
		// The application instance is needed to decide which index implementation handles the
		// file.
		IApplicationInstance appInstance = httpAppContext.getAppInstance();
		IHTTPStreamerSmoothStreamerIndex fileHolder = null;
		
        // check if we have this in the cache
        fileHolder = indexes.get(cacheKey);
        if (fileHolder == null)
        {
            boolean isFileOpened = false;
            try
            {
                int mediaType = appInstance.getMediaReaderContentType(fileName);
                // Media type 2 selects the playlist index; every other type gets the single-file
                // index.
                if (mediaType == 2)
                	fileHolder = new HTTPStreamerSmoothStreamerIndexPlaylist();
                else 
                	fileHolder = new HTTPStreamerSmoothStreamerIndexFile();
                
                // The holder must be initialised, opened and indexed in this order. It is cached
                // only after all three steps return. For example, if `open` succeeds but
                // `indexFile` throws, nothing is cached and a later call tries again.
                fileHolder.init(httpSession, httpAppContext, fileName, cacheKey, bitrate, startTime);
                fileHolder.open();
                
                fileHolder.indexFile();
                
                indexes.put(cacheKey, fileHolder);
                isFileOpened = true;
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.equals("", 108 - 92) + e.toString());
                e.printStackTrace();
            }

            // On any failure, a partly built holder is closed, any error from that close is
            // ignored, and `null` is returned.
            if (!isFileOpened)
            {
            	try
            	{
            		if(fileHolder != null)
            			fileHolder.close();
            	}
            	catch(Exception e){}
            	
                fileHolder = null;
            }
        }

        return fileHolder;
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
	    // Adds a protocol label of "http (smooth)" on top of the base session's logging values.
	    WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(59 * 13, ""),"http (smooth)");
	}

	public void clearLoggingValues()
	{
	    super.clearLoggingValues();
	}
	
    public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}
	
	
	public void logVODFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList fragmentList)
	{
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList fragmentList)
	{
	}

}
