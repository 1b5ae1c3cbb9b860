package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * The HTTP response of a HTTP streamer, written into the response message of the request.
 */
public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		// Adds nothing to HTTPResponse; all writing is done there.
		super(rtmpResponse);
	}
}
