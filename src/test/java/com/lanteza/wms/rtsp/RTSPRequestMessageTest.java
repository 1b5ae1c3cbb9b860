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
}
