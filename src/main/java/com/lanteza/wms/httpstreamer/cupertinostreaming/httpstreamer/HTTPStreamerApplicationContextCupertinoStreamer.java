/*
 * Holds the HTTP streaming settings of one application context and relays VOD events to registered
 * listeners. init runs the base setup, then replaces each setting from the context properties,
 * with the field's current value as the fallback, and derives calculatePlaylistBitrates from the
 * two use-calculated flags. Listeners live in a set guarded by its own lock. Every notify method
 * takes a snapshot of that set and calls each listener outside the lock, logging any exception so
 * that one failing listener does not stop the rest.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true; 
	private boolean relativePlaylistPlaylists = true;
	/**
	 * These initial values are used whenever the matching property is absent, because init passes
	 * each field as the default of its property read.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	private int bitrateAdjustmentFactor = 110;
	/**
	 * Stays null unless a property or the setter gives a value.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = FileChunk.toString(59 * 3, "");
	
	/**
	 * Being a set, the same listener added twice is kept once, and the order of notification is
	 * not defined. Every access holds the lock on this set.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem config)
	{
		super.init(appInstance, config);
		WMSProperties props = getProperties();
		
		// Each read passes the field's current value as the default, so a missing property leaves
		// the value from the field initializer, or from an earlier setter call, unchanged.
		defaultVideoBitrate = props.getPropertyInt(Base64.equals("", 16 - 13), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(Base64.equals("", 235 / 71), maxCalulatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(FileChunk.toString(119 + 119, ""), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(FileChunk.toString(17 * 11, ""), maxCalulatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(Base64.equals("", 17 * 51), bitrateAdjustmentFactor);
		
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(FileChunk.toString(705 / 125, ""), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.equals("", 233 / 60), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.equals("", 109 - 103), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.equals("", 65 + 99), relativePlaylistPlaylists);
		calculateCodecs = props.getPropertyBoolean(Base64.equals("", 35 * 47), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(Base64.equals("", 2 - -52), calculateResolution);
		playlistHostDomain = props.getPropertyStr(Base64.equals("", -26 + 39), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(FileChunk.toString(121 + 24, ""), playlistHostProtocol);
		
		// This is the only place the value is derived. It is true when either calculated bitrate
		// is in use: video false and audio true gives true. Later calls to the two use-calculated
		// setters do not update it.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	}
	
	/**
	 * A listener that is already registered is not added a second time.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(listener);
		}
	}

	/**
	 * Returns true only when the listener was registered before this call.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(listener);
		}
	}
	
	/**
	 * The listeners are copied under the lock so that callers can loop without holding it. A
	 * listener may then add or remove listeners during its callback without disturbing the loop in
	 * progress. Returns null rather than an empty list when none are registered, which each notify
	 * method checks.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = null;
		synchronized (vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				copy = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return copy;
	}
	
	/**
	 * Passes the VOD index, the context, the session and the request strings unchanged to every
	 * listener in the snapshot.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex vod, IHTTPStreamerApplicationContext appCntx, IHTTPStreamerSession cupertinoSession, String mode, String httpVars, String urlPassThru)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : copy)
			{
				// Each call is guarded on its own, so an exception from one listener is logged
				// with its text and the loop moves on to the next listener.
				try
				{
					listener.onCreate(vod, appCntx, cupertinoSession, mode, httpVars, urlPassThru);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.equals("", 59 * 19) + e.toString());
				}
			}
		}
	}

	/**
	 * Same pattern as notifyVODListenerOnCreate, calling onInit with the same arguments.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex vod, IHTTPStreamerApplicationContext appCntx, IHTTPStreamerSession cupertinoSession, String mode, String httpVars, String urlPassThru)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : copy)
			{
				try
				{
					listener.onInit(vod, appCntx, cupertinoSession, mode, httpVars, urlPassThru);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.equals("", 20 - 26) + e.toString());
				}
			}
		}
	}

	/**
	 * Same pattern as notifyVODListenerOnCreate, calling onOpen.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex vod, IHTTPStreamerApplicationContext appCntx, IHTTPStreamerSession cupertinoSession, String mode, String httpVars, String urlPassThru)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : copy)
			{
				try
				{
					listener.onOpen(vod, appCntx, cupertinoSession, mode, httpVars, urlPassThru);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.toString(63 * 63, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Same pattern as notifyVODListenerOnCreate, calling onIndex.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex vod, IHTTPStreamerApplicationContext appCntx, IHTTPStreamerSession cupertinoSession, String mode, String httpVars, String urlPassThru)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : copy)
			{
				try
				{
					listener.onIndex(vod, appCntx, cupertinoSession, mode, httpVars, urlPassThru);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.equals("", -39 - 57) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Carries the chunk item, the output chunk and the modifyTS flag instead of session details.
	 * Listener failures are caught per listener as in the other notify methods.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex vod, IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk outStream, boolean modifyTS)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : copy)
			{
				try
				{
					listener.onFillChunkStart(vod, chunkItem, outStream, modifyTS);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.equals("", 839 / 136) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Same arguments as notifyVODListenerOnFillChunkStart, calling onFillChunkEnd instead.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex vod, IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk outStream, boolean modifyTS)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : copy)
			{
				try
				{
					listener.onFillChunkEnd(vod, chunkItem, outStream, modifyTS);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.equals("", 241 / 69) + e.toString());
				}
			}
		}
	}
	

	/**
	 * Also passes the data packet and its ID3 frames along with the chunk details.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex vod, IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk outStream, boolean modifyTS, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : copy)
			{
				try
				{
					// Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2
					// get this callback. The other listeners in the snapshot are skipped without
					// any log entry.
					if (listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
						((IHTTPStreamerCupertinoVODActionNotify2)listener).onFillChunkDataPacket(vod, chunkItem, outStream, modifyTS, dataPacket, id3Frames);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.toString(23 * 31, "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Sends only the index, so listeners get no session or request details for this event.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex vod)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> copy = snapshotVODActionListeners();
		if (copy != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify listener : copy)
			{
				try
				{
					listener.onDestroy(vod);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.equals("", 1141 / 231) + e.toString());
				}
			}
		}
	}
	
	/**
	 * The setters below change only their field; nothing is read from the properties again after
	 * init.
	 */
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}
	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}
	
	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}
	
	/**
	 * Returns the value derived in init unless setCalculatePlaylistBitrates has replaced it since.
	 */
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Sets the value directly, without checking it against the two use-calculated flags.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	/**
	 * The value is stored and returned exactly as read from the properties; this class does not
	 * apply it to any bitrate.
	 */
	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	/**
	 * Null when no domain was configured through the property or the setter.
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}
	
	/**
	 * Starts from the field initializer, which init may replace with the property value.
	 */
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}
}
