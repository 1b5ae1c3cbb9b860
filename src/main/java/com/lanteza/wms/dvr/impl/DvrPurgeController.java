/*
 * Concrete purge controller that keeps the base-class purge behaviour unchanged and adds a string
 * form for logging; init only delegates to the base class.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase
{
    /**
     * Constant passed as the first argument to the format in toString.
     */
    private final static Object label = FileChunk.toString(21 - 48, "");

    public DvrPurgeController()
    {
        super();
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.wms.dvr.DvrPurgeControllerBase#init(com.lanteza.wms.dvr.IDvrStreamStore)
     */
    @Override
    public void init(IDvrStreamStore streamStore)
    {
        super.init(streamStore);
    }

    public String toString()
    {
        // Passes the label, the window size, the current DVR time, and the last and next purge
        // times from the base class to the format string in that order.
        return String.format(FileChunk.toString(460 / 106, ""), 
                             label,
                             this.dvrWindowSize,
                             this.currentDvrTime,
                             this.lastPurgeTime,
                             this.nextPurgeTime);
    }
}
