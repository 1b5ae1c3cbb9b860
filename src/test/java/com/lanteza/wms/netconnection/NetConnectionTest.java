package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * RTMP calls, the server-to-server side: the outgoing RTMP connection (NetConnection) that LiveMediaStreamReceiver
 * opens through the vhost's NetConnectionConnection, and the answers and pongs NetConnectionProcessData reads.
 */
public class NetConnectionTest
{
	private Server server;
	private VHost vhost;

	/**
	 * Each call builds a fresh server and vhost and inits the vhost on a new temp directory, so
	 * tests share no config. The caller stops the server.
	 */
	private IApplicationInstance appInstance(String name) throws Exception
	{
		server = new Server();
		VHostSingleton.setServer(server);
		vhost = (VHost)VHostSingleton.getInstance(name, true);
		VHostSingleton.init(name, Files.createTempDirectory(name).toFile().getAbsolutePath());
		// the vhost config names the class of its message byte streams under a hidden (blank) element name
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		return new Application(name, vhost).getAppInstance("_definst_");
	}

	/**
	 * Keeps every answer a call result gets, so tests can count the deliveries.
	 */
	static class Results implements INetConnectionCallResult
	{
		List<AMFDataList> got = new ArrayList<AMFDataList>();

		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			got.add(params);
		}
	}

	/**
	 * Writes one message with a type 0 header: a one-byte basic header (chunk stream ids 2 to 63),
	 * timestamp 0, a three-byte length, the type, then stream id 0. A 300-byte body on stream 3
	 * goes out as 128, 0xC3, 128, 0xC3, 44.
	 */
	private static void message(ByteArrayOutputStream out, int csid, int type, byte[] body)
	{
		byte[] header = {(byte)csid, 0, 0, 0, (byte)(body.length >> 16), (byte)(body.length >> 8), (byte)body.length, (byte)type, 0, 0, 0, 0};
		out.write(header, 0, header.length);
		// chunks of 128 bytes, each after the first led by a type 3 header on the same chunk stream
		for (int i = 0; i < body.length; i += 128)
		{
			if (i > 0)
				out.write(0xC0 | csid);
			out.write(body, i, Math.min(128, body.length - i));
		}
	}

	/**
	 * An answer as the peer sends one: the name, transaction id, a null command object and one
	 * string, as an AMF0 command on chunk stream 3.
	 */
	private static void answer(ByteArrayOutputStream out, String cmd, double transactionId, String value)
	{
		AMFDataList result = new AMFDataList();
		result.add(new AMFDataItem(cmd));
		result.add(new AMFDataItem(transactionId));
		result.add(new AMFDataItem());
		result.add(new AMFDataItem(value));
		message(out, 3, 20, result.serialize());
	}

	/**
	 * All bytes are parsed as one read, then the messages collected from it are dispatched.
	 */
	private static void receive(NetConnection conn, ByteArrayOutputStream out)
	{
		byte[] bytes = out.toByteArray();
		List functions = new ArrayList();
		NetConnectionProcessData.processNextRequest(conn, ByteBuffer.wrap(bytes), conn.getNetConnectionId(), bytes.length, functions);
		NetConnectionProcessFunctions.processFunctions(conn, functions);
	}

	/**
	 * Over loopback to the server's own host port. The codec's encoder reads the session's RtmpSessionInfo and
	 * the idle checker the session's NetConnection under two hidden attribute names, both blank: the
	 * NetConnection stored under "" is cast to RtmpSessionInfo when its C0/C1 is encoded
	 * (RtmpResponseEncoder.java:119) in sessionOpened; MINA fails the connect future with it (NetConnectionConnection
	 * logs it and hands back null) but leaves the session open. No handshake byte leaves, so the server's own
	 * licence refusal (ServerHandler.java:274) is never reached; the NetConnection keeps the open session it took
	 * in sessionOpened, which LiveMediaStreamReceiver.connectSession takes for a connected one. The handshake
	 * result never runs, so no connect call is made, until the connection is closed.
	 */
	@Test(timeout = 15000)
	public void connectToTheServerHostPortSendsNoHandshake() throws Exception
	{
		IApplicationInstance appInstance = appInstance("ncself");
		// Binds port 0 to learn a free loopback port, then closes it so the server can bind it.
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		HostPort hostPort = new HostPort();
		hostPort.setDomainName("127.0.0.1");
		hostPort.setPort(port);
		final List<Boolean> handshakes = new ArrayList<Boolean>();
		try
		{
			assertTrue(server.bindHostPort(vhost, hostPort));
			NetConnection conn = new NetConnection(appInstance, vhost.getNextNetConnectionId());
			conn.connect("127.0.0.1", port, 2000, new INetConnectionCallResult()
			{
				public void onResult(INetConnection c, RequestFunction function, AMFDataList params)
				{
					handshakes.add(true);
				}
			});
			IoSession session = conn.getSession();
			assertNotNull(session);
			// Gives the connector and acceptor threads time to open both sessions.
			Thread.sleep(500);
			assertTrue(session.isConnected());
			assertSame(conn, session.getAttribute(ServerHandler.WMSSESSIONINFO));
			assertEquals(0, session.getWrittenBytes());
			assertTrue(handshakes.isEmpty());
			// the vhost holds both ends: the outgoing session and the server's silent incoming one
			assertEquals(2, vhost.getSessions().size());
			conn.close();
			assertTrue(session.getCloseFuture().join(2000));
			// The vhost drops the session after the close future completes, so this polls for up
			// to two seconds.
			for (int i = 0; i < 20 && vhost.getSessions().contains(session); i++)
				Thread.sleep(100);
			assertFalse(vhost.getSessions().contains(session));
			assertEquals(0, vhost.getClientCount());
		}
		finally
		{
			server.stopServer();
		}
	}

	/**
	 * Calls take transaction ids 1, 2, ... (client-to-server side); an answer (_result or _error, here one
	 * longer than a chunk) reaches the call result of its id once, an answer to an unknown id reaches nothing.
	 * Ping: the pong (user control 7) goes to NetConnectionPingResult, whose ping record keys are hidden
	 * (blank): time, id and callback all land under "", and reading the time back casts the callback to Long
	 * (NetConnectionPingResult.java:43-45), so the ping callback is never reached and the ping stays pending.
	 */
	@Test
	public void callResultsByTransactionIdAndPingRecordWithBlankKeys() throws Exception
	{
		IApplicationInstance appInstance = appInstance("ncresults");
		try
		{
			NetConnection conn = new NetConnection(appInstance, vhost.getNextNetConnectionId());
			Results connectResult = new Results();
			Results createResult = new Results();
			conn.callConnect(connectResult, new AMFDataObj());
			conn.call("createStream", createResult);
			final List<Boolean> pings = new ArrayList<Boolean>();
			int pingId = conn.ping(new INetConnectionPingResult()
			{
				public void onResult(INetConnection c, long time, int id, boolean success)
				{
					pings.add(success);
				}
			});

			ByteArrayOutputStream in = new ByteArrayOutputStream();
			// Id 9 was never used by a call, so this answer reaches no result.
			answer(in, "_result", 9, "stray");
			// 30 × 8 = 240 characters, so the serialized answer runs past one 128-byte chunk.
			StringBuilder longValue = new StringBuilder();
			for (int i = 0; i < 30; i++)
				longValue.append("refused ");
			answer(in, "_error", 1, longValue.toString());
			answer(in, "_result", 2, "stream");
			// Id 1 was already answered by the _error, so this one is not delivered again.
			answer(in, "_result", 1, "again");
			receive(conn, in);
			assertEquals(1, connectResult.got.size());
			assertEquals("_error", connectResult.got.get(0).getString(0));
			assertEquals(longValue.toString(), connectResult.got.get(0).getString(3));
			assertEquals(1, createResult.got.size());
			assertEquals("stream", createResult.got.get(0).getString(3));

			in.reset();
			// A user control message (type 4) on chunk stream 2: event 7 in two bytes, then the
			// ping id in four big-endian bytes.
			message(in, 2, 4, new byte[]{0, 7, (byte)(pingId >> 24), (byte)(pingId >> 16), (byte)(pingId >> 8), (byte)pingId});
			receive(conn, in);
			assertTrue(pings.isEmpty());
			try
			{
				conn.handlePingResult(pingId, true);
				fail();
			}
			catch (ClassCastException e)
			{
			}
			// No ping record exists under pingId + 1, so nothing is called back.
			conn.handlePingResult(pingId + 1, true);
			assertTrue(pings.isEmpty());
		}
		finally
		{
			server.stopServer();
		}
	}
}
