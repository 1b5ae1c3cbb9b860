package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A block of client data queued for the client's worker, with where it goes and who hears of it.
 */
public class RequestData
{
	private ByteBuffer message = null;
	private int storageDir = 0;
	private int streamId = 0;
	private List listeners = null;

	/**
	 * Keeps the buffer itself, not a copy, so later changes to it show through getMessage.
	 */
	public RequestData(ByteBuffer message, int storageDir, int streamId, List listeners)
	{
		this.message = message;
		this.storageDir = storageDir;
		this.streamId = streamId;
		this.listeners = listeners;
	}

	public ByteBuffer getMessage()
	{
		return message;
	}
}
