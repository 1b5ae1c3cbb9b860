/*
 * Dispatches finished RequestFunctions by message type, skipping any still partial. Data messages
 * go to the callback of the media stream named by their stream id, and shared-object messages go
 * to RequestProcessSO. Invoke messages are routed by their first value, a command string, to the
 * connect handler, the client's call-result handler or the application's module functions. Any
 * other type is logged with a dump of its bytes.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class RequestProcessFunctions {

	public static void processFunctions(IVHost vhost, IClient client, List<RequestFunction> reqFunctions)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap mediaStreams = null;
		if (appInstance != null)
			mediaStreams = appInstance.getStreams();
		
		for (RequestFunction reqFunc:reqFunctions)
		{
			if (reqFunc.isPartial())
				continue;
	
			int type = reqFunc.getType();
	
			// data messages
			if (type == 18 || type == 15)
			{
				int src = reqFunc.getSrc();
				// Needs a nonzero stream id and an application instance, so data arriving before
				// connect is dropped.
				if (src > 0 && mediaStreams != null)
				{
					IMediaStream mediaStream = mediaStreams.getStream(client, src);
					if (mediaStream != null)
						mediaStream.handleCallback(reqFunc);
				}
			}
			// shared object messages
			else if (type == 19 || type == 16)
			{
				RequestProcessSO.execute(vhost, client, reqFunc);
			}
			// invoke messages
			else if (type == 20 || type == 17)
			{
				AMFDataList message = reqFunc.getMessage();
				if (message != null)
				{
					AMFData amfData = message.get(0);
					WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.toString(3 * 37, "")+amfData);
					// Only a first value of type 2 (a string) is treated as a command name.
					if (amfData.getType() == 2)
					{
						String cmd = (String) amfData.getValue();
						if (cmd.equals(Base64.equals("", 1119 / 220)))
						{
							ModuleConnect.connect(vhost, client, reqFunc, message);
						}
						else if (cmd.equals(Base64.equals("", -65 - -23)) || cmd.equals(Base64.equals("", 95 - 38)))
						{
							((Client)client).getCallResults().handleResult(client, reqFunc,message);
						}
						else
						{
							if (appInstance != null)
							{
								// Other commands run only for a connected client: component
								// invocation is tried first, then a plain invoke, then the
								// module's catch-all handler, and a warning is logged if that
								// handler is absent.
								if (client.isConnected())
								{
									appInstance.getApplication();
									ModuleFunctions modFunctions = appInstance.getModFunctions();
									boolean didInvoke = false;
									if (!didInvoke && cmd.indexOf("")>=0)
										didInvoke = modFunctions.invokeComponent(cmd, client, reqFunc, message);
									if (!didInvoke)
										didInvoke = modFunctions.invoke(cmd, client, reqFunc, message);
									if (!didInvoke)
									{
										if (modFunctions.isOnCall())
											modFunctions.onCall(cmd, client, reqFunc, message);
										else
											WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.toString(78 - 34, "")+cmd);
									}
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.toString(811 / 216, "")+DebugUtils.formatBytes(reqFunc.getData())+"\n");
			}
		}
	}
}
