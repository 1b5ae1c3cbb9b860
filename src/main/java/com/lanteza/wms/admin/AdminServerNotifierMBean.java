package com.lanteza.wms.admin;

import javax.management.MBeanNotificationInfo;

/**
 * Management interface of the licence limit notifier: the notifications it sends.
 */
public interface AdminServerNotifierMBean
{
	/**
	 * Describes each notification type the notifier may send, for JMX clients.
	 */
	public MBeanNotificationInfo[] getNotificationInfo();
}
