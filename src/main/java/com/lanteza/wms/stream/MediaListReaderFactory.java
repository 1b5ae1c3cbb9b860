/*
 * Builds a media list reader from a named definition. It looks the definition up by its lowercased
 * key, creates the definition's base class by reflection, and then passes it the definition and a
 * freshly merged property set. It returns null when the key is unknown or any step throws, and
 * logs the failure instead of passing it on.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory 
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderDefs, String mediaReaderKey)
	{
		IMediaListReader mediaListReaderInst = null;

		try
		{
			// A null key throws NullPointerException here, which the catch below logs, so the
			// method returns null.
			MediaReaderItem mediaReaderDef = mediaReaderDefs.getMediaReaderDef(mediaReaderKey.toLowerCase());
			if (mediaReaderDef != null)
			{
				mediaListReaderInst = (IMediaListReader)Class.forName(mediaReaderDef.getBaseClass()).newInstance();
				if (mediaListReaderInst != null)
				{
					WMSProperties props = new WMSProperties();
					// The definition's properties are copied first and the application's media
					// reader properties after them, into a new object, so the definition's own set
					// is not handed to the reader.
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
					mediaListReaderInst.setMediaReaderItem(mediaReaderDef);
					mediaListReaderInst.setProperties(props);
				}
			}
			else
			{
				// The error is logged under the MediaReaderFactory logger category, with the
				// unknown key appended.
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.equals("", 82-61) + mediaReaderKey);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.toString(97-33, "") + e.toString());
		}

		return mediaListReaderInst;
	}
}
