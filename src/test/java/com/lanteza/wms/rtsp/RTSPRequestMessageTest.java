package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

import org.apache.mina.common.ByteBuffer;

import org.junit.Test;

public class RTSPRequestMessageTest
{
	private static byte[] bytes(String s)
	{
		return s.getBytes();
	}

	// the host port's bytes go through RTSPRequestAdapter: OPTIONS is cut out and answered, the incomplete
	// SETUP waits as leftover. The response's charset name and header names are hidden strings (blank at
	// run time): all headers fall on one blank key and getBytes("") throws, so the answer is serialized
	// into the response but no byte of it is written.
	@Test
	public void adapterCutsOutOptionsAndKeepsTheRestAsLeftover()
	{
		String setup = "SETUP rtsp://127.0.0.1:1935/live/myStream/trackID=1 RTSP/1.0\r\nCSeq: 3\r\n";
		byte[] data = bytes("OPTIONS rtsp://127.0.0.1:1935/live/myStream RTSP/1.0\r\nCSeq: 2\r\nUser-Agent: test\r\n\r\n" + setup);
		new Server();
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "rtsp");
		RtmpRequestMessage message = new RtmpRequestMessage(sessionInfo, "rtsptest", 34, false);
		message.setVHost(new VHost("rtsptest"));
		ByteBuffer body = ByteBuffer.wrap(data);
		message.setBody(body);
		RtmpResponseMessage response = new RtmpResponseMessage("rtsptest");

		RTSPRequestAdapter.decodeMessage(null, message, response);
		assertTrue(sessionInfo.isLeftover());
		assertEquals(setup.length(), ((RtmpLeftover)sessionInfo.getLeftovers().get(0)).len);
		assertNotNull("OPTIONS was not answered", response.getBody());
		assertEquals(0, response.getBody().limit());

		RTSPRequestMessage request = new RTSPRequestMessage(message, data, 0, data.length - setup.length());
		assertEquals(4, request.getMethod());
		assertEquals("myStream", request.getTrackId());
		RTSPResponseMessages responses = new RTSPResponseMessages(response);
		RTSPCore.options(null, request, responses);
		assertEquals(" 200 \n\n", responses.toString());
	}

	@Test
	public void methodsSessionBodyAndSetupTrack()
	{
		String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\n";
		byte[] data = bytes("ANNOUNCE rtsp://127.0.0.1/live/_definst_/cam RTSP/1.0\r\ncseq: 5\r\nSession: 12345;timeout=60\r\n"
				+ "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp);
		int[] lens = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
		assertEquals(sdp.length(), lens[1]);
		RTSPRequestMessage request = new RTSPRequestMessage(new RtmpRequestMessage(), data, 0, data.length);
		assertEquals(2, request.getMethod());
		assertEquals(5, request.getCSeq());
		assertEquals("12345", request.getSessionId());
		assertEquals(sdp, request.getBodyAsString());

		RTSPRequestMessage unknown = new RTSPRequestMessage(null, bytes("FOO * RTSP/1.0\r\n\r\n"), 0, 18);
		assertEquals(0, unknown.getMethod());
		assertEquals("FOO", unknown.getMethodString());
		assertEquals(-1, unknown.getCSeq());
	}

	private static RtmpResponseMessage decode(VHost vhost, RtmpSessionInfo sessionInfo, String request)
	{
		RtmpRequestMessage message = new RtmpRequestMessage(sessionInfo, vhost.getName(), 34, false);
		message.setVHost(vhost);
		message.setBody(ByteBuffer.wrap(bytes(request)));
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		RTSPRequestAdapter.decodeMessage(null, message, response);
		assertFalse(sessionInfo.isLeftover());
		return response;
	}

	// ANNOUNCE of a new session: the adapter reads the request URL under a hidden header name (blank:
	// no such header), so getRTPUrl gives null and getSession stops before the app lookup and the
	// licence check; no session, no answer. A session made behind the licence check is found by its
	// Session header; its Basic handler reads the Authorization header under a hidden name too, so it
	// challenges (401) and ANNOUNCE never runs.
	@Test
	public void announceAndAuthenticationFollowTheHiddenHeaderNames()
	{
		new Server();
		VHost vhost = new VHost("rtspannounce");
		String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=cam\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
		String announce = "ANNOUNCE rtsp://127.0.0.1/live/cam.sdp RTSP/1.0\r\nCSeq: 2\r\nContent-Type: application/sdp\r\n"
				+ "Content-Length: " + sdp.length() + "\r\n";
		assertNull(decode(vhost, new RtmpSessionInfo(false, "rtsp"), announce + "\r\n" + sdp).getBody());

		com.lanteza.wms.rtp.model.RTPSession session = new com.lanteza.wms.rtp.model.RTPSession("4711");
		com.lanteza.wms.authentication.AuthenticateBasic basic = new com.lanteza.wms.authentication.AuthenticateBasic();
		basic.init(vhost, new com.lanteza.wms.authentication.AuthenticationItem("basic", basic.getClass().getName()));
		session.setAuthenticatePublishHandler(basic);
		vhost.getRTPContext().getSessions().addSession(session);
		RtmpResponseMessage response = decode(vhost, new RtmpSessionInfo(false, "rtsp"), announce + "Session: 4711\r\nAuthorization: Basic dTpw\r\n\r\n" + sdp);
		assertEquals(2, session.getLastAuthenticateMethod());
		// the 401 is serialized, but the response charset name is hidden too: no byte is written
		assertEquals(0, response.getBody().limit());
		assertNull(session.getRTSPStream());
	}

	// RTSP over HTTP: the GET that opens the tunnel names it by its session cookie header, which the
	// tunnelling session looks up under a hidden name: no tunnel id, so the adapter closes the connection
	// and registers no tunnel; the POST side does the same
	@Test
	public void tunnellingWithoutItsCookieHeaderCloses()
	{
		new Server();
		VHost vhost = new VHost("rtsptunnel");
		final int[] closed = {0};
		org.apache.mina.common.IoSession ioSession = (org.apache.mina.common.IoSession)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {org.apache.mina.common.IoSession.class}, new java.lang.reflect.InvocationHandler()
			{
				public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
				{
					if (method.getName().equals("close"))
						closed[0]++;
					return null;
				}
			});
		for (int protocol = 38; protocol <= 39; protocol++)
		{
			RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "rtsp");
			RtmpRequestMessage message = new RtmpRequestMessage(sessionInfo, vhost.getName(), protocol, false);
			message.setVHost(vhost);
			message.setBody(ByteBuffer.wrap(bytes((protocol == 38 ? "GET" : "POST") + " /live/cam HTTP/1.0\r\nx-sessioncookie: tunnel1\r\nAccept: application/x-rtsp-tunnelled\r\n\r\n")));
			message.setType(2);
			RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
			RTSPRequestAdapter.service(ioSession, message, response);
			assertEquals(protocol - 37, closed[0]);
			assertNull(sessionInfo.getRTSPTunnelingSessionId());
			assertNull(response.getBody());
		}
	}

	// a deferred ANNOUNCE (cut from behind an OPTIONS) completes when more stream bytes arrive: the pending
	// request is the ANNOUNCE, and the new incomplete SETUP is kept as leftover once, not twice
	@Test
	public void pendingRequestCompletesAndNewBytesAreKeptOnce()
	{
		new Server();
		VHost vhost = new VHost("rtsppending");
		com.lanteza.wms.rtp.model.RTPSession session = new com.lanteza.wms.rtp.model.RTPSession("4712");
		vhost.getRTPContext().getSessions().addSession(session);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "rtsp");
		RtmpRequestMessage message = new RtmpRequestMessage(sessionInfo, vhost.getName(), 34, false);
		message.setVHost(vhost);
		String options = "OPTIONS rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 2\r\n\r\n";
		String announce = "ANNOUNCE rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 3\r\nSession: 4712\r\n\r\n";
		sessionInfo.setPendingRequest(message.clone(bytes(options + announce), options.length(), announce.length()));
		String setup = "SETUP rtsp://127.0.0.1/live/cam/trackID=1 RTSP/1.0\r\n";
		message.setType(2);
		message.setBody(ByteBuffer.wrap(bytes(setup)));

		RTSPRequestAdapter.service(null, message, new RtmpResponseMessage(vhost.getName()));
		assertEquals(2, session.getLastAuthenticateMethod());
		assertFalse(sessionInfo.isPendingRequest());
		assertEquals(1, sessionInfo.getLeftovers().size());
		assertEquals(setup.length(), ((RtmpLeftover)sessionInfo.getLeftovers().get(0)).len);
	}

	// RTSP over HTTP: a POST chunk of fewer than four base64 bytes is kept and joined to the next chunk
	@Test
	public void tunnelledShortPostChunkIsKeptForTheNextOne()
	{
		new Server();
		VHost vhost = new VHost("rtsptunnelshort");
		com.lanteza.wms.rtp.model.RTPSession session = new com.lanteza.wms.rtp.model.RTPSession("4713");
		vhost.getRTPContext().getSessions().addSession(session);
		final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "rtsp");
		java.lang.reflect.InvocationHandler ih = new java.lang.reflect.InvocationHandler()
		{
			public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
			{
				if (method.getName().equals("hashCode"))
					return System.identityHashCode(proxy);
				if (method.getName().equals("equals"))
					return proxy == args[0];
				return method.getName().equals("getAttribute") ? sessionInfo : null;
			}
		};
		Class<?>[] ifs = new Class<?>[] {org.apache.mina.common.IoSession.class};
		org.apache.mina.common.IoSession get = (org.apache.mina.common.IoSession)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), ifs, ih);
		org.apache.mina.common.IoSession post = (org.apache.mina.common.IoSession)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), ifs, ih);
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(vhost.getRTPContext(), "tunnel2");
		tunnel.setResponseSession(get);
		String encoded = com.lanteza.util.Base64.encodeBytes(bytes("ANNOUNCE rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 3\r\nSession: 4713\r\n\r\n"));
		for (String chunk : new String[] {encoded.substring(0, 2), encoded.substring(2)})
		{
			RtmpRequestMessage message = new RtmpRequestMessage(sessionInfo, vhost.getName(), 39, false);
			message.setBody(ByteBuffer.wrap(bytes(chunk)));
			message.setContentLength(chunk.length());
			tunnel.handleMessage(post, message, new RtmpResponseMessage(vhost.getName()), false);
		}
		assertEquals(2, session.getLastAuthenticateMethod());
	}
}
