/*
 * Holds one rendition of a media list segment: a name, a numeric type, bitrates, codec ids, an
 * audio-only flag, a frame size and a play window, plus a property set created on demand. Every
 * accessor except those for the play window synchronizes on lock. MediaListSegment.addRendition
 * replaces that lock with the segment's own, so a segment and all the renditions it has added
 * share one monitor. toString renders every field for logging, while toSMILString emits one
 * element whose tag depends on type and whose attributes appear only for positive or non-null
 * values.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition {
    /**
     * Monitor for the synchronized accessors; it starts private to this rendition and is swapped
     * for the owning segment's lock through setLock when the rendition is added to a segment.
     */
    protected Object lock = new Object();
    
    protected MediaListSegment mediaListSegment = null;
    protected WMSProperties properties = null;

    protected String name = FileChunk.toString(35, ""); 
    protected int type = 9;
    /**
     * A bitrate of -1, or any value not above zero, means unknown; getBitrateTotal and
     * toSMILString skip such values.
     */
    protected int bitrateTotal = -1;
    protected int bitrateAudio = -1;
    protected int bitrateVideo = -1;
    protected String videoCodecId = null;
    protected String audioCodecId = null;
    protected boolean wowzaAudioOnly = false;
    protected int width = 0;
    protected int height = 0;
    /**
     * Play start and duration are in milliseconds; toSMILString divides them by 1000 and writes
     * them only when above zero, so the default -1 duration leaves that attribute out.
     */
    protected long playStart = 0;
    protected long playDuration = -1;

    public MediaListRendition()
    {
    }


	/**
	 * Builds a one-line dump of every field and then every property key with its value, reading
	 * fields directly rather than through the locked getters.
	 */
	public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(FileChunk.toString(4, ""));
    	sb.append(Base64.equals("", 116) + name + FileChunk.toString(-47, ""));
    	sb.append(Base64.equals("", 6) + getTypeAsString() + FileChunk.toString(88, ""));
    	sb.append(FileChunk.toString(105, "") + bitrateTotal + "");
    	sb.append(Base64.equals("", 5) + bitrateAudio + "");
    	sb.append(FileChunk.toString(231, "") + bitrateVideo + "");
    	sb.append(FileChunk.toString(-44, "") + videoCodecId + "");
    	sb.append(Base64.equals("", 5) + audioCodecId + "");
    	sb.append(FileChunk.toString(103, "") + wowzaAudioOnly + "");
    	sb.append(Base64.equals("", 26) + width + "");
    	sb.append(FileChunk.toString(2565, "") + height + "");
    	sb.append(Base64.equals("", 5) + playStart + "");
    	sb.append(FileChunk.toString(3, "") + playDuration + "");
    	if (properties != null)
    	{
    		sb.append(Base64.equals("", 5));
    		for (String key : properties.keySet())
    		{
    			Object prop = properties.get(key);
    			
    			// A null property value is written as a fixed placeholder instead of calling
    			// toString on it.
    			sb.append(key + Base64.equals("", 6) + (prop==null?FileChunk.toString(1677, ""):(""+prop.toString()+"")) + "");
    		}
    		sb.append(FileChunk.toString(1311, ""));
    	}
    	sb.append("");
    	return sb.toString();
    }

	/**
	 * Builds an opening tag with optional attributes, then one appended piece for each positive
	 * audio and video bitrate, each non-null codec id and a set audio-only flag, and finally a
	 * closing tag built from the same tag string.
	 */
	public String toSMILString()
    {
    	StringBuffer sb = new StringBuffer();
    	String tag = Base64.equals("", 166);
    	// Type 8 switches the element to a different tag string; every other type keeps the
    	// default.
    	if (type == 8)
    	{
    		tag = FileChunk.toString(2365, "");
    	}

    	String tagName = "";
    	if (name != null)
        {
        	tagName = Base64.equals("", -6) + name + "";
        }

    	String tagStart = "";
    	if (playStart > 0)
    	{
    		// Converts milliseconds to seconds as a double, so a playStart of 1500 is written as
    		// 1.5.
    		tagStart = FileChunk.toString(-58, "") + (((double)playStart) / 1000.0) + "";
    	}

    	String tagDuration = "";
    	if (playDuration > 0)
    	{
    		tagDuration = FileChunk.toString(6, "") + (((double)playDuration) / 1000.0) + "";
    	}

    	String tagBitrate = "";
    	// Uses the derived total rather than the raw field, so a rendition with bitrateTotal -1,
    	// audio 64 and video 500 still gets 564 here.
    	if (getBitrateTotal() > 0)
    	{
    		tagBitrate = Base64.equals("", 26) + getBitrateTotal() + "";
    	}

    	String tagSize = "";
    	// Size is written only when both dimensions are positive; a width with zero height
    	// produces no size attribute.
    	if (width > 0 && height > 0)
        {
        	tagSize = FileChunk.toString(43, "") + width + FileChunk.toString(9, "") + height + "";
        }

        sb.append(FileChunk.toString(5, "") + tag + tagName + tagStart + tagDuration + tagBitrate + tagSize + FileChunk.toString(199, ""));

    	if (getBitrateAudio() > 0)
    	{
    		sb.append(FileChunk.toString(5, "") + getBitrateAudio() + FileChunk.toString(819, ""));
    	}
    	
    	if (getBitrateVideo() > 0)
    	{
    		sb.append(Base64.equals("", 5) + getBitrateVideo() + FileChunk.toString(105, ""));
    	}

    	if (videoCodecId != null)
        {
    		sb.append(FileChunk.toString(1271, "") + videoCodecId + FileChunk.toString(1989, ""));
    	}

    	if (audioCodecId != null)
        {
    		sb.append(Base64.equals("", 6) + audioCodecId + Base64.equals("", 5));
    	}
    	
    	if (wowzaAudioOnly == true)
    	{
    		sb.append(FileChunk.toString(5, ""));
    	}

    	sb.append(Base64.equals("", 34) + tag + FileChunk.toString(4, ""));
    	

        return sb.toString();
    }
    
    public String getTypeAsString()
    {
    	// Any type other than 8, 9 or 18 falls back to this default string.
    	String typeString = FileChunk.toString(1081, "");
		switch(type)
    	{
    		case 8: typeString = FileChunk.toString(585, ""); break;
    		case 9: typeString = Base64.equals("", 5); break;
    		case 18: typeString = Base64.equals("", 5); break;
    	}    	
		return typeString;
    }
    
    public Object getLock()
    {
        return lock;
    }

    /**
     * Not synchronized; MediaListSegment.addRendition calls it while already holding the segment
     * lock it installs.
     */
    public void setLock(Object lock)
    {
        this.lock = lock;
    }
    
    public MediaListSegment getMediaListSegment()
    {
    	synchronized (lock)
        {	
    		return mediaListSegment;
    	}
    }

    public void setMediaListSegment(MediaListSegment mediaListSegment)
    {
    	synchronized (lock)
        {	
    		this.mediaListSegment = mediaListSegment;
    	}
    }
 
    
    public WMSProperties getProperties()
    {
    	synchronized (lock)
        {	
    		return properties;
    	}
    }

    /**
     * Creates the property set lazily under the lock when createNew is true, so concurrent callers
     * get the same instance; with createNew false it may return null.
     */
    public WMSProperties getProperties(boolean createNew)
    {
    	synchronized (lock)
        {	    	
	    	if (createNew && properties == null)
	        	properties = new WMSProperties();
	        return properties;
    	}
    }
    
    /**
     * Derives the total bitrate from whatever is known, returning 0 when nothing is positive.
     */
    public int getBitrateTotal()
    {
    	synchronized (lock)
        {    	
	    	// For audio-only renditions video is ignored: audio 96 returns 96 even if bitrateTotal
	    	// is 1000; without audio, a positive total is used.
	    	if (wowzaAudioOnly)
	    	{
	    		if (bitrateAudio > 0)
	    			return bitrateAudio;
	    		else if (bitrateTotal > 0)
	    			return bitrateTotal;
	    		
	    		return 0;
	    	}
	    	
	    	// An explicit positive total wins over the per-stream values; otherwise audio and
	    	// video are summed, e.g. 128 plus 800 gives 928, or whichever single one is positive
	    	// is returned.
	    	if (bitrateTotal > 0)
	    		return bitrateTotal;
	    		    	
	    	if (bitrateAudio > 0 && bitrateVideo > 0)
	    		return bitrateAudio+bitrateVideo;
	    	
	    	if (bitrateAudio > 0)
	    		return bitrateAudio;
	    	
	    	if (bitrateVideo > 0)
	    		return bitrateVideo;
    	
	    	return 0;
    	}
    }
    
    public void setBitrateTotal(int bitrate)
    {
    	synchronized (lock)
        {	
    		bitrateTotal = bitrate;
    	}
    }
    
    public int getBitrateAudio()
    {
    	synchronized (lock)
        {	
    		return bitrateAudio;
    	}
    }
    
    public void setBitrateAudio(int bitrate)
    {
    	synchronized (lock)
        {	
    		bitrateAudio = bitrate;
    	}
    }

    public int getBitrateVideo()
    {
    	synchronized (lock)
        {	
    		return bitrateVideo;
    	}
    }
    
    public void setBitrateVideo(int bitrate)
    {
    	synchronized (lock)
        {	
    		bitrateVideo = bitrate;
    	}
    }

    public String getVideoCodecId()
    {
    	synchronized (lock)
        {	
    		return videoCodecId;
    	}
    }

    public void setVideoCodecId(String codecId)
    {
    	synchronized (lock)
        {	
    		videoCodecId = codecId;
    	}
    }

    /**
     * Joins the video codec id and the audio codec id in that order when both are set, returns
     * whichever one is set otherwise, and null when neither is.
     */
    public String getCodecId()
    {
    	synchronized (lock)
        {	
    		if (audioCodecId != null && videoCodecId != null)
    			return videoCodecId+""+audioCodecId;
    		else if (audioCodecId != null)
    			return audioCodecId;
    		else if (videoCodecId != null)
    			return videoCodecId;

    		return null;
    	}
    }

    public String getAudioCodecId()
    {
    	synchronized (lock)
        {	
    		return audioCodecId;
    	}
    }

    public void setAudioCodecId(String codecId)
    {
    	synchronized (lock)
        {	
    		audioCodecId = codecId;
    	}
    }
    
    public boolean isWowzaAudioOnly()
    {
    	synchronized (lock)
        {	
    		return wowzaAudioOnly;
    	}
    }
    
    public void setWowzaAudioOnly(boolean wowzaAudioOnly)
    {
    	synchronized (lock)
        {	
    		this.wowzaAudioOnly = wowzaAudioOnly;
    	}
    }

    public String getName()
    {
    	synchronized (lock)
        {	
    		return name;
    	}
    }
    
    public void setName(String name)
    {
    	synchronized (lock)
        {	
    		this.name = name;
    	}
    }

    public int getType()
    {
    	synchronized (lock)
        {	
    		return type;
    	}
    }

    public void setType(int type)
    {
    	synchronized (lock)
        {	
    		this.type = type;
    	}
    }

    public int getWidth()
    {
    	synchronized (lock)
        {	
    		return width;
    	}
    }
    public void setWidth(int width)
    {
    	synchronized (lock)
        {	
    		this.width = width;
    	}
    }
    public int getHeight()
    {
    	synchronized (lock)
        {	
    		return height;
    	}
    }
    
    public void setHeight(int height)
    {
    	synchronized (lock)
        {	
    		this.height = height;
    	}
    }
    
    public void setSize(int width, int height)
    {
    	synchronized (lock)
        {	
    		this.width = width;
    		this.height = height;
    	}
    }
    
    /**
     * Returns a new two-element array, width then height, so changes to it do not touch this
     * rendition.
     */
    public int[] getSize()
    {
    	synchronized (lock)
        {	
	    	int size[] = new int[2];
	    	size[0] = width;
	    	size[1] = height;
	    	return size;
    	}
    }
    
    /**
     * The play window accessors read and write their fields without taking lock.
     */
    public long getPlayStart()
    {
    	return playStart;
    }
    
    public void setPlayStart(long start)
    {
    	this.playStart = start;
    }

    public long getPlayDuration()
    {
    	return playDuration;
    }
    
    public void setPlayDuration(long duration)
    {
    	this.playDuration = duration;
    }
  
    
}
