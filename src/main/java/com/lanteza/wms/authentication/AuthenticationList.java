/*
 * A name-to-item table guarded by the instance lock. Adding an item whose name is already present
 * replaces the earlier item, and looking up a null name returns null.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * The authentication methods a virtual host defines, by name.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		if (name == null)
			return null;
		return items.get(name);
	}

	public synchronized void addAuthenticationItem(AuthenticationItem item)
	{
		items.put(item.getName(), item);
	}
}
