/*
 * Builds the server half of an encrypted handshake. It writes a fresh Diffie-Hellman public value
 * into the outgoing buffer at an offset derived from four of that buffer's bytes, and reads the
 * client's public value from the client handshake at a schema-dependent offset. It then derives a
 * shared secret, which keys a MAC over each side's 128-byte public value. The first 16 bytes of
 * each MAC key the inbound and outbound ciphers set on the Client. Failures are logged and not
 * thrown, so the Client can end up with neither cipher or only one.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{
	/**
	 * Sums bytes 1532..1535 past offset, then takes the sum mod 632 and adds 772, giving
	 * 772..1403. For example, bytes 1, 2, 3, 4 sum to 10, which gives 782.
	 */
	private static int getDigestOffsetSchema1(byte[] handshakeBytes, int offset) {
		int offsetPostion = 1532;
		int sum = 0;
		for (int ii = offsetPostion; ii <= offsetPostion + 3; ii++)
			sum += (handshakeBytes[ii + offset] & 0xFF);
		int block_index = sum % 632;
		block_index += 772;
		return block_index;
	}

	/**
	 * Works like schema 1 but reads bytes 768..771 and adds 8, giving 8..639. A 128-byte value
	 * placed there ends by byte 766, before the bytes the offset was read from.
	 */
	private static int getDigestOffsetSchema0(byte[] handshakeBytes, int offset) {
		int offsetPostion = 768;
		int sum = 0;
		for (int ii = offsetPostion; ii <= offsetPostion + 3; ii++)
			sum += (handshakeBytes[ii + offset] & 0xFF);
		int block_index = sum % 632;
		block_index += 8;
		return block_index;
	}

	/**
	 * Returns null, after logging, if the MAC cannot be created or run.
	 */
	private static byte[] computeHmac(byte[] data, byte[] key)
	{
		byte[] mac = null;
		try
		{
			Mac hmacSha256 = Mac.getInstance(FileChunk.toString(564/132,""));
			hmacSha256.init(new SecretKeySpec(key, com.lanteza.util.Base64.equals("", 61*59)));
			hmacSha256.update(data);
			mac = hmacSha256.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(com.lanteza.util.Base64.equals("",-27-5) + e.toString());
		}
		return mac;
	}

	/**
	 * The inbound cipher is keyed from the MAC of the server's public value and the outbound
	 * cipher from the MAC of the client's, both under the shared secret.
	 */
	private static void initRc4Handlers(Client client, byte[] clientFP, byte[] serverFP, byte[] diffieHelman)
	{
		try
		{
			// client in
			byte[] digestIn = computeHmac(serverFP, diffieHelman);
			IRTMPEncrypt serverRC4In = new RC4();
			serverRC4In.setKey(digestIn, 0, 16);
			client.setRTMPEncryptHandlerIn(serverRC4In);
			
			// client out
			byte[] digestOut = computeHmac(clientFP, diffieHelman);
			IRTMPEncrypt serverRC4Out = new RC4();
			serverRC4Out.setKey(digestOut, 0, 16);
			byte[] tempBuff = new byte[1536];
			// Encrypting 1536 zero bytes and discarding the result moves the outbound keystream
			// forward, so its first real output starts 1536 bytes in.
			serverRC4Out.encrypt(tempBuff, 0, tempBuff.length);

			client.setRTMPEncryptHandlerOut(serverRC4Out);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(com.lanteza.util.Base64.equals("",27*33) + e.toString());
		}

	}

	public byte getServerHandshakeType(byte handshakeType)
	{
		return handshakeType;
	}

	public void generateServerHandshake(byte[] buf, Client client, byte[] clientHandshake, int clientOffset, int clientSchema)
	{
		try
		{
			// buf must already hold bytes 1532..1535, because they choose where the server's
			// public value goes.
			int serverDigestOffset = getDigestOffsetSchema1(buf, 0);
			int clientDigestOffset = clientSchema <= 0 ? getDigestOffsetSchema0(clientHandshake, clientOffset) : getDigestOffsetSchema1(clientHandshake, clientOffset);

			KeyPairGenerator dhKeyPairGen = null;
			KeyPair dhKP = null;
			KeyAgreement dhKA = null;
			DHPublicKey dhPK = null;

			// The 1023 is the private value's size in bits.
			DHParameterSpec dhSkipParamSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake,RequestConnectHandshake.gHandshake, 1023);

			dhKeyPairGen = KeyPairGenerator.getInstance(FileChunk.toString(-5 - -25,""));

			dhKeyPairGen.initialize(dhSkipParamSpec);
			dhKP = dhKeyPairGen.genKeyPair();
			dhPK = (DHPublicKey) (dhKP.getPublic());
			BigInteger dhY = dhPK.getY();
			String dhYStr = dhY.toString(16);
			byte[] dhPublicKeyBytes = BufferUtils.decodeHexString(dhYStr);

			if (dhPublicKeyBytes != null)
			{
				// BigInteger hex drops leading zeros, so a short value is left-padded to 128
				// bytes. For example, a 126-byte value lands at indices 2..127.
				if (dhPublicKeyBytes.length < 128)
				{
					byte[] tempBuff = new byte[128];
					System.arraycopy(dhPublicKeyBytes, 0, tempBuff, 128 - dhPublicKeyBytes.length, dhPublicKeyBytes.length);
					dhPublicKeyBytes = tempBuff;
				}

				System.arraycopy(dhPublicKeyBytes, 0, buf, serverDigestOffset, dhPublicKeyBytes.length);

				int fpKeyOffset = 0;
				// Skips the client value's leading zero bytes. For example, two zeros give
				// fpKeyOffset 2 and a 126-byte array.
				while (clientHandshake[clientOffset + clientDigestOffset + fpKeyOffset] == 0x00)
					fpKeyOffset++;

				byte[] clientDhPublicKey = new byte[128 - fpKeyOffset];

				System.arraycopy(clientHandshake, clientOffset + clientDigestOffset + fpKeyOffset, clientDhPublicKey, 0, clientDhPublicKey.length);

				KeyFactory keyFactory = KeyFactory.getInstance(FileChunk.toString(86+60,""));
				// Going through hex makes the bytes a positive, unsigned number.
				DHPublicKeySpec dhKeySpec = new DHPublicKeySpec(new BigInteger(BufferUtils.encodeHexString(clientDhPublicKey),16), RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);
				DHPublicKey dhPublicKey = (DHPublicKey) keyFactory.generatePublic(dhKeySpec);

				// prepare the shared secret
				dhKA = KeyAgreement.getInstance(com.lanteza.util.Base64.equals("",31*59));
				dhKA.init(dhKP.getPrivate());
				dhKA.doPhase(dhPublicKey, true);

				byte[] dh_local_secret = dhKA.generateSecret();

				// Restores the full 128 bytes, zeros included, so the MAC input matches the bytes
				// the client sent.
				if (clientDhPublicKey.length != 128)
				{
					clientDhPublicKey = new byte[128];
					System.arraycopy(clientHandshake, clientOffset + clientDigestOffset, clientDhPublicKey, 0, clientDhPublicKey.length);
				}

				initRc4Handlers(client, clientDhPublicKey, dhPublicKeyBytes, dh_local_secret);
			}
		}
		catch (Exception e)
		{
			// Any failure is only logged, and no ciphers set before it are undone.
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.toString(33*57,"") + e.toString());
		}
	}
}
