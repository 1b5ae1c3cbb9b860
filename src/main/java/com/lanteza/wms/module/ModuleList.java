package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleList
{
	// kept in configuration order: modules load and receive events in the order they are listed
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public Map<String, ModuleItem> getModuleItems()
	{
		// Returns the map itself, so changes to it change this list.
		return moduleItems;
	}

	public ModuleItem getModuleItem(String name)
	{
		// Null when no module has that name.
		return moduleItems.get(name);
	}
}
