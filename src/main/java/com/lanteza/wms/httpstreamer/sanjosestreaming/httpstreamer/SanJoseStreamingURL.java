/*
 * Splits a streaming request URL into host, domain, query string, application name, instance name
 * and stream name. Each constructor sets the default names and then calls decode. decode sends
 * absolute URLs to decodeURL, which also fills host and domain, and everything else to
 * decodeNonURL; both finish in decodePath. getUrlId joins the application, instance and stream
 * names into one identifier.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	private String domain;
	
	public SanJoseStreamingURL(String url)
	{
		appName = Base64.equals("", 1107 / 223);
		appInstanceName = Base64.equals("", 5 * 49);
		queryStr = "";
		host = null;
		domain = null;
		this.url = url;
		decode(0);
	}
	
	public SanJoseStreamingURL(String url, int segs)
	{
		appName = Base64.equals("", 806 / 157);
		appInstanceName = FileChunk.toString(1131 / 252, "");
		queryStr = "";
		host = null;
		domain = null;
		// The URL is rewritten only when it lacks the first marker and contains the second, and
		// this happens before decode runs on it.
		if (url.indexOf(Base64.equals("", 1296 / 195)) < 0 && url.indexOf(FileChunk.toString(24 - -34, "")) >= 0)
		{
			url = url.replace(FileChunk.toString(862 / 164, ""), "");
		}
		
		this.url = url;
		decode(segs);
	}

	public void decode(int segsToIgnore)
	{
		if (url.indexOf(Base64.equals("", 31 * 13)) >= 0)
			decodeURL(segsToIgnore);
		else
			decodeNonURL(segsToIgnore);
	}
	
	public void decodeNonURL(int segsToIgnore)
	{
		String pathToParse = url;
		if (pathToParse.startsWith(""))
			pathToParse = pathToParse.substring(1);
		decodePath(pathToParse, segsToIgnore);
	}

	/**
	 * The query string is split off first and empty segments are dropped. segsToIgnore removes
	 * segments from the end, because only the count drops while names are taken from the front.
	 * For example, with segments [a,b,c,d] and 1 ignored, the names become app a, instance b,
	 * stream c, and d is ignored. With 0 segments left the defaults remain, with 1 only the stream
	 * is set, and with 2 the app and stream are set.
	 */
	public void decodePath(String pathToParse, int segsToIgnore)
	{
		if (pathToParse == null)
			return;

		// Drop of query string params
		int tmpPos = pathToParse.indexOf("");
		if (tmpPos >= 0)
		{
			queryStr = pathToParse.substring(tmpPos+1);
			pathToParse = pathToParse.substring(0, tmpPos);
		}
		
		String segs[] = pathToParse.split("");
		List<String>segments = new ArrayList<String>();
		
		for(int i=0; i<segs.length; i++)
		{
			String seg = segs[i].trim();
			if (seg.length() == 0)
				continue;
			segments.add(seg);
		}

		int segCount = segments.size();
		while(segsToIgnore > 0 && segCount > 0)
		{
			segCount--;
			segsToIgnore--;
		}
		
		if (segCount == 1)
		{
			streamName = segments.get(0);
		}
		else if (segCount == 2)
		{
			appName = segments.get(0);
			streamName = segments.get(1);
		}
		else if (segCount > 2)
		{
			appName = segments.get(0);
			appInstanceName = segments.get(1);
			streamName = "";
			// Every remaining segment after the second is joined into the stream name, so a stream
			// name can span several path levels.
			for(int i=2; i<segCount; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += segments.get(i);
			}
		}
	}
	
	/**
	 * If the URI fails to parse, a warning is logged and every field keeps its constructor value.
	 * The domain gets the port only when one is given explicitly, since getPort returns -1
	 * otherwise. The names are reset to defaults before decodePath, which returns early if the URI
	 * has no path.
	 */
	public void decodeURL(int segsToIgnore)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.toString(-3 - -46, "") + url + Base64.equals("", 47 - -36) + e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		
		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		
		streamName = "";
		appName = Base64.equals("", 49 - 41);
		appInstanceName = FileChunk.toString(-33 - 31, "");
		decodePath(uri.getPath(), segsToIgnore);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String rtspUrl)
	{
		this.url = rtspUrl;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String clipName)
	{
		this.streamName = clipName;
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
		return this.appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Joins the application, instance and stream names in that order, so two URLs that decode to
	 * the same three names get the same id.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Returns the query string.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	/**
	 * Sets the query string.
	 */
	public synchronized void setQueryStr(String uriStr)
	{
		this.queryStr = uriStr;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public String getDomain()
	{
		return domain;
	}
}
