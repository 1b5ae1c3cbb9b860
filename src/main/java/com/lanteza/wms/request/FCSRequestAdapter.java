package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Answers the identification probe an RTMPT client sends before it opens a session: the server
 * has no identification document to give, so the probe gets a not-found answer and the client
 * goes on to open its session.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// The request is never read; every probe gets the same not-found answer with a newline
		// body.
		response.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
		response.appendBody("\n");
	}
}
