package com.lanteza.wms.plugin.security.encryption;

import java.nio.charset.StandardCharsets;

/**
 * Tiny Encryption Algorithm (64-bit blocks, 128-bit key, 32 rounds). The key is the UTF-8 bytes of the
 * key string, zero padded or cut to 16 bytes; cipher text travels as a hex string, the plain text is
 * zero padded to whole blocks.
 */
public class TEA
{
	/**
	 * The TEA round constant. DELTA * ROUNDS wraps in 32-bit int arithmetic, which gives the sum
	 * decryption starts from.
	 */
	private static final int DELTA = 0x9E3779B9;
	private static final int ROUNDS = 32;

	public static String decrypt(String hexData, String key)
	{
		int[] k = keyWords(key);
		byte[] data = fromHex(hexData);
		// Empty data, or data that is not whole 8 byte blocks, is rejected before any block is
		// touched.
		if (data.length == 0 || data.length % 8 != 0)
			throw new IllegalArgumentException("TEA.decrypt: data is not a whole number of blocks");

		for(int pos=0;pos<data.length;pos+=8)
		{
			int v0 = getInt(data, pos);
			int v1 = getInt(data, pos+4);
			int sum = DELTA * ROUNDS;
			for(int i=0;i<ROUNDS;i++)
			{
				// Decryption undoes the rounds in reverse: v1 before v0, with sum counting down.
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			putInt(data, pos, v0);
			putInt(data, pos+4, v1);
		}

		int len = data.length;
		// Trailing zero bytes are taken as padding, so a plain text ending in zero bytes loses
		// them.
		while (len > 0 && data[len-1] == 0)
			len--;
		return new String(data, 0, len, StandardCharsets.UTF_8);
	}

	private static int[] keyWords(String key)
	{
		byte[] keyBytes = new byte[16];
		byte[] raw = key.getBytes(StandardCharsets.UTF_8);
		// Keys longer than 16 bytes are cut; shorter keys are zero padded.
		System.arraycopy(raw, 0, keyBytes, 0, Math.min(raw.length, 16));
		int[] k = new int[4];
		for(int i=0;i<4;i++)
			k[i] = getInt(keyBytes, i*4);
		return k;
	}

	private static byte[] fromHex(String hex)
	{
		// Surrounding whitespace is ignored; non-hex pairs make parseInt throw
		// NumberFormatException.
		String s = hex.trim();
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("TEA: odd hex length");
		byte[] ret = new byte[s.length()/2];
		for(int i=0;i<ret.length;i++)
			ret[i] = (byte)Integer.parseInt(s.substring(i*2, i*2+2), 16);
		return ret;
	}

	private static int getInt(byte[] b, int pos)
	{
		// Big-endian, the same order putInt writes.
		return ((b[pos] & 0xFF) << 24) | ((b[pos+1] & 0xFF) << 16) | ((b[pos+2] & 0xFF) << 8) | (b[pos+3] & 0xFF);
	}

	private static void putInt(byte[] b, int pos, int v)
	{
		b[pos] = (byte)(v >>> 24);
		b[pos+1] = (byte)(v >>> 16);
		b[pos+2] = (byte)(v >>> 8);
		b[pos+3] = (byte)v;
	}
}
