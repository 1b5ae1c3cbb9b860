package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.vhost.IVHost;

/**
 * One RTMP message from a client, gathered chunk by chunk: its header values (size, message
 * stream id, type, timecode, chunk stream id) and the body bytes received so far.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = new byte[0];
	private int dataLen = 0;
	private AMFDataList message = null;

	public void addData(byte[] buf, int offset, int len)
	{
		if (dataLen + len > data.length)
		{
			// Grows to at least the announced size. For example, with size 300 and 128 byte
			// chunks, the first chunk allocates all 300 bytes and later chunks copy in without
			// growing again.
			byte[] newData = new byte[Math.max(dataLen + len, size)];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buf, offset, data, dataLen, len);
		dataLen += len;
		// Any new bytes drop the cached AMF parse.
		message = null;
	}

	/**
	 * True while fewer body bytes have arrived than the message header announced.
	 */
	public boolean isPartial()
	{
		// With size 0 a message is never partial.
		return dataLen < size;
	}

	public byte[] getData()
	{
		// Returns the internal array when it is exactly full, otherwise a trimmed copy. For
		// example, 128 of 300 bytes gives a new 128 byte array.
		if (data.length == dataLen)
			return data;
		byte[] ret = new byte[dataLen];
		System.arraycopy(data, 0, ret, 0, dataLen);
		return ret;
	}

	/**
	 * The body read as a list of AMF values; AMF3 command and data messages (types 17 and 15) start
	 * with one format byte that is skipped. Null while the message is incomplete.
	 */
	public AMFDataList getMessage()
	{
		if (isPartial())
			return null;
		if (message == null)
		{
			// No byte is skipped when the body is empty.
			int offset = (type == IVHost.CONTENTTYPE_FUNCTION3 || type == IVHost.CONTENTTYPE_DATA3) && dataLen > 0 ? 1 : 0;
			message = new AMFDataList(data, offset, dataLen - offset);
		}
		return message;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
