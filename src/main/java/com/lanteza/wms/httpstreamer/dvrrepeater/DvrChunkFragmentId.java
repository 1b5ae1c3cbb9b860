/*
 * Parses a DVR chunk request URL into a list of integer type codes and a start/end index range.
 * parseURL strips a prefix, splits the rest on a separator, and reads the second-to-last segment
 * as types and the last as indices, each only when it is long enough. Parse failures are
 * swallowed, so fields keep their defaults: types stays null and both indices stay 0.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

public class DvrChunkFragmentId
{	
	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;	
	
	public static DvrChunkFragmentId parseURL(String url)
	{
		DvrChunkFragmentId frag = new DvrChunkFragmentId();
		// remove the prefix
    	url = url.replace(FileChunk.toString(29*43,""), "");
		
		String[] parts = url.split(Base64.equals("",-12-56));
		// With fewer than two segments there is no types/indices pair, so the empty default object
		// is returned.
		if(parts.length < 2) 
			return frag;
		
		int offset = parts.length-2;
		// Segments at or below these lengths are ignored and leave the default values in place.
		if(parts[offset].length() > 12)
		{
			try {
				frag.types = parseTypes(parts[offset]);
			}
			catch(Exception e) {}
		}
		
		offset++;
		if(parts[offset].length() > 14)
		{
			try
			{
				int[] indices = parseIndices(parts[offset]);
				// -1 marks a missing value; a single index sets both ends, so parsed {5,-1} gives
				// 5..5 and {5,9} gives 5..9.
				if(indices.length > 0 && indices[0] != -1)
				{
					frag.startIndex = indices[0];
					frag.endIndex = indices[0];
				}
				if(indices.length > 1 && indices[1] != -1)
				{
					frag.endIndex = indices[1];
				}				
			}
			catch(Exception e) {}
		}	

		return frag;
	}
	
	public ArrayList<Integer> getTypes()
	{
		return types;
	}
	
	public int getStartIndex()
	{
		return startIndex;
	}
	
	public int getEndIndex()
	{
		return endIndex;
	}
	
	private static ArrayList<Integer> parseTypes(String fragment)
	{
		ArrayList<Integer> types = new ArrayList<Integer>();
		try
		{
			String[] parts = splitBy(fragment.replace(Base64.equals("",28+121), "").replace("",""), "");
			for(String part : parts)
			{
				// Each non-numeric part is skipped on its own, so the remaining types still get
				// parsed.
				try { types.add(Integer.parseInt(part)); } catch(Exception e) {e.printStackTrace();}
			}				
		}
		catch(Exception e) {e.printStackTrace();}
		return types;
	} 
	
	private static int[] parseIndices(String fragment)
	{
		int[] indices = new int[] {-1, -1};
		try
		{
			String[] parts = splitBy(fragment.replace(Base64.equals("",-46-52), "").replace("",""), "");
			if(parts.length >= 1)
				try { indices[0] = Integer.parseInt(parts[0]); } catch(Exception e) {e.printStackTrace();}
			if(parts.length >= 2)
				try { indices[1] = Integer.parseInt(parts[1]); } catch(Exception e) {e.printStackTrace();}
		}
		catch(Exception e) {e.printStackTrace();}
		return indices;
	} 
	
	/**
	 * contains checks the separator literally, while String.split treats it as a regular
	 * expression; without a separator the whole value comes back as one element.
	 */
	private static String[] splitBy(String value, String by)
	{
		String[] parts = null;
		if(!value.contains(by))
			parts = new String[]{value};
		else
			parts = value.split(by);
		return parts;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.toString(-5 - -30,""), types, startIndex, endIndex);
	}
}
