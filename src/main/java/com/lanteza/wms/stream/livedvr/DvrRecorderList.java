/*
 * Keeps recorder definitions in a HashMap keyed by exact, case-sensitive name; getDvrRecorderDefs
 * returns that map itself, so definitions are added through it, and a missing name looks up as
 * null.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String recorderName)
	{
		return dvrRecorderDefs.get(recorderName);
	}

	public boolean containsDvrRecorderDef(String recorderName)
	{
		return dvrRecorderDefs.containsKey(recorderName);
	}

	@Override
	public String toString()
	{
		return "DvrRecorderList" + dvrRecorderDefs;
	}
}
