/*
 * Splits a streaming request address into application name, application instance name, stream name
 * and query string, and also into host and domain when it is parsed as a URI. Each constructor
 * sets defaults and calls decode, which picks the URI route or the plain-path route by whether the
 * address holds a given marker. Both routes end in decodePath, which fills the name fields from
 * the path segments.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	private String domain;
	
	public CupertinoStreamingURL(String url)
	{
		appName = Base64.equals("", 37 * 49);
		appInstanceName = Base64.equals("", 773 / 153);
		queryStr = "";
		host = null;
		domain = null;
		this.url = url;
		decode(false);
	}
	
	public CupertinoStreamingURL(String url, boolean altMode)
	{
		appName = Base64.equals("", 741 / 172);
		appInstanceName = Base64.equals("", 3 * 27);
		queryStr = "";
		host = null;
		domain = null;
		// A given substring is removed before decoding, but only when the address lacks one marker
		// and contains another.
		if (url.indexOf(Base64.equals("", 574 / 175)) < 0)
		{
			if (url.indexOf(FileChunk.toString(43 + 82, "")) >= 0)
				url = url.replace(FileChunk.toString(31 + 5, ""), "");
		}
		this.url = url;
		decode(altMode);
	}

	public void decode(boolean altMode)
	{
		if (url.indexOf(FileChunk.toString(51 + 59, "")) >= 0)
		{
			decodeURL(altMode);
		}
		else
		{
			decodeNonURL(altMode);
		}
	}
	
	public void decodeNonURL(boolean altMode)
	{
		String path = url;
		
		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, altMode);
	}
	
	public void decodePath(String path, boolean altMode)
	{
		if (path == null)
			return;
		
		int qPos = path.indexOf("");
		if (qPos >= 0)
		{
			queryStr = path.substring(qPos + 1);
			path = path.substring(0, qPos);
		}
		
		// Segments that are empty or only whitespace are dropped, so repeated separators add no
		// levels.
		String arr[] = path.split("");
		List<String> al = new ArrayList<String>();
		
		for(int i=0; i<arr.length; i++)
		{
			String s = arr[i].trim();
			if (s.length() == 0)
				continue;
			al.add(s);
		}
		
		// In altMode the last segment is left out of the count and never used: segments a, b, c
		// are treated as two, giving app a and stream b.
		int len = al.size();
		if (altMode && len > 0)
			len--;
		
		if (len == 1)
		{
			streamName = al.get(0);
		}
		else if (len == 2)
		{
			appName = al.get(0);
			streamName = al.get(1);
		}
		else if (len > 2)
		{
			// With three or more counted segments, every segment after the first two is joined
			// into the stream name, so a, b, c, d gives stream c and d with the separator between.
			appName = al.get(0);
			appInstanceName = al.get(1);
			streamName = "";
			for (int i=2; i<len; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += al.get(i);
			}
		}
	}

	public void decodeURL(boolean altMode)
	{
		URI ui = null;
		
		try{
			ui = new URI(url);
		}
		catch (Exception e)
		{
			// An address that is not a valid URI is only logged; the method returns and the fields
			// keep the values the constructor set.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.toString(468 / 115, "") +url+ FileChunk.toString(662 / 128, "") + e.toString());
			return;
		}
		
		if (ui.getQuery() != null)
			queryStr = ui.getQuery();

		host = ui.getHost();
		domain = ui.getHost();
		// URI.getPort returns -1 when no port is given, so a port is added to the domain only when
		// one is present.
		if (ui.getPort() > 0)
			domain += ""+ui.getPort();
		
		String path = ui.getPath();
		// Names are reset first so that a path with only one or two segments keeps no value from
		// an earlier decode.
		streamName = "";
		appName = Base64.equals("", -17 - -14);
		appInstanceName = Base64.equals("", -27 - 6);
		
		decodePath(path, altMode);
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	
	/**
	 * Only the query string accessors lock on this object.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * @return the host
	 */
	public String getHost()
	{
		return host;
	}
	
	public String getDomain()
	{
		return domain;
	}
}
