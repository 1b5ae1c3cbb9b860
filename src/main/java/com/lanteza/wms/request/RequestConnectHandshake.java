package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider;

import java.math.BigInteger;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server side of the RTMP handshake. A client whose C1 carries a version takes the digest
 * handshake: its C1 holds an HMAC-SHA256 digest in one of two places (schema 0: second 764 byte
 * block, schema 1: first block), the server's S1 carries its own digest and S2 carries a digest
 * keyed by the client's. An older client's C1 is echoed back as S2.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	private static final int DIGEST_SIZE = 32;

	/**
	 * The suffix shared by both handshake keys.
	 */
	private static final byte[] RANDOM_CRUD = {
		(byte)0xF0, (byte)0xEE, (byte)0xC2, (byte)0x4A, (byte)0x80, (byte)0x68, (byte)0xBE, (byte)0xE8,
		(byte)0x2E, (byte)0x00, (byte)0xD0, (byte)0xD1, (byte)0x02, (byte)0x9E, (byte)0x7E, (byte)0x57,
		(byte)0x6E, (byte)0xEC, (byte)0x5D, (byte)0x2D, (byte)0x29, (byte)0x80, (byte)0x6F, (byte)0xAB,
		(byte)0x93, (byte)0xB8, (byte)0xE6, (byte)0x36, (byte)0xCF, (byte)0xEB, (byte)0x31, (byte)0xAE
	};

	// the handshake keys of the protocol: a text part followed by RANDOM_CRUD
	public static final byte[] serverKey = concat("Genuine Adobe Flash Media Server 001".getBytes(), RANDOM_CRUD);
	/**
	 * serverKey and clientKey must stay above clientHandshakeRTMPFMS3. Static fields initialize in
	 * textual order, and that S1 is signed with serverKey when the class loads.
	 */
	public static final byte[] clientKey = concat("Genuine Adobe Flash Player 001".getBytes(), RANDOM_CRUD);
	/**
	 * The C1 and S1 digests are keyed by the text part of each key alone, 36 and 30 bytes. The S2
	 * key uses the whole serverKey.
	 */
	private static final int SERVER_KEY_TEXT_LEN = 36;
	private static final int CLIENT_KEY_TEXT_LEN = 30;

	// Diffie-Hellman group of the encrypted handshake: the 1024 bit MODP group, generator 2
	public static final BigInteger pHandshake = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
		"020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
		"4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
		"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	// the S1 the server sends to clients of plain RTMP
	public static final byte[] clientHandshakeRTMPFMS3 = createServerHandshake();

	/**
	 * Initialized after clientHandshakeRTMPFMS3, so createServerHandshake must not use it.
	 */
	private static IRTMPTransportSecureHandshakeProvider secureProvider = new RTMPTransportSecureHandshakeProvider();

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		try
		{
			// On any failure the error is logged and 32 zero bytes are returned in place of the
			// digest.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.hmac: " + e.toString());
			return new byte[DIGEST_SIZE];
		}
	}

	/**
	 * Where the digest lies in a 1536 byte handshake at offset for the given schema.
	 */
	public static int getDigestOffset(byte[] b, int offset, int schema)
	{
		// Schema 0 reads its four offset bytes at 772 (8 + 764, the second block), schema 1 at 8.
		// For example, schema 1 bytes 1, 2, 3, 4 sum to 10, giving offset 22. The modulus 728 =
		// 764 - 4 - 32 keeps the digest inside its block.
		int base = schema == 0 ? 772 : 8;
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += b[offset + base + i] & 0xff;
		return (sum % 728) + base + 4;
	}

	// digest over the handshake without the 32 digest bytes
	private static byte[] calcDigest(byte[] b, int offset, int digestOffset, byte[] key, int keyLen)
	{
		// The message is the 1504 bytes around the digest. For example, with digest offset 22 it
		// is bytes 0 to 21, then bytes 54 to 1535.
		byte[] msg = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(b, offset, msg, 0, digestOffset);
		System.arraycopy(b, offset + digestOffset + DIGEST_SIZE, msg, digestOffset, msg.length - digestOffset);
		return hmac(key, keyLen, msg, 0, msg.length);
	}

	private static boolean verifyDigest(byte[] b, int offset, int schema, byte[] key, int keyLen)
	{
		int digestOffset = getDigestOffset(b, offset, schema);
		byte[] digest = calcDigest(b, offset, digestOffset, key, keyLen);
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != b[offset + digestOffset + i])
				return false;
		}
		return true;
	}

	/**
	 * The schema whose digest checks out in the client's C1 (0 or 1), or -1 when neither does.
	 */
	public static int getClientHandshakeLocation(byte[] b, int offset)
	{
		// Schema 1 is tried first, and the first digest that checks out decides.
		if (verifyDigest(b, offset, 1, clientKey, CLIENT_KEY_TEXT_LEN))
			return 1;
		if (verifyDigest(b, offset, 0, clientKey, CLIENT_KEY_TEXT_LEN))
			return 0;
		return -1;
	}

	public static byte getServerHandshakeType(byte handshakeType)
	{
		// Type 6 is the encrypted handshake and goes to the provider; every other type is answered
		// as plain, 3.
		if (handshakeType == 6)
			return secureProvider.getServerHandshakeType(handshakeType);
		return 3;
	}

	// an S1: zero time, a version, random bytes and the server digest in schema 1
	private static byte[] createServerHandshake()
	{
		byte[] buf = new byte[HANDSHAKE_SIZE];
		new Random().nextBytes(buf);
		// Bytes 0 to 3 are the time (0) and bytes 4 to 7 a version; a nonzero version marks the
		// digest handshake.
		buf[0] = 0;
		buf[1] = 0;
		buf[2] = 0;
		buf[3] = 0;
		buf[4] = 3;
		buf[5] = 5;
		buf[6] = 1;
		buf[7] = 1;
		// Signing comes last, because the digest covers every other byte.
		signServerHandshake(buf);
		return buf;
	}

	private static void signServerHandshake(byte[] buf)
	{
		int digestOffset = getDigestOffset(buf, 0, 1);
		byte[] digest = calcDigest(buf, 0, digestOffset, serverKey, SERVER_KEY_TEXT_LEN);
		System.arraycopy(digest, 0, buf, digestOffset, DIGEST_SIZE);
	}

	/**
	 * The S2 answering a client's C1: random bytes closed by a digest keyed by the client's digest.
	 * With no valid client digest (location below 0) the C1 is echoed.
	 */
	public static byte[] generateServerHandshake(byte[] b, int offset, int clientHandshakeLocation, boolean isEncrypted)
	{
		byte[] buf = new byte[HANDSHAKE_SIZE];
		// A client without a valid digest gets its own C1 echoed back.
		if (clientHandshakeLocation < 0)
		{
			System.arraycopy(b, offset, buf, 0, HANDSHAKE_SIZE);
			return buf;
		}
		new Random().nextBytes(buf);
		int clientDigestOffset = getDigestOffset(b, offset, clientHandshakeLocation);
		// The temporary key is HMAC(full serverKey, client digest). The S2 digest is
		// HMAC(temporary key, first 1504 bytes), written to the last 32 bytes.
		byte[] tempKey = hmac(serverKey, serverKey.length, b, offset + clientDigestOffset, DIGEST_SIZE);
		byte[] digest = hmac(tempKey, tempKey.length, buf, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(digest, 0, buf, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return buf;
	}

	/**
	 * The S1 of an encrypted handshake: carries the server's public key, set by the secure
	 * handshake provider (which also sets the client's ciphers), and then the server digest.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] b, int offset, int clientHandshakeLocation, boolean isEncrypted)
	{
		byte[] buf = createServerHandshake();
		// The provider writes the public key before signing, so the digest covers it.
		// signServerHandshake finds the offset again from the current bytes 8 to 11, so it stays
		// right even if the provider wrote there.
		secureProvider.generateServerHandshake(buf, client, b, offset, clientHandshakeLocation);
		signServerHandshake(buf);
		return buf;
	}
}
