/*
 * Parses the URL once, in the constructor. It uses java.net.URI and falls back to plain string
 * cutting when URI rejects the text, then splits the path on '/' and assigns the segments by
 * count. The getters only return the stored results, and the parts not found stay as empty
 * strings, while the host and query stay null.
 */
package com.lanteza.wms.rtp.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

// Splits an RTSP URL into host, application, application instance, stream name and query:
// rtsp://host[:port]/app[/appInstance]/streamName[/trackControl][?query].
// cleanPath drops a trailing track control element (one holding '=', as "trackID=1").
public class RTPUrl
{
	private String host = null;
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";
	private String queryStr = null;

	public RTPUrl(String url)
	{
		this(url, false);
	}

	public RTPUrl(String url, boolean cleanPath)
	{
		String path = url;
		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			// The raw path and raw query keep their percent escapes undecoded; getRawPath can be
			// null, which the later null check covers.
			path = uri.getRawPath();
			queryStr = uri.getRawQuery();
		}
		catch (Exception e)
		{
			// The fallback cuts off the query, then the scheme and host:port; a URL with no "://"
			// is treated as a bare path.
			int q = path.indexOf('?');
			if (q >= 0)
			{
				queryStr = path.substring(q + 1);
				path = path.substring(0, q);
			}
			int scheme = path.indexOf("://");
			if (scheme >= 0)
			{
				path = path.substring(scheme + 3);
				int slash = path.indexOf('/');
				String hostPort = slash >= 0 ? path.substring(0, slash) : path;
				path = slash >= 0 ? path.substring(slash) : "";
				int colon = hostPort.indexOf(':');
				host = colon >= 0 ? hostPort.substring(0, colon) : hostPort;
			}
		}

		List<String> parts = new ArrayList<String>();
		if (path != null)
		{
			for (String part : path.split("/"))
			{
				// Blank segments are skipped, so "//" or a trailing '/' adds no empty part.
				if (part.trim().length() > 0)
					parts.add(part.trim());
			}
		}

		if (cleanPath && parts.size() > 1 && parts.get(parts.size() - 1).indexOf('=') >= 0)
			parts.remove(parts.size() - 1);

		int count = parts.size();
		// One part is a stream name alone, and two are app plus stream. With three or more, every
		// part after the instance is joined back with '/': live/_definst_/cams/front gives the
		// stream name "cams/front".
		if (count == 1)
			streamName = parts.get(0);
		else if (count == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (count > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			StringBuilder name = new StringBuilder();
			for (int i = 2; i < count; i++)
			{
				if (name.length() > 0)
					name.append('/');
				name.append(parts.get(i));
			}
			streamName = name.toString();
		}
	}

	public String getHost()
	{
		return host;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	// the key a stream is cached under between ANNOUNCE/DESCRIBE and SETUP
	public String getUrlId()
	{
		// Example: live/_definst_/cam gives "live/_definst_/cam", while a two-part path gives
		// "live//cam".
		return appName + "/" + appInstanceName + "/" + streamName;
	}
}
