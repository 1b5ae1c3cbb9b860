/*
 * Holds one data output's name and a lock object that setLock can replace, so the output can share
 * another object's lock.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDataEncode
{
    // session config
    private String name = null;

    // lock object
    private Object lock = new Object();

    public TranscoderSessionDataEncode(String name)
    {
        this.name = name;
    }

    /**
     * Not synchronized, so replace the lock before other threads use this object.
     */
    public void setLock(Object lock)
    {
        this.lock = lock;
    }

    public Object getLock()
    {
        return this.lock;
    }
}
