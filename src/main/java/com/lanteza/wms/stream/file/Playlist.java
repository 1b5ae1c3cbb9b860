/*
 * A list of PlaylistNode entries shared between threads; each method locks the backing list, so
 * calls don't interleave.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

public class Playlist
{	
	List nodes = null;
	
	public Playlist()
	{
		nodes = new ArrayList();
	}

	public int size()
	{
		synchronized(nodes)
		{
			return nodes.size();
		}
	}

	public PlaylistNode get(int pos)
	{
		synchronized(nodes)
		{
			// Positions at or past the end give null here and are ignored by remove.
			if (pos < nodes.size())
				return (PlaylistNode) nodes.get(pos);
		}
		return null;
	}

	public void remove(int pos)
	{
		synchronized(nodes)
		{
			if (pos < nodes.size())
				nodes.remove(pos);
		}
	}

	public void add(PlaylistNode plnode)
	{
		synchronized(nodes)
		{
			nodes.add(plnode);
		}
	}

	public void clear()
	{
		synchronized(nodes)
		{
			nodes.clear();
		}
	}
}
