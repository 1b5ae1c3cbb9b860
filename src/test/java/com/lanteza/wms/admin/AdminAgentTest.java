/*
 * Tests of the admin agent's JMX side. One binds a host port and checks that an MBean for it
 * appears in the agent's MBean server and is gone after the server stops. The other sends a
 * licence-limit notification for a stubbed client and checks its type and text source.
 */
package com.lanteza.wms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.Test;

public class AdminAgentTest
{
	@Test(timeout = 20000)
	public void agentListenersRegisterABoundHostPortWhileItIsBound() throws Exception
	{
		String home = Files.createTempDirectory("wmsadmin").toFile().getAbsolutePath();
		Server server = new Server();
		VHostSingleton.setServer(server);
		server.getAdminInterfaceObjectList().add(AdminAcceptorListener.ACCEPTOR_FILTERNAME);
		new AdminAgent(server, server.getVHostList());

		VHost vhost = (VHost)VHostSingleton.getInstance("adminvhost", true);
		VHostSingleton.init("adminvhost", home);
		HostPort hostPort = new HostPort();
		hostPort.setDomainName("127.0.0.1");
		// Port 0 lets the operating system pick a free port for the bind.
		hostPort.setPort(0);
		MBeanServer mbeans = AdminAgent.getMBeanServer();
		// The expected name joins the listener's object-name prefix, the vhost name and the host
		// port's text form.
		ObjectName name = new ObjectName(AdminAcceptorListener.ACCEPTOR_OBJECTNAME + "adminvhost,name=" + hostPort.toString(true));
		try
		{
			assertTrue(server.bindHostPort(vhost, hostPort));
			assertTrue("the agent's acceptor listener registers the bound host port", mbeans.isRegistered(name));
		}
		finally
		{
			// Stopping in finally unbinds the port even when an assertion fails; the check after
			// it expects the MBean to be unregistered.
			server.stopServer();
		}
		assertFalse(mbeans.isRegistered(name));
	}

	@Test
	public void licenceLimitNotificationNamesTheConnection() throws Exception
	{
		new Server();
		final IVHost vhost = new VHost("notifyvhost");
		// Proxy stub: only the three methods named below answer and every other call returns null,
		// which is why application and appInstance read null in the expected source.
		IClient client = (IClient)Proxy.newProxyInstance(IClient.class.getClassLoader(), new Class[] {IClient.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
			case "getVHost": return vhost;
			case "getIp": return "127.0.0.1";
			case "getReferrer": return "http://127.0.0.1/player";
			default: return null;
			}
		});
		final List<Notification> received = new ArrayList<Notification>();
		NotificationListener listener = (notification, handback) -> received.add(notification);
		// Registered on the shared notifier instance and removed in finally, so later
		// notifications do not land in this list.
		AdminServerNotifier.getInstance().addNotificationListener(listener, null, null);
		try
		{
			AdminServerNotifier.sendConnectionLicenseLimit(client, AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT);
		}
		finally
		{
			AdminServerNotifier.getInstance().removeNotificationListener(listener);
		}
		// the text of the connection travels as the notification's source
		assertEquals(1, received.size());
		// Checking right after the send relies on delivery happening within the send call itself.
		assertEquals(AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT, received.get(0).getType());
		assertEquals("vhost=notifyvhost, application=null, appInstance=null, ipAddress=127.0.0.1, referrer=http://127.0.0.1/player", received.get(0).getSource());
	}
}
