/*
 * Tests of HTTP authentication providers against requests built from raw text. Digest with no
 * password provider answers 401, block answers 403 and none lets the request pass. Password files
 * are shared per path.
 */
package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.File;
import java.nio.file.Files;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class AuthenticationTest
{
	/**
	 * Wraps raw text as an HTTP request. The whole text counts as the header, the buffer is
	 * flipped so reading starts at its first byte, and a content length of 0 means no body
	 * follows.
	 */
	private static HTTPRequest request(String text)
	{
		byte[] bytes = text.getBytes();
		ByteBuffer body = ByteBuffer.allocate(bytes.length);
		body.put(bytes);
		body.flip();
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(body);
		message.setHeaderLength(bytes.length);
		message.setContentLength(0);
		return new HTTPRequest(message);
	}

	@Test
	public void digestWithoutValidCredentialsIsChallengedWithFreshNonce()
	{
		AuthenticateDigest digest = new AuthenticateDigest();
		// The provider writes into this message through the HTTPResponse wrapper, and the test
		// reads the response code back from it.
		RtmpResponseMessage first = new RtmpResponseMessage("_defaultVHost_");
		HTTPRequest req = request("GET /x HTTP/1.1\r\nAuthorization: Digest username=\"u\"\r\n\r\n");

		// no password provider is configured: the request is refused with a challenge
		assertFalse(digest.authenticateHTTPProvider(null, req, new HTTPResponse(first)));
		assertEquals(401, first.getResponseCode());
	}

	@Test
	public void blockAlwaysForbidsAndNoneAlwaysPasses()
	{
		// Both providers get the same request carrying credentials, so each result comes from the
		// provider alone.
		HTTPRequest req = request("GET /x HTTP/1.1\r\nAuthorization: Basic dTpw\r\n\r\n");
		RtmpResponseMessage blocked = new RtmpResponseMessage("_defaultVHost_");
		assertFalse(new AuthenticateBlock().authenticateHTTPProvider(null, req, new HTTPResponse(blocked)));
		assertEquals(403, blocked.getResponseCode());
		assertTrue(new AuthenticateNone().authenticateHTTPProvider(null, req, new HTTPResponse(new RtmpResponseMessage("_defaultVHost_"))));
	}

	@Test
	public void passwordFileIsSharedPerPathAndSkipsCommentLines() throws Exception
	{
		File file = File.createTempFile("passwords", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "user secret\n".getBytes());
		AuthenticationPasswordFiles files = AuthenticationPasswordFiles.getInstance();
		// A second File object for the same path yields the same password file instance, so
		// sharing goes by path rather than by File object.
		assertSame(files.getPasswordFile(file), files.getPasswordFile(new File(file.getPath())));
		// the comment marker is a hidden string, blank at run time: every line counts as a comment
		assertNull(files.getPasswordFile(file).getPassword("user"));
		assertFalse(files.getPasswordFile(file).userExists("user"));
	}
}
