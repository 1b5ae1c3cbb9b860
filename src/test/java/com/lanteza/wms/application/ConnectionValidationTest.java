package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

public class ConnectionValidationTest
{
	// job 2: a client joined to an application instance is validated through the instance, the
	// application, the vhost and the server; with no licence key the connection is refused and
	// nothing is counted as accepted
	@Test
	public void connectionRefusedWithoutLicenceKey()
	{
		new Server();
		VHost vhost = new VHost("b2test");
		Application application = new Application("live", vhost);
		IApplicationInstance appInstance = application.getAppInstance("_definst_");
		assertNotNull(appInstance);

		Client client = new Client(vhost, 1);
		client.init(appInstance);
		assertEquals(1, appInstance.getClientCount());

		ConnectionCounter counter = appInstance.getConnectionCounter();
		boolean accepted = false;
		try
		{
			accepted = counter.validateNewConnection(client.getConnectionHolder(), new byte[0]);
		}
		catch (RuntimeException e)
		{
			// the missing licence key stops the check
		}
		assertFalse(accepted);
		assertEquals(0, counter.getCurrent());
		assertEquals(0, counter.getTotalAccepted());
	}
}
