/*
 * MINA message encoder that turns an RtmpResponseMessage into bytes: a status line, header lines,
 * an optional length line, a blank line, then the body buffers. encode reads the session info from
 * a session attribute. For SSL sessions it copies header and body into one auto-expanding buffer
 * and writes it once. For other sessions it writes the header buffer and each body buffer as
 * separate writes. Both paths use the static outputHeader, which honours the message's sendHeader,
 * sendBody and forcedContentLength flags.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder {
	
	/**
	 * The demux codec routes only RtmpResponseMessage instances to this encoder.
	 */
	private static final Set messageTypes;
	static  {
	    Set types = new HashSet();
	    types.add(RtmpResponseMessage.class);
	    messageTypes = Collections.unmodifiableSet(types);
	}

	
	private static final byte[] crlfBytes = new byte[] {0x0d, 0x0a};
	
	/**
	 * Returns the buffer position after writing, or 0 when headers are off. A null out gets a
	 * local 1 KB auto-expanding buffer, so the caller sees only the returned position.
	 */
	public static int outputHeader(RtmpResponseMessage resp, ByteBuffer out) {
		
		if(out == null) {
			out = ByteBuffer.allocate(1024);
			out.setAutoExpand(true);
		}
		
		if(!resp.isSendHeader())
			 return 0;
		
		// Any failure is printed and swallowed; the returned position then covers whatever was
		// written before it.
		try {
			CharsetEncoder charsetEncoder = CharsetUtil.getDefaultCharset().newEncoder();
			out.putString(resp.getProtocolStr() + " ", charsetEncoder);
			out.putString(String.valueOf(resp.getResponseCode()), charsetEncoder);
			String codeStr = HTTPUtils.statusCodeToStr(resp.getResponseCode());
			
			out.putString(" " + codeStr, charsetEncoder);
			out.put(crlfBytes);
			
			Map<String, String> headers = resp.getHeaders();
			for(Map.Entry<String, String> header : headers.entrySet()) {
				out.putString(header.getKey(), charsetEncoder);
				out.putString((Base64.equals("",1630/244)), charsetEncoder);
				out.putString(header.getValue(), charsetEncoder);
				out.put(crlfBytes);
			}
			
			long respFileLength = 0;
			boolean sendChunked = false;
			
			if(resp.isSendBody())
				respFileLength = resp.getBodyLength();
			
			long forcedContentLength = resp.getForcedContentLength();
			// A forced length of zero or more replaces the body length and sets the chunked flag.
			if(forcedContentLength >= 0)
			{
				sendChunked = true;
				respFileLength = forcedContentLength;
			}
			
			// Unforced lengths come from getBodyLength, which is never negative, so the length
			// line is always written. A forced length is written only if positive. Example: forced
			// 0 gives no line; sendBody false and no forced length writes a line with 0.
			if((!sendChunked && respFileLength >= 0) || (sendChunked && respFileLength > 0))
			{
				out.putString((FileChunk.toString(586/85, "")), charsetEncoder);
				out.putString(String.valueOf(respFileLength), charsetEncoder);
				out.put(crlfBytes);
			}
				
			// Blank line that ends the header block.
			out.put(crlfBytes);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return out.position();
	}

	public void encodeExpand(IoSession session, Object response, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage resp = (RtmpResponseMessage)response;
   		
   		// Sized for the header plus the whole body; auto-expand covers a header larger than 1 KB.
   		ByteBuffer out2 = ByteBuffer.allocate(1024 + resp.getContentLength());
		out2.setAutoExpand(true);
		
		try {
			outputHeader(resp, out2);
			
			int bodyLength = 0;
			if(resp.isSendBody())
			{
				List bodyList = resp.getBodyList();
				for(Iterator i = bodyList.iterator();i.hasNext();) {
					ByteBuffer buf = (ByteBuffer)i.next();
					int p = out2.limit()-out2.position();
					out2.put(buf);
					bodyLength += p;
				}
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		// Flip so the written bytes, from 0 to the current position, are what MINA sends.
		out2.flip();
		out.write(out2);
	}
	
	public void encode(IoSession session, Object response, ProtocolEncoderOutput out) throws Exception
	{
		// The session must carry this attribute; a missing one fails here before any output.
		RtmpSessionInfo rsi = (RtmpSessionInfo)session.getAttribute((FileChunk.toString(574/167, "")));
		
		if(rsi.isSSL()) {
			encodeExpand(session, response , out);
			return;
		}
		
		try {
			RtmpResponseMessage resp = (RtmpResponseMessage)response;

			ByteBuffer out2 = ByteBuffer.allocate(1024);
			out2.setAutoExpand(true);

			outputHeader(resp, out2);
			
			int bodyLength = resp.getContentLength();
			bodyLength += out2.position();
			out2.flip();

			List bodyList = resp.getBodyList();
			// With sendBody off the body buffers are dropped, but the header still goes out.
			if(!resp.isSendBody())
				bodyList.clear();
			// The header buffer goes first only when headers are sent; otherwise outputHeader
			// wrote nothing and the buffer would be empty.
			if(resp.isSendHeader())
				bodyList.add(0, out2);
			
			// stock MINA has no gathered write: the buffers go out one by one
			for (Object bb : bodyList)
				out.write((ByteBuffer)bb);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}
}
