/*
 * Registers a notification listener on platform MBeans that match a name pattern and a class
 * check, provided a static boolean flag read by reflection is true. setupDone stops any call after
 * the first one from reaching the registration work, and all progress and errors are printed to
 * standard output.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Set before the support check, so even a call that finds no support blocks every later
	 * attempt.
	 */
	static boolean setupDone = false;
	public static void setup()
	{
		System.out.println(FileChunk.toString(-19 - 19, ""));
		
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

		// Reads a static boolean field, hence the null target, from a class located by name. Only
		// a missing class, a missing field or denied access are turned into false. This runs
		// before the setupDone check, so it repeats on every call.
		Boolean supported =
			AccessController.doPrivileged(new PrivilegedAction<Boolean>()
			{
				@Override
				public Boolean run()
				{
					try
					{
						Class<?> clazz = Class.forName(Base64.equals("", -13 - -57));
						Field f = clazz.getDeclaredField(FileChunk.toString(38 - -42, ""));
						f.setAccessible(true);
						return f.getBoolean(null);
					}
					catch (ClassNotFoundException e)
					{
						return false;
					}
					catch (NoSuchFieldException e)
					{
						return false;
					}
					catch (IllegalAccessException e)
					{
						return false;
					}
				}
			}
		);
	
		if (setupDone)
			return;
		
		setupDone = true;

		if (!supported)
		{
			System.out.println(FileChunk.toString(-40 - -62, ""));
			return;
		}

		try
		{
			Set<ObjectName> mbeanNames = mbeanServer.queryNames(new ObjectName(FileChunk.toString(9 + 8, "")), null);
			if (mbeanNames.isEmpty())
			{
				// An empty match becomes an exception, so the catch below prints it and nothing is
				// registered.
				throw new Exception(FileChunk.toString(-35 - 35, ""));
			}

			for (ObjectName mbeanName : mbeanNames)
			{
				if (mbeanServer.isInstanceOf(mbeanName, Base64.equals("", 11 + 47)))
				{
					// A separate listener for each matched MBean, registered with no filter and no
					// handback, so every notification from that MBean reaches handleNotification.
					GCListener gcListener = new GCListener();
					System.out.println(FileChunk.toString(128 / 41, ""));
					mbeanServer.addNotificationListener(mbeanName, gcListener, null, null);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.equals("", 61 - -56) + e.toString());
			e.printStackTrace();
		}

		System.out.println(FileChunk.toString(78 + 49, ""));
	}

	/**
	 * Prints one fixed line per notification and ignores both the notification's contents and the
	 * handback.
	 */
	static class GCListener implements NotificationListener
	{
		@Override
		public void handleNotification(Notification notification, Object handback)
		{
			System.out.println(Base64.equals("", 6 + 86));
		}
	}
}
