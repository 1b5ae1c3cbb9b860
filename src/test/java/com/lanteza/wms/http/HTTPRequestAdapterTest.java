/*
 * Checks that HTTPRequestAdapter sends a request to the version provider of the host port it
 * carries, and that the provider applies the authentication method it was built with. A server and
 * a virtual host are set up first. Two host ports are then bound, each holding its own version
 * provider behind a different method. The same hand-built GET request goes to both, and the test
 * compares the answers. The server is stopped at the end even if an assertion fails.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.authentication.AuthenticateBasic;
import com.lanteza.wms.authentication.AuthenticateNone;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.nio.file.Files;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPRequestAdapterTest
{
	/**
	 * Builds a provider, sets its request filters and authentication method before calling init,
	 * puts it on a new host port, and binds that port to the vhost; a failed bind stops the test
	 * here.
	 */
	private static HostPort hostPortWithVersionProvider(Server server, VHost vhost, String authenticationMethod)
	{
		HTTPServerVersion provider = new HTTPServerVersion();
		provider.setRequestFilters("*");
		provider.setAuthenticationMethod(authenticationMethod);
		provider.init();
		HostPort hostPort = new HostPort();
		hostPort.setDomainName("127.0.0.1");
		// Port 0 is never connected to, because serve hands requests straight to the adapter.
		hostPort.setPort(0);
		hostPort.addHttpProvider((IHTTPProvider2)provider);
		assertTrue(server.bindHostPort(vhost, hostPort));
		return hostPort;
	}

	/**
	 * The request body holds only the header bytes, so the header length equals the buffer length
	 * and the content length is 0; the path is set separately, without a leading slash.
	 */
	private static String serve(HostPort hostPort, RtmpResponseMessage response)
	{
		byte[] header = "GET /version HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes();
		ByteBuffer body = ByteBuffer.allocate(header.length);
		body.put(header);
		// Flip leaves position 0 and limit at the header length, so the adapter reads the request
		// from its first byte.
		body.flip();
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(body);
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		request.setPath("version");
		request.setHostPort(hostPort);
		HTTPRequestAdapter.service(request, response);
		ByteBuffer out = response.getBody();
		// A null body yields an empty string, which is what the refused request is expected to
		// return; reading drains the buffer, so each response can be read only once.
		byte[] bytes = new byte[out == null ? 0 : out.remaining()];
		if (out != null)
			out.get(bytes);
		return new String(bytes);
	}

	// the host port binds its providers to the authentication methods of the vhost: the version
	// provider answers behind "none" and challenges behind "basic" (whose header names are hidden,
	// blank at run time, so no request carries credentials it reads)
	@Test(timeout = 20000)
	public void requestOnBoundHostPortReachesVersionProviderBehindItsAuthentication() throws Exception
	{
		Server server = new Server();
		// The server is registered before the vhost is fetched and initialised with a fresh
		// temporary directory.
		VHostSingleton.setServer(server);
		VHost vhost = (VHost)VHostSingleton.getInstance("httpvhost", true);
		VHostSingleton.init("httpvhost", Files.createTempDirectory("wmshttp").toFile().getAbsolutePath());
		// the vhost config names its response stream class under a hidden (blank) element name
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		// Registers the method names "none" and "basic" that the two providers name in
		// hostPortWithVersionProvider.
		vhost.getAuthenticationList().addAuthenticationItem(new AuthenticationItem("none", AuthenticateNone.class.getName()));
		vhost.getAuthenticationList().addAuthenticationItem(new AuthenticationItem("basic", AuthenticateBasic.class.getName()));
		try
		{
			HostPort open = hostPortWithVersionProvider(server, vhost, "none");
			HostPort guarded = hostPortWithVersionProvider(server, vhost, "basic");

			String answer = serve(open, new RtmpResponseMessage("httpvhost"));
			assertTrue(answer, answer.contains(ReleaseInfo.getVersion()));

			// A separate response object is kept so its response code can be checked after serve.
			RtmpResponseMessage refused = new RtmpResponseMessage("httpvhost");
			assertEquals("", serve(guarded, refused));
			assertEquals(401, refused.getResponseCode());
		}
		finally
		{
			server.stopServer();
		}
	}
}
