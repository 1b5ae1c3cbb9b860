/*
 * Checks EZDRM key requests against a stub key server that runs for each test under the account
 * user/secret: that account gets the same key on every request, while a wrong secret or a stopped
 * server gives a null response.
 */
package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.*;

import com.lanteza.stubs.drm.EZDRMKeyServer;
import com.lanteza.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EZDRMKeyRequestTest
{
	private EZDRMKeyServer server = new EZDRMKeyServer("user", "secret", "http://127.0.0.1/license");

	@Before
	public void start() throws Exception
	{
		server.start();
	}

	@After
	public void stop()
	{
		server.stop();
	}

	@Test
	public void keyRequestGetsTheAccountsKeyFromTheServer()
	{
		EZDRMKeyResponse first = EZDRMUtils.keyRequest(server.getBaseURL()+"key", "user", "secret", 3000);
		EZDRMKeyResponse second = EZDRMUtils.keyRequest(server.getBaseURL()+"key", "user", "secret", 3000);
		assertNotNull(first);
		assertEquals(32, first.keyId.length());
		assertEquals(16, Base64.decode(first.contentKey).length);
		assertEquals(first.keyId, second.keyId);
		assertEquals(first.contentKey, second.contentKey);
		assertEquals("http://127.0.0.1/license", first.licenseURL);
		// Two answers with equal key and one key on the server show that a second request for the
		// account reuses its key.
		assertEquals(1, server.getKeyCount());
	}

	@Test
	public void refusedOrUnreachableRequestGivesNoKey()
	{
		assertNull(EZDRMUtils.keyRequest(server.getBaseURL()+"key", "user", "wrong", 3000));
		String url = server.getBaseURL();
		// The saved address now points at no server, so the request cannot connect.
		server.stop();
		assertNull(EZDRMUtils.keyRequest(url+"key", "user", "secret", 1000));
	}
}
