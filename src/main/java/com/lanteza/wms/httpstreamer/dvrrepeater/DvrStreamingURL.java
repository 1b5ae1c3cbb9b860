package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.SanJoseStreamingURL;

/**
 * The URL of a raw DVR chunk request: application, instance, stream and query, the last path parts
 * being the chunk's (read as an HDS request URL is).
 */
public class DvrStreamingURL extends SanJoseStreamingURL
{
	/**
	 * segs goes to the superclass unchanged; all parsing is done there.
	 */
	public DvrStreamingURL(String url, int segs)
	{
		super(url, segs);
	}
}
