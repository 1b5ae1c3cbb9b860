/*
 * Measures how long each response takes to reach the network by hooking the transport's write
 * events. Writes are tracked only after getPendingTracker has created a tracker, and until
 * onResponseWriteStop clears it. Each write request queued in that window is sized, counted
 * against the tracker and remembered in an identity map. Bytes written reduce the tracker's
 * remaining size. When the tracker's last request completes, its completion time is stamped.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	// keyed by the write request itself: stock MINA write requests carry no write id or client id, and only
	// this client's own requests are ever put here
	private Map<IoFilter.WriteRequest, ClientResponseTracker> trackers = new IdentityHashMap<IoFilter.WriteRequest, ClientResponseTracker>();
	private boolean clientMismatchLogged = false;

	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (pendingTracker != null)
		{
			// Requests of an unrecognised kind are logged and counted with size 0, but they are
			// still tracked.
			boolean isValid = true;
			int requestSize = 0;
			Object message = writeRequest.getMessage();

			if (message instanceof ByteBuffer)
			{
				ByteBuffer bufLimit = (ByteBuffer)message;
				requestSize = bufLimit.limit();
			}
			else if (message instanceof FastMinaMessage)
			{
				requestSize = ((FastMinaMessage)message).getSize();
			}
			else if (message instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage responseMessage = (RtmpResponseMessage)message;
				// An RTMP response is sized as outputHeader's return value for a null target plus
				// its body length.
				requestSize = RtmpResponseEncoder.outputHeader(responseMessage, null) + responseMessage.getBodyLength();
				// A response addressed to another client is left out of the totals; the mismatch
				// is logged only once per listener.
				if (responseMessage.getClientId() != client.getClientId())
				{
					isValid = false;
					if (!clientMismatchLogged)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(FileChunk.toString(-47 - 44, "") + responseMessage.getClientId() + Base64.equals("", -41 - -61) + client.getClientId() + FileChunk.toString(112 + 67, "") + client.getProtocol());
						clientMismatchLogged = true;
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(FileChunk.toString(1123 / 245, ""));
			}

			if (isValid)
			{
				long total = pendingTracker.incTotalSize(requestSize);
				pendingTracker.incPacketCount();
				// The total equals this request's size only when nothing was counted before it, so
				// the send time marks the first write of the response.
				if (total == requestSize)
					pendingTracker.setSendTime(System.currentTimeMillis());
				trackers.put(writeRequest, pendingTracker);
			}
		}
	}

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten)
	{
		ClientResponseTracker tracker = trackers.get(writeRequest);
		if (tracker != null)
		{
			tracker.decRemaingSize(bytesWritten);
			// lastTracker follows whichever tracker last had bytes written, which is what
			// getLastTracker reports.
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		ClientResponseTracker tracker = trackers.remove(writeRequest);
		if (tracker != null)
		{
			tracker.decPacketCount();
			// When the tracker's last outstanding request completes, any remaining size is passed
			// to decRemaingSize before the completion time is stamped.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{

	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Creates the tracker lazily; repeated calls return the same one until onResponseWriteStop
	 * clears it, and the next call then starts a new one.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}

}
