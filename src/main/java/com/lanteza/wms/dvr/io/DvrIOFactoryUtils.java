package com.lanteza.wms.dvr.io;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Loads the pluggable DVR I/O classes named in the configuration.
 */
public class DvrIOFactoryUtils
{
	/**
	 * @return an instance of the named class, or null when no name is given or the class is no such type
	 */
	public static <T> T newInstance(String className, Class<T> type)
	{
		// A name of only blanks counts as no name; otherwise surrounding blanks are trimmed.
		if (className == null || className.trim().length() == 0)
			return null;
		try
		{
			// Needs a public no-argument constructor. Every failure here is logged and ends as
			// null.
			Object obj = Class.forName(className.trim()).newInstance();
			if (type.isInstance(obj))
				return type.cast(obj);
			WMSLoggerFactory.getLogger(DvrIOFactoryUtils.class).error("DvrIOFactoryUtils.newInstance: " + className + " is not a " + type.getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrIOFactoryUtils.class).error("DvrIOFactoryUtils.newInstance: " + className + ": " + e.toString());
		}
		return null;
	}
}
