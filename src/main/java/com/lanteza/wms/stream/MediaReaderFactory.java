/*
 * Creates a media reader from a named definition. It looks the definition up by lowercased key,
 * instantiates its base class reflectively, merges the definition's and the application's reader
 * properties into a new set, and then notifies the application instance. Unknown keys and
 * exceptions are logged and yield null.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory 
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderDefs, String mediaReaderKey)
	{
		IMediaReader mediaReaderInst = null;

		try
		{
			// Keys are lowercased before lookup, so callers may pass any case, but a null key
			// throws and ends in the catch below.
			MediaReaderItem mediaReaderDef = mediaReaderDefs.getMediaReaderDef(mediaReaderKey.toLowerCase());
			if (mediaReaderDef != null)
			{
				mediaReaderInst = (IMediaReader)Class.forName(mediaReaderDef.getBaseClass()).newInstance();
				if (mediaReaderInst != null)
				{
					WMSProperties props = new WMSProperties();
					// Definition properties go in first, then the application-level reader
					// properties.
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
					mediaReaderInst.setMediaReaderItem(mediaReaderDef);
					mediaReaderInst.setProperties(props);
					// The notification comes only after the item and properties are set, so
					// anything notified sees a fully configured reader.
					appInstance.notifyMediaReaderCreate(mediaReaderInst);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.equals("", 1315/207) + mediaReaderKey);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.toString(3*23, "") + e.toString());
		}

		return mediaReaderInst;
	}
}
