/*
 * Holds store definitions by name; the getter returns the map itself, so changes made through it
 * show in getDvrStoreDef, which gives null for unknown names.
 */
package com.lanteza.wms.dvr.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String storeName)
	{
		return dvrStoreDefs.get(storeName);
	}

	@Override
	public String toString()
	{
		return "DvrStoreList" + dvrStoreDefs;
	}
}
