/*
 * One encoder is shared by every session and one decoder is made per session. The decoder copies
 * each chunk, fixes the session's protocol from the first byte, and passes binary and RTSP bytes
 * straight on as RtmpRequestMessage bodies. HTTP text is buffered until a header and its
 * Content-Length body are whole; the decoder then fills an RtmpRequestMessage and lets
 * decodeHeader classify it. The protocol stored in RtmpSessionInfo carries that decision from one
 * chunk to the next.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.vhost.IVHost;

import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * The codec of a host port. The first byte of a session tells its kind: a text request (a letter)
 * is read as HTTP, request by request, and RtmpRequestMessage.decodeHeader sorts it into RTMPT,
 * HTTP, HTTP streaming or RTSP; anything else is RTMP. RTMP and RTSP bytes go to the ServerHandler
 * as they come, since their adapters reassemble chunks and requests themselves. Responses are
 * written by RtmpResponseEncoder. A session that carries no RtmpSessionInfo (an outgoing
 * connection) gets its bytes handed on as they are.
 */
public class RtmpServerProtocolCodecFactory implements ProtocolCodecFactory
{
	/**
	 * Codes stored in RtmpSessionInfo; 0 there means the session's protocol is not known yet.
	 */
	public static final int PROTOCOL_RTMP = 1;
	public static final int PROTOCOL_RTMPT = 3;
	public static final int PROTOCOL_HTTP = 32;
	public static final int PROTOCOL_RTSP = 34;
	public static final int PROTOCOL_RTSPTUNNELGET = 38;
	public static final int PROTOCOL_RTSPTUNNELPOST = 39;

	private static final String TUNNELLED_CONTENT_TYPE = "application/x-rtsp-tunnelled";
	/**
	 * A text session whose header has grown past 64 KiB (65536 bytes) without a blank line fails
	 * with IllegalStateException.
	 */
	private static final int MAX_HEADER_SIZE = 64 * 1024;

	/**
	 * RtmpEncoder holds no per-session fields of its own, so one instance serves every session.
	 */
	private ProtocolEncoder encoder = new RtmpEncoder();

	public ProtocolEncoder getEncoder()
	{
		return encoder;
	}

	public ProtocolDecoder getDecoder()
	{
		// pending holds one session's unfinished bytes, so each decoder must serve only one
		// session.
		return new RtmpDecoder();
	}

	static class RtmpEncoder implements ProtocolEncoder
	{
		private RtmpResponseEncoder responseEncoder = new RtmpResponseEncoder();

		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
		{
			// Any other message type is dropped and produces no output.
			if (message instanceof RtmpResponseMessage)
				responseEncoder.encode(session, message, out);
		}

		public void dispose(IoSession session)
		{
		}
	}

	/**
	 * One decoder per session; it keeps the bytes of a text request until the request is whole.
	 */
	public static class RtmpDecoder implements ProtocolDecoder
	{
		private byte[] pending = new byte[0];

		public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
		{
			// Copies every readable byte out of MINA's buffer, so the data outlives this call.
			byte[] b = new byte[in.remaining()];
			in.get(b);

			Object attr = session.getAttribute(ServerHandler.WMSSESSIONINFO);
			// A session without RtmpSessionInfo gets its bytes in a new ByteBuffer, with no
			// protocol detection or buffering.
			if (!(attr instanceof RtmpSessionInfo))
			{
				out.write(ByteBuffer.wrap(b));
				return;
			}
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)attr;
			if (b.length == 0)
				return;

			// Example: a first byte 'G' from "GET" or 'O' from "OPTIONS" selects HTTP; any
			// non-letter, such as 0x03, selects RTMP.
			if (sessionInfo.getProtocol() == 0)
				sessionInfo.setProtocol(isTextStart(b[0]) ? PROTOCOL_HTTP : PROTOCOL_RTMP);

			switch (sessionInfo.getProtocol())
			{
				case PROTOCOL_RTMP:
				case PROTOCOL_RTSP:
				case PROTOCOL_RTSPTUNNELGET:
				case PROTOCOL_RTSPTUNNELPOST:
					// The whole chunk becomes the body with header length 0; these protocols
					// rebuild their own messages downstream.
					out.write(newMessage(sessionInfo, sessionInfo.getProtocol(), b, 0, b.length));
					break;
				default:
					// HTTP, RTMPT and any other code build up in pending until whole requests can
					// be cut off.
					pending = concat(pending, b);
					decodeRequests(sessionInfo, out);
					break;
			}
		}

		private static boolean isTextStart(byte b)
		{
			return (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z');
		}

		private static byte[] concat(byte[] a, byte[] b)
		{
			byte[] ret = Arrays.copyOf(a, a.length + b.length);
			System.arraycopy(b, 0, ret, a.length, b.length);
			return ret;
		}

		private static RtmpRequestMessage newMessage(RtmpSessionInfo sessionInfo, int protocol, byte[] b, int offset, int len)
		{
			IVHost vhost = sessionInfo.getVHost();
			RtmpRequestMessage message = new RtmpRequestMessage(sessionInfo, vhost == null ? "" : vhost.getName(), protocol, sessionInfo.isSSL());
			message.setBody(ByteBuffer.wrap(Arrays.copyOfRange(b, offset, offset + len)));
			message.setContentLength(len);
			message.setHeaderLength(0);
			return message;
		}

		private static int findHeaderEnd(byte[] b)
		{
			// Returns the index just past the first CRLF CRLF, e.g. "GET / HTTP/1.0\r\n\r\n" (18
			// bytes) gives 18; bare LF line endings are not recognised.
			for (int i = 0; i + 3 < b.length; i++)
			{
				if (b[i] == '\r' && b[i + 1] == '\n' && b[i + 2] == '\r' && b[i + 3] == '\n')
					return i + 4;
			}
			return -1;
		}

		// hands on every whole request in the pending bytes
		private void decodeRequests(RtmpSessionInfo sessionInfo, ProtocolDecoderOutput out) throws Exception
		{
			while (pending.length > 0)
			{
				int headerEnd = findHeaderEnd(pending);
				if (headerEnd < 0)
				{
					// Without a header end it waits for more bytes, but only up to
					// MAX_HEADER_SIZE.
					if (pending.length > MAX_HEADER_SIZE)
						throw new IllegalStateException("request header too large");
					return;
				}

				String[] lines = new String(pending, 0, headerEnd, "ISO-8859-1").split("\r\n");
				// The request line is split on single spaces; a missing URI defaults to "/" and a
				// missing version to "HTTP/1.0".
				String[] requestLine = lines[0].split(" ");
				String method = requestLine[0];
				String uri = requestLine.length > 1 ? requestLine[1] : "/";
				String protocolStr = requestLine.length > 2 ? requestLine[2] : "HTTP/1.0";
				int contentLength = 0;
				String userAgent = null;
				String contentType = "";
				String accept = "";
				for (int i = 1; i < lines.length; i++)
				{
					int colon = lines[i].indexOf(':');
					if (colon <= 0)
						continue;
					String name = lines[i].substring(0, colon).trim();
					String value = lines[i].substring(colon + 1).trim();
					if (name.equalsIgnoreCase("Content-Length"))
						contentLength = Integer.parseInt(value);
					else if (name.equalsIgnoreCase("User-Agent"))
						userAgent = value;
					else if (name.equalsIgnoreCase("Content-Type"))
						contentType = value;
					else if (name.equalsIgnoreCase("Accept"))
						accept = value;
				}

				// A tunnelled POST carries an open-ended stream, so its Content-Length is ignored
				// and every pending byte goes with it. Otherwise, with a 100-byte header and
				// Content-Length 20, decoding waits until 120 bytes are pending.
				boolean tunnelPost = method.equals("POST") && contentType.equalsIgnoreCase(TUNNELLED_CONTENT_TYPE);
				if (!tunnelPost && pending.length < headerEnd + contentLength)
					return;
				int length = tunnelPost ? pending.length : headerEnd + contentLength;

				// On a session already marked RTMPT each new request is built as HTTP, so
				// decodeHeader sorts it afresh.
				int protocol = sessionInfo.getProtocol() == PROTOCOL_RTMPT ? PROTOCOL_HTTP : sessionInfo.getProtocol();
				RtmpRequestMessage message = newMessage(sessionInfo, protocol, pending, 0, length);
				message.setHeaderLength(headerEnd);
				message.setContentLength(length - headerEnd);
				message.setMethod(method);
				message.setPath(uri);
				message.setProtocolStr(protocolStr);
				message.setContentType(contentType);
				message.setAccept(accept);
				if (userAgent != null)
					message.setUserAgent(userAgent);
				message.decodeHeader(sessionInfo.getVHost(), userAgent, null, sessionInfo.getHostPort(), uri);

				// Only requests still plain HTTP are checked for the tunnel type: a POST with it
				// as Content-Type, or a GET with it as Accept.
				if (message.getProtocol() == PROTOCOL_HTTP)
				{
					if (tunnelPost)
						message.setProtocol(PROTOCOL_RTSPTUNNELPOST);
					else if (method.equals("GET") && accept.equalsIgnoreCase(TUNNELLED_CONTENT_TYPE))
						message.setProtocol(PROTOCOL_RTSPTUNNELGET);
				}
				// The session follows its latest request; once that is RTSP or a tunnel, later
				// chunks take the byte-stream branch in decode.
				sessionInfo.setProtocol(message.getProtocol());
				sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());

				// Consumed bytes are cut off before output, so the loop continues with the next
				// pipelined request.
				pending = Arrays.copyOfRange(pending, length, pending.length);
				out.write(message);

				// RTSP and the tunnels carry on as a byte stream
				int p = message.getProtocol();
				if (p == PROTOCOL_RTSP || p == PROTOCOL_RTSPTUNNELGET || p == PROTOCOL_RTSPTUNNELPOST)
				{
					// Bytes that followed the switching request go out raw under the same
					// protocol, leaving pending empty.
					if (pending.length > 0)
						out.write(newMessage(sessionInfo, p, pending, 0, pending.length));
					pending = new byte[0];
					return;
				}
			}
		}

		public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
		{
		}

		public void dispose(IoSession session) throws Exception
		{
		}
	}
}
