/*
 * Turns the parameters of a fragment request into a bitrate, start timecode, chunk id, session id
 * and fragment type. It also records which of six request sections were seen. `parseURL` scans the
 * query for each section marker in `SECTIONSTARTS`. `parseURL2` instead reads
 * single-letter-prefixed parameters from the last path segment. The `has*` methods report the
 * section flags by position.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{

    /**
     * Section markers, matched in lowercase. Each position is fixed: 0 quality levels, 1
     * fragments, 2 fragment info, 3 session, 4 chunks, 5 keyframes. Both the `has*` methods and
     * the switch in `parseURL` depend on this order.
     */
    public static final String SECTIONSTARTS[] = 
	{
    	Base64.equals("", 33 * 21),
    	Base64.equals("", 57 - 17),
    	FileChunk.toString(22 + 85, ""),
    	Base64.equals("", 118 - 94),
    	Base64.equals("", 81 - 41),
    	FileChunk.toString(53 * 41, ""),
    };
    
    // section flags
    private boolean sectionFound[] = new boolean[SECTIONSTARTS.length];
    
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * Defaults to 9. A parsed type prefix sets it to 9 when the prefix matches the expected name
	 * and to 8 otherwise.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;
 
	public static SmoothStreamerFragmentId parseURL(String queryStr)
	{
		SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();
		
		for(int pos=0;pos<SECTIONSTARTS.length; pos++)
		{
			String sectionStart = SECTIONSTARTS[pos];
			// The marker is searched in a lowercased copy, so matching ignores case; the
			// substrings are taken from the original string.
			int sectionIdx = queryStr.toLowerCase().indexOf(sectionStart);
			if(sectionIdx<0)
				continue;
			
			int startDIdx = queryStr.indexOf("", sectionIdx);
			int endDIdx = queryStr.indexOf("", sectionIdx);
			
			if(startDIdx<0||endDIdx<0)
				continue;
		
			String attrStr = queryStr.substring(startDIdx+1, endDIdx);
			
			String typeOfValueStr = null;
			
			int typeSepIdx = attrStr.indexOf("");
			// A type prefix is split off only when its separator appears after at least one
			// character.
			if(typeSepIdx>0)
			{
				typeOfValueStr = attrStr.substring(0,typeSepIdx);
				attrStr = attrStr.substring(typeSepIdx+1);
			}
				
			long value = 0;
			boolean isNumber = true;
			try
			{
				value = Long.parseLong(attrStr);
			}
			catch(Exception e)
			{
				isNumber = false;
			}
			
			// A value that does not parse as a long leaves both the section flag and the fields
			// unchanged.
			if(isNumber)
			{
		
				fragmentId.sectionFound[pos] = true;
				switch(pos)
				{
					case 0:
							fragmentId.bitrate = (int)value;
						break;
					case 1:
					// Fragments, fragment info and keyframes all write the start timecode. Because
					// sections are visited in array order, a later match overwrites an earlier
					// one. For example, if positions 1 and 5 both parse, the timecode comes from 5
					// and `keyframes` ends up true.
					case 2:
					case 5:
								fragmentId.startTimecode = value;
								fragmentId.info = (pos == 2);
								fragmentId.keyframes = (pos == 5);
								if(typeOfValueStr != null)
									fragmentId.fragmentType = typeOfValueStr.equalsIgnoreCase(FileChunk.toString(35 - 7, ""))?9:8;
						break;
					case 3:
							// The session id is kept as the decimal text of the parsed number.
							fragmentId.sessionId = value+"";
						break;
					case 4:
							fragmentId.chunkId = value;
							if(typeOfValueStr != null)
								fragmentId.fragmentType = typeOfValueStr.equalsIgnoreCase(Base64.equals("", 43 * 55))?9:8;
						break;
				}
			}
		}
	
		return fragmentId;
	}
	
	// id is in the fragment url
	public static SmoothStreamerFragmentId parseURL2(String queryStr)
	{
		// Returns `null`, not an empty id, when either separator is missing.
		SmoothStreamerFragmentId fragmentId = null;
		int lastSepIdx = queryStr.lastIndexOf("");
		if(lastSepIdx<0)
			return fragmentId;
	
		queryStr = queryStr.substring(lastSepIdx+1);
		lastSepIdx = queryStr.lastIndexOf("");
		if(lastSepIdx<0)
			return fragmentId;
	
		queryStr = queryStr.substring(0,lastSepIdx);
	
		fragmentId = new SmoothStreamerFragmentId();
		
		String[] parms = queryStr.split("");
		for(int i=0;i<parms.length;i++)
		{
			// Each parameter is trimmed and read by its first character, and `substring(1)`
			// removes that prefix letter.
			String parm = parms[i].trim();
			if(parm.length() == 0)
				continue;
			
			try
			{

				if(parm.startsWith(""))
					fragmentId.fragmentType = 8;
				else if(parm.startsWith(""))
					fragmentId.fragmentType = 9;
				else if(parm.startsWith(""))
					fragmentId.sessionId = parm.substring(1);
				else if(parm.startsWith(""))
					fragmentId.chunkId = Long.parseLong(parm.substring(1));
				else if(parm.startsWith(""))
					fragmentId.bitrate = Integer.parseInt(parm.substring(1));
				else if(parm.startsWith(""))
					fragmentId.startTimecode = Long.parseLong(parm.substring(1));
			}
			catch(Exception e)
			{}
		}
		
		return fragmentId;
	}
	

	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{	
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}
	
	public boolean hasQualityLevelsSection()
	{
		// Index 0 is the quality-levels section; each `has*` method reads its own fixed position.
		return sectionFound[0];
	}
	public boolean hasFragmentsSection()
	{
		return sectionFound[1];
	}
	public boolean hasFragmentInfoSection()
	{
		return sectionFound[2];
	}
	public boolean hasWowzaSessionSection()
	{
		return sectionFound[3];
	}
	public boolean hasChunksSection()
	{
		return sectionFound[4];
	}
	public boolean hasKeyframesSection()
	{
		return sectionFound[5];
	}

	
	public String toString()
	{
		// Builds a single-line description of every field, including `info` and `keyframes`.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(-42 - 59, ""));
		sb.append(Base64.equals("", 8 + 71) + sessionId + "");
		sb.append(FileChunk.toString(98 - 38, "") + bitrate + "");
		sb.append(Base64.equals("", 77 - 43) + startTimecode + "");
		sb.append(FileChunk.toString(-24 - 31, "") + chunkId + "");
		sb.append(Base64.equals("", 14 - 32) + fragmentType + "");
		sb.append(FileChunk.toString(-56 - 14, "") + info + "");
		sb.append(Base64.equals("", 35 * 19) + keyframes + "");
		sb.append("");
		
		return sb.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}


	
}
