package com.lanteza.wms.stream.livedvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public List<String> getDvrRecorderNames()
	{
		return new ArrayList<String>(dvrRecorderDefs.keySet());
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
