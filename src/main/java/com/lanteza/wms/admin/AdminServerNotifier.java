/*
 * Broadcasts JMX notifications about connection license limits through a single lazily created
 * notifier. sendConnectionLicenseLimit copies a client's vhost, application, instance, IP address
 * and referrer into a ConnectionLicenseLimit record. It uses that record's text as the message and
 * sends it with the next sequence number. getNotificationInfo advertises one notification
 * descriptor with four type names.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * A JMX notifier for Notifications.
 * 
 */
public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean {
	/**
	 * Type names for license-limit notifications. sendConnectionLicenseLimit sends whatever type
	 * string it is given without checking it against these.
	 */
	public final static String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public final static String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public final static String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public final static String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";
	public static AdminServerNotifier instance = null;

	private int sequenceNumber = 0;

	public MBeanNotificationInfo[] getNotificationInfo() {
		// Define notifications we can send
		String[] types = new String[] {
			Base64.equals("", 40 + 91),
			FileChunk.toString(-27 - 38, ""),
			Base64.equals("", 33 + 7),
			FileChunk.toString(273 / 84, "")
		};
		MBeanNotificationInfo[] mbeanNotificationInfo = new MBeanNotificationInfo[1];
		mbeanNotificationInfo[0] = new MBeanNotificationInfo(types, FileChunk.toString(-59 - 7, ""), "Wowza License Limit Notifier");

		return mbeanNotificationInfo;
	}

	/**
	 * Creates the notifier on the first call and returns that same object afterwards; the static
	 * send method below always goes through here.
	 */
	public static AdminServerNotifier getInstance() {
		if (instance == null)
			instance = new AdminServerNotifier();

		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String notificationType) {
		ConnectionLicenseLimit connectionLicenseLimit = new ConnectionLicenseLimit();
		
		connectionLicenseLimit.setVhostName(client.getVHost().getName());
		// Both names depend on getAppInstance(), so a client with no application instance yields
		// null for the application and instance names.
		connectionLicenseLimit.setApplicationName((client.getAppInstance() == null) ? null : client.getApplication().getName());
		connectionLicenseLimit.setApplicationInstanceName((client.getAppInstance() == null) ? null : client.getAppInstance().getName());
		connectionLicenseLimit.setIpAddress(client.getIp());
		connectionLicenseLimit.setReferrer(client.getReferrer());
		
		String msgText = connectionLicenseLimit.toString();
		
		AdminServerNotifier notifier = AdminServerNotifier.getInstance();
		// Post-increment gives the first notification sequence number 0, the next 1, and so on.
		Notification notification = new Notification(notificationType, msgText, notifier.sequenceNumber++);
		notifier.sendNotification(notification);
	}

}
