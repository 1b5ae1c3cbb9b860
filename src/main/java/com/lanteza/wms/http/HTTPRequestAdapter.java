/*
 * Dispatches a request to the first HTTP provider registered on the request's host and port that
 * accepts it. One request wrapper and one response wrapper are built and shared by every provider
 * tried. A provider that throws is logged, and the next one gets the same wrappers. With no host
 * port, no providers, or no provider accepting, nothing is written to the response.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter
{
	public HTTPRequestAdapter()
	{
		
	}
	
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		HostPort hostPort = request.getHostPort();
		List<IHTTPProvider> httpListeners = hostPort==null?null:hostPort.getHttpProviders();
		if (httpListeners != null)
		{
			IHTTPRequest httpRequest = new HTTPRequest(request);
			IHTTPResponse httpResponse = new HTTPResponse(response);
			String path = request.getPath();
			
			for(IHTTPProvider httpListener : httpListeners)
			{
				try
				{
					if (httpListener == null)
						continue;
					
					// Only providers of the second interface can decline by path; plain providers
					// always take the request.
					if (httpListener instanceof IHTTPProvider2)
					{
						if (!((IHTTPProvider2)httpListener).canHandle(path))
							continue;
					}

					httpListener.onHTTPRequest(request.getVHost(), httpRequest, httpResponse);
					// Stops after the first provider that returns normally, so at most one
					// provider completes the request.
					return;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(FileChunk.toString(1109 / 230, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
