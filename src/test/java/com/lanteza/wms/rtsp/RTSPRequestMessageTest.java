package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import org.junit.Test;

public class RTSPRequestMessageTest
{
	private static byte[] bytes(String s)
	{
		return s.getBytes();
	}

	// OPTIONS as RTSPRequestAdapter cuts it out of the connection's bytes and hands it to RTSPCore
	@Test
	public void optionsRequestParsesAndIsAnswered()
	{
		byte[] data = bytes("OPTIONS rtsp://127.0.0.1:1935/live/myStream RTSP/1.0\r\nCSeq: 2\r\nUser-Agent: test\r\n\r\n"
				+ "SETUP rtsp://127.0.0.1:1935/live/myStream/trackID=1 RTSP/1.0\r\nCSeq: 3\r\n");
		int[] lens = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
		assertNotNull(lens);
		assertEquals(0, lens[1]);
		// the second request's header is not complete yet
		assertNull(RTSPRequestMessage.quickParseHeader(data, lens[0], data.length - lens[0]));

		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "rtsp");
		RtmpRequestMessage message = new RtmpRequestMessage(sessionInfo, "_defaultVHost_", 34, false);
		RTSPRequestMessage request = new RTSPRequestMessage(message, data, 0, lens[0]);
		assertEquals(4, request.getMethod());
		assertEquals(2, request.getCSeq());
		assertEquals("myStream", request.getTrackId());
		assertNull(request.getSessionId());

		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		RTSPResponseMessages responses = new RTSPResponseMessages(response);
		RTSPCore.options(null, request, responses);
		assertEquals(1, responses.getMessageCount());
		responses.serialize();
		String out = new String(response.getBody().array(), 0, response.getBody().limit());
		// the status line's protocol word and reason phrase are hidden strings (blank at run time)
		assertTrue(out, out.startsWith(" 200 "));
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
}
