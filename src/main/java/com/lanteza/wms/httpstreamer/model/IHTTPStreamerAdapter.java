/*
 * Declares a HTTP streamer adapter. It is configured with an ID, a streamer definition, properties
 * and a virtual host. It tests whether it can handle a request string and services a request into
 * a response on a MINA IoSession. It reports how often it wants idle calls and shuts down a
 * session for an application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void init();

	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);

	public boolean canHandle(String request);

	public String getAdapterName();

	public String getID();

	public void setID(String id);

	public int getIdleFrequency();

	public HTTPStreamerItem getHTTPStreamerItem();

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);

	public WMSProperties getProperties();

	public void setProperties(WMSProperties properties);

	public IVHost getVHost();

	public void setVHost(IVHost vhost);

	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession);
}
