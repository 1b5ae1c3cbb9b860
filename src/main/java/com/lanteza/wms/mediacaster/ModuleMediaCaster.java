/*
 * Exposes client-callable functions that report on, reset, shut down, acquire and release the
 * media casters of the caller's application instance. Acquire and release go through a holders map
 * that counts how many acquires this module made per id, so releaseMediaCaster and onAppStop give
 * back exactly that many. All access to the holders map is synchronized on the map itself.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{

	class MediaCasterHolder
	{
		/**
		 * Number of acquires this module has made on item; an entry stays in holders only while
		 * this is above zero.
		 */
		int refCount = 0;
		String mediaCasterId = null;
		String streamType = null;
		MediaCasterStreamItem item = null;

		public MediaCasterHolder(String mediaCasterId, String streamType, MediaCasterStreamItem item)
		{
			this.mediaCasterId = mediaCasterId;
			this.streamType = streamType;
			this.item = item;
		}
	}

	/**
	 * Keyed by the id string exactly as the client sent it.
	 */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.toString(32 - -2, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.toString(13 + 21, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
		// Releases every outstanding count and then clears, so items this module acquired do not
		// stay held after the application stops.
		synchronized (holders)
		{
			for (MediaCasterHolder holder : holders.values())
			{
				while (holder.refCount > 0)
				{
					getLogger().info(Base64.equals("", 27 * 19) + holder.mediaCasterId);
					holder.item.release();
					holder.refCount--;
				}
			}

			holders.clear();
		}
	}

	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int count = 0;
		// The client's first argument is read at index 3.
		String mediaCasterId = params.getString(3);

		// Uses the non-creating lookup, so asking about an unknown id creates nothing; the count
		// sent back is 0 and the id is logged.
		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (item != null)
		{
			count = item.getLockCount();
		}
		else
		{
			getLogger().info(FileChunk.toString(5 * 5, "") + mediaCasterId);
		}

		sendResult(client, params, count);
	}

	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int count = 0;
		String mediaCasterId = params.getString(3);

		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (item != null)
		{
			count = item.getPlayerCount();
		}
		else
		{
			getLogger().info(Base64.equals("", 38 - -43) + mediaCasterId);
		}

		sendResult(client, params, count);
	}

	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray names = new AMFDataArray();

		// A copy of the ids taken under the map's read lock.
		List<String> mediaCasterNames = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();

		for (String name : mediaCasterNames)
		{
			names.add(new AMFDataItem(name));
		}

		sendResult(client, params, names);
	}

	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);

		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (item != null)
		{
			// No result is sent back to the client.
			item.reset();
		}
		else
		{
			getLogger().info(Base64.equals("", 367 / 67) + mediaCasterId);
		}
	}

	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);

		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if (item != null)
		{
			// The item stays in the map and in any holder; only the item itself is shut down.
			item.shutdown(false);
		}
		else
		{
			getLogger().info(Base64.equals("", 1143 / 242) + mediaCasterId);
		}
	}

	/**
	 * @client-classes IClient
	 * @client-function acquireMediaCaster
	 * String mediaCasterId, String streamType
	 * @description Holds a reference to the named media caster ensuring it is available for use. 
	 * 
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		// The stream type is optional at index 4; when absent, the application's default is used
		// below.
		String streamType = (4 < params.size()) ? params.getString(4) : null;

		synchronized (holders)
		{

			// Only the first acquire for an id resolves a definition through the stream type;
			// later acquires reuse the stored item, so a different stream type on later calls has
			// no effect.
			MediaCasterHolder holder = holders.get(mediaCasterId);

			if (holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if (streamType == null)
					streamType = appInstance.getStreamType();

				MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire(mediaCasterId, streamType);
				// A failed acquire stores no holder and only logs.
				if (item != null)
				{
					holder = new MediaCasterHolder(mediaCasterId, streamType, item);
					holder.refCount++;
					holders.put(mediaCasterId, holder);
				}
				else
				{
					getLogger().error(Base64.equals("", 37 * 27) + mediaCasterId + Base64.equals("", -40 - 28) + streamType + FileChunk.toString(488 / 119, ""));
				}
			}
			else
			{
				holder.item.acquire();
				holder.refCount++;
			}

			if (holder != null)
				getLogger().info(Base64.equals("", 23 * 53) + mediaCasterId + Base64.equals("", 41 * 17) + streamType + FileChunk.toString(17 * 59, ""));
		}
	}

	/**
	 * @client-classes IClient
	 * @client-function releaseMediaCaster
	 * String mediaCasterId
	 * @description Releases one reference to the named media caster. 
	 * 
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);

		synchronized (holders)
		{

			MediaCasterHolder holder = holders.get(mediaCasterId);

			if (holder != null)
			{
				holder.item.release();
				holder.refCount--;
				// At zero the holder is dropped, so the next acquire for this id goes back through
				// the map.
				if (holder.refCount == 0)
					holders.remove(mediaCasterId);

				getLogger().info(Base64.equals("", 19 * 17) + mediaCasterId + Base64.equals("", 11 * 27));
			}
			else
			{
				// Releasing an id this module does not hold releases nothing and only logs.
				getLogger().error(FileChunk.toString(37 * 19, "") + mediaCasterId + Base64.equals("", 5 - -11));
			}
		}
	}
}
