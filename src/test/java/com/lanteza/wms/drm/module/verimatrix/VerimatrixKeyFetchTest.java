package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.*;

import com.lanteza.stubs.drm.VerimatrixKeyServer;

import java.util.List;

import org.junit.Test;

public class VerimatrixKeyFetchTest
{
	// The key fetch builds its URL and method from hidden (blank) strings, so the fetch is made through
	// the utilities' HTTP exchange with a key position's URL and a GET.
	@Test
	public void keyFetchGetsTheKeyOfAPositionAndTheServersLocation() throws Exception
	{
		VerimatrixKeyServer server = new VerimatrixKeyServer();
		server.start();
		try
		{
			VerimatrixUtils.HTTPInternalResponse pos0 = VerimatrixUtils.httpRequest(server.getBaseURL()+"resource/1001/user/position/0", "GET", 3000, null, null, 1024*1024);
			VerimatrixUtils.HTTPInternalResponse pos0again = VerimatrixUtils.httpRequest(server.getBaseURL()+"resource/1001/user/position/0", "GET", 3000, null, null, 1024*1024);
			VerimatrixUtils.HTTPInternalResponse pos1 = VerimatrixUtils.httpRequest(server.getBaseURL()+"resource/1001/user/position/1", "GET", 3000, null, null, 1024*1024);
			assertEquals(200, pos0.code);
			assertEquals(VerimatrixKeyResponse.KEYLENGTH, pos0.body.length);
			assertArrayEquals(pos0.body, pos0again.body);
			assertFalse(java.util.Arrays.equals(pos0.body, pos1.body));
			List<String> location = pos0.headers.get("Location");
			assertEquals(server.getBaseURL(), location.get(0));

			VerimatrixKeyResponse response = new VerimatrixKeyResponse();
			response.code = pos0.code;
			response.key = pos0.body;
			assertFalse(response.isGoodKey());
			response.location = location.get(0);
			assertTrue(response.isGoodKey());
		}
		finally
		{
			server.stop();
		}
	}
}
