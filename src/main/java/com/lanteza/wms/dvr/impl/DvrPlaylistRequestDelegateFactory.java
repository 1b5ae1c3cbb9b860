/*
 * Creates a playlist request delegate by reflection from a class name, using its no-argument
 * constructor. An unknown class, a construction error or an object of the wrong type is logged and
 * yields null rather than an exception, so callers must check the result for null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
    private final static Class<DvrPlaylistRequestDelegateFactory> cls = DvrPlaylistRequestDelegateFactory.class;
    
    public static DvrBasePlaylistRequestDelegate createInstance(String dvrPlaylistRequstDelegateClass)
    {
        DvrBasePlaylistRequestDelegate dvrPlaylistRequestDelegate = null;
        try
        {
            Object instance = Class.forName(dvrPlaylistRequstDelegateClass).newInstance();
            
            // A wrong-type object is logged with the requested class name and dropped, so the cast
            // below receives null and cannot throw.
            if (!(instance instanceof DvrBasePlaylistRequestDelegate)) 
            {
                WMSLoggerFactory.getLogger(cls).error(Base64.equals("", 59 - 40) + dvrPlaylistRequstDelegateClass + FileChunk.toString(1096 / 240, ""));
                instance = null;
            }
            dvrPlaylistRequestDelegate = (DvrBasePlaylistRequestDelegate)instance;
        }
        catch (Exception e)
        {
            // Catches class loading, instantiation and access failures as well as runtime
            // exceptions; the exception text is appended to the logged description.
            String description = Base64.equals("", -32 - 30);
            WMSLoggerFactory.getLogger(cls).error(description + e.toString());
        }
        
        return dvrPlaylistRequestDelegate;
    }
}
