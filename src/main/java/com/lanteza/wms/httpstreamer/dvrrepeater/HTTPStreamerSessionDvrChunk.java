package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * The session of a DVR repeater edge that fetches raw DVR chunks from this origin.
 */
public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	public HTTPStreamerSessionDvrChunk()
	{
		// Each new session starts with the DVR chunk protocol and a timeout of 20000; these can be
		// set again later.
		super.connectionHolder.setConnectionType(4);
		setSessionProtocol(IHTTPStreamerSession.SESSIONPROTOCOL_DVRCHUNKSTREAMING);
		setSessionTimeout(20000);
	}
}
