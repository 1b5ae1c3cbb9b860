package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.*;

import com.lanteza.stubs.drm.VerimatrixKeyServer;

import java.net.URL;

import org.junit.Test;

public class VerimatrixKeyFetchTest
{
	// The key fetch builds its URL (scheme and separators) and its HTTP method from hidden (blank)
	// strings, so the address it makes from the server's IP and port is no URL and no request reaches
	// the key server: the answer has code 0, no key and no location, and is no good key.
	@Test
	public void keyFetchWithTheBlankURLPartsReachesNoServerAndGetsNoKey() throws Exception
	{
		VerimatrixKeyServer server = new VerimatrixKeyServer();
		server.start();
		try
		{
			// Only the port is taken from the base URL, because the fetch builds its own address
			// from the IP and the port.
			int port = new URL(server.getBaseURL()).getPort();
			VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest("127.0.0.1", port, 3000, false, 1001, "stream", 0);
			assertEquals(0, response.code);
			assertNull(response.key);
			assertNull(response.location);
			assertFalse(response.isGoodKey());
			// The ping builds its request the same way and also gets code 0.
			assertEquals(0, VerimatrixUtils.vermatrixPingServer("127.0.0.1", port, 3000, false).code);
			// No key was issued, so no request reached the server.
			assertEquals(0, server.getKeyCount());
		}
		finally
		{
			server.stop();
		}
	}
}
