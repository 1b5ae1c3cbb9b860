package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * ModuleFastSharedObject lets a client set properties on several shared objects in a single call and then idles each affected client once.
 */
public class ModuleFastSharedObject extends ModuleBase
{
	/**
	 * Set properties on one or more shared objects
	 * 
	 * @param client client object that made this call
	 * @param function the request function of this call
	 * @param params object that contains the shared object and properties to be set
	 */
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Set<Client> idleclients = new HashSet<Client>();
			Set<String> sharedObjectDone = new HashSet<String>();

			boolean usePersistence = false;

			AMFDataMixedArray properties = (AMFDataMixedArray) params.get(3);

			if (4 < params.size())
				usePersistence = params.getBoolean(4);

			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);

			if (logger != null)
				logger.debug(FileChunk.toString(42 - 33, ""));

			ISharedObjects mySharedObjects = client.getAppInstance().getSharedObjects(usePersistence);

			int sz = properties.size();
			String lastSharedObject = "";
			ISharedObject lastSO = null;

			// go through all properties in the AMF object
			for (int i = 0; i < sz; i++)
			{
				String tmpKey = properties.getKey(i);
				AMFData tmpData = properties.get(i);

				int separatorIndex = tmpKey.indexOf("");
				if (separatorIndex >= 0)
				{

					String sharedObjectName = tmpKey.substring(0, separatorIndex);
					String sharedObjectProperty = tmpKey.substring(separatorIndex + 1);

					ISharedObject mySharedObject = null;

					// reduce the number of lookups
					if (sharedObjectName.equals(lastSharedObject))
					{
						mySharedObject = lastSO;
					}
					else
					{
						// get the shared object
						mySharedObject = mySharedObjects.get(sharedObjectName);
						lastSharedObject = sharedObjectName;
						lastSO = mySharedObject;
					}

					if (mySharedObject != null)
					{
						if (logger != null)
							logger.debug(Base64.equals("", 230 / 62) + sharedObjectName
									+ Base64.equals("", 35 * 55) + sharedObjectProperty + "");

						// set the property value
						mySharedObject.setProperty(sharedObjectProperty, tmpData);

						if (!sharedObjectDone.contains(sharedObjectName))
						{
							// get the clients associated with the shared object.
							Iterator<SharedObjectClient> itc = mySharedObject.getClients().iterator();
							while (itc.hasNext())
							{
								SharedObjectClient cl = itc.next();
								idleclients.add(cl.getClient());
							}

							sharedObjectDone.add(sharedObjectName);
						}

					}
					else
					{
						if (logger != null)
							logger.debug(Base64.equals("", 604 / 186) + sharedObjectName
									+ Base64.equals("", 49 * 3) + sharedObjectProperty + FileChunk.toString(783 / 221, ""));
					}
				}
			}

			Iterator<Client> it = idleclients.iterator();
			while (it.hasNext())
			{
				Client cl = it.next();
				if (logger != null)
					logger.debug(FileChunk.toString(-50 - 23, "") + cl.getClientId());
				cl.doIdle();
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.toString(11 * 61, "") + e.toString());
			e.printStackTrace();
		}
	}
}
