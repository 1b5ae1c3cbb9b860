/*
 * Holds the fields read from a track header box, which are filled in one setter at a time. Only
 * the track id and the track size can be read back; toString prints every field.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * A track header (tkhd) box.
 */
public class QTAtomtkhd extends QTAtom
{
	/**
	 * Every field starts at 0 and keeps it until its setter is called, so a 0 can mean either that
	 * the field was never set or that zero was stored.
	 */
	private int flags = 0;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long trackId = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;

	public QTAtomtkhd(QTAtom atom)
	{
		super(atom);
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	/**
	 * This is the only place the flags, times, duration, layer, group and volume show up, since
	 * they have no getters.
	 */
	public String toString()
	{
		return "{QTAtomtkhd: trackId: "+trackId+", flags: "+flags+", created: "+creationTime+", modified: "+modificationTime+", duration: "+duration+", layer: "+layer+", group: "+alternateGroup+", volume: "+volume+", size: "+trackWidth+"x"+trackHeight+"}";
	}
}
