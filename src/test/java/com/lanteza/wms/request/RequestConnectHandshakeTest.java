/*
 * Checks the RTMP digest handshake in RequestConnectHandshake against HMAC-SHA256 values the test
 * computes itself. A client C1 signed in schema 1 gets an S1 and an S2 whose digests are
 * recomputed here, and a C1 whose digest does not verify gets itself echoed as S2.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class RequestConnectHandshakeTest
{
	/**
	 * HMAC-SHA256 of len bytes from off, keyed with only the first keyLen bytes of key.
	 */
	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int off, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
		mac.update(data, off, len);
		return mac.doFinal();
	}

	// a C1 as a digest-handshake client makes it: version set, digest in schema 1
	private static byte[] clientC1() throws Exception
	{
		byte[] c1 = new byte[1536];
		new Random(7).nextBytes(c1);
		c1[4] = 9; c1[5] = 0; c1[6] = 124; c1[7] = 2;
		int offset = RequestConnectHandshake.getDigestOffset(c1, 0, 1);
		// The signed message is the 1536 bytes minus the 32 digest bytes, 1504, joined around the
		// gap.
		byte[] msg = new byte[1504];
		System.arraycopy(c1, 0, msg, 0, offset);
		System.arraycopy(c1, offset + 32, msg, offset, 1504 - offset);
		System.arraycopy(hmac(RequestConnectHandshake.clientKey, 30, msg, 0, msg.length), 0, c1, offset, 32);
		return c1;
	}

	@Test
	public void digestHandshakeAnswersWithSignedS1AndS2() throws Exception
	{
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		System.arraycopy(clientC1(), 0, c0c1, 1, 1536);

		int schema = RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1);
		assertEquals(1, schema);
		assertEquals(3, RequestConnectHandshake.getServerHandshakeType(c0c1[0]));

		// S1 carries the server digest in schema 1
		byte[] s1 = RequestConnectHandshake.clientHandshakeRTMPFMS3;
		int s1Offset = RequestConnectHandshake.getDigestOffset(s1, 0, 1);
		byte[] s1msg = new byte[1504];
		System.arraycopy(s1, 0, s1msg, 0, s1Offset);
		System.arraycopy(s1, s1Offset + 32, s1msg, s1Offset, 1504 - s1Offset);
		assertArrayEquals(hmac(RequestConnectHandshake.serverKey, 36, s1msg, 0, 1504), Arrays.copyOfRange(s1, s1Offset, s1Offset + 32));

		// S2 ends in a digest keyed by the client's digest
		byte[] s2 = RequestConnectHandshake.generateServerHandshake(c0c1, 1, schema, false);
		// The client digest sits at 1 + cOffset because c0c1 starts with the C0 byte. Keying with
		// 68 server key bytes gives the temporary key that signs the last 32 bytes of S2.
		int cOffset = RequestConnectHandshake.getDigestOffset(c0c1, 1, 1);
		byte[] tempKey = hmac(RequestConnectHandshake.serverKey, 68, c0c1, 1 + cOffset, 32);
		assertArrayEquals(hmac(tempKey, 32, s2, 0, 1504), Arrays.copyOfRange(s2, 1504, 1536));
	}

	@Test
	public void clientWithoutDigestGetsC1Echoed()
	{
		byte[] c0c1 = new byte[1537];
		// With seed 3 no schema's digest verifies, so the location comes back as -1.
		new Random(3).nextBytes(c0c1);
		c0c1[0] = 3;
		int schema = RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1);
		assertEquals(-1, schema);
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), RequestConnectHandshake.generateServerHandshake(c0c1, 1, schema, false));
	}
}
