package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RequestProcessDataTest
{
	private static void feed(VHost vhost, Client client, byte[] all, int from, int to, List<RequestFunction> functions)
	{
		byte[] part = new byte[to - from];
		System.arraycopy(all, from, part, 0, part.length);
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(part), 0, part.length, functions);
	}

	// request data a client queues is taken and processed by its worker on the vhost's thread pool
	@Test(timeout = 10000)
	public void queuedRequestDataIsDrainedByTheClientWorker() throws Exception
	{
		VHostSingleton.setServer(new Server());
		VHost vhost = (VHost)VHostSingleton.getInstance("b4queue", true);
		VHostSingleton.init("b4queue", java.nio.file.Files.createTempDirectory("b4queue").toFile().getAbsolutePath());
		Client client = new Client(vhost, 1);
		// a set chunk size message (type 1) of 256
		client.addRequestData(ByteBuffer.wrap(new byte[] {2, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 1, 0}), 0, 0, null);
		while (client.getReceiveChunkSize() != 256)
			Thread.sleep(10);
		assertEquals(0, client.getRequestDataSize());
	}

	// a client not yet in an application sends a data message on stream 1 and then a set chunk
	// size (256) in one read: both are processed and the batch goes on
	@Test
	public void dataMessageBeforeConnectDoesNotStopTheBatch() throws Exception
	{
		new Server();
		VHost vhost = new VHost("b4nostreams");
		Client client = new Client(vhost, 1);
		AMFDataList data = new AMFDataList();
		data.add("onMetaData");
		byte[] body = data.serialize();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(new byte[] {4, 0, 0, 0, 0, 0, (byte)body.length, 18, 1, 0, 0, 0});
		stream.write(body);
		stream.write(new byte[] {2, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 1, 0});
		byte[] all = stream.toByteArray();
		com.lanteza.wms.client.ClientWorker.processNextReq(vhost, client, ByteBuffer.wrap(all), 0, all.length);
		assertEquals(256, client.getReceiveChunkSize());
	}

	// an invoke longer than the receive chunk size (128) arrives as a type 0 chunk and a type 3
	// continuation chunk of the same chunk stream, and in socket reads that cut both the header and
	// the body: the message is put together whole, once
	@Test
	public void invokeSplitOverChunksAndReadsIsReassembled() throws Exception
	{
		new Server();
		VHost vhost = new VHost("b4test");
		Client client = new Client(vhost, 1);

		AMFDataList invoke = new AMFDataList();
		invoke.add("echo");
		invoke.add(3.0);
		invoke.add(new com.lanteza.wms.amf.AMFDataItem());
		invoke.add(new String(new char[160]).replace('\0', 'x'));
		byte[] body = invoke.serialize();
		assertTrue(body.length > 128 && body.length <= 256);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(new byte[] {3, 0, 0, 0, 0, (byte)(body.length >> 8), (byte)body.length, 20, 0, 0, 0, 0});
		stream.write(body, 0, 128);
		stream.write(0xC3);
		stream.write(body, 128, body.length - 128);
		byte[] all = stream.toByteArray();

		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		feed(vhost, client, all, 0, 5, functions);
		feed(vhost, client, all, 5, 100, functions);
		feed(vhost, client, all, 100, 145, functions);
		List<RequestFunction> last = new ArrayList<RequestFunction>();
		feed(vhost, client, all, 145, all.length, last);

		int complete = 0;
		for (RequestFunction function : functions)
			assertTrue(function.isPartial());
		for (RequestFunction function : last)
		{
			if (function.isPartial())
				continue;
			complete++;
			assertEquals(20, function.getType());
			assertEquals("echo", function.getMessage().getString(0));
			assertEquals(invoke.getString(3), function.getMessage().getString(3));
		}
		assertEquals(1, complete);
	}
}
