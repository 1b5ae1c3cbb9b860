package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

public class ConnectionValidationTest
{
	// an RTMP connect call handled by ModuleConnect.connect, and the connection validation it
	// runs for the application instance (instance, application, vhost, server).
	// The connect object's keys are hidden (blank) names: connect takes the tcUrl as blank, finds the
	// query string at index 0 and cuts past the end (StringIndexOutOfBoundsException) before it looks
	// up an application. The validation itself first reads the licence (MediaStreamBase.sinfo): with
	// no licence that read fails, so the client is refused; it is never connected, nothing is counted.
	@Test
	public void connectRefusedWithoutLicence() throws Exception
	{
		new Server();
		VHost vhost = new VHost("b2test");
		Application application = new Application("live", vhost);
		IApplicationInstance appInstance = application.getAppInstance("_definst_");
		ConnectionCounter counter = appInstance.getConnectionCounter();

		Client client = new Client(vhost, 1);
		AMFDataList params = new AMFDataList();
		params.add("connect");
		params.add(1.0);
		AMFDataObj info = new AMFDataObj();
		info.put("app", "live");
		info.put("tcUrl", "rtmp://127.0.0.1/live");
		params.add(info);
		try
		{
			ModuleConnect.connect(vhost, client, new RequestFunction(), params);
			// Fails the test if connect returns normally.
			assertTrue("connect went through", false);
		}
		catch (StringIndexOutOfBoundsException e)
		{
		}
		assertFalse(client.isConnected());

		// the validation ModuleConnect runs once it has found the application
		client.init(appInstance);
		try
		{
			counter.validateNewConnection(client.getConnectionHolder(), new byte[ModuleConnect.lc.length]);
			// Fails the test if validation returns normally.
			assertTrue("validated without a licence", false);
		}
		catch (NullPointerException e)
		{
		}
		// A refused client adds neither to the current count nor to the total accepted.
		assertEquals(0, counter.getCurrent());
		assertEquals(0, counter.getTotalAccepted());
	}
}
