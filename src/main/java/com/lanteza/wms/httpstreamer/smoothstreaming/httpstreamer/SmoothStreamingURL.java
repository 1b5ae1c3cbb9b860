/*
 * Splits a smooth-streaming request, given either as a full URL or as a bare path, into
 * application name, application instance name, stream name, query string and host. The
 * constructors set default names and then call `decode`. `decode` sends full URLs through
 * `java.net.URI` and everything else straight to `decodePath`. `decodePath` fills the names from
 * the path segments according to how many non-empty segments there are.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	/**
	 * Set only when a full URL is decoded; it stays `null` for bare paths.
	 */
	private String host = null;

	public SmoothStreamingURL(String url)
	{
		appName = FileChunk.toString(25 * 59, "");
		appInstanceName = Base64.equals("", 124 + 100);
		this.url = url;
		decode(false);
	}

	public SmoothStreamingURL(String url, boolean isRemoteHLS)
	{
		appName = Base64.equals("", -62 - 37);
		appInstanceName = FileChunk.toString(50 + 30, "");
		// Before decoding, the URL may be rewritten depending on which of two markers it contains.
		if(url.indexOf(FileChunk.toString(25 * 17, ""))<0 && url.indexOf(Base64.equals("", 298 / 51))>=0)
			url = url.replace(FileChunk.toString(1099 / 243, ""), "");
		
		this.url = url;
		decode(isRemoteHLS);
	}
	
	public void decode(boolean isRemoteHLS)
	{
		// The presence of a marker decides whether the string is parsed as a URI or treated as a
		// path.
		if(url.indexOf(FileChunk.toString(36 + 21, ""))>=0)
			decodeURL(isRemoteHLS);
		else
			decodeNonURL(isRemoteHLS);
	}
	
    public void decodeNonURL(boolean isRemoteHLS)
    {
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, isRemoteHLS);
    }
    
    public void decodePath(String path, boolean isRemoteHLS)
    {
		if (path != null)
		{
			List<String> nameTokens = new ArrayList<String>();
			
			int idx = path.indexOf("");
			if (idx >= 0)
			{
				// Everything after the first query separator becomes the query string and is
				// removed from the path.
				queryStr = path.substring(idx + 1);
				path = path.substring(0,idx);
			}

			String[] tokens = path.split("");
			for (int i = 0; i < tokens.length; i++)
			{
				String name = tokens[i].trim();
				if (name.length() == 0)
					continue;
				nameTokens.add(name);
				
			}

			int len = nameTokens.size();
			
			// pop off the fragment or manifest specifier
			if(isRemoteHLS)
			{
				if(len>0)
					len--;
			
				while(len>0 && isPathItemFragment(nameTokens.get(len-1)))
					len--;
			}
		
			// With zero segments the defaults are kept. One segment sets only the stream name. Two
			// set the application and stream. With more, the first two are application and
			// instance, and the rest are joined into the stream name; for example `a/b/c/d` gives
			// app `a`, instance `b`, and stream built from `c` and `d`.
			if (len == 1)
			{
				streamName = nameTokens.get(0);
			}
			else if (len == 2)
			{
				appName = nameTokens.get(0);
				streamName = nameTokens.get(1);
			}
			else if (len > 2)
			{
				appName = nameTokens.get(0);
				appInstanceName = nameTokens.get(1);
				streamName = "";
				for (int i = 2; i < len; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += nameTokens.get(i);
				}
			}
		}
    }
    
    public boolean isPathItemFragment(String path)
    {
		// return true if any of the fragment requests are found
    	boolean isFragment = false;
		if(path.indexOf("") < 0)
			return isFragment;
		
		// Uses the same markers as the fragment id parser, compared against the lowercased
		// segment.
		for(int pos=0;pos<SmoothStreamerFragmentId.SECTIONSTARTS.length;pos++)
		{
			String sectionStart = SmoothStreamerFragmentId.SECTIONSTARTS[pos];
			if(path.toLowerCase().startsWith(sectionStart))
			{
				isFragment = true;
				break;
			}
		}
		
		return isFragment;
    }
   
	public void decodeURL(boolean isRemoteHLS)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger( RTSPResponseMessage.class ).warn(FileChunk.toString(3 * 57, "") + url
					+ FileChunk.toString(-14 - -22, "") + e.toString());
			// A URI syntax error is logged and the names keep the values the constructor set.
			return;
		}

		// A URL with no query leaves any earlier query string in place.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();

		// The names are reset before the path is decoded, so segments missing from the URL fall
		// back to these values.
		streamName = "";
		appName = FileChunk.toString(-6 - -54, "");
		appInstanceName = Base64.equals("", 57 * 27);
		String path = uri.getPath();
		decodePath(path, isRemoteHLS);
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
		// Joins the application, instance and stream names into one identifier.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * The query string accessors are synchronized; the other fields are read and written without
	 * locking.
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}


}
