/*
 * Resolves a media list by handing this reader, its stream and its media name to the application
 * instance's media list provider. open and close only flip a flag under the lock inherited from
 * the base class, which is the stream itself when one was passed to init. init must run before
 * getMediaList, because that method reads appInstance, stream and mediaName, which init sets.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public class MediaListReaderAMLST extends MediaListReaderBase
{

	protected String contextStr = "";
	protected boolean isOpen = false;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpSession)
	{
		super.init(appInstance, stream, mediaReadType, basePath, mediaName, httpSession);
		// Joins the application context string and the media name with a slash, for example
		// context "ctx" and name "list1" give "ctx/list1".
		contextStr = appInstance.getContextStr() + "/" + mediaName;
	}

	public void open(String basePath, String mediaName)
	{
		synchronized (lock)
		{
			isOpen = true;
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			isOpen = false;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(lock)
		{
			return isOpen;
		}
	}

	public void setProperties(WMSProperties properties)
	{
	}

	public String getPath()
	{
		return "";
	}

	public MediaList getMediaList()
	{
		MediaList mediaList = null;
		IMediaListProvider mlp = appInstance.getMediaListProvider();
		// Without a provider the result stays null, so callers must handle a null list.
		if(mlp != null)
			mediaList = mlp.resolveMediaList(this, stream, mediaName);
		return mediaList;
	}

}
