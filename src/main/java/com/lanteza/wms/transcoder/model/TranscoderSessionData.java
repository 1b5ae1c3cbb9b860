/*
 * Keeps a map of named data encode sessions for one transcoding session, with puts and gets done
 * under a single lock that getLock exposes.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionData
{
    // lock object
    private Object lock = new Object();

    private Map<String, TranscoderSessionDataEncode> encodeSessions = new HashMap<String, TranscoderSessionDataEncode>();

    public TranscoderSessionData()
    {

    }

    /**
     * A second call with the same name replaces the earlier entry; the new session has its own
     * lock unless setLock is given one.
     */
    public TranscoderSessionDataEncode addEncodeSession(String encodeName)
    {
        TranscoderSessionDataEncode result = new TranscoderSessionDataEncode(encodeName);
        synchronized (lock)
        {
            encodeSessions.put(encodeName, result);
        }
        return result;
    }

    public TranscoderSessionDataEncode getEncode(String encodeName)
    {
        TranscoderSessionDataEncode result;
        synchronized (lock)
        {
            result = encodeSessions.get(encodeName);
        }
        return result;
    }

    public Object getLock()
    {
        return lock;
    }
}
