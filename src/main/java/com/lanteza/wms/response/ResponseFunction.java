package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One RTMP message to a peer: a command (name, transaction id, command object, values), a data or
 * shared object message, or bytes already in chunk form (addBytes). write puts it into the chunk
 * stream: on the chunk stream of the stream's AMFObj when there is one (keeping that AMFObj's
 * header state in step), else on chunk stream 3 (setRetAMFNumber changes it).
 */
public class ResponseFunction
{
	public static final int TYPE_AMF3_SO = 16;
	public static final int TYPE_AMF3_COMMAND = 17;
	public static final int TYPE_AMF0_DATA = 18;
	public static final int TYPE_AMF0_SO = 19;
	public static final int TYPE_AMF0_COMMAND = 20;

	// set on a message after which the response ends; the messages queued behind it wait for the next one
	public boolean doBreak = false;

	private int objectEncoding = 0;
	private AMFObj amfObj = null;
	private int retAMFNumber = 3;
	private int src = 0;
	private int type = TYPE_AMF0_COMMAND;
	private long timecode = 0;
	private boolean forceAMF0 = false;
	private AMFDataList body = null;
	private byte[] rawBody = null;
	private byte[] chunkBytes = null;

	public ResponseFunction(IClient client)
	{
		// A null client or connection gives object encoding 0.
		this.objectEncoding = client == null ? 0 : client.getObjectEncoding();
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this(client);
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection conn)
	{
		this.objectEncoding = conn == null ? 0 : conn.getObjectEncoding();
	}

	/**
	 * A command: method name, transaction id and an empty command object; values follow by addBody.
	 */
	public void createDefaultMessage(String method, double transactionId)
	{
		type = TYPE_AMF0_COMMAND;
		body = new AMFDataList();
		body.add(new AMFDataItem(method));
		body.add(new AMFDataItem(transactionId));
		body.add(new AMFDataItem());
	}

	/**
	 * A data message led by a name (such as a seek or metadata notice); values follow by addBody.
	 */
	public void createSeekMessage(String name)
	{
		type = TYPE_AMF0_DATA;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	/**
	 * A data message whose body is already serialized; the caller sets its type.
	 */
	public void createBroadcastMessage(java.nio.ByteBuffer data)
	{
		// Reads through a duplicate so the caller's buffer position does not move.
		java.nio.ByteBuffer dup = data.duplicate();
		rawBody = new byte[dup.remaining()];
		dup.get(rawBody);
	}

	/**
	 * A shared object message whose body is already serialized (AMF3 ones get the leading format byte).
	 */
	public void createSOMessage(byte[] data, int objectEncoding)
	{
		if (objectEncoding == 3)
		{
			type = TYPE_AMF3_SO;
			// Byte 0 stays zero as the AMF3 format byte.
			rawBody = new byte[data.length + 1];
			System.arraycopy(data, 0, rawBody, 1, data.length);
		}
		else
		{
			type = TYPE_AMF0_SO;
			// The caller's array is kept without copying, so later changes to it show in the
			// message.
			rawBody = data;
		}
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		// Needs a body from a create method or addBody; a null body throws.
		body.set(index, data);
	}

	/**
	 * Bytes already in chunk form, written as they are.
	 */
	public void addBytes(byte[] bytes)
	{
		if (chunkBytes == null)
			chunkBytes = bytes;
		else
		{
			byte[] all = new byte[chunkBytes.length + bytes.length];
			System.arraycopy(chunkBytes, 0, all, 0, chunkBytes.length);
			System.arraycopy(bytes, 0, all, chunkBytes.length, bytes.length);
			chunkBytes = all;
		}
	}

	private byte[] getMessageBytes()
	{
		// A raw body wins over any body items.
		if (rawBody != null)
			return rawBody;
		if (body == null)
			return new byte[0];
		// An AMF0 command to an AMF3 client goes out as type 17 with a leading zero byte, unless
		// forceAMF0 is set.
		if (type == TYPE_AMF0_COMMAND && objectEncoding == 3 && !forceAMF0)
		{
			type = TYPE_AMF3_COMMAND;
			byte[] b = body.serialize(3);
			byte[] ret = new byte[b.length + 1];
			System.arraycopy(b, 0, ret, 1, b.length);
			return ret;
		}
		return body.serialize(forceAMF0 ? 0 : objectEncoding);
	}

	/**
	 * RTMP basic header. Ids below 64 take one byte, 64 to 319 two bytes (second is id - 64),
	 * larger ones three bytes with the low byte first. Example: id 400 gives fmt|1, 0x50, 0x01.
	 */
	private static int basicHeader(byte[] header, int pos, int fmt, int id)
	{
		if (id < 64)
			header[pos++] = (byte)(fmt | id);
		else if (id < 320)
		{
			header[pos++] = (byte)fmt;
			header[pos++] = (byte)(id - 64);
		}
		else
		{
			header[pos++] = (byte)(fmt | 1);
			header[pos++] = (byte)((id - 64) & 0xff);
			header[pos++] = (byte)(((id - 64) >> 8) & 0xff);
		}
		return pos;
	}

	/**
	 * Writes the message as chunks of at most chunkSize body bytes and returns the bytes written.
	 * The first chunk carries a full header (absolute timecode, stream id) when fullHeader is set, the
	 * chunk stream is new or its stream id differs, else a header with the timecode delta.
	 */
	public int write(OutputStream out, boolean fullHeader, int chunkSize)
	{
		try
		{
			return writeChunks(out, fullHeader, chunkSize);
		}
		catch (IOException e)
		{
			// I/O failures leave as an unchecked exception.
			throw new java.io.UncheckedIOException(e);
		}
	}

	private int writeChunks(OutputStream out, boolean fullHeader, int chunkSize) throws IOException
	{
		if (chunkBytes != null)
		{
			out.write(chunkBytes);
			return chunkBytes.length;
		}

		// Must run before the header is built, because it can change type to 17.
		byte[] data = getMessageBytes();
		int id = amfObj == null ? retAMFNumber : amfObj.getId();
		long headerTimecode = timecode;
		// A header is also full when the timecode went back, since a delta header cannot carry a
		// negative delta.
		boolean full = fullHeader || amfObj == null || amfObj.isNew() || amfObj.getSrc() != src || timecode < amfObj.getAbsTimecode();
		if (!full)
			headerTimecode = timecode - amfObj.getAbsTimecode();
		// From 0xFFFFFF on, the 3 byte field holds 0xFFFFFF and the full value goes into an extra
		// 4 byte field.
		boolean extended = headerTimecode >= 0xFFFFFFL;
		long shortTimecode = extended ? 0xFFFFFFL : headerTimecode;

		// 18 bytes is the largest header: 3 basic, 11 message, 4 extended timecode.
		byte[] header = new byte[18];
		int pos = basicHeader(header, 0, full ? 0x00 : 0x40, id);
		header[pos++] = (byte)(shortTimecode >> 16);
		header[pos++] = (byte)(shortTimecode >> 8);
		header[pos++] = (byte)shortTimecode;
		header[pos++] = (byte)(data.length >> 16);
		header[pos++] = (byte)(data.length >> 8);
		header[pos++] = (byte)data.length;
		header[pos++] = (byte)type;
		if (full)
		{
			// The stream id is little endian, unlike the other header fields.
			header[pos++] = (byte)src;
			header[pos++] = (byte)(src >> 8);
			header[pos++] = (byte)(src >> 16);
			header[pos++] = (byte)(src >> 24);
		}
		// Remembered so that continuation chunks can repeat the extended timecode.
		int extPos = pos;
		if (extended)
		{
			header[pos++] = (byte)(headerTimecode >> 24);
			header[pos++] = (byte)(headerTimecode >> 16);
			header[pos++] = (byte)(headerTimecode >> 8);
			header[pos++] = (byte)headerTimecode;
		}
		out.write(header, 0, pos);
		int size = pos;

		int sent = 0;
		// An empty body writes only the header.
		while (sent < data.length)
		{
			if (sent > 0)
			{
				// Continuation chunks (0xC0) carry only the basic header, plus the extended
				// timecode when the first chunk had one.
				int cpos = basicHeader(header, 0, 0xC0, id);
				if (extended)
				{
					System.arraycopy(header, extPos, header, cpos, 4);
					cpos += 4;
				}
				out.write(header, 0, cpos);
				size += cpos;
			}
			int len = Math.min(chunkSize, data.length - sent);
			out.write(data, sent, len);
			sent += len;
			size += len;
		}

		// Records what was sent so the next message on this chunk stream can use a delta header.
		if (amfObj != null)
		{
			amfObj.setNew(false);
			amfObj.setSrc(src);
			amfObj.setSize(data.length);
			amfObj.setType(type);
			amfObj.setAbsTimecodeLong(timecode);
			amfObj.setTimecode(full ? 0L : headerTimecode);
		}
		return size;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}
}
