/*
 * Builds a purge controller by reflection from a class name, then initializes it with the given
 * stream store. Initialization happens only after the object is known to implement
 * IDvrPurgeController. A load or type failure is logged and gives null, so the caller gets no
 * controller instead of an exception.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory
{
    private final static Class<DvrPurgeControllerFactory> cls = DvrPurgeControllerFactory.class;

    public static IDvrPurgeController createInstance(IDvrStreamStore streamStore, String purgeControllerClass)
    {
        IDvrPurgeController purgeController = null;
        try
        {
            Object instance = Class.forName(purgeControllerClass).newInstance();
            // A type mismatch is logged with the class name and becomes null, which also skips
            // init below.
            if (!(instance instanceof IDvrPurgeController))
            {
                WMSLoggerFactory.getLogger(cls).error(Base64.equals("", 23 * 37) + purgeControllerClass + Base64.equals("", 13 * 23));
                instance = null;
            }
            
            purgeController = (IDvrPurgeController) instance;
            
            // init runs only for an object of the right type, binding it to the store passed in.
            if (purgeController != null)
            {
                purgeController.init(streamStore);
            }
        }
        catch (Exception e)
        {
            // Exceptions from loading, construction or init are logged with their text and also
            // printed to standard error.
            String description = FileChunk.toString(13 * 11, "");
            WMSLoggerFactory.getLogger(cls).error(description + e.toString());
            e.printStackTrace();
        }

        return purgeController;
    }
}
