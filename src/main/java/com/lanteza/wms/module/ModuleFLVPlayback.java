/*
 * Records at connect time whether the client asked for a bandwidth check and, once the connection
 * is accepted, makes a client call if a Boolean client property is set. onConnect stores the flag,
 * onConnectAccept reads it back, and checkBandwidth issues a client call on every request.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{

	public static final String DOBWCHECKPROP = "";

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doBWCheck = false;

		try
		{
			// Index 3 is the first caller argument, so a missing or non-boolean value leaves the
			// check off.
			if (params.size() > 3)
			{
				AMFData dataDoBWCheck = params.get(3);

				// a boolean parameter turns the check on or off
				if (dataDoBWCheck.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					doBWCheck = params.getBoolean(3);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.equals("", 63 * 17) + e.toString());
		}

		// save the check state as connection properties
		client.getProperties().put(FileChunk.toString(-7 - 30, ""), doBWCheck);
	}

	public void onDisconnect(IClient client)
	{
	}

	public void onConnectAccept(IClient client)
	{

		boolean doBWCheck = false;

		try
		{
			// A missing property leaves the check off, and a value of another type makes the cast
			// fail, which is caught and logged.
			Boolean objBWCheck = (Boolean)client.getProperties().get(FileChunk.toString(33 * 37, ""));
			if (objBWCheck != null)
				doBWCheck = objBWCheck.booleanValue();

		}
		catch (Exception e)
		{
			getLogger().error(Base64.equals("", -8 + 98) + e.toString());
		}

		if (doBWCheck)
		{
			client.call(FileChunk.toString(-9 - 30, ""));
		}
	}

	public void onConnectReject(IClient client)
	{
	}

	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		// This makes the client call unconditionally, whatever flag was stored at connect time.
		client.call(FileChunk.toString(7 - -59, ""));
	}
}
