/*
 * Walks, in order, the request functions parsed from one received buffer and routes each one by
 * its RTMP message type; partial functions are skipped. Messages of any other type are ignored
 * here. Stream lookups need a stream id above 0 and a non-null stream map, and a message whose
 * stream is not found is dropped without a log.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

/**
 * Carries out the messages the remote server sends on an outgoing connection: answers to our calls
 * (_result/_error) go to the waiting call result, data messages and calls on a stream go to that stream.
 */
public class NetConnectionProcessFunctions
{
	public static final String RESULT = "_result";
	public static final String ERROR = "_error";

	public static void processFunctions(INetConnection conn, List requestFunctions)
	{
		MediaStreamMap streams = conn.getStreams();
		for(Object item : requestFunctions)
		{
			RequestFunction function = (RequestFunction)item;
			if (function.isPartial())
				continue;

			int type = function.getType();
			int src = function.getSrc();
			// RTMP data messages (18 for AMF0, 15 for AMF3) go only to an existing stream with a
			// nonzero id.
			if (type == 18 || type == 15)
			{
				IMediaStream stream = src > 0 && streams != null ? streams.getStream(conn, src) : null;
				if (stream != null)
					stream.handleCallback(function);
			}
			else if (type == 20 || type == 17)
			{
				AMFDataList message = function.getMessage();
				if (message == null || message.size() == 0)
					continue;
				AMFData amfData = message.get(0);
				if (amfData.getType() != AMFData.DATA_TYPE_STRING)
					continue;

				String cmd = (String)amfData.getValue();
				if (cmd.equals(RESULT) || cmd.equals(ERROR))
				{
					// Answers are matched only when the connection is a NetConnection, since that
					// is where callResults lives.
					if (conn instanceof NetConnection)
						((NetConnection)conn).getCallResults().handleResult(conn, function, message);
				}
				else if (src > 0)
				{
					IMediaStream stream = streams != null ? streams.getStream(conn, src) : null;
					if (stream != null)
						stream.handleCallback(function);
				}
				else
					WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).debug("NetConnectionProcessFunctions: call not handled: " + cmd);
			}
		}
	}
}
