/*
 * Plays stored media files for a stream by queueing PlaylistNode entries in a Playlist and
 * forwarding playback calls to a PlaylistPlayer built over that same list. init must run first;
 * before it runs, and after shutdown clears both references, the forwarding methods do nothing and
 * setName returns at once. setName checks that the name stays inside the application instance's
 * storage folder, builds a file URL for it and queues it, starting the player when the list was
 * empty.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	private boolean throttled = true;
	
	public MediaStreamFilePlay()
	{
		
	}
	
	public Playlist getPlaylist()
	{
		return playlist;
	}
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap smap)
	{
		super.init(stream, smap);
		playlist = new Playlist();
		playlistPlayer = new PlaylistPlayer(playlist, stream);
	}
	
	public void switchName(String name, String alternateName, String streamExt, String queryStr, double start, double len, int reset)
	{
		if (!(playlistPlayer == null))
		{
			playlistPlayer.switchName(name, alternateName, streamExt, queryStr, start, len, reset);
		}
	}
	public void stopName(String name, String alternateName, String streamExt, String queryStr, double start, double len, int reset)

	{
	}
	
	public void setName(String name, String alternateName, String streamExt, String queryStr, double start, double len, int reset)
	{
		if (playlist == null) return;
		
		try
		{
			// Reset codes 1 and 3 stop the player and empty the list, so this node becomes the
			// only entry; other codes append it behind the nodes already queued.
			if (reset == 1 || reset == 3)
			{
				reset(true);
				playlist.clear();
			}
			
			PlaylistNode node = new PlaylistNode();
			node.setName(name);
			node.setPlayStart(start);
			node.setPlayLen(len);
			node.setPlayReset(reset);
			node.setStreamExt(streamExt);
			node.setQueryStr(queryStr);
			
			String storagePath = super.parent.getStreams().getAppInstance().getStreamStoragePath();
			if (!isInStorageFolder(storagePath, name + "." + node.getStreamExt()))
				throw new FileNotFoundException(name);
			String sURL = URLUtils.pathToFileURL(storagePath) + "/" + name + "." + node.getStreamExt();
			URL url = null;
			
			url = new URL(sURL);
			
			node.setURL(url);

			// playStart runs while the list is still empty, before the first node is added; later
			// calls only append.
			if (playlist.size() == 0)
				playlistPlayer.playStart();
						
			playlist.add(node);
			
		}
		catch(Exception e)
		{
			// Any failure, including the missing-file and malformed-URL cases, is logged here and
			// the node is not queued; nothing reaches the caller.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(Base64.equals("zo\u007fBlcj*1",59*11)+e.toString());
		}
		
		
	}
	
	private static boolean isInStorageFolder(String storagePath, String fileName)
	{
		// A null storage path becomes the empty path, which resolves to the working directory.
		Path base = Paths.get(storagePath == null ? "" : storagePath).toAbsolutePath().normalize();
		Path target = base.resolve(fileName).normalize();
		// Example: base /media with "../etc/x.flv" normalizes to /etc/x.flv, which is not under
		// /media, so the result is false; "sub/a.flv" gives /media/sub/a.flv and true.
		return target.startsWith(base);
	}
	
	public void seek(int ms)
	{
		if (playlistPlayer != null)
			playlistPlayer.seek(ms);
	}
	
	public void pause(int playstate, long tc)
	{
		if (playlistPlayer != null)
			playlistPlayer.pause(playstate, tc);
	}
	
	public void pauseRaw(int playstate, long tc)
	{
		if (playlistPlayer != null)
			playlistPlayer.pauseRaw(playstate, tc);
	}
		
	public int play(OutputStream outstream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		// Returns 0 and writes nothing when the parent stream is closed or no player exists.
		if (!(parent.isOpen()))
			return 0;
		
		int result = 0;
		if (playlistPlayer != null)
			result = playlistPlayer.play(parent, outstream, audioObj, videoObj, dataObj, totals);
		return result;
	}

	public boolean play()
	{
		if (!(parent.isOpen()))
			return false;
		
		boolean result = false;
		// Reports only that the stream is open and a player exists; it starts nothing.
		if (playlistPlayer != null)
			result = true;
			
		return result;
	}
	
	@Override
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(bufferTime);
	}
	
	public void resetNoLookup()
	{
		reset(true);
	}
	
	public void reset(boolean stop)
	{
		if (playlistPlayer != null)
			playlistPlayer.reset(stop);
	}
	
	public void shutdown()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		
		playlistPlayer = null;
		// The list is emptied before its reference is dropped, so anyone still holding it from
		// getPlaylist sees no nodes.
		if (playlist != null)
			playlist.clear();
		playlist = null;
	}
	
	public void close()
	{
	}
	
	public void interruptPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}
	
	public void startPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.startPlay();
	}
	
	public void switchPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();
	}
	
	public boolean isThrottled()
	{
		return throttled;
	}
	
	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}
	
	public double length()
	{
		double len = 0;
		if (playlistPlayer != null)
			len = playlistPlayer.length();
		return len;
	}
	
	public long size()
	{
		long size = 0;
		if (playlistPlayer != null)
			size = playlistPlayer.size();
		return size;
	}
}
