package com.lanteza.wms.rtp.model;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

// Watches the writes of a session's RTSP connection: counts the bytes that actually go out into the
// session's IO performance counter and keeps the session alive while its writes complete.
// Once the session unhooks it, it counts nothing and takes itself off the responses it is called from.
public class RTPWriteListener implements IWriteListener, IResponseListener
{
	/**
	 * Null once unhook() has run; every callback checks it before touching the session.
	 */
	private RTPSession rtpSession = null;
	private int queuedRequests = 0;

	public RTPWriteListener(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public synchronized void unhook()
	{
		rtpSession = null;
	}

	private synchronized RTPSession getSession()
	{
		return rtpSession;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		queuedRequests++;
	}

	/**
	 * Counts only while hooked, and a zero or negative byte count adds nothing.
	 */
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten)
	{
		RTPSession session = getSession();
		if (session != null && bytesWritten > 0)
			session.getIOPerformanceCounter().incrementBytesOut(bytesWritten);
	}

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		boolean idle = false;
		synchronized (this)
		{
			// Kept at zero or above, so a completion with no matching queued write cannot leave
			// the count below zero, where it could never read idle again.
			if (queuedRequests > 0)
				queuedRequests--;
			idle = queuedRequests == 0;
		}
		// Touched only when the last queued write completes; touch() runs outside the lock.
		RTPSession session = getSession();
		if (session != null && idle)
			session.touch();
	}

	public void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
		// Once unhooked, it takes itself off each response that still calls it.
		if (getSession() == null)
			responseMessage.removeResponseListener(this);
	}

	public void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		if (getSession() == null)
			responseMessage.removeResponseListener(this);
	}
}
