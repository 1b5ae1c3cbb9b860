package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

/**
 * A HTTP request to a HTTP streamer: the parsed request, keeping the message it came in so the
 * request can be set pending and serviced again on the session's next idle.
 */
public class HTTPStreamerRequest extends HTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;

	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		super(rtmpRequest);
		// The message is kept here as well as given to HTTPRequest, so getRTMPRequest can hand it
		// back.
		this.rtmpRequest = rtmpRequest;
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}
}
