package com.lanteza.wms.rtp.module;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class ModuleRTPManagerTest
{
	// The SAP listener the module starts joins its multicast group under a hidden (blank) address: that
	// names the loopback address, joining fails, and the socket stays bound to the SAP port unjoined. It
	// takes a datagram sent there, skips one too short for a header, and stops at the first announcement
	// (no auth data, a message id hash), whose SDP it decodes with a hidden (blank) charset name.
	@Test
	public void sapListenerStopsAtItsFirstAnnouncement() throws Exception
	{
		new com.lanteza.wms.server.Server();
		ModuleRTPManager manager = new ModuleRTPManager();
		manager.startSAPListener(null, null, null);
		Field field = ModuleRTPManager.class.getDeclaredField("sapListener");
		field.setAccessible(true);
		RTPSAPListener listener = (RTPSAPListener)field.get(manager);
		DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try
		{
			Thread.sleep(300);
			assertTrue(listener.isRunning());
			InetAddress loopback = InetAddress.getByName("127.0.0.1");
			sender.send(new DatagramPacket(new byte[8], 8, loopback, 9875));
			Thread.sleep(200);
			assertTrue(listener.isRunning());
			byte[] sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=cam\r\n".getBytes();
			byte[] announcement = new byte[8 + sdp.length];
			announcement[0] = 0x20;
			announcement[2] = (byte)0xAB;
			announcement[3] = 0x12;
			System.arraycopy(sdp, 0, announcement, 8, sdp.length);
			sender.send(new DatagramPacket(announcement, announcement.length, loopback, 9875));
			listener.join(2000);
			assertFalse(listener.isRunning());
		}
		finally
		{
			sender.close();
			manager.stopSAPListener(null, null, null);
		}
	}

	// setupRTPChannel (an RTMP client asks for an RTP ingest session) makes and registers the session,
	// then reads URL and SDP under hidden keys: the blank URL key is the one the session id was just put
	// under, the SDP key names nothing the client sent, so decoding the stream info fails on a null SDP
	// and the ingest stream is never set up; the session stays registered, teardown cannot find it
	@Test
	public void setupRTPChannelStopsAtTheHiddenPropertyKeys()
	{
		new com.lanteza.wms.server.Server();
		final com.lanteza.wms.vhost.VHost vhost = new com.lanteza.wms.vhost.VHost("rtpmanager");
		com.lanteza.wms.client.IClient client = (com.lanteza.wms.client.IClient)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {com.lanteza.wms.client.IClient.class}, new java.lang.reflect.InvocationHandler()
			{
				public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
				{
					if (method.getName().equals("getVHost"))
						return vhost;
					return method.getReturnType() == int.class ? Integer.valueOf(7) : null;
				}
			});
		com.lanteza.wms.amf.AMFDataObj properties = new com.lanteza.wms.amf.AMFDataObj();
		properties.put("url", "rtsp://127.0.0.1/live/cam.sdp");
		properties.put("sdp", "v=0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n");
		com.lanteza.wms.amf.AMFDataList params = new com.lanteza.wms.amf.AMFDataList();
		params.add("setupRTPChannel");
		params.add(0.0);
		params.add(new com.lanteza.wms.amf.AMFDataItem());
		params.add("cam");
		params.add(properties);
		ModuleRTPManager manager = new ModuleRTPManager();
		manager.setupRTPChannel(client, null, params);
		String sessionId = properties.getString("");
		com.lanteza.wms.rtp.model.RTPSession session = vhost.getRTPContext().getSessions().getSession(sessionId);
		assertNotNull(session);
		assertNull(session.getRTSPStream());
		manager.teardownRTPChannel(client, null, params);
		assertSame(session, vhost.getRTPContext().getSessions().getSession(sessionId));
	}
}
