/*
 * Reader contract for a media list. init binds it to an application instance, stream, read type,
 * base path, media name and HTTP streamer session. open and close manage the source for a base
 * path and name. getMediaList returns the result, along with the path and media extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public void open(String basePath, String mediaName);
	public boolean isOpen();
	public void close();
	public String getPath();
	public String getMediaExtension();
	public MediaList getMediaList();
}
