/*
 * Holds the fields parsed from a fragment request URL: session id, bitrate, start timecode,
 * segment and fragment ids, and play window. parseURL can first strip a trailing segment/fragment
 * part, then strips trailing pieces, then splits the remaining timecode-info part into fields
 * recognised by prefix. A number that fails to parse is skipped and leaves that field at its
 * default, while the other fields are still parsed.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * Defaults to -1 when the URL has no play duration field, while every other numeric field
	 * defaults to 0.
	 */
	private long playDuration = -1;
	
	public static SanJoseFragmentId parseURL(String realUrl, boolean startedWithRequestedFragment)
	{
		SanJoseFragmentId fragment = new SanJoseFragmentId();
		
		// Segments and fragments only
		if (startedWithRequestedFragment)
		{
			// Drop off the first (segment id) and second (fragment id) params and parse them out
			int dotPos = realUrl.lastIndexOf("");
			if (dotPos < 0)
				return fragment;
				
			String lastPart = realUrl.substring(dotPos+1).trim();
			realUrl = realUrl.substring(0, dotPos);
			String segFragIds[] = lastPart.split(FileChunk.toString(57 - -8, ""));

			// The segment id is read after a 3-character prefix and the fragment id after a
			// 4-character prefix, but both parts are only checked for a length above 3. A fragment
			// part of exactly 4 characters therefore yields an empty number, which fails to parse
			// and leaves fragmentId at 0.
			if (segFragIds.length >= 1 && segFragIds[0].length() > 3)
			{
				try { fragment.segmentId = Long.parseLong(segFragIds[0].substring(3)); } 
				catch(Exception e) {}
			}
			
			if (segFragIds.length >= 2 && segFragIds[1].length() > 3)
			{
				try { fragment.fragmentId = Long.parseLong(segFragIds[1].substring(4)); } 
				catch(Exception e) {}
			}
		}
		
		// Remove trailing segments
		while(realUrl.length() != 0 && realUrl.endsWith(""))
		{
			realUrl = realUrl.substring(0, realUrl.lastIndexOf(""));
		}
		
		// Now drop off the first part which is the StartTimecodeInfo
		int dotPos = realUrl.lastIndexOf("");
		if (dotPos >= 0)
		{
			realUrl = realUrl.substring(dotPos+1);

			dotPos = realUrl.lastIndexOf("");
			if (dotPos >= 0)
			{
				realUrl = realUrl.substring(0, dotPos);
				String tcInfo[] = realUrl.split("");
				for(int i=0; i<tcInfo.length; i++)
				{
					String tcInfoValue = tcInfo[i].trim();
					if (tcInfoValue.length() <= 0)
						continue;
					
					try
					{
						// The prefixes are tested in order and the first match wins. The session,
						// bitrate and start fields drop one prefix character, while the play start
						// and play duration fields drop two.
						if (tcInfoValue.startsWith(""))
						{
							fragment.sessionId = tcInfoValue.substring(1);
						}
						else if (tcInfoValue.startsWith(""))
						{
							fragment.bitrate = Integer.parseInt(tcInfoValue.substring(1));
						}
						else if (tcInfoValue.startsWith(""))
						{
							fragment.startTimecode = Long.parseLong(tcInfoValue.substring(1));
						}
						else if (tcInfoValue.startsWith(FileChunk.toString(16 + 31, "")))
						{
							fragment.playStart = Long.parseLong(tcInfoValue.substring(2));
						}
						else if (tcInfoValue.startsWith(FileChunk.toString(59 * 39, "")))
						{
							fragment.playDuration = Long.parseLong(tcInfoValue.substring(2));
						}
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		
		return fragment;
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
	
	/**
	 * The play start and play duration fields are left out of this text.
	 */
	@Override
	public String toString()
	{
		StringBuffer res = new StringBuffer();
		
		res.append(FileChunk.toString(45 - -3, ""));
		res.append(FileChunk.toString(47 * 49, "") + sessionId + "");
		res.append(FileChunk.toString(488 / 70, "") + bitrate + "");
		res.append(Base64.equals("", 31 * 59) + segmentId + "");
		res.append(FileChunk.toString(8 - 63, "") + fragmentId + "");
		res.append(Base64.equals("", -50 - 23) + startTimecode + "");
		res.append("");
		
		return res.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}
}
