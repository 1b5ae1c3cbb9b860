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

	// The key requests (what the key cache calls, and the XML variant) send their HTTP method as a hidden
	// (blank) string; the HTTP client refuses a blank method, so neither request reaches the key server:
	// the answer carries code 0 and no key, and the key cache turns that into a key request failure.
	@Test
	public void keyRequestsWithTheBlankMethodReachNoServerAndGetNoKey() throws Exception
	{
		BuyDRMKeyServer server = new BuyDRMKeyServer("http://127.0.0.1/license");
		server.start();
		try
		{
			BuyDRMKeyResponse fast = BuyDRMUtils.keyRequestFast(server.getBaseURL(), "account", "server", "media", "keyid", "content", 3000);
			BuyDRMKeyResponse xml = BuyDRMUtils.keyRequest(server.getBaseURL(), "account", "content", "os", "type", "time", 3000);
			for (BuyDRMKeyResponse response : Arrays.asList(fast, xml))
			{
				assertEquals(0, response.code);
				assertNull(response.keyId);
				assertNull(response.contentKey);
			}
			assertEquals(0, server.getKeyCount());
		}
		finally
		{
			server.stop();
		}
	}

	// The response reader takes the text between a start tag and its end tag, as keyRequestFast calls it
	@Test
	public void fastXMLValueIsTheTextBetweenStartAndEndTag()
	{
		StringBuilder xml = new StringBuilder("<r><KeyID> ab12 </KeyID><URL a=\"1\">http://x/</URL></r>");
		assertEquals("ab12", BuyDRMUtils.fastGetXMLValue(xml, "<KeyID>", "", "</KeyID>", ""));
		assertEquals("http://x/", BuyDRMUtils.fastGetXMLValue(xml, "<URL", ">", "</URL", ">"));
		assertNull(BuyDRMUtils.fastGetXMLValue(xml, "<Checksum>", "", "</Checksum>", ""));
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
