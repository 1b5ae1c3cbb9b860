/*
 * Keeps the virtual host items keyed by name and tells registered listeners when an item is
 * created, updated or destroyed. loadConfig gets the vhosts XML location from Bootstrap and passes
 * this list to VHostListUtils to fill. reloadConfig wraps that load in a mark and sweep: clear
 * every visited flag, load, then announce and remove each item still unvisited. The map and the
 * listener list are each guarded by synchronizing on the collection itself.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();
	
	public void loadConfig()
	{	
		String url = Bootstrap.getVHostsXMLURL();
		// When no URL is set, only a console message is printed and nothing loads. Inside
		// reloadConfig this leaves every item unvisited, so all of them are then destroyed and
		// removed.
		if (url != null)
			VHostListUtils.loadConfigFile(this, url);
		else
			System.out.println(Base64.equals("", 611 / 112));
	}

	public void reloadConfig()
	{
		// The order matters: flags must be cleared before the load and swept after it, or items
		// present in the new config could be dropped, or removed ones kept.
		resetVisited();
		loadConfig();
		removeUnvisited();
	}

	private void resetVisited()
	{
		synchronized(vhostMap)
		{
			for(VHostItem vhostItem: vhostMap.values())
				vhostItem.setVisited(false);
		}
	}
	
	private void removeUnvisited()
	{
		synchronized(vhostMap)
		{
			// The keys are copied first so entries can be removed during the loop without a
			// ConcurrentModificationException on the HashMap.
			List<String> vhostNames = new ArrayList<String>(vhostMap.keySet());
			for(String key: vhostNames)
			{
				VHostItem vhostItem = vhostMap.get(key);
				if (vhostItem.isVisited())
					continue;
				
				// Listeners are told of the destroy while the map lock is held and before removal,
				// so at that moment the item can still be found in the map.
				notifyVHostItemDestroy(vhostItem);
				vhostMap.remove(key);
			}
		}
	}
	
	public Map<String, VHostItem> getVHostMap()
	{
		// Returns the live map, not a copy. Callers that iterate or change it should synchronize
		// on it, as the methods here do.
		return vhostMap;
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			// ArrayList allows duplicates, so a listener added twice is called twice per event,
			// and each remove drops only one copy.
			listeners.add(listener);
		}
	}
	
	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	public void notifyVHostItemCreate(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> listenersCopy = null;
		
		synchronized(listeners)
		{
			// Listeners are copied under the lock and called outside it. A listener can then add
			// or remove listeners during a callback without a ConcurrentModificationException, and
			// such changes apply from the next event.
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener: listenersCopy)
			listener.onVHostItemCreate(vhostItem);
	}
	
	public void notifyVHostItemUpdate(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> listenersCopy = null;
		
		synchronized(listeners)
		{
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener: listenersCopy)
			listener.onVHostItemUpdate(vhostItem);
	}
	
	public void notifyVHostItemDestroy(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> listenersCopy = null;
		
		synchronized(listeners)
		{
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener: listenersCopy)
			listener.onVHostItemDestroy(vhostItem);
	}
	
	public List<String> getVHostNames()
	{
		synchronized(vhostMap)
		{
			// Returns a snapshot copy in HashMap order, which is not sorted and may change between
			// calls.
			List<String> arr = new ArrayList<String>();
			arr.addAll(vhostMap.keySet());
			return arr;
		}
	}
	
	public List<VHostItem> getVHostItems()
	{
		synchronized(vhostMap)
		{
			List<VHostItem> arr = new ArrayList<VHostItem>();
			arr.addAll(vhostMap.values());
			return arr;
		}
	}
}
