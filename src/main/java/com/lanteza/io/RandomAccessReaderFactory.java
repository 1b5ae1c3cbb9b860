/*
 * Builds a reader from a configured class name: the class is loaded and created through its
 * no-argument constructor. An exception on the way is logged and a DirectRandomAccessReader is
 * used instead, and either reader is initialised before it is returned unopened.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	// the reader class named in the configuration, else the direct file reader
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		if (className != null && className.trim().length() > 0)
		{
			try
			{
				// A loaded class that is not an IRandomAccessReader fails this cast inside the try
				// and falls back like a missing class.
				reader = (IRandomAccessReader)Class.forName(className.trim()).newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(className + ": " + e.toString());
			}
		}
		if (reader == null)
			reader = new DirectRandomAccessReader();
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
		return reader;
	}
}
