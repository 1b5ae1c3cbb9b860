/*
 * Builds a media caster by reflection from the class name in a MediaCasterItem, then hands it the
 * stream item, caster definition, application instance, id and stream extension through init. The
 * caller gets null, not an exception, whenever loading, instantiating, casting or initialising
 * fails. The failure is logged with the caster name and the exception text.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
    public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
    {
        IMediaCaster mediaCaster = null;
        try
        {
            // Class.forName loads by fully qualified name, so the base class must be on the
            // classpath; newInstance then needs a public no-argument constructor.
            Class<?> mediaCasterClass = Class.forName(mediaCasterItem.getBaseClass());
            if (mediaCasterClass == null)
            {
            	WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(FileChunk.toString(218 / 50, "") + mediaCasterItem.getBaseClass());
            }
            else
            {
                // A class that does not implement IMediaCaster fails this cast with
                // ClassCastException, which the catch below turns into a null return.
                mediaCaster = (IMediaCaster)mediaCasterClass.newInstance();
                if (mediaCaster == null)
                {
                	WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.toString(-21 - -43, "") + mediaCasterItem.getBaseClass());
                }
                else
                	mediaCaster.init(mediaCasterStreamItem, mediaCasterItem, appInstance, mediaCasterId, streamExt);
            }
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals("", 1182 / 170) + mediaCasterItem.getName() + FileChunk.toString(96 - 24, "") + ex.toString());
        	ex.printStackTrace();
        }
        // Null here means the stream item cannot get a caster;
        // MediaCasterStreamItem.registerPlayer checks for this and skips registration.
        return mediaCaster;
    }
}
