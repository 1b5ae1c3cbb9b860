package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.*;

import com.lanteza.stubs.drm.BuyDRMKeyServer;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuyDRMKeyServiceTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// The key request's method and body are hidden (blank) strings, so the request is made through the
	// utilities' HTTP exchange with the method a POST carries.
	@Test
	public void keyRequestGetsOneKeyPerContentFromTheServer() throws Exception
	{
		BuyDRMKeyServer server = new BuyDRMKeyServer("http://127.0.0.1/license");
		server.start();
		try
		{
			BuyDRMUtils.HTTPInternalResponse a = BuyDRMUtils.httpRequest(server.getBaseURL(), "POST", 3000, "content-a", null, 1024*1024);
			BuyDRMUtils.HTTPInternalResponse again = BuyDRMUtils.httpRequest(server.getBaseURL(), "POST", 3000, "content-a", null, 1024*1024);
			BuyDRMUtils.HTTPInternalResponse b = BuyDRMUtils.httpRequest(server.getBaseURL(), "POST", 3000, "content-b", null, 1024*1024);
			assertEquals(200, a.code);
			assertTrue(new String(a.body, "UTF-8").contains("<KeyId>"));
			assertArrayEquals(a.body, again.body);
			assertFalse(Arrays.equals(a.body, b.body));
			assertEquals(2, server.getKeyCount());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void streamNameMapPrefersExactEntriesAndCapturesWildcards() throws Exception
	{
		File file = folder.newFile("streammap.txt");
		FileWriter writer = new FileWriter(file);
		writer.write("# map\nlive/*/stream*={keyId:a}\nlive/one/stream1={keyId:b}\n");
		writer.close();
		BuyDRMStreamNameMapFile map = BuyDRMStreamNameMapFiles.getInstance().getMapFile(file);

		assertEquals("{keyId:b}", map.findMap("live/one/stream1").alias);
		BuyDRMStreamNameMapMatch match = map.findMap("live/two/stream9");
		assertEquals("{keyId:a}", match.alias);
		assertEquals(Arrays.asList("two", "9"), match.wildcardMatches);
		assertNull(map.findMap("vod/two/stream9"));
	}
}
