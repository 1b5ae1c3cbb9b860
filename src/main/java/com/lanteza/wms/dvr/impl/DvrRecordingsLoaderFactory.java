/*
 * Creates a recordings loader by reflection from a class name and initializes it with the stream
 * manager before returning it. A load or type failure is logged, printed with its stack trace and
 * produces null, so callers must handle a missing loader.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
    private final static Class<DvrRecordingsLoaderFactory> cls = DvrRecordingsLoaderFactory.class;
    
    public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamManager, String recordingLoaderClass)
    {
        IDvrRecordingsLoader dvrRecordingsLoader = null;
        try
        {
            Object instance = Class.forName(recordingLoaderClass).newInstance();
            // A wrong-type object is logged with the requested class name and set to null, which
            // skips init.
            if (!(instance instanceof IDvrRecordingsLoader))
            {
                WMSLoggerFactory.getLogger(cls).error(Base64.equals("", 11 * 13) + recordingLoaderClass + Base64.equals("", 149 / 31));
                instance = null;
            }
            
            dvrRecordingsLoader = (IDvrRecordingsLoader) instance;
            
            // init runs only for an object that implements IDvrRecordingsLoader.
            if (dvrRecordingsLoader != null)
            {
                dvrRecordingsLoader.init(streamManager);
            }
        }
        catch (Exception e)
        {
            // Covers exceptions from class loading, construction and init; the text is logged and
            // the stack trace printed to standard error.
            String description = FileChunk.toString(993 / 173, "");
            WMSLoggerFactory.getLogger(cls).error(description + e.toString());
            e.printStackTrace();
        }

        return dvrRecordingsLoader;
    }
}
