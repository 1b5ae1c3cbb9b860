/*
 * Loads a virtual host's stream type definitions from XML, and writes messages in chunks to an
 * output stream. Both output entry points choose the header form and timecode from the per-channel
 * AMFObj state, update that state, and call writeMessage. writeMessage emits one message header,
 * then the payload in pieces of at most chunkSize with a short continuation header before each
 * later piece, and returns the total bytes written. On an exception they log it and return 0, even
 * if part of the message was already written.
 */
package com.lanteza.wms.util;

import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	public static final String STREAMS_XPATH = "/Root/Streams/Stream";

	/**
	 * Loads the stream types (name, description, base class, play class, properties) of a virtual host.
	 */
	public static void loadConfigFile(StreamList streamList, String configPath)
	{
		WMSLoggerFactory.getLogger(StreamUtils.class).debug("StreamUtils.loadConfigFile: " + configPath);
		try
		{
			DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
			fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = fac.newDocumentBuilder();
			Document doc = builder.parse(configPath);
			if (doc == null)
				return;

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList streams = (NodeList)xpath.compile(STREAMS_XPATH).evaluate(doc, XPathConstants.NODESET);
			for(int i=0;i<streams.getLength();i++)
			{
				Element streamElement = (Element)streams.item(i);
				Node nameNode = XMLUtils.getNodeByTagName(streamElement, "Name");
				Node baseNode = XMLUtils.getNodeByTagName(streamElement, "ClassBase");
				Node playNode = XMLUtils.getNodeByTagName(streamElement, "ClassPlay");
				// A stream type missing any of the three required elements is logged and skipped,
				// and the rest still load.
				if (nameNode == null || baseNode == null || playNode == null)
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.loadConfigFile: stream type without Name, ClassBase or ClassPlay: " + configPath);
					continue;
				}

				String name = XMLUtils.getNodeValue(nameNode).trim();
				StreamItem item = new StreamItem(name, XMLUtils.getNodeValue(baseNode).trim(), XMLUtils.getNodeValue(playNode).trim());
				Node descriptionNode = XMLUtils.getNodeByTagName(streamElement, "Description");
				if (descriptionNode != null)
					item.setDescription(XMLUtils.getNodeValue(descriptionNode));

				// The path is relative to this stream element, so each item gets only its own
				// properties.
				NodeList properties = (NodeList)xpath.compile("Properties/Property").evaluate(streamElement, XPathConstants.NODESET);
				if (properties != null)
					XMLUtils.loadConfigProperies(properties, item.getProperties());

				streamList.getStreamDefs().put(name, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.loadConfigFile[" + configPath + "]: " + e.toString());
		}
	}

	/**
	 * Writes one message as chunks: chunkHeaderValues holds type, length and timecode. The timecode is
	 * written as given; a full header (with the stream id) goes out for a new channel, when asked
	 * for, or when the stream id changes. data may be null for an empty message.
	 */
	public static int directOutput(byte[] data, int[] chunkHeaderValues, boolean sendAbsoluteTimeCode, int src, OutputStream outStream, AMFObj amfObj, byte[] workBuffer, int chunkSize)
	{
		int type = chunkHeaderValues[0];
		// A null data makes the length 0 whatever the header values say, so only a header goes
		// out.
		int len = data == null ? 0 : chunkHeaderValues[1];
		// The mask reads the int as unsigned 32 bits, so -1 becomes 4294967295.
		long time = chunkHeaderValues[2] & 0xFFFFFFFFL;
		try
		{
			boolean fullHeader = amfObj.isNew() || sendAbsoluteTimeCode || amfObj.getSrc() != src;
			amfObj.setNew(false);
			amfObj.setTimecode(time);
			return writeMessage(outStream, data, 0, len, time, type, src, fullHeader, amfObj, workBuffer, chunkSize, false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.directOutput: " + e.toString());
		}
		return 0;
	}

	/**
	 * Writes a media packet of a stream as chunks. Timecodes go out relative to the last one sent on the
	 * channel, or in full for a new channel, a new stream id or when they go back; no packet goes out before baseTimecode.
	 */
	public static int packetOutput(OutputStream outStream, IMediaStream stream, AMFPacket packet, long baseTimecode, AMFObj amfObj, byte[] workBuffer, int chunkSize, boolean referenceWrite)
	{
		try
		{
			// Clamps to baseTimecode, so a packet before it is sent stamped with baseTimecode.
			long timecode = Math.max(packet.getAbsTimecode(), baseTimecode);
			int src = stream.getSrc();
			boolean fullTimecode = amfObj.isNew() || timecode < amfObj.getAbsTimecode() || amfObj.getSrc() != src;
			// With a last sent time of 1000, a packet at 1040 on the same stream id goes out as
			// the delta 40 with the shorter header. A packet at 900 goes back in time, so it goes
			// out in full as 900.
			long headerTimecode = fullTimecode ? timecode : timecode - amfObj.getAbsTimecode();
			amfObj.setAbsTimecodeLong(timecode);
			amfObj.setNew(false);
			amfObj.setTimecode(fullTimecode ? 0L : headerTimecode);
			boolean fullHeader = fullTimecode || amfObj.getSrc() != src;
			int len = packet.getData() == null ? 0 : packet.getSize();
			return writeMessage(outStream, packet.getData(), 0, len, headerTimecode, packet.getType(), src, fullHeader, amfObj, workBuffer, chunkSize, referenceWrite);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("StreamUtils.packetOutput: " + e.toString());
		}
		return 0;
	}

	private static int writeMessage(OutputStream outStream, byte[] data, int offset, int len, long time, int type, int src, boolean fullHeader, AMFObj amfObj, byte[] workBuffer, int chunkSize, boolean referenceWrite) throws IOException
	{
		// Reference writes are used only when asked for and the stream supports them. Otherwise
		// the bytes are written normally.
		IFasterByteArrayWriteReference referenceWriter = (referenceWrite && outStream instanceof IFasterByteArrayWriteReference) ? (IFasterByteArrayWriteReference)outStream : null;
		// 18 bytes is the largest header: a basic header of 3, a timecode of 3, length and type of
		// 4, a stream id of 4 and an extended timecode of 4.
		byte[] header = workBuffer.length >= 18 ? workBuffer : new byte[18];
		int id = amfObj.getId();
		int size = 0;
		// At or above 0xFFFFFF, the 3-byte field holds 0xFFFFFF and the full time follows as 4
		// bytes. For example, 20000000 needs the extra field, and it is repeated on every
		// continuation chunk.
		boolean extendedTimecode = time >= 0xFFFFFFL;
		long shortTime = extendedTimecode ? 0xFFFFFFL : time;

		// basic header, then timecode (3), length and type (4), stream id (4, little endian)
		int pos = basicHeader(header, 0, id, fullHeader ? 0x00 : 0x40);
		header[pos++] = (byte)(0xFF & (shortTime >> 16));
		header[pos++] = (byte)(0xFF & (shortTime >> 8));
		header[pos++] = (byte)(0xFF & shortTime);
		header[pos++] = (byte)(0xFF & (len >> 16));
		header[pos++] = (byte)(0xFF & (len >> 8));
		header[pos++] = (byte)(0xFF & len);
		header[pos++] = (byte)type;
		if (fullHeader)
		{
			header[pos++] = (byte)(0xFF & src);
			header[pos++] = (byte)(0xFF & (src >> 8));
			header[pos++] = (byte)(0xFF & (src >> 16));
			header[pos++] = (byte)(0xFF & (src >> 24));
			// The stream id is recorded so that later calls can tell whether it changed.
			amfObj.setSrc(src);
		}
		if (extendedTimecode)
			pos = putInt(header, pos, time);
		outStream.write(header, 0, pos);
		size += pos;
		amfObj.setSize(len);
		amfObj.setType(type);

		int sent = 0;
		// len 300 with chunkSize 128 on channel 3 sends 128, 128 and 44 bytes, each after the
		// first preceded by a 1-byte header. A full header there is 12 bytes, so the return is 12
		// + 2 + 300 = 314. With len 0 only the header goes out.
		while (sent < len)
		{
			if (sent > 0)
			{
				pos = basicHeader(header, 0, id, 0xC0);
				if (extendedTimecode)
					pos = putInt(header, pos, time);
				outStream.write(header, 0, pos);
				size += pos;
			}
			int writeLength = Math.min(chunkSize, len - sent);
			if (referenceWriter != null)
				referenceWriter.write(data, offset + sent, writeLength, true);
			else
				outStream.write(data, offset + sent, writeLength);
			sent += writeLength;
			size += writeLength;
		}
		return size;
	}

	/**
	 * An id below 64 fits in one byte. An id from 64 to 319 takes a second byte holding id - 64
	 * (100 gives 36). A larger id stores id - 64 in two more bytes, low byte first: 400 gives 336,
	 * written as 0x50 then 0x01.
	 */
	private static int basicHeader(byte[] buffer, int pos, int id, int fmt)
	{
		if (id < 64)
		{
			buffer[pos++] = (byte)(fmt | id);
		}
		else if (id < 320)
		{
			buffer[pos++] = (byte)(fmt | 0);
			buffer[pos++] = (byte)(id - 64);
		}
		else
		{
			buffer[pos++] = (byte)(fmt | 1);
			buffer[pos++] = (byte)(0xFF & (id - 64));
			buffer[pos++] = (byte)(0xFF & ((id - 64) >> 8));
		}
		return pos;
	}

	/**
	 * Writes the low 32 bits of value, most significant byte first.
	 */
	private static int putInt(byte[] buffer, int pos, long value)
	{
		buffer[pos++] = (byte)(0xFF & (value >> 24));
		buffer[pos++] = (byte)(0xFF & (value >> 16));
		buffer[pos++] = (byte)(0xFF & (value >> 8));
		buffer[pos++] = (byte)(0xFF & value);
		return pos;
	}
}
