package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPRequestAdapterTest
{
	static class RecordingProvider extends HTTProvider2Base
	{
		IHTTPRequest request = null;

		public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
		{
			request = req;
			try
			{
				resp.getOutputStream().write("served".getBytes());
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void requestOnHostPortIsParsedAndReachesProvider()
	{
		byte[] header = "GET /info?a=1&b=x%20y HTTP/1.1\r\nX-Test: 5\r\n\r\n".getBytes();
		ByteBuffer body = ByteBuffer.allocate(header.length);
		body.put(header);
		body.flip();

		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(body);
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		request.setPath("info");

		RecordingProvider provider = new RecordingProvider();
		provider.setRequestFilters("*");
		provider.init();
		HostPort hostPort = new HostPort();
		hostPort.addHttpProvider((IHTTPProvider2)provider);
		request.setHostPort(hostPort);

		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		HTTPRequestAdapter.service(request, response);

		assertNotNull("provider was not reached", provider.request);
		assertEquals("info", provider.request.getPath());
		assertTrue(response.getBodyLength() >= "served".length());
	}
}
